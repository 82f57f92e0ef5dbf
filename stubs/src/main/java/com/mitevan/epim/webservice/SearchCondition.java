// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class SearchCondition {
	private String attributeName;
	private String operator;
	private String value;
	private String dataType;
	private Boolean caseInsensitiveSearch;

	public SearchCondition() {}

	public SearchCondition(String attributeName, String operator, String value, String dataType, Boolean caseInsensitiveSearch) {
		this.attributeName = attributeName;
		this.operator = operator;
		this.value = value;
		this.dataType = dataType;
		this.caseInsensitiveSearch = caseInsensitiveSearch;
	}

	public String getAttributeName() { return attributeName; }
	public void setAttributeName(String attributeName) { this.attributeName = attributeName; }
	public String getOperator() { return operator; }
	public void setOperator(String operator) { this.operator = operator; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDataType() { return dataType; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public Boolean getCaseInsensitiveSearch() { return caseInsensitiveSearch; }
	public void setCaseInsensitiveSearch(Boolean caseInsensitiveSearch) { this.caseInsensitiveSearch = caseInsensitiveSearch; }
}
