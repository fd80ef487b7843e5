/*
 * Fetches thumbnails one video at a time and hands each result to a listener on the main thread.
 * loadNextVideo picks the first video that has no thumbnail and is not in a five-minute wait, and
 * stores it in loadingVideo. It then starts a worker thread that tries the cached file, asks Vimeo
 * for details when the thumbnail URL is unknown, and downloads and dewarps the picture.
 * handleFetchResult posts back to the main thread, clears loadingVideo and starts the next pick,
 * so fetches never overlap. A timer also calls loadNextVideo every three seconds, posting it to
 * the main thread.
 */
package com.obrorex.app.omiStudio.ui.omiSocial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.BasicResultCodes;
import com.obrorex.omiSocial.OmiSocialCloudProxy;
import com.obrorex.omiSocial.OmiSocialVideo;
import com.obrorex.support._360.Dewarp360;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;
import com.obrorex.util.StrUtil;
import com.obrorex.vimeo.VimeoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OmiSocialHelper {
	public interface OmiSocialHelperListener {
		void videoInfoFetched(int nResult, OmiSocialVideo video);
	}

	/**
	 * Nulled by releaseResource; after that, handleFetchResult drops results and leaves
	 * loadingVideo set, so no further fetch starts.
	 */
	OmiSocialHelperListener listener;
	Context context;
	int thumbailWidth, thumbailHeight;
	VimeoUtil vimeoUtil;
    List<OmiSocialVideo> allVideos;
    /**
     * Cache directory for dewarped thumbnails; it stays null when StorageUtil reports a negative
     * result.
     */
    String thumbSavePath = null;
	/**
	 * The video being fetched, or null when idle. A non-null value makes loadNextVideo return at
	 * once, and the worker thread reads this field throughout its run.
	 */
	OmiSocialVideo loadingVideo = null;
	// When each video's last fetch ended without a thumbnail; it is skipped for five minutes.
	Map<OmiSocialVideo, Long> failedFetchTime = new HashMap<OmiSocialVideo, Long>();
	Handler mainHanlder;
	Timer periodFetchTimer;
	/**
	 * thumbWidth and thumbHeight size the dewarped thumbnail. The timer's first tick comes three
	 * seconds after construction, then every three seconds until releaseResource cancels it.
	 */
	OmiSocialHelper(Context ctx, OmiSocialHelperListener listener, int thumbWidth, int thumbHeight) {
		this.context = ctx;		
		this.listener = listener;
        this.allVideos = allVideos;
		thumbailWidth = thumbWidth;
		thumbailHeight = thumbHeight;
		mainHanlder = new Handler(Looper.getMainLooper());
		vimeoUtil = new VimeoUtil();
				
		Holder<String> holder = new Holder<String>();
		if (StorageUtil.getTargetDataPath(ctx, "OmiSocialHelper",100, holder) >= 0)
			thumbSavePath = holder.get();
        periodFetchTimer = new Timer();
        periodFetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        loadNextVideo();
                    }
                });
            }
        },3000, 3000);
	}
	
	void updateVideos(List<OmiSocialVideo> videos) {
		// The list is copied, so later changes the caller makes to its own list do not reach the
		// scan until the next update.
		allVideos = new ArrayList<OmiSocialVideo>(videos);
		loadNextVideo();
	}
	
	void releaseResource() {
        periodFetchTimer.cancel();
        periodFetchTimer = null;
        if (allVideos != null)
            allVideos.clear();
		context = null;		
		listener = null;
	}
	
	/**
	 * The video is not queued itself: the call only triggers a scan of allVideos, which may pick
	 * another eligible video first.
	 */
	void queueFetchInfo(OmiSocialVideo video) {
		if (video == null)
			return;
		
		if (video.thumbnail != null)
			return;

		loadNextVideo();
	}
	
	private void loadNextVideo() {
		if (loadingVideo != null)
			return;

		if (allVideos == null)
			return;

		OmiSocialVideo aVideo = null;
		for (OmiSocialVideo video : allVideos) {
			if (video.thumbnail != null)
				continue;

			// A video waits five minutes (300 * 1000 ms) after lastVimeoFetchTime was set, and
			// also five minutes after a fetch ended with no thumbnail.
			if (video.lastVimeoFetchTime != null && new Date().getTime() - video.lastVimeoFetchTime.getTime() < 300 * 1000)
				continue;

			Long failedAt = failedFetchTime.get(video);
			if (failedAt != null && new Date().getTime() - failedAt < 300 * 1000)
				continue;

			aVideo = video;
			break;
		}

		if (aVideo == null)
			return;
			
		loadingVideo = aVideo;

        // vimeoId and dbId are joined with no separator, e.g. vimeoId 123 and dbId 45 give
        // "12345.thumb".
        final String storagePath = thumbSavePath + "/" + loadingVideo.vimeoId + String.valueOf(loadingVideo.dbId) + ".thumb";
		new Thread(new Runnable() {
			@Override
			public void run() {
                // A thumbnail set between the pick and this run is reported as it is, without
                // touching the cache.
                if (loadingVideo.thumbnail != null) {
                    handleFetchResult(0, loadingVideo.thumbnail);
                    return;
                }
				Bitmap thumbnail = null;
				File thumbFile = new File(storagePath);
				if (thumbFile.exists())
					thumbnail = BitmapFactory.decodeFile(storagePath);

				if (thumbnail != null) {
					handleFetchResult(0, thumbnail);
					return;
				}

				// Without a thumbnail URL, the details are fetched from Vimeo on this worker
				// thread. A negative result is passed on unchanged and sets no lastVimeoFetchTime,
				// so only the failure wait applies.
				if (!StrUtil.isValid(loadingVideo.thumbnailUrl)) {
					int nResult = vimeoUtil.getVideoDetailDirectly(loadingVideo);

                    if (nResult < 0) {
						handleFetchResult(nResult, null);
						return;
					}

					if (!loadingVideo.isAvailable) {
						loadingVideo.lastVimeoFetchTime = new Date();
						handleFetchResult(-8, null);
						return;
					}

					if (loadingVideo.thumbsList.size() == 0) {
						loadingVideo.lastVimeoFetchTime = new Date();
						handleFetchResult(-9, null);
						return;
					}

					// The default is the last entry, replaced by the first entry of height 1080.
					// Heights 100, 640, 1080, 1920 pick 1080; heights 100, 640 pick 640. The list
					// is known to be non-empty here.
					loadingVideo.thumbnailUrl = loadingVideo.thumbsList.get(loadingVideo.thumbsList.size()-1).link;
					for (int i = 0; i < loadingVideo.thumbsList.size(); i++) {
						if (loadingVideo.thumbsList.get(i).height == 1080) {
							loadingVideo.thumbnailUrl = loadingVideo.thumbsList.get(i).link;
							break;
						}
					}

					// save this info in cloud DB.
					OmiSocialCloudProxy.getInstance().updateThumbnailUrl(loadingVideo, loadingVideo.thumbnailUrl);
				}

				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(loadingVideo.thumbnailUrl).openConnection();
					Bitmap panothumb = BitmapFactory.decodeStream(conn.getInputStream());
					conn.disconnect();
					if (panothumb != null) {
						Bitmap dewarpThumb = Dewarp360.getThumbnailFromDewarpedImage(panothumb, thumbailWidth, thumbailHeight, 120);						
						// The PNG goes to the cache file, so later runs read it from disk instead
						// of downloading.
						dewarpThumb.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(thumbFile));
						handleFetchResult(0, dewarpThumb);
					} else {
						// A picture that does not decode is reported as 0 with a null bitmap. The
						// thumbnail stays null, so the video can be picked again five minutes later.
						handleFetchResult(0, null);
					}
				} catch (Exception e) {
					// A failed download or cache write is an error, with the same five-minute wait.
					handleFetchResult(BasicResultCodes.ERR_IO_GENERAL, null);
				}
			}
		}).start();		
	}

	/**
	 * On the main thread, an existing thumbnail is kept and a new one is stored only if none is
	 * set. A failure time is recorded when the video still has none. loadingVideo must be cleared
	 * before loadNextVideo, which returns at once while it is set.
	 */
	void handleFetchResult(final int nResult, final Bitmap thumbnail) {
		mainHanlder.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					if (loadingVideo.thumbnail == null)
						loadingVideo.thumbnail = thumbnail;
					listener.videoInfoFetched(nResult, loadingVideo);
					if (loadingVideo.thumbnail == null)
						failedFetchTime.put(loadingVideo, new Date().getTime());
					loadingVideo = null;
					loadNextVideo();
				}
			}
		});
	}
}
