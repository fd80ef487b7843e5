/*
 * Serves thumbnail and full dewarp requests for 360 videos and photos one at a time. The queue
 * methods append a request, and deQueue moves the head into doingInfo and runs it on a new thread
 * only when nothing is running. _doFetchThumbnail decodes the frame or photo, picks the circle and
 * rotation matrix, and calls Dewarp360. _dispatchResult then reports on the main looper, clears
 * doingInfo and starts the next request. The video decoder and the last photo thumbnail are kept
 * between requests and share lastPath. Cancelling marks the running request so its result is
 * dropped, and release of the decoder waits until that request ends.
 */
package com.obrorex.support._360;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.obrorex._3rdParty.ffmpeg.FFMpegDecoder;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.util.StrUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaThumbnailUtil {
	
	/**
	 * A failure carries a negative code: -1 if the frame read or photo decode failed, -2 if the
	 * thumbnail came back null, and -3 otherwise. path, time and extraInfo echo the request.
	 */
	public interface MediaThumbnaiListener{
		public void mediaThumbnailFetcheFailed(int errCode,String path,double time,Object extraInfo);
		public void mediaThumbnailFetched(Bitmap bmp,String path,double time,Object extraInfo);
	}
	
	MediaThumbnaiListener listener;
	/**
	 * Holds one request. The video constructor sets time, eyeOffset and isOriginalVideo. The photo
	 * constructor leaves time at 0 and getDewarpImage false, and the queue method may set
	 * getDewarpImage after construction.
	 */
	private class QueueInfo{
		
		String path;
		double time;
		Object extraInfo;
		boolean isVideo;
		boolean getDewarpImage;		//获取Thumnail时，有时需要获得完整的解析图
		String eyePath;
		double eyeOffset;
		int thumbWidth,thumbHeight;
		boolean isCanceled;
		boolean isOriginalVideo;
		
		QueueInfo(String path,double time,Object extraInfo, String eyePath, double eyeOffset, int thumbWidth,int thumbHeight,boolean isOriginalVideo){
			isVideo = true;
			this.path = path;
			this.time = time;
			this.extraInfo = extraInfo;
			this.eyePath = eyePath;
			this.eyeOffset = eyeOffset;
			
			this.thumbWidth = thumbWidth;
			this.thumbHeight = thumbHeight;
			this.getDewarpImage = false;
			this.isCanceled = false;
			this.isOriginalVideo = isOriginalVideo;
		}
		
		QueueInfo(String path,Object extraInfo, String eyePath,int thumbWidth,int thumbHeight){
			isVideo = false;
			this.path = path;
			this.extraInfo = extraInfo;
			this.eyePath = eyePath;
			this.thumbWidth = thumbWidth;
			this.thumbHeight = thumbHeight;
			
		}
		
	}
	
	ArrayList<QueueInfo> queueInfos = new ArrayList<QueueInfo>();
	/**
	 * doingInfo is non-null while a request is running, and deQueue refuses to start another until
	 * _dispatchResult clears it.
	 */
	QueueInfo doingInfo = null;
	String lastPath = null;
	FFMpegDecoder vDecoder = null;
	Bitmap lastPBmp = null;
	int lastPWidth, lastPHeight;
	/**
	 * Set while a fetch is running at release time, so the decoder is released only after the
	 * worker thread stops using it.
	 */
	boolean waitLastAndRelease = false;
	
	Handler mainHandler;
	
	public MediaThumbnailUtil(MediaThumbnaiListener aListener){
		listener = aListener;
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Cancelling marks the running request, so its eventual dispatch skips the listener and
	 * performs the deferred release.
	 */
	public void releaseResouse(){
		if(doingInfo != null){
			waitLastAndRelease = true;
		}
		
		cancelAllQueue();
		
		lastPBmp = null;
		listener = null;
		if(waitLastAndRelease == false){
			_releaseResouse();
		}
		
	}
	void _releaseResouse(){
		if(vDecoder != null){
			vDecoder.release();
			vDecoder = null;
		}
	}

	public void queueGetVideoThumb(String path,double time,Object extraInfo, String eyePath, double eyeOffset, int thumbWidth,int thumbHeight){
		
		QueueInfo info = new QueueInfo(path,time,extraInfo, eyePath, eyeOffset, thumbWidth, thumbHeight, false);
		queueInfos.add(info);
		deQueue();
		
	}
	
	public void queueGetVideoImage(final String path,final double time,final Object extraInfo, String eyePath, double eyeOffset, final int w,final int h){
		QueueInfo info = new QueueInfo(path,time,extraInfo, eyePath, eyeOffset, w, h,false);
        // The request asks for a full dewarped image of w by h instead of a thumbnail.
        info.getDewarpImage = true;
		queueInfos.add(info);
		deQueue();
	}

	public void queueGetOriginalVideoThumb(String path, double time, Object extraInfo, String eyePath, double eyeOffset, int thumbWidth, int thumbHeight) {
		// Passing true makes the fetch use a fixed 1008-pixel circle instead of the camera preview
		// values.
		QueueInfo info = new QueueInfo(path, time, extraInfo, eyePath, eyeOffset, thumbWidth, thumbHeight, true);
		queueInfos.add(info);
		deQueue();
	}

	public void queueGetPhotoThumb(String path,Object extraInfo, String eyePath, int width,int height){
		QueueInfo info = new QueueInfo(path,extraInfo, eyePath, width, height);
		queueInfos.add(info);
		deQueue();
	}

	public void queueGetPhotoImage(String path,Object extraInfo, String eyePath, int width,int height){
		QueueInfo info = new QueueInfo(path,extraInfo, eyePath, width, height);
		info.getDewarpImage = true;
		queueInfos.add(info);
		deQueue();
	}
	
	public void cancelAllQueue(){
		if(doingInfo != null){
			doingInfo.isCanceled = true;
		}
		
		queueInfos.clear();
	}
	
	void deQueue(){
		
		if(queueInfos.size() == 0){
			return;
		}
		
		if(doingInfo != null){
			return;
		}
		
		//get first info from queue
		doingInfo = queueInfos.get(0);
		// The head is removed before the thread starts, so cancelAllQueue only needs to flag
		// doingInfo.
		queueInfos.remove(0);
		final QueueInfo info = doingInfo;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_doFetchThumbnail(info);
			}
		});
		thread.start();
	}
	
	void _doFetchThumbnail(QueueInfo info){
	
		int errCode = -3;
		Bitmap bmp = null;
		
		if(info.isVideo){
			
			// When the path matches the previous request, the open decoder is reused. Otherwise
			// any old decoder is released and a new one is opened for the path.
			if(vDecoder == null || info.path.equals(lastPath) == false){
				if(vDecoder != null) vDecoder.release();
				vDecoder = new FFMpegDecoder(info.path, true, false);
			}
			// With a time of 0 or less there is no seek, so a reused decoder returns the frame
			// after the one it read last.
			if(info.time > 0){
				vDecoder.seekTo(info.time);
			}
			lastPath = info.path;
			
			Camera camera = CameraSystem.getCamera();
			MS360CircleInfo circleInfo = new MS360CircleInfo();
			circleInfo.centerX = camera.getPreviewCenterX();
			circleInfo.centerY = camera.getPreviewCenterY();
			circleInfo.radius = camera.getPreviewCenterRadious();
			if (info.isOriginalVideo) {
				circleInfo.centerX = 1008.0;
				circleInfo.centerY = 1008.0;
				circleInfo.radius = 1008.0;
			}

			VideoRotationFeeder feeder = null;
			if(StrUtil.isValid(info.eyePath)){
				feeder = new VideoRotationFeeder(info.eyePath);
				feeder.prepareFilteredRotationData(0);
			}
			double[][] rMatrix;
			if(feeder != null){
				// The eye data is indexed at 30 frames per second, rounded half up. For example,
				// time 1.25 with offset 0 gives 37.5 + 0.5 = 38.0, which is frame 38.
				int frameNdx = (int) ((info.time + info.eyeOffset) * 30.0 + 0.5);
				rMatrix = feeder.getRotationData(frameNdx);
				feeder.releaseResources();
			}else{	//no eye, use standard R
				rMatrix = MS360Geometry.getStarndardRMatrix();
			}
			
			byte[] frameArry = new byte[vDecoder.getFrameBufferSize()];
			double[] fetchedTime = new double[1];
			boolean readHasError = true;
			// A true result is treated as a successful read, and false leads to errCode -1.
			readHasError = vDecoder.readNextFrame(frameArry, fetchedTime);
			
			
			if( readHasError == false){
				errCode = -1;
			}else if(info.getDewarpImage == false){
				ByteBuffer phBuf = ByteBuffer.wrap(frameArry);
				// The raw frame is copied into an ARGB_8888 bitmap of the decoder's size. This
				// relies on getFrameBufferSize matching those pixels.
				Bitmap srcBmp = Bitmap.createBitmap(vDecoder.getWidth(), vDecoder.getHeight(), Bitmap.Config.ARGB_8888);
				srcBmp.copyPixelsFromBuffer(phBuf);
				// -2 is preset so that a null thumbnail is reported as a failure.
				errCode = -2;
				bmp = Dewarp360.getThumbnailFromFishEyeImageWithRm(srcBmp, info.thumbWidth, info.thumbHeight, 90, circleInfo, rMatrix);

				if(bmp != null){
					errCode = 0;
				}
			}else{
				if(info.getDewarpImage == false){
					errCode = 0;
				}else{
					ByteBuffer phBuf = ByteBuffer.wrap(frameArry);
					Bitmap srcBmp = Bitmap.createBitmap(vDecoder.getWidth(), vDecoder.getHeight(), Bitmap.Config.ARGB_8888);
					srcBmp.copyPixelsFromBuffer(phBuf);
					bmp = Dewarp360.dewarp(srcBmp, circleInfo, rMatrix, info.thumbWidth, info.thumbHeight);

					if(bmp != null){
						errCode = 0;
					}

				}
			}
			
		}else{
			// Only the last photo thumbnail is cached, and it serves only a thumbnail request for
			// the same path and size. lastPath is shared with the video decoder check.
			if(info.getDewarpImage == false && info.path.equals(lastPath) && lastPBmp != null
					&& info.thumbWidth == lastPWidth && info.thumbHeight == lastPHeight){
				bmp = lastPBmp;
				errCode = 0;
			}else{
				// Photos take the rotation matrix from frame 0 of the eye data.
				VideoRotationFeeder feeder = new VideoRotationFeeder(info.eyePath, true);
				feeder.prepareFilteredRotationData(0);
				double[][] rMatrix = feeder.getRotationData(0);
				feeder.releaseResources();
				Bitmap srcBmp = BitmapFactory.decodeFile(info.path);
				// A photo that cannot be decoded is reported at once with -1, and the method
				// returns without going through the common dispatch.
				if (srcBmp == null) {
					_dispatchResult(-1, null);
					return;
				}

				MS360CircleInfo circleInfo = new MS360CircleInfo();
				if (MS360FileUtil.getMS360CircleInfo(info.path, circleInfo) < 0) {
					// If the file has no circle info, the center of the image is used with radius
					// half its height. A 4000x3000 photo gives center (2000, 1500) and radius
					// 1500, computed with integer division.
					circleInfo.centerX = srcBmp.getWidth() / 2;
					circleInfo.centerY = srcBmp.getHeight() / 2;
					circleInfo.radius = srcBmp.getHeight() / 2;
				}

				if (info.getDewarpImage == false) {	//直接拼接缩略图
					bmp = Dewarp360.getThumbnailFromFishEyeImageWithRm(srcBmp, info.thumbWidth, info.thumbHeight, 90, circleInfo, rMatrix);
					errCode = -2;
					if (bmp != null) {
						errCode = 0;
					}
					// The cache is updated even when bmp is null, but a later cache hit also
					// requires lastPBmp to be non-null.
					lastPBmp = bmp;
					lastPWidth = info.thumbWidth;
					lastPHeight = info.thumbHeight;
					lastPath = info.path;
				} else {

					if (info.getDewarpImage == false) {
						errCode = 0;
					} else {
						bmp = Dewarp360.dewarp(srcBmp, circleInfo, rMatrix, info.thumbWidth, info.thumbHeight);

						if (bmp != null) {
							errCode = 0;
						}

					}
				}
				
			}
			
			
			
		}
		
		_dispatchResult(errCode,bmp);
		
	}
	
	/**
	 * The result is reported against doingInfo rather than the worker's own info. This is the same
	 * request because only one runs at a time.
	 */
	void _dispatchResult(final int errCode,final Bitmap bmp){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(doingInfo != null && doingInfo.isCanceled == false){
					
					if(errCode < 0){
						//only call listener when not canceled and listener not removed
						if(listener != null){
							listener.mediaThumbnailFetcheFailed(errCode, doingInfo.path, doingInfo.time, doingInfo.extraInfo);
						}
					}else{
						if(listener != null){
							listener.mediaThumbnailFetched(bmp, doingInfo.path, doingInfo.time, doingInfo.extraInfo);
						}
					}
				}else{
					// canceled: finish a release that was deferred until the running fetch ended
					if(waitLastAndRelease){
						waitLastAndRelease = false;
						_releaseResouse();
						return;
					}
					
				}

				// Clearing doingInfo here and calling deQueue is what chains to the next queued
				// request.
				doingInfo = null;
                deQueue();
			}
		});


	}
	
}
