/*
 * Wraps one camera file's CameraFileInfo as a CameraMedia, derives the path of its companion eye
 * file, and loads thumbnails and the eye file through the shared STCameraCmdManager queue. Each
 * load queues a command, sets a loading flag and returns at once; the callback later stores the
 * result and reports to CameraModuleAccessor or a DownloadProgress. Dequeue and unload clear the
 * flags, and a callback that finds its flag cleared drops its result.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraModuleAccessor;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraCmdManager;
import com.obrorex.support._360.Dewarp360;
import com.obrorex.util.StrUtil;

import java.util.Date;

public class STCameraMedia implements CameraMedia, CameraDefines, BasicResultCodes {
	CameraFileInfo info;

	Bitmap thumbnail;	//now, it is just a part of original thumbnail
	boolean isLoadingThumbnail = false;
	Bitmap oriThumbnail;	//original thumbnail
	/**
	 * Counts loadOriThumbnailAndIncRef calls not yet matched by decOriThumbnailRef; the original
	 * thumbnail is released when it reaches zero.
	 */
	int oriThumbnailRefCount = 0;
	boolean isLoadingOriThumbnail = false;
	/**
	 * Set once the eye download reports -40, so later downloadEyeFile calls return -40 without
	 * queuing anything.
	 */
	boolean isLostEye = false;

	/**
	 * Empty until the matching download succeeds; StrUtil.isValid on these decides whether a
	 * download is still needed.
	 */
	String eyeFilePath = "";
	String preFilePath = "";
	String oriFilePath = "";	//original file

	int groupIndex = -1;

	/**
	 * Writes eyePath and eyeRemovePath into the given info, so the caller's object carries them
	 * too. fullName needs a '.', path needs a '/', and removePath must be non-null, or substring
	 * or split throws.
	 */
	public STCameraMedia(CameraFileInfo info) {
		this.info = info;

		String fileNameWithoutPostfix = info.fullName.substring(0, info.fullName.lastIndexOf('.'));
		String photoDirectory = info.path.substring(0, info.path.lastIndexOf('/'));
		String pathWithoutPostfix = info.path.substring(0, info.path.lastIndexOf("/"));
		// E.g. fullName "V1.MP4" and path "/DCIM/V1.MP4" give "/DCIM/AppView/V1.eye".
		info.eyePath = photoDirectory + "/AppView/" + fileNameWithoutPostfix + ".eye";

		// Keeps every backslash-separated part except the file name, e.g. "A:\DCIM\V1.MP4" gives
		// "A:\DCIM\AppView\V1.eye".
		String[] tmpStrs = info.removePath.split("\\\\");
		info.eyeRemovePath = "";
		if(tmpStrs.length > 0) {
			for(int i = 0; i < tmpStrs.length - 1; ++ i)
				info.eyeRemovePath += tmpStrs[i] + "\\";
			info.eyeRemovePath += "AppView\\" + fileNameWithoutPostfix + ".eye";
		}
	}

	@Override
	public String getName() {
		return info.fullName;
	}

	@Override
	public String getFilePath() {
		return info.path;
	}

	String gettThumbnailPath() {
		return getFilePath();
	}

	@Override
	public String getRemovePath() {
		return info.removePath;
	}

	@Override
	public String getEyeRemovePath() {
		return info.eyeRemovePath;
	}

	@Override
	public String getSubRemovePath() {
		return null;
	}

	@Override
	public long getFileSize() {
		return info.fileSize;
	}

	@Override
	public Date getTime() {
		return info.time;
	}

	@Override
	public CAMERA_MIDIA_TYPE getMediaType() {
		return info.mediaType;
	}

	@Override
	public int getGroupIndex() {
		return groupIndex;
	}

	@Override
	public boolean isLastLongVideo() {
		return false;
	}

	@Override
	public boolean isVideo() {
		return info.mediaType ==  CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_VIDEO
				|| info.mediaType == CAMERA_MIDIA_TYPE.MEDIA_TYPE_TIMELAPESE_VIDEO
				|| info.mediaType == CAMERA_MIDIA_TYPE.MEDIA_TYPE_VIDEO;
	}

	@Override
	public boolean isPhoto() {
		return !isVideo();
	}

	@Override
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	/**
	 * Returns 0 when the cropped thumbnail is already held, and 30000000 whenever the result will
	 * come later through CameraModuleAccessor.handleCamerathumbnailResult. A held original
	 * thumbnail is cropped without asking the camera.
	 */
	@Override
	public int loadThumbnail() {
		if(isLoadingThumbnail) return 30000000;
		else if(thumbnail != null) return 0;
		else if(oriThumbnail != null) {
			oriThumbnailToThumbnail(oriThumbnail);
			return 30000000;
		}

		isLoadingThumbnail = true;
		STCameraCmdManager cmdManager = STCameraCmdManager.getManager();
		cmdManager.queueGetScreennail(gettThumbnailPath(), new STCameraCmdManager.CmdImageOnDone() {
			@Override
			public void onDone(int result, Bitmap bitmap) {
				// A flag cleared by deQueueLoadThumbnail or unloadThumbnail makes a late result be
				// ignored.
				if(isLoadingThumbnail == false) return ;

				if(result != 0) {
					isLoadingThumbnail = false;

					CameraModuleAccessor.handleCamerathumbnailResult(STCameraMedia.this, null, result);
				}
				else oriThumbnailToThumbnail(bitmap);
			}
		});
		return 30000000;
	}

	/**
	 * Crops the fisheye image to a 300 by 300 thumbnail on a new thread, then posts to the main
	 * looper to clear the loading flag and report, so the cropped result is reported on the main
	 * thread.
	 */
	void oriThumbnailToThumbnail(Bitmap oriImage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				thumbnail = Dewarp360.getThumbnailFromFishEyeImage(oriImage,
						300, 300, 120);

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						isLoadingThumbnail = false;

						CameraModuleAccessor.handleCamerathumbnailResult(STCameraMedia.this, thumbnail, 0);
					}
				});
			}
		}).start();
	}

	@Override
	public void deQueueLoadThumbnail() {
		isLoadingThumbnail = false;

		STCameraCmdManager.getManager().dequeueGetScreennail(gettThumbnailPath());
	}

	@Override
	public void unloadThumbnail() {
		isLoadingThumbnail = false;
		thumbnail = null;
	}

	@Override
	public int loadImageAndIncRef() {
		return 0;
	}

	@Override
	public void decImageRef() {
	}

	@Override
	public Bitmap getImage() {
		return null;
	}

	/**
	 * Counts every call, even when the bitmap is held (returns 10000000) or a fetch is pending
	 * (returns 30000000), so each call needs a matching decOriThumbnailRef. Only the first call
	 * queues a fetch.
	 */
	@Override
	public int loadOriThumbnailAndIncRef() {
		oriThumbnailRefCount ++;
		if(oriThumbnail != null) return 10000000;
		else if(isLoadingOriThumbnail) return 30000000;

		isLoadingOriThumbnail = true;
		STCameraCmdManager.getManager().queueGetScreennail(gettThumbnailPath(), new STCameraCmdManager.CmdImageOnDone() {
			@Override
			public void onDone(int result, Bitmap bitmap) {
				if(isLoadingOriThumbnail == false) return ;

				isLoadingOriThumbnail = false;
				if(result != 0)
					CameraModuleAccessor.handleCameraOriThumbnailResult(STCameraMedia.this, null, result);
				else {
					oriThumbnail = bitmap;
					CameraModuleAccessor.handleCameraOriThumbnailResult(STCameraMedia.this, oriThumbnail, result);
				}
			}
		});

		return 30000000;
	}

	/**
	 * Dropping the last reference frees the bitmap, cancels a pending fetch and clamps the count
	 * at zero, so extra calls cannot drive it negative.
	 */
	@Override
	public void decOriThumbnailRef() {
		if((-- oriThumbnailRefCount) <= 0) {
			oriThumbnailRefCount = 0;
			oriThumbnail = null;
			if(isLoadingOriThumbnail) isLoadingOriThumbnail = false;
			STCameraCmdManager.getManager().dequeueGetScreennail(gettThumbnailPath());
		}
	}

	@Override
	public Bitmap getOriThumbnail() {
		return null;
	}

	/**
	 * Returns RESULT_NO_NEED_DOWNLOAD if the eye file is already local and -40 if it is known to
	 * be missing. Otherwise it queues the file with a size hint of 1 and returns 10000001; onDone
	 * may be null.
	 */
	int downloadEyeFile(final DownloadProgress onDone) {
		if(StrUtil.isValid(eyeFilePath))
			return RESULT_NO_NEED_DOWNLOAD;
		else if(isLostEye) return -40;	//we regard it as can not find the file

		STCameraCmdManager cmdManager = STCameraCmdManager.getManager();
		cmdManager.queueDownloadFile(info.eyePath, 1, new STCameraCmdManager.DownloadFileUpdate() {
			@Override
			public void onUpdate(float value) {

			}

			@Override
			public void onDone(int result, String filePath) {
				if(result == -40) isLostEye = true;	//we get a error code that can tell the file is no longer exists
				else if(result == 0) eyeFilePath = filePath;

				if(onDone != null)
					onDone.onDone(result, STCameraMedia.this);
			}
		});

		return 10000001;
	}

	@Override
	public String getEyeFile() {
		return eyeFilePath;
	}

	@Override
	public int downloadAllOriFiles(DownloadProgress downloadProgress) {
		return -20;
	}

	@Override
	public int downloadPreFiles(DownloadProgress downloadProgress) {
		return -20;
	}

	@Override
	public String getPreFile() { return preFilePath; }
	@Override
	public String getOriFile() { return oriFilePath; }

	@Override
	public void cancelAllDownloads() {
	}

	@Override
	public void removeAllSavedFiles() {

	}

	@Override
	public double getValidateStartTime() {
		return 0;
	}

	@Override
	public double getEstimatedDuration() {
		return 0;
	}

	@Override
	public double getMaxValidateDuration() {
		return 0;
	}

	@Override
	public double getEyeFileOffsetTime() {
		return 0;
	}
}
