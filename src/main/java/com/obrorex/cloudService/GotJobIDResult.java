/*
 * Output holder filled by clientRequestJobID from a job-ID reply.
 */
package com.obrorex.cloudService;

public class GotJobIDResult {
	public int jobID;
	public String suggestedFilename;
	public String gdRefreshCode;
}
