// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model;

public class BformatAttr {
	private Long formatAttrId;
	private String name;
	private Long pkeySeqNum;
	private String restrictedName;
	private Long codeSetId;

	public Long getFormatAttrId() { return formatAttrId; }
	public void setFormatAttrId(Long formatAttrId) { this.formatAttrId = formatAttrId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Long getPkeySeqNum() { return pkeySeqNum; }
	public void setPkeySeqNum(Long pkeySeqNum) { this.pkeySeqNum = pkeySeqNum; }
	public String getRestrictedName() { return restrictedName; }
	public void setRestrictedName(String restrictedName) { this.restrictedName = restrictedName; }
	public Long getCodeSetId() { return codeSetId; }
	public void setCodeSetId(Long codeSetId) { this.codeSetId = codeSetId; }
	public String toString() { return name; }
}
