/*
 * Holds one playable file's paths, size, time range, cloud flag and job status; compareTo sorts
 * newest lastModifiedDate first, and both dates must be non-null.
 */
package com.obrorex.app.omiStudio.ui.play;

import com.obrorex.cloudService.ODCJobStatus;

import java.util.Date;

public class PlaySource implements Comparable<PlaySource> {
    public String filePath;
    public String tarPath;
    public int duration;
    public int height;
    public boolean isOmiCloudFile = false;
    public String startTime;
    public String endTime;
    public Date lastModifiedDate;
    public ODCJobStatus odcJobStatus = new ODCJobStatus();

    @Override
    public int compareTo(PlaySource another) {
        return another.lastModifiedDate.compareTo(lastModifiedDate);
    }
}
