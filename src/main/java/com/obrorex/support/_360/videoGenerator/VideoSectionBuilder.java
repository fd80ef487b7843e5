/*
 * Builds a section from a range of a video file. estimatedFrames clamps the requested start and
 * end against the file's duration. prepare() opens the file natively, recomputes the frame count
 * from the native duration, and reports image-analysis progress to the dispatch thread. Audio
 * comes from the video first, then from preVideoPath, and finally from the white-noise fallback in
 * SectionBuilder.
 */
package com.obrorex.support._360.videoGenerator;

import com.obrorex.BasicResultCodes;
import com.obrorex.util.VideoUtil;

class VideoSectionBuilder extends SectionBuilder implements BasicResultCodes{
	String videoPath, preVideoPath, eyePath;
	double start, end, eyeOffset;
	int totalFrames;
	VideoSectionBuilder(int dstWidth, int dstHeight, String workingAudioPath, String videoPath, String preVideoPath, double start, double end, String eyePath, double eyeOffset){
		super(dstWidth, dstHeight, workingAudioPath);
		this.videoPath = videoPath;
		this.preVideoPath = preVideoPath;
		this.start = start;
		this.end = end;
		this.eyePath = eyePath;
		this.eyeOffset = eyeOffset;
	}

	/**
	 * end is replaced by the duration when it exceeds it, is negative, or is not after start; a
	 * negative start counts from frame 0. Start 2.0 and end 5.5 give frames 60 and 165, so 105
	 * frames. This call overwrites both end and totalFrames.
	 */
	int estimatedFrames(){
		double duration = VideoUtil.getDuration(videoPath);
		if(end> duration || end<0 || end<=start)
			end = duration;
		int startFrame = 0;
		if(start>=0)
			startFrame = (int)(start * 30.0 + 0.5);
		int endFrame = (int)(end * 30.0 + 0.5);
		totalFrames = endFrame - startFrame;
		return totalFrames;
	}
	int lastProcessedIAFrames =0;
	int prepare(){
		jniImpl =  newImpl(dstWidth, dstHeight, colorFilter);
		int ret = prepare(jniImpl, videoPath, start, eyePath, eyeOffset, estimatedFrames());
		if(ret<0){
			releaseAllDecodeDewarpResource();
			return ret;
		}

		// Reports whatever part of totalFrames has not yet been counted through iaProgressUpdated,
		// so the dispatch thread's running total reaches totalFrames.
		if(willAnalyzeImage()){
			int newProcessedIAFrames = totalFrames - lastProcessedIAFrames;
			lastProcessedIAFrames = totalFrames;
			dispatchThread.processedIAFramesUpdated(newProcessedIAFrames);
		}

		double duration = getDuration(jniImpl);
		if(end>duration || end<0 || end<=start)
			end = duration;
		int startFrame = 0;
		if(start>=0)
			startFrame = (int)(start * 30.0 + 0.5);
		int endFrame = (int)(end * 30.0 + 0.5);
		totalSrcFrames = endFrame - startFrame;
		return 0;
	}
	/**
	 * Audio length follows the frames actually produced (getFinalDuration), not the requested
	 * range.
	 */
	int generateAudio(double volume, boolean circleWhiteNoiseIfNecessary){
		double fillDuration = getFinalDuration();

		int audioResult = DispatchThread.extractAudio(videoPath, workingAudioPath, start, fillDuration, volume, true);
		if(audioResult>=0){
			audioPhasePassed = true;
			return audioResult;
		}
		if(preVideoPath!=null){
			audioResult = DispatchThread.extractAudio(preVideoPath, workingAudioPath, start, fillDuration, volume, true);
			if(audioResult>=0){
				audioPhasePassed = true;
				return audioResult;
			}
		}
		return super.generateAudio(volume, circleWhiteNoiseIfNecessary);
	}
	/**
	 * Analysis is skipped for files whose name after the last slash starts with TL.
	 */
	boolean willAnalyzeImage(){
		int pos = videoPath.lastIndexOf('/');
		boolean isTourL = false;
		if(pos>=0 && ++pos < videoPath.length() && videoPath.charAt(pos)=='T'){
			if(++pos < videoPath.length() && videoPath.charAt(pos)=='L')
				isTourL = true;
		}
		return V360Generator.isIASupport() && !isTourL;
	}
	/**
	 * Converts progress to a frame count and sends only the increase. With 105 frames, progress
	 * 0.5 gives 53, so 53 is sent the first time and 0 if called again with the same progress.
	 */
	public void  iaProgressUpdated(double progress){
		int newProcessedIAFrames = (int)(progress * totalFrames + 0.5);
		newProcessedIAFrames -= lastProcessedIAFrames;

		lastProcessedIAFrames += newProcessedIAFrames;
		dispatchThread.processedIAFramesUpdated(newProcessedIAFrames);
	}
	native static long newImpl(int dstWidth, int dstHeight, long filterHandle);
	native int prepare(long nativeImpl, String videoPath, double start, String eyePath, double eyeOffset, int estimatedFrames);
	native static double getDuration(long nativeImpl);
}
