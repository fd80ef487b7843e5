/*
 * Makes 90x160 thumbnails for a list of media paths, one file at a time, and hands each one to
 * registered listeners on the UI thread. Each AsyncTask removes the first path from the queue and
 * decodes either an mp4 frame or an image. Delivery, or a failure, then schedules the next task
 * from the UI thread, so the chain ends when the queue is empty. The context must be an Activity,
 * since results are posted through runOnUiThread.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingMedia;
import com.obrorex.log.LogSystem;

import java.util.ArrayList;
import java.util.List;

public class ISThumbnailLoader {
    private final static String TAG = "ISThumbnailLoader";

    public interface ISThumbnailLoaderListener {
        void onThumbnailInfoLoaded(String filePath, Bitmap thumbnailBitmap);
    }

    private Context mContext;
    private ArrayList<ISThumbnailLoaderListener> listeners = new ArrayList<ISThumbnailLoaderListener>();

    private ArrayList<String> filePathList = new ArrayList<String>();

    public ISThumbnailLoader(Context context, List<InstantSharingMedia> instantSharingMediaList) {
        mContext = context;
        // Only the local paths are kept, in list order, which is also the order in which
        // thumbnails arrive.
        for (InstantSharingMedia instantSharingMedia : instantSharingMediaList) filePathList.add(instantSharingMedia.localPath);
    }

    public void registerListener(ISThumbnailLoaderListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ISThumbnailLoaderListener listener) {
        listeners.remove(listener);
    }

    public void startToLoad() {
        new ThumbnailLoadTask().execute();
    }

    public void deliverThumbnail(final String filePath, final Bitmap thumbnailBitmap) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ISThumbnailLoaderListener listener : listeners) listener.onThumbnailInfoLoaded(filePath, thumbnailBitmap);

                startToLoad();
            }
        });
    }

    /**
     * On a failure nothing is delivered, but the chain still moves on so one bad file does not
     * stop the rest.
     */
    private void loadNextOnUiThread() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startToLoad();
            }
        });
    }

    private class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... voids) {
            // An empty queue ends the chain: nothing is delivered and no further task is started.
            if (filePathList.size() == 0) return null;

            Bitmap thumbnailBitmap = null;

            String filePath = filePathList.get(0);
            filePathList.remove(0);

            // Without a dot, lastIndexOf gives -1 and the whole path is compared, so such paths go
            // through image decoding.
            int dotIndex = filePath.lastIndexOf(".");
            String fileExt = filePath.substring(dotIndex + 1);	//	ext
            boolean isVideo = (fileExt.compareToIgnoreCase("mp4") == 0);

            if (isVideo) {
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(filePath);
                    // Every thumbnail is forced to 90x160 whatever the source aspect ratio. Any
                    // exception here logs the path and moves on to the next file.
                    thumbnailBitmap = Bitmap.createScaledBitmap(mediaMetadataRetriever.getFrameAtTime(), 90, 160, true);
                    deliverThumbnail(filePath, thumbnailBitmap);
                    return thumbnailBitmap;
                } catch (Exception e) {
                    LogSystem.e(TAG, "Error when doInBackground MediaMetadataRetriever filePath = " + filePath);
                    loadNextOnUiThread();
                }
            } else {
                Bitmap originBitmap = BitmapFactory.decodeFile(filePath);
                if (originBitmap == null) {
                    LogSystem.e(TAG, "Error when doInBackground decodeFile filePath = " + filePath);
                    loadNextOnUiThread();
                    return null;
                }
                thumbnailBitmap = Bitmap.createScaledBitmap(originBitmap, 90, 160, true);
                // The full-size decode is recycled once the scaled copy exists.
                originBitmap.recycle();

                deliverThumbnail(filePath, thumbnailBitmap);
                return thumbnailBitmap;
            }

            return null;
        }
    }
}
