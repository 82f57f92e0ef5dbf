// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class Attribute {
	private String dataType;
	private String name;
	private Long pkeySeqNum;
	private Property[] propertyArray;
	private boolean repeatableIndicator;
	private String restrictedName;
	private String separator;
	private boolean snapshotIndicator;
	private Long staticInd;
	private String systemName;

	public String getDataType() { return dataType; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Long getPkeySeqNum() { return pkeySeqNum; }
	public void setPkeySeqNum(Long pkeySeqNum) { this.pkeySeqNum = pkeySeqNum; }
	public Property[] getPropertyArray() { return propertyArray; }
	public void setPropertyArray(Property[] propertyArray) { this.propertyArray = propertyArray; }
	public boolean getRepeatableIndicator() { return repeatableIndicator; }
	public void setRepeatableIndicator(boolean repeatableIndicator) { this.repeatableIndicator = repeatableIndicator; }
	public String getRestrictedName() { return restrictedName; }
	public void setRestrictedName(String restrictedName) { this.restrictedName = restrictedName; }
	public String getSeparator() { return separator; }
	public void setSeparator(String separator) { this.separator = separator; }
	public boolean getSnapshotIndicator() { return snapshotIndicator; }
	public void setSnapshotIndicator(boolean snapshotIndicator) { this.snapshotIndicator = snapshotIndicator; }
	public Long getStaticInd() { return staticInd; }
	public void setStaticInd(Long staticInd) { this.staticInd = staticInd; }
	public String getSystemName() { return systemName; }
	public void setSystemName(String systemName) { this.systemName = systemName; }
}
