/*
 * Builds thumbnails and media info for a queue of files, one file per background AsyncTask, and
 * caches each thumbnail as a JPEG in a thumbnail data folder named after the media file's base
 * name. The extension decides which info object is filled: mp4 and ocf use a video info object,
 * jpg uses a photo one, and ocf also sets the cloud flag. Each finished item goes to the listeners
 * on the UI thread, and that same runnable starts the next task, so the queue drains in order
 * until a task finds it empty. The context must be an Activity, and startToLoad starts the chain.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorex.app.omiStudio.ui.util.OmiCloudManager;
import com.obrorex.support._360.Photo360Util;
import com.obrorex.support._360.Video360Util;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailInfoLoader {
    private static final String TAG = "ThumbnailInfoLoader";

    /**
     * For mp4 and ocf only the video info is set, for jpg only the photo info. Any other extension
     * leaves both null, so no thumbnail is stored on it.
     */
    public class ThumbnailInfoWrapper {
        String filePath;
        String extension;
        boolean isOmiCloudFile = false;
        Video360Util.Video360ThumbnailAndInfo v360ThumbnailInfo = null;
        Photo360Util.Photo360ThumbnailAndInfo p360ThumbnailInfo = null;
    }

    public interface ThumbnailInfoLoaderListener {
        public void onThumbnailInfoLoaded(ThumbnailInfoWrapper tInfoWrapper);
    }
    private Context mContext;
    /**
     * Iterated on the UI thread whenever an item is delivered.
     */
    private ArrayList<ThumbnailInfoLoaderListener> listeners = new ArrayList<ThumbnailInfoLoaderListener>();

    /**
     * Pending items, taken from the front by each background task.
     */
    private ArrayList<ThumbnailInfoWrapper> tInfoWrapperList = new ArrayList<ThumbnailInfoWrapper>();

    public ThumbnailInfoLoader(Context context, List<String> sourceFilePathList) {
        this.mContext = context;

        for(String filePath : sourceFilePathList) {
            ThumbnailInfoWrapper tInfoWrapper = new ThumbnailInfoWrapper();
            tInfoWrapper.filePath = filePath;
            // The extension is the text after the last dot, so "/a/clip.MP4" gives "MP4", matched
            // ignoring case. A path with no dot yields the whole path and no known type.
            tInfoWrapper.extension = filePath.substring(filePath.lastIndexOf(".")+1);
            if(tInfoWrapper.extension.compareToIgnoreCase("mp4") == 0) {
                tInfoWrapper.v360ThumbnailInfo = new Video360Util.Video360ThumbnailAndInfo();
            }
            else if(tInfoWrapper.extension.compareToIgnoreCase("jpg") == 0) {
                tInfoWrapper.p360ThumbnailInfo = new Photo360Util.Photo360ThumbnailAndInfo();
            }
            else if(tInfoWrapper.extension.compareToIgnoreCase("ocf") == 0) {
                tInfoWrapper.isOmiCloudFile = true;
                tInfoWrapper.v360ThumbnailInfo = new Video360Util.Video360ThumbnailAndInfo();
            }
            tInfoWrapperList.add(tInfoWrapper);
        }
    }
    public void registerListener(ThumbnailInfoLoaderListener listener) {
        listeners.add(listener);
    }
    public void unregisterListener(ThumbnailInfoLoaderListener listener) {
        listeners.remove(listener);
    }
    public void addSourcePathToLoad(String sourcePath) {

        // 기존 썸네일은 무조건 삭제하고 다시 만든다.
        deleteThumbnail(sourcePath);
        ThumbnailInfoWrapper tInfoWrapper = new ThumbnailInfoWrapper();
        tInfoWrapper.filePath = sourcePath;
        tInfoWrapper.extension = sourcePath.substring(sourcePath.lastIndexOf(".")+1);
        if(tInfoWrapper.extension.compareToIgnoreCase("mp4") == 0) {
            tInfoWrapper.v360ThumbnailInfo = new Video360Util.Video360ThumbnailAndInfo();
        }
        else if(tInfoWrapper.extension.compareToIgnoreCase("jpg") == 0) {
            tInfoWrapper.p360ThumbnailInfo = new Photo360Util.Photo360ThumbnailAndInfo();
        }
        else if(tInfoWrapper.extension.compareToIgnoreCase("ocf") == 0) {
            tInfoWrapper.isOmiCloudFile = true;
            tInfoWrapper.v360ThumbnailInfo = new Video360Util.Video360ThumbnailAndInfo();
        }
        tInfoWrapperList.add(tInfoWrapper);
        startToLoad();
    }
    private boolean isSquareVideo(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if(heightValue == null)   return false;
        Integer height = Integer.valueOf(heightValue);
        // Only a height of exactly 1024 counts as square; width is not checked. A missing height
        // value counts as not square.
        if(height.intValue()==1024)   return true;
        else    return false;
    }
    private void deleteThumbnail(String filePath) {
        // Strips the folder and extension, so "/x/clip.mp4" maps to "<thumbnail dir>/clip.JPG".
        // The cache is keyed by base name only.
        String mediaFileName = filePath.substring(filePath.lastIndexOf("/")+1);
        String mediaFileFolderName = mediaFileName.substring(0, mediaFileName.lastIndexOf("."));

        Holder<String> thumbnailPathHolder = new Holder<String>();
        // The folder path is returned through the holder rather than as a return value.
        StorageUtil.getTargetDataPath(mContext, "thumbnail", 4096, thumbnailPathHolder);
        String thumbnailFilePath = thumbnailPathHolder.get() +"/"+ mediaFileFolderName + ".JPG";
        File thumbnailFile = new File(thumbnailFilePath);
        if(thumbnailFile.exists())  thumbnailFile.delete();
    }
    public void startToLoad() {
        new ThumbnailLoadTask().execute();
    }
    private class ThumbnailLoadTask extends AsyncTask<Void, Void, ThumbnailInfoWrapper> {
        protected ThumbnailInfoWrapper doInBackground(Void... params) {
            // An empty queue returns null and delivers nothing, which ends the chain of tasks.
            if(tInfoWrapperList.size() == 0)    return null;

            ThumbnailInfoWrapper tInfoWrapper = tInfoWrapperList.get(0);
            // The item is removed before the work starts, so the next task takes the next item.
            tInfoWrapperList.remove(0);

            String mediaFileName = tInfoWrapper.filePath.substring(tInfoWrapper.filePath.lastIndexOf("/")+1);
            String mediaFileFolderName = mediaFileName.substring(0, mediaFileName.lastIndexOf("."));

            Holder<String> thumbnailPathHolder = new Holder<String>();
            StorageUtil.getTargetDataPath(mContext, "thumbnail", 4096, thumbnailPathHolder);
            File tFolder = new File(thumbnailPathHolder.get());
            if(!tFolder.exists())
                tFolder.mkdir();

            String thumbnailFilePath = thumbnailPathHolder.get() +"/"+ mediaFileFolderName + ".JPG";
            // 이미 파일이 존재하면 그 썸네일을 그대로 사용한다.
            File thumbnailFile = new File(thumbnailFilePath);
            // Cached case: the info is filled with the last argument false and the thumbnail is
            // replaced by the decoded cache file. The same false argument is used below when the
            // thumbnail comes from generateSquareVideoThumbnail.
            if(thumbnailFile.exists() == true) {
                if(tInfoWrapper.extension.compareToIgnoreCase("mp4") == 0) {
                    Video360Util.getThumbnailAndInfo(tInfoWrapper.filePath, 640, 360, 60, tInfoWrapper.v360ThumbnailInfo, false);
                }
                else if(tInfoWrapper.extension.compareToIgnoreCase("jpg") == 0) {
                    Photo360Util.getThumbnailAndInfo(tInfoWrapper.filePath, 640, 360, 60, tInfoWrapper.p360ThumbnailInfo, false);
                }
                else if(tInfoWrapper.extension.compareToIgnoreCase("ocf") == 0) {
                    OmiCloudManager.fillThumbnailInfo(tInfoWrapper.filePath, tInfoWrapper.v360ThumbnailInfo);
                }

                // decodeFile returns null if the cached file cannot be decoded, and that null is
                // stored as the thumbnail.
                Bitmap thumbnail = BitmapFactory.decodeFile(thumbnailFilePath);

                if(tInfoWrapper.extension.compareToIgnoreCase("mp4") == 0) {
                    tInfoWrapper.v360ThumbnailInfo.thumbnail = thumbnail;
                }
                else if(tInfoWrapper.extension.compareToIgnoreCase("jpg") == 0) {
                    tInfoWrapper.p360ThumbnailInfo.thumbnail = thumbnail;
                }
                else if(tInfoWrapper.extension.compareToIgnoreCase("ocf") == 0) {
                    tInfoWrapper.v360ThumbnailInfo.thumbnail = thumbnail;
                }
            }

            else {
                if(tInfoWrapper.extension.compareToIgnoreCase("mp4") == 0) {
                    // Videos with height 1024 get a cropped frame instead of the thumbnail the
                    // info call would make.
                    if(isSquareVideo(tInfoWrapper.filePath)) {
                        Video360Util.getThumbnailAndInfo(tInfoWrapper.filePath, 640, 360, 60, tInfoWrapper.v360ThumbnailInfo, false);
                        tInfoWrapper.v360ThumbnailInfo.thumbnail = generateSquareVideoThumbnail(tInfoWrapper.filePath);
                    }
                    else Video360Util.getThumbnailAndInfo(tInfoWrapper.filePath, 640, 360, 60, tInfoWrapper.v360ThumbnailInfo, true);
                }
                else if(tInfoWrapper.extension.compareToIgnoreCase("jpg") == 0) {
                    Photo360Util.getThumbnailAndInfo(tInfoWrapper.filePath, 640, 360, 60, tInfoWrapper.p360ThumbnailInfo, true);
                }
                else if(tInfoWrapper.extension.compareToIgnoreCase("ocf") == 0) {
                    OmiCloudManager.fillThumbnailInfo(tInfoWrapper.filePath, tInfoWrapper.v360ThumbnailInfo);
                }

                try {
                    // Opening the stream creates or truncates the cache file. For ocf with no
                    // thumbnail nothing is written, and the zero-length check below deletes the
                    // file so a later run tries again.
                    FileOutputStream fos = new FileOutputStream(thumbnailFile);
                    if(tInfoWrapper.extension.compareToIgnoreCase("mp4") == 0) {
                        tInfoWrapper.v360ThumbnailInfo.thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                    else if(tInfoWrapper.extension.compareToIgnoreCase("jpg") == 0) {
                        tInfoWrapper.p360ThumbnailInfo.thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                    else if(tInfoWrapper.extension.compareToIgnoreCase("ocf") == 0) {
                        if(tInfoWrapper.v360ThumbnailInfo.thumbnail != null)
                            tInfoWrapper.v360ThumbnailInfo.thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                    fos.flush();
                    fos.close();
                    if(thumbnailFile.length() == 0)  thumbnailFile.delete();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }

            // Called from the background thread; the listeners themselves run on the UI thread.
            deliverThumbnailInfoWrapper(tInfoWrapper);
            return tInfoWrapper;
        }
    }
    public void deliverThumbnailInfoWrapper(final ThumbnailInfoWrapper tiWrapper) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // UI 쓰레드에서 리스너들에게 전달한 뒤 다음 항목을 로드한다.
                for(ThumbnailInfoLoaderListener listener : listeners) {
                    listener.onThumbnailInfoLoaded(tiWrapper);
                }
                // The next load starts only after the listeners have run, so items arrive one at a
                // time in queue order.
                startToLoad();
            }
        });
    }
    public Bitmap generateSquareVideoThumbnail(String localPath) {
        Bitmap thumbnail = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(localPath);
        Bitmap fullFrame = retriever.getFrameAtTime();
        // Crops a 640x360 box at (192, 332), which on a 1024x1024 frame is centred:
        // (1024-640)/2=192 and (1024-360)/2=332. A frame smaller than 832x692 makes createBitmap
        // throw.
        thumbnail = Bitmap.createBitmap(fullFrame, 192, 332, 640, 360);

        return thumbnail;
    }
}
