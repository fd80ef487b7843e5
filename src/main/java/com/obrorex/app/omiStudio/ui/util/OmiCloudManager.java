/*
 * Keeps one properties record per cloud dewarp job and moves it through its states. addCloudObject
 * writes a fresh record with job ID -1 and an unallocated status. Each update method loads the
 * record, changes a few keys and stores it back; updateCloudObjectFetched finds its record by job
 * ID across the folder. updateCloudObjectCompleted deletes the record and its tar. Every read and
 * write goes through load and save, which are synchronized on the class, so single reads and
 * writes do not interleave, though a load-change-save sequence as a whole holds no lock.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.content.Context;

import com.obrorex.app.omiStudio.ui.play.PlaySource;
import com.obrorex.cloudService.ODCJobStatus;
import com.obrorex.log.LogSystem;
import com.obrorex.support._360.Video360Util;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Local record of the cloud dewarp jobs: one .ocf file (a properties file) per job in the
 * omiCloud data folder, kept until the generated video is downloaded.
 */
public class OmiCloudManager {
    private static final String TAG = "OmiCloudManager";

    private static final String KEY_TAR_PATH = "tarPath";
    private static final String KEY_CREATE_TIME = "createTime";     // yyyyMMddHHmmss
    private static final String KEY_START_DATE = "startDate";       // yyyy/MM/dd
    private static final String KEY_END_DATE = "endDate";           // yyyy/MM/dd, or "" for one source
    private static final String KEY_DURATION = "duration";          // seconds
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_JOB_ID = "jobID";
    private static final String KEY_STATUS = "status";              // ODCJobStatus.ODC_JOB_STATUS_*
    private static final String KEY_GD_FILENAME = "gdFilename";
    private static final String KEY_GD_ID = "gdID";

    /**
     * On any failure the error is logged and the properties read so far are returned, so a missing
     * file gives an empty record and callers fall back to the defaults they pass to getProperty or
     * getInt.
     */
    private static synchronized Properties load(String ocfPath) {
        Properties p = new Properties();
        try {
            FileInputStream fis = new FileInputStream(ocfPath);
            p.load(fis);
            fis.close();
        } catch (Exception e) {
            LogSystem.e(TAG, "Cannot read " + ocfPath, e);
        }
        return p;
    }

    /**
     * A failed write is only logged; the caller gets no signal and the file may be left as it was
     * or partly written.
     */
    private static synchronized void save(String ocfPath, Properties p) {
        try {
            FileOutputStream fos = new FileOutputStream(ocfPath);
            p.store(fos, "OMI cloud object");
            fos.close();
        } catch (Exception e) {
            LogSystem.e(TAG, "Cannot write " + ocfPath, e);
        }
    }

