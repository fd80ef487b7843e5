package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media;

import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;

import java.util.Date;

public class CameraFileInfo {
	/**
	 * Forward-slash form of the FPATH value with its first two characters dropped. removePath
	 * keeps the value as received, with backslashes.
	 */
	public String path;
	public String fullName;
	public String removePath;
	public String eyePath;
	public String eyeRemovePath;

	public long fileSize;
	public Date time;
	public CameraMedia.CAMERA_MIDIA_TYPE mediaType;
	public int serialIdx;
	public int timeCode;
	public int attr;
	public int videoIdx;	//0 if the video is not a long video;            [1 ~ N] for a long video's partial files
	public String fileStartDatetime;	//it is the start time of the while long video or just a single video recording
	public boolean isPreFile;
}
