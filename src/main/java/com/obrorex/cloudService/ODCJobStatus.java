/*
 * Holds one entry of a jobs-status reply: job id, status code, and the result video's id and
 * filename. The constants name the status codes read from the reply's status byte. A new entry
 * starts with id -1, the unallocated status and empty strings.
 */
package com.obrorex.cloudService;

public class ODCJobStatus {
	public static int ODC_JOB_STATUS_ID_UNALLOCATED = -1;
	public static int ODC_JOB_STATUS_ID_ALLOCATED = 0;
	public static int ODC_JOB_STATUS_SRC_UPLOADED = 1;
	public static int ODC_JOB_STATUS_ENGINE_DEWARPING = 2;
	public static int ODC_JOB_STATUS_WAITING_DOWNLOAD = 3;
	public static int ODC_JOB_STATUS_FULLY_DONE = 4;
	public static int ODC_JOB_STATUS_UNRECOVERABLE_ERR = 5;
	
	public int jobID;
	public int status;
	public String videoGDID;
	public String videoGDFilename;
	
	
    public ODCJobStatus() {
    	jobID = -1;
    	status = ODC_JOB_STATUS_ID_UNALLOCATED;
    	videoGDID = "";
        videoGDFilename = "";
    }
}
