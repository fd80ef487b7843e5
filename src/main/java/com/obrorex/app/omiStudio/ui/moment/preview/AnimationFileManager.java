/*
 * Prepares the still images used for transitions between the clips of a moment preview and saves
 * each one as a JPEG file in a temporary directory. The constructor builds aniMediaList as a title
 * block, then one entry per source media, then an end block. prepareNextMedia scans that list for
 * the first missing start or end image. It either makes the image at once and rescans, or queues a
 * thumbnail request whose callback saves the frame and rescans. prepareIdx links a queued request
 * to its entry, so the chain issues one request at a time. The listener is told done when a scan
 * finds nothing missing, and failed on a save or fetch error.
 */
package com.obrorex.app.omiStudio.ui.moment.preview;

import android.graphics.Bitmap;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.log.LogSystem;
import com.obrorex.player.ImageUtil;
import com.obrorex.support._360.MediaThumbnailUtil;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;
import com.obrorex.util.StrUtil;
import com.obrorex.util.TextUtil;
import com.obrorex.util.VideoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AnimationFileManager implements MediaThumbnailUtil.MediaThumbnaiListener {
    private static final String TAG = "AnimationFileManager";

    /**
     * Callbacks for the outcome of a prepare chain; aniFilePrepareFailed receives -1 for a local
     * save error or the thumbnail utility's own result code.
     */
    interface AnimationFileListener {
        void aniFilePrepareDone();
        void aniFilePrepareFailed(int errorCode);
    }

    AnimationFileListener listener;
    List<AniSrcMedia> aniMediaList;
    MediaThumbnailUtil thumbnailUtil;
    String savePath;
    String title;
    int dewarpWidth, dewarpHeight;
    /**
     * Index in aniMediaList of the entry whose image is being made; -1 after a scan that found
     * nothing left to prepare.
     */
    int prepareIdx;

    /**
     * Reads srcMediaList.get(size - 1), so the list needs at least one element. With two clips,
     * aniMediaList ends up as [title, clip0, clip1, end].
     */
    AnimationFileManager(List<SrcMedia> srcMediaList, AnimationFileListener listener) {
        this.listener = listener;
        dewarpWidth = AppSystem.getSuggestPreviewDewarpWidth();
        dewarpHeight = AppSystem.getSuggestPreviewDewarpHeight();
        thumbnailUtil = new MediaThumbnailUtil(this);

        aniMediaList = new ArrayList<>();

        // create title Block
        AniSrcMedia aniSrcMedia = new AniSrcMedia();
        // The title block has endTransitionID 0, so the first scan always fetches the first frame
        // of clip 0 as the title's end image.
        aniSrcMedia.isTitle = true;
        aniSrcMedia.endTransitionID = 0;
        aniMediaList.add(aniSrcMedia);

        for (int i = 0; i < srcMediaList.size(); i++) {
            SrcMedia srcMedia = srcMediaList.get(i);
            aniSrcMedia = new AniSrcMedia();
            aniSrcMedia.srcMedia = srcMedia;
            aniSrcMedia.startTransitionID = srcMedia.startTransitionID;
            aniSrcMedia.endTransitionID = srcMedia.endTransitionID;

            // The first clip follows the title block, so it always gets a start transition,
            // whatever its own startTransitionID is.
            if (i == 0)
                aniSrcMedia.startTransitionID = 0;

            aniMediaList.add(aniSrcMedia);
        }

        aniSrcMedia = new AniSrcMedia();
        aniSrcMedia.isEnd = true;
        // The end block gets a start transition only if the last clip has an end transition (ID >=
        // 0).
        aniSrcMedia.startTransitionID = srcMediaList.get(srcMediaList.size() - 1).endTransitionID;;
        aniMediaList.add(aniSrcMedia);

        Holder<String> path = new Holder<>();
        // If no path is available, savePath stays null and later file names are built on it.
        // releaseResource checks it with StrUtil.isValid before deleting.
        int result = StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "PreAniTemp", 20, path);
        if ( result < 0 ) {
            LogSystem.e(TAG, "Can not get store path, ret:"+result);
            return;
        }
        savePath = path.get();
    }

    /**
     * Deletes the whole temporary directory, including every JPEG written by the prepare chain,
     * then releases the thumbnail utility.
     */
    void releaseResource() {
        if (StrUtil.isValid(savePath)) {
            File file = new File(savePath);
            deleteRecursive(file);
        }
        thumbnailUtil.releaseResouse();
    }

    /**
     * title must be non-null because equals is called on it. When the title changes, this clears
     * the title's end image, its composed last image and the first clip's start image (which is a
     * copy of that last image), so that they are rebuilt with the new text.
     */
    void prepare(String title) {
        if (title.equals(this.title)==false) {
            AniSrcMedia media = aniMediaList.get(0);
            media.endAniPath = "";
            media.titleLastImagePath = "";
            media = aniMediaList.get(1);
            media.startAniPath = "";
        }
        this.title = title;
        prepareNextMedia();
    }

    /**
     * An end image is the first frame of the following entry, and a start image is the last frame
     * of the preceding entry. Entries are scanned in order, and within each entry the end side is
     * checked before the start side.
     */
    void prepareNextMedia() {
        prepareIdx = -1;

        for (int i=0; i < aniMediaList.size(); i++) {
            AniSrcMedia aniMedia = aniMediaList.get(i);
            // A transition ID of -1 means no transition on that side. A non-negative ID whose path
            // is still empty means that image is still owed.
            if (aniMedia.endTransitionID >= 0 &&
                StrUtil.isValid(aniMedia.endAniPath) == false) {
                prepareIdx = i;

                // i + 1 is always in range here, because the end block is last and keeps
                // endTransitionID -1, so it never enters this branch.
                AniSrcMedia nextAniMedia = aniMediaList.get(i+1);
                if (nextAniMedia.isEnd) {
                    // The end block's image is generated directly instead of fetched. The byte
                    // array is copied into an ARGB_8888 bitmap, so it must hold at least width *
                    // height * 4 bytes.
                    byte[] imgBytes = ImageUtil.createEndImage(dewarpWidth, dewarpHeight);
                    Bitmap bmp = Bitmap.createBitmap(dewarpWidth, dewarpHeight, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(imgBytes));
                    String path = savePath+"/EndFirstImg.jpg";
                    File imgFile = new File(path);
                    try {
                        OutputStream outputStream = new FileOutputStream(imgFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                        outputStream.flush();
                        outputStream.close();

                        aniMedia.endAniPath = path;
                        // The image is ready at once, so the scan restarts by recursion. On a save
                        // error the method falls through to break, prepareIdx stays >= 0, and done
                        // is not reported.
                        prepareNextMedia();
                        return;
                    } catch (Exception e) {
                        LogSystem.e(TAG, "Save thumbnail failed, path"+path+", result:"+e.toString());
                        listener.aniFilePrepareFailed(-1);
                    }
                } else {
                    SrcMedia srcMedia = nextAniMedia.srcMedia;
                    CameraMedia camMedia = srcMedia.cameraMedia;
                    if (camMedia.isVideo()) {
                        // Uses the clip's first shown frame: startTime when positive, otherwise 0.
                        double time = 0.0;
                        if (srcMedia.startTime > 0)
                            time = srcMedia.startTime;
                        thumbnailUtil.queueGetVideoImage(camMedia.getPreFile(), time, "End", camMedia.getEyeFile(), camMedia.getEyeFileOffsetTime(), dewarpWidth, dewarpHeight);
                    } else {
                        thumbnailUtil.queueGetPhotoImage(camMedia.getPreFile(), "End", camMedia.getEyeFile(), dewarpWidth, dewarpHeight);
                    }
                }

                break;
            }
            else if (aniMedia.startTransitionID >= 0 &&
                     StrUtil.isValid(aniMedia.startAniPath) == false) {

                // The entry after the title reuses the title's composed last image, copying its
                // path instead of fetching a frame. This works because the title's end image, and
                // with it titleLastImagePath, is always prepared earlier in the scan.
                if (i-1 >= 0 && aniMediaList.get(i-1).isTitle) {
                    aniMedia.startAniPath = aniMediaList.get(i-1).titleLastImagePath;
                    prepareNextMedia();
                    return;
                } else {
                    prepareIdx = i;

                    AniSrcMedia prevAniMedia = aniMediaList.get(i-1);
                    SrcMedia srcMedia = prevAniMedia.srcMedia;
                    CameraMedia camMedia = srcMedia.cameraMedia;
                    if (camMedia.isVideo()) {
                        double time = 0.0;
                        // Uses the clip's last shown frame. For example, startTime 2.0 and
                        // duration 5.0 give 7.0. If either value is negative, the full file
                        // duration is used.
                        if (srcMedia.startTime < 0 || srcMedia.duration < 0)
                            time = VideoUtil.getDuration(camMedia.getPreFile());
                        else
                            time = srcMedia.startTime + srcMedia.duration;
                        thumbnailUtil.queueGetVideoImage(camMedia.getPreFile(), time, "Start", camMedia.getEyeFile(), camMedia.getEyeFileOffsetTime(), dewarpWidth, dewarpHeight);
                    } else {
                        thumbnailUtil.queueGetPhotoImage(camMedia.getPreFile(), "Start", camMedia.getEyeFile(), dewarpWidth, dewarpHeight);
                    }
                }

                break;
            }
        }

        if (prepareIdx < 0) {
            listener.aniFilePrepareDone();
        }
    }

    /**
     * Called with the frame requested by prepareNextMedia. The "End"/"Start" tag passed with the
     * request chooses the file name and the path field. For example, prepareIdx 1 with "End"
     * writes "1_EndAni.jpg" into endAniPath.
     */
    @Override
    public void mediaThumbnailFetched(Bitmap bitmap, String path, double time, Object attachInfo) {
        String filename;
        if (attachInfo.equals("End"))
            filename = prepareIdx + "_EndAni.jpg";
        else
            filename = prepareIdx + "_StartAni.jpg";
        String aniPath = savePath +"/" + filename;
        File file = new File(aniPath);
        try {
            OutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            outputStream.flush();
            outputStream.close();

            if (attachInfo.equals("End"))
                aniMediaList.get(prepareIdx).endAniPath = aniPath;
            else
                aniMediaList.get(prepareIdx).startAniPath = aniPath;

            // For the title block, the fetched frame is also faded, the title text block is laid
            // over it, and the result is saved as TitleLastImage.jpg. The next entry's start image
            // copies that file.
            if (aniMediaList.get(prepareIdx).isTitle) {
                Bitmap titleBmp = TextUtil.generateTitleBlock(dewarpWidth,dewarpHeight,title);
                ByteBuffer titleImgBuf = ByteBuffer.allocate(titleBmp.getByteCount());
                titleBmp.copyPixelsToBuffer(titleImgBuf);
                ByteBuffer fadeImgBuf = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(fadeImgBuf);

                // Four bytes per pixel, matching the ARGB_8888 bitmap the result is copied into.
                byte[] resultImgData = new byte[dewarpWidth * dewarpHeight * 4];
                ImageUtil.fadeOut(dewarpWidth, dewarpHeight, fadeImgBuf.array(), (float)0.4, resultImgData);

                ImageUtil.genTitleImage(90, resultImgData, dewarpWidth, dewarpHeight, titleImgBuf.array(), titleBmp.getWidth(), titleBmp.getHeight());

                Bitmap resultBmp = Bitmap.createBitmap(dewarpWidth, dewarpHeight, Bitmap.Config.ARGB_8888);
                resultBmp.copyPixelsFromBuffer(ByteBuffer.wrap(resultImgData));
                String filePath = savePath +"/TitleLastImage.jpg";
                File imgFile = new File(filePath);
                OutputStream outputStream2 = new FileOutputStream(imgFile);
                resultBmp.compress(Bitmap.CompressFormat.JPEG, 85, outputStream2);
                outputStream2.flush();
                outputStream2.close();

                aniMediaList.get(prepareIdx).titleLastImagePath = filePath;
            }

            // Continues the chain only after every file for this entry is written. Any exception
            // skips this call and reports failure instead.
            prepareNextMedia();
        } catch (Exception e) {
            LogSystem.e(TAG, "Save thumbnail failed, path"+path+", result:"+e.toString());
            listener.aniFilePrepareFailed(-1);
        }
    }

    /**
     * A failed fetch ends the chain and passes the utility's result code to the listener
     * unchanged.
     */
    @Override
    public void mediaThumbnailFetcheFailed(int result, String path, double time, Object attachInfo) {
        LogSystem.e(TAG, "Get thumbnail failed, path"+path+", result:"+result);
        listener.aniFilePrepareFailed(result);
    }

    /**
     * Children are removed before their directory, because a directory can be deleted only once it
     * is empty.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * One slot in the preview sequence. It is a title block, an end block, or a wrapper around a
     * source clip, with the image paths prepared for its two transitions.
     */
    class AniSrcMedia {
        SrcMedia srcMedia;
        /**
         * -1 means no transition on this side, so prepareNextMedia skips that side.
         */
        int startTransitionID = -1;
        int endTransitionID = -1;
        String startAniPath;
        String endAniPath;
        boolean isTitle;
        String titleLastImagePath;
        boolean isEnd;
    }
}
