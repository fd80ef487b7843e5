/*
 * Photo media whose preview and original are the same file, so both download calls share one
 * request that fills preFilePath and oriFilePath together.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media;

import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraCmdManager;
import com.obrorex.util.StrUtil;

public class STCameraPhoto extends STCameraMedia {
	public STCameraPhoto(CameraFileInfo cameraFileInfo) {
		super(cameraFileInfo);
	}

	@Override
	public int downloadAllOriFiles(DownloadProgress downloadProgress) {
		return downloadPhotoFiles(downloadProgress);
	}

	@Override
	public int downloadPreFiles(DownloadProgress downloadProgress) {
		return downloadPhotoFiles(downloadProgress);
	}

	/**
	 * Starts the eye download without waiting, then queues the photo with its size in whole
	 * megabytes as the hint (5,500,000 bytes gives 5). A negative queue result is passed back;
	 * otherwise 30000000 means the outcome arrives through downloadProgress.
	 */
	int downloadPhotoFiles(final DownloadProgress downloadProgress) {
		downloadEyeFile(null);

		if(StrUtil.isValid(oriFilePath)) return RESULT_NO_NEED_DOWNLOAD;


		STCameraCmdManager cmdManager = STCameraCmdManager.getManager();
		final int tmpFileSizeMB = (int) (getFileSize() / 1024 / 1024);

		int result = cmdManager.queueDownloadFile(info.path, tmpFileSizeMB,
				new STCameraCmdManager.DownloadFileUpdate() {
					@Override
					public void onUpdate(float value) {
						if(downloadProgress != null)
							downloadProgress.onUpdate(value);
					}

					@Override
					public void onDone(int result, String filePath) {
						if(result == 0)
							preFilePath = oriFilePath = filePath;

						if(downloadProgress != null)
							downloadProgress.onDone(result, STCameraPhoto.this);
					}
				});
		if(result < 0) return result;
		else return 30000000;
	}


	/**
	 * Cancels only the photo file; a queued eye download keeps running.
	 */
	@Override
	public void cancelAllDownloads() {
		STCameraCmdManager cmdManager = STCameraCmdManager.getManager();
		cmdManager.cancelDownload(info.path);
	}

}
