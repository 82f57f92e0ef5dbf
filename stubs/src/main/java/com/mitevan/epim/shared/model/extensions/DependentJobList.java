// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class DependentJobList {
	private ArrayList<DependentJob> jobs = new ArrayList<DependentJob>();

	public DependentJobList(DependentJob job) { jobs.add(job); }

	public String toJSONString() {
		JSONArray list = new JSONArray();
		for (DependentJob job : jobs) {
			list.put(new JSONObject().put("jobId", job.getJobId()).put("jobTypeId", job.getJobTypeId()));
		}
		return new JSONObject().put("dependentJobs", list).toString();
	}
}
