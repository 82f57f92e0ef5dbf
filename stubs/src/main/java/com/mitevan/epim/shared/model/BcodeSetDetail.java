// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model;

public class BcodeSetDetail {
	private String code;
	private String description;

	public BcodeSetDetail(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() { return code; }
	public String getDescription() { return description; }
}
