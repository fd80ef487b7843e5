/*
 * Collects the job entries parsed from a jobs-status reply; reset empties the list before each
 * parse.
 */
package com.obrorex.cloudService;

import java.util.ArrayList;
import java.util.List;

public class GotJobsStatusResult {
	
	public List<ODCJobStatus> jobsStatus = new ArrayList<ODCJobStatus>();
	
	public void reset() {
		jobsStatus.clear();
	}
}
