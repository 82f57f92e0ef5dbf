// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

public class Attachment {
	private String fileName;
	private long size;
	private long time;

	public Attachment(String fileName, long size, long time) {
		this.fileName = fileName;
		this.size = size;
		this.time = time;
	}

	public String getFileName() { return fileName; }
	public long getSize() { return size; }
	public long getTime() { return time; }
}
