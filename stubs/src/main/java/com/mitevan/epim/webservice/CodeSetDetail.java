// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class CodeSetDetail {
	private String code;
	private String description;
	private long navElementInd;
	private String parentCode;
	private KeyValuePair[] propertyArray;
	private long sequenceNum;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public long getNavElementInd() { return navElementInd; }
	public void setNavElementInd(long navElementInd) { this.navElementInd = navElementInd; }
	public String getParentCode() { return parentCode; }
	public void setParentCode(String parentCode) { this.parentCode = parentCode; }
	public KeyValuePair[] getPropertyArray() { return propertyArray; }
	public void setPropertyArray(KeyValuePair[] propertyArray) { this.propertyArray = propertyArray; }
	public long getSequenceNum() { return sequenceNum; }
	public void setSequenceNum(long sequenceNum) { this.sequenceNum = sequenceNum; }
}
