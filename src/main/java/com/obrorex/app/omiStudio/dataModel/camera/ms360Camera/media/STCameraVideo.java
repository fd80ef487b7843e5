/*
 * Video media that adds a reduced preview file next to the video, in the camera's AppView folder
 * with a _PRE suffix, used both for thumbnails and for downloadPreFiles. It also supplies timing
 * values for the parts of a long video: each part's offset into the shared eye file and its
 * allowed duration are derived from info.videoIdx.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraCmdManager;
import com.obrorex.util.StrUtil;

public class STCameraVideo extends STCameraMedia implements BasicResultCodes {
    static final int PARTIAL_VIDEO_SECS = 60;
    String pathSubFile;
    String pathRemoveSubFile;

    public STCameraVideo(CameraFileInfo cameraFileInfo) {
        super(cameraFileInfo);

        String postfix = cameraFileInfo.fullName.substring(cameraFileInfo.fullName.lastIndexOf('.') + 1);
        String fileNameWithoutPostfix = cameraFileInfo.fullName.substring(0, cameraFileInfo.fullName.lastIndexOf('.'));
        String photoDirectory = info.path.substring(0, info.path.lastIndexOf('/'));
        // Example: fullName "V1.MP4" in "/DCIM" gives "/DCIM/AppView/V1_PRE.MP4".
        pathSubFile = String.format("%s/AppView/%s_PRE.%s",
                photoDirectory, fileNameWithoutPostfix, postfix);

        String[] tmpStrs = info.removePath.split("\\\\");
        if(tmpStrs.length > 0) {
            // Cuts removePath just before its last segment, keeping the trailing backslash, e.g.
            // "A:\DCIM\V1.MP4" gives "A:\DCIM\AppView\V1_PRE.MP4".
            String removeDirectory = info.removePath.substring(0, info.removePath.lastIndexOf(tmpStrs[tmpStrs.length - 1]));
            pathRemoveSubFile = String.format("%sAppView\\%s_PRE.%s", removeDirectory, fileNameWithoutPostfix, postfix);
        }
    }

    /**
     * Video thumbnails are fetched from the preview file, not from the full video.
     */
    @Override
    String gettThumbnailPath() {
        return pathSubFile;
    }

    @Override
    public String getSubRemovePath() {
        return pathRemoveSubFile;
    }

    @Override
    public String getEyeRemovePath() {
        // A single video and part 1 of a long video report the eye remove path (the parts share
        // part 1's eye file).
        if(info.videoIdx > 1) return null;
        return info.eyeRemovePath;
    }

    @Override
    public double getValidateStartTime() {
        return 0;
    }

    @Override
    public double getEstimatedDuration() {
        // Size-based estimate, e.g. 114,000,000 bytes gives 60.0.
        return info.fileSize / 1.9e6d;
    }

    @Override
    public double getMaxValidateDuration() {
        // Part 1 of a long video gets 3600 seconds; a single video (videoIdx 0) and later parts
        // get 60.
        if(info.videoIdx == 1) return 60 * 60;
        return 60.0d;
    }

    @Override
    public double getEyeFileOffsetTime() {
        // Adds 60 for each earlier part, so videoIdx 3 gives 120 seconds; single videos and part 1
        // start at 0.
        if(info.videoIdx <= 1) return 0;
        double offsetSecs = 0;
        for(int i = 1; i < info.videoIdx; ++ i)
            offsetSecs += 60;
        return offsetSecs;

    }

    /**
     * Cancels both the full video and the preview file, but not the eye file.
     */
    @Override
    public void cancelAllDownloads() {
        STCameraCmdManager cmdManager = STCameraCmdManager.getManager();
        cmdManager.cancelDownload(info.path);
        cmdManager.cancelDownload(pathSubFile);
    }

    /**
     * Fills only oriFilePath, so a finished full download does not satisfy downloadPreFiles;
     * returns follow the same scheme as downloadPreFiles.
     */
    @Override
    public int downloadAllOriFiles(DownloadProgress downloadProgress) {
        final DownloadProgress downloadProgress1 = downloadProgress;

        downloadEyeFile(null);

        if(StrUtil.isValid(oriFilePath))
            return RESULT_NO_NEED_DOWNLOAD;

        STCameraCmdManager cmdManager = STCameraCmdManager.getManager();
        final int tmpFileSizeMB = (int) (getFileSize() / 1024 / 1024);
        int result = cmdManager.queueDownloadFile(info.path, tmpFileSizeMB,
                new STCameraCmdManager.DownloadFileUpdate() {
                    @Override
                    public void onUpdate(float value) {
                        if(downloadProgress1 != null)
                            downloadProgress1.onUpdate(value);
                    }

                    @Override
                    public void onDone(int result, String filePath) {
                        if(result == 0)
                            oriFilePath = filePath;

                        if(downloadProgress1 != null)
                            downloadProgress1.onDone(result, STCameraVideo.this);
                    }
                });
        if(result < 0) return result;
        else return 30000000;
    }

    /**
     * Starts the eye download without waiting, then queues the preview file. Returns
     * RESULT_NO_NEED_DOWNLOAD if preFilePath is already set and a negative queue result on
     * failure. Otherwise it returns 30000000, and the outcome is reported through
     * downloadProgress.
     */
    @Override
    public int downloadPreFiles(DownloadProgress downloadProgress) {
        downloadEyeFile(null);//download the eye file first


        if(StrUtil.isValid(preFilePath))
            return RESULT_NO_NEED_DOWNLOAD;

        STCameraCmdManager cmdManager = STCameraCmdManager.getManager();
        final DownloadProgress downloadProgress1 = downloadProgress;
        // The size hint is a quarter of the video's whole megabytes, e.g. 100 MB gives 25.
        final int tmpFileSizeMB = (int) (getFileSize() / 1024 / 1024) / 4;
        int result = cmdManager.queueDownloadFile(pathSubFile, tmpFileSizeMB,
                new STCameraCmdManager.DownloadFileUpdate() {
                    @Override
                    public void onUpdate(float value) {
                        if(downloadProgress1 != null)
                            downloadProgress1.onUpdate(value);
                    }

                    @Override
                    public void onDone(int result, String filePath) {
                        if(result == 0)
                            preFilePath = filePath;

                        if(downloadProgress1 != null)
                            downloadProgress1.onDone(result, STCameraVideo.this);
                    }
                });
        if(result < 0) return result;
        else return 30000000;
    }
}
