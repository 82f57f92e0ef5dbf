// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

public class DependentJob {
	private Long jobId;
	private Long jobTypeId;

	public DependentJob(Long jobId, Long jobTypeId) {
		this.jobId = jobId;
		this.jobTypeId = jobTypeId;
	}

	public Long getJobId() { return jobId; }
	public Long getJobTypeId() { return jobTypeId; }
}