    /**
     * A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so both
     * missing and non-numeric values return defaultValue.
     */
    private static int getInt(Properties p, String key, int defaultValue) {
        try {
            return Integer.parseInt(p.getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Null or empty text and text that does not match the pattern both give null; a new
     * SimpleDateFormat per call parses in the default time zone.
     */
    private static Date parseDate(String format, String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        try {
            return new SimpleDateFormat(format).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Opening the output stream truncates, so an existing record at ocfPath is replaced, not
     * merged. The Drive fields start empty and the job ID at -1 until a job is requested.
     */
    public static void addCloudObject(String ocfPath, String tarPath, String createTime, String startDate,
                                      String endDate, int duration, int height) {
        Properties p = new Properties();
        p.setProperty(KEY_TAR_PATH, tarPath);
        p.setProperty(KEY_CREATE_TIME, createTime);
        p.setProperty(KEY_START_DATE, startDate);
        p.setProperty(KEY_END_DATE, endDate);
        p.setProperty(KEY_DURATION, String.valueOf(duration));
        p.setProperty(KEY_HEIGHT, String.valueOf(height));
        p.setProperty(KEY_JOB_ID, "-1");
        p.setProperty(KEY_STATUS, String.valueOf(ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED));
        p.setProperty(KEY_GD_FILENAME, "");
        p.setProperty(KEY_GD_ID, "");
        save(ocfPath, p);
    }

    /**
     * Only job ID, status and Drive filename change; every other key keeps its loaded value.
     */
    public static void updateCloudObjectRequestedJobID(String ocfPath, int jobID, int status, String gdFilename) {
        Properties p = load(ocfPath);
        p.setProperty(KEY_JOB_ID, String.valueOf(jobID));
        p.setProperty(KEY_STATUS, String.valueOf(status));
        p.setProperty(KEY_GD_FILENAME, gdFilename);
        save(ocfPath, p);
    }

    public static void updateCloudObjectStatus(String ocfPath, int status) {
        Properties p = load(ocfPath);
        p.setProperty(KEY_STATUS, String.valueOf(status));
        save(ocfPath, p);
    }

    /**
     * The source tar is on Google Drive under gdid.
     */
    public static void updateCloudObjectUploaded2GD(String ocfPath, int status, String gdid) {
        Properties p = load(ocfPath);
        p.setProperty(KEY_STATUS, String.valueOf(status));
        p.setProperty(KEY_GD_ID, gdid);
        save(ocfPath, p);
    }

    /**
     * The generated video is ready on Google Drive: stores the status and the video's Drive ID
     * and name in the record with the same job ID.
     */
    public static void updateCloudObjectFetched(Context ctx, ODCJobStatus jobStatus) {
        // Only the first matching record is updated. A record with no numeric job ID reads as -1,
        // so a jobStatus with jobID -1 matches the first such record, or the first one still at
        // its initial -1.
        for (String ocfPath : getAllCloudObject(ctx)) {
            if (new File(ocfPath).isDirectory()) {
                continue;
            }
            Properties p = load(ocfPath);
            if (getInt(p, KEY_JOB_ID, -1) == jobStatus.jobID) {
                p.setProperty(KEY_STATUS, String.valueOf(jobStatus.status));
                p.setProperty(KEY_GD_ID, jobStatus.videoGDID);
                p.setProperty(KEY_GD_FILENAME, jobStatus.videoGDFilename);
                save(ocfPath, p);
                return;
            }
        }
    }

    /**
     * The video is downloaded: the record and any leftover tar are removed, so the job is no
     * longer listed.
     */
    public static void updateCloudObjectCompleted(String ocfPath) {
        Properties p = load(ocfPath);
        // If the record cannot be read, tarPath is null and only the record file is deleted.
        // Neither delete result is checked.
        String tarPath = p.getProperty(KEY_TAR_PATH);
        if (tarPath != null) {
            new File(tarPath).delete();
        }
        new File(ocfPath).delete();
    }

    /**
     * Paths of all entries of the omiCloud folder.
     */
    public static List<String> getAllCloudObject(Context ctx) {
        return StorageUtil.getAllOmiCloudFilesPath(ctx);
    }

    public static void getCloudObject(String ocfPath, PlaySource out) {
        Properties p = load(ocfPath);
        out.filePath = ocfPath;
        out.tarPath = p.getProperty(KEY_TAR_PATH, "");
        out.duration = getInt(p, KEY_DURATION, 0);
        out.height = getInt(p, KEY_HEIGHT, 0);
        out.isOmiCloudFile = true;
        out.startTime = p.getProperty(KEY_START_DATE, "");
        out.endTime = p.getProperty(KEY_END_DATE, "");
        // createTime is stored as yyyyMMddHHmmss; when it is missing or unparsable, the record
        // file's modification time is used instead.
        out.lastModifiedDate = parseDate("yyyyMMddHHmmss", p.getProperty(KEY_CREATE_TIME));
        if (out.lastModifiedDate == null) {
            out.lastModifiedDate = new Date(new File(ocfPath).lastModified());
        }
        // These defaults, -1 and unallocated, are the values addCloudObject writes, so an
        // unreadable record looks like a new, unrequested job.
        out.odcJobStatus.jobID = getInt(p, KEY_JOB_ID, -1);
        out.odcJobStatus.status = getInt(p, KEY_STATUS, ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED);
        out.odcJobStatus.videoGDID = p.getProperty(KEY_GD_ID, "");
        out.odcJobStatus.videoGDFilename = p.getProperty(KEY_GD_FILENAME, "");
    }

    /**
     * Fills the info a video file would give; the thumbnail itself is a separate JPEG.
     */
    public static void fillThumbnailInfo(String ocfPath, Video360Util.Video360ThumbnailAndInfo info) {
        Properties p = load(ocfPath);
        // Missing or empty dates become null; endDate is empty for a job with a single source, so
        // dtTill is then null.
        info.dtStart = parseDate("yyyy/MM/dd", p.getProperty(KEY_START_DATE));
        info.dtTill = parseDate("yyyy/MM/dd", p.getProperty(KEY_END_DATE));
        // The stored dates carry no zone, so the device's default zone is assigned to match how
        // parseDate read them.
        info.timeZone = TimeZone.getDefault();
        info.duration = getInt(p, KEY_DURATION, 0);
        info.height = getInt(p, KEY_HEIGHT, 0);
        // 1024 is the square output; the others are 2:1 equirectangular.
        info.width = info.height == 1024 ? 1024 : info.height * 2;
    }
}
