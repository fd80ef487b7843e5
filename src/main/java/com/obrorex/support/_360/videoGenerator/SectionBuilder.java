/*
 * Serves as the base for one section of the generated video. A subclass's prepare() creates the
 * native object in jniImpl and sets totalSrcFrames; callers then pull frames by index through
 * prepareSrcFrame, dewarp them into display buffers and release them, at 30 frames per second.
 * Neighbouring sections are linked for a transition of 15 frames on each side. The later section
 * holds a reference-counted claim on the earlier one's end frame, and the earlier one asks the
 * later one for its pre-rendered head frame. Audio for the section goes to workingAudioPath, by
 * default as white noise sized to the frame count.
 */
package com.obrorex.support._360.videoGenerator;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class SectionBuilder implements BasicResultCodes{
//================ fields for head frame composition
	DispatchThread dispatchThread;
	int dstWidth, dstHeight;
	int totalSrcFrames;
	/**
	 * 0 means no native object; releaseAll and releaseAllDecodeDewarpResource both reset it to 0
	 * after freeing.
	 */
	long jniImpl = 0;
	/**
	 * getFinalDuration divides this by 30 to give the seconds actually produced.
	 */
	int srcFrameNdx = 0;
	int dewarpCounter;
	boolean noMoreSrcFrame = false;

//================ fields for audio segment composition
	boolean noAudioSrc = true;
	boolean audioPhasePassed = false;
	boolean isByWhiteNoise = false;
	boolean willAnalyzeImage(){return false;}

	String workingAudioPath;

//================ fields for transition section
	SectionBuilder prevSB = null;
	/**
	 * -1 means no transition into this section; prepareTransitionAtStart sets it to 15.
	 */
	int startTransitionFrames = -1;
	long headFrame = 0;
	static final int HALF_TRANSITION_FRAMES = 15;
	static final int TRANSITION_FRAMES = 30;

	SectionBuilder nextSB = null;
	int endTransitionFrames = -1;
	int ndxEndFrame = -1;
	long endFrame = 0;
	/**
	 * Starts at 1 for this section's own use, and each frame of the next section's start
	 * transition adds one. decEndFrameRefCnt frees endFrame when the count falls from 1.
	 */
	int endFrameRefCnt = 1;
	boolean lastDecEFRC = false;

	long colorFilter = 0;
	SectionBuilder(int dstWidth, int dstHeight, String workingAudioPath){
		this.dstWidth = dstWidth;
		this.dstHeight = dstHeight;
		this.workingAudioPath =  workingAudioPath;
	}

	/**
	 * Deletes the working audio file and frees the native object. Both are cleared afterwards, so
	 * a second call does nothing.
	 */
	void releaseAll(){
		if(workingAudioPath!=null){
			File delF = new File(workingAudioPath);
			delF.delete();
			workingAudioPath = null;
		}

		if(jniImpl!=0){
			releaseImpl(jniImpl);
			jniImpl = 0;
		}
	}
	protected void finalize(){
		releaseAll();
	}

	protected void setColorFilter(long nativeColorFilter){
		colorFilter =nativeColorFilter;
	}

	/**
	 * Links both directions in one call: this section starts with a 15-frame transition from
	 * r_Section, which in turn ends with a 15-frame transition into this one.
	 */
	protected void prepareTransitionAtStart(SectionBuilder r_Section){
		prevSB = r_Section;
		startTransitionFrames = HALF_TRANSITION_FRAMES;
		r_Section.prepareTransitionAtEnd(this);
	}
	private void prepareTransitionAtEnd(SectionBuilder next){
		nextSB = next;
		endTransitionFrames = HALF_TRANSITION_FRAMES;
	}

	long prepareSrcFrame(int frameNdx){// return 0 indicates a failure or no more source frames
		if(noMoreSrcFrame)
			return 0;
		// Once the index reaches totalSrcFrames, or the native call returns 0, noMoreSrcFrame
		// latches and every later call returns 0 without touching native code.
		if(frameNdx >= totalSrcFrames){
			noMoreSrcFrame = true;
			return 0;
		}
		long ret = prepareSrcFrame(jniImpl, frameNdx);
		if(ret==0)
			noMoreSrcFrame = true;

		return ret;
	}

	void  releaseSrcFrame(long frameAddr){
        releaseSrcFrame(jniImpl, frameAddr);
	}
	void releaseAllDecodeDewarpResource(){
		if(jniImpl!=0){
			releaseAllDecodeDewarpResource(jniImpl);
			jniImpl = 0;
		}
	}
	void dewarp(int idx, long srcFrame, long displayBuffer){
		dewarpDirectly(jniImpl, idx, srcFrame, displayBuffer);
	}
	abstract int prepare();
	abstract int estimatedFrames();
	double getFinalDuration(){
		return srcFrameNdx / 30.0;
	}
	/**
	 * With circleWhiteNoiseIfNecessary false nothing is written, but the phase is still marked
	 * passed. Otherwise totalSrcFrames/30 seconds are filled by looping the white-noise clip. With
	 * 90 frames and a 1.2 s clip, circleCnt is 2 and 0.6 s remains, so two volume-adjusted copies
	 * are concatenated and a 0.6 s tail is cut, appended and deleted. With a 10 s clip, circleCnt
	 * is 0 and 3 s is extracted directly.
	 */
	int generateAudio(double volume, boolean circleWhiteNoiseIfNecessary){
		isByWhiteNoise = true;
		if(circleWhiteNoiseIfNecessary==false){
			audioPhasePassed = true;
			return 0;
		}

		Holder<String> pathHolder = new Holder<String>();
		StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "Preload", 4096, pathHolder);
		String wnPath = pathHolder.get() +"/"+ "whiteNoise.m4a";
		StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "Working", 4096, pathHolder);
		String wnTailPath = pathHolder.get() +"/"+ "wnTail.m4a";

		prepareWhiteNoiseSource(wnPath);
		double wnDuration = DispatchThread.getAudioDuration(wnPath);
		double fillDuration = totalSrcFrames / 30.0;
		int circleCnt = (int)(fillDuration / wnDuration);
		fillDuration -= wnDuration * circleCnt;

		if(fillDuration>0.001 && circleCnt==0)
			DispatchThread.extractAudio(wnPath, workingAudioPath, -1, fillDuration, volume);
		if(circleCnt>0)
		{
			generateVolumeReadyWN(wnPath, volume);
			// The concatenator is created with the first copy, so the loop adds only circleCnt-1
			// more.
			long audioConcator = DispatchThread.newMuxBasedAudioConcatenater(workingAudioPath, V360Generator.volumeReadyWNAudioPath);
			for(int i=1;i<circleCnt;i++)
				DispatchThread.appendAudioSrc(audioConcator, V360Generator.volumeReadyWNAudioPath);

			if(fillDuration>0.001){
				DispatchThread.extractAudio(wnPath, wnTailPath, -1, fillDuration, volume);
		        DispatchThread.appendAudioSrc(audioConcator, wnTailPath);
		        File delF = new File(wnTailPath);
		        delF.delete();
			}
			DispatchThread.closeAndRleaseAudioConcatenater(audioConcator);
		}

		audioPhasePassed = true;
		return 0;
	}
	/**
	 * While srcFrameNdx is below startTransitionFrames, this reports transition progress at the
	 * frame's midpoint, (0.5+ndx)/15: 0.033 at frame 0 and 0.967 at frame 14; otherwise it reports
	 * -1. Each reported frame also adds a reference to the previous section's end frame.
	 */
	void checkForStartTransition(Holder<Double> transitionPositionHolder){
		transitionPositionHolder.set(-1.);
		if(startTransitionFrames<=0)
			return;
		if(srcFrameNdx>=startTransitionFrames)
			return;

		prevSB.endFrameRefCnt++;
		transitionPositionHolder.set((0.5 + srcFrameNdx)/startTransitionFrames);
	}
	// return the error code by prepareHeadFrame();
	int checkAndPrepareNextHeadFrame(Holder<Double> transitionPositionHolder){
		transitionPositionHolder.set(-1.);
		if(endTransitionFrames <= 0)
			return 0;
		// Within the last 15 frames the next section's head frame is prepared (cached after the
		// first time) and progress is (-0.5+15-countdown)/15. With 90 frames, srcFrameNdx 75 gives
		// countdown 14 and 0.033, and srcFrameNdx 89 gives 0.967.
		int startCountdown = totalSrcFrames - srcFrameNdx -1;// srcFrameNdx points to the next frame to be prepared.
		if(startCountdown>=endTransitionFrames)
			return 0;
		int ret = nextSB.prepareHeadFrame();
		if(ret<0)
			return ret;
		transitionPositionHolder.set(
				(-0.5 + (double)endTransitionFrames - (double)startCountdown)/(double)endTransitionFrames);
		return 0;
	}
	/**
	 * Renders the first frame into a new RGBA buffer of width*height*4 bytes and caches it in
	 * headFrame. It then frees the decode resources, so jniImpl is 0 afterwards and no frames can
	 * be pulled until prepare() runs again.
	 */
	int prepareHeadFrame(){
		if(headFrame!=0)
			return 0;
		int ret = prepare();
		if(ret<0)
			return ret;
		headFrame = DispatchThread._allocateBuffer(dstWidth * dstHeight * 4);
		dewarp(0, prepareSrcFrame(0), headFrame);
		releaseAllDecodeDewarpResource();
		return 0;
	}

	/**
	 * A count of 0 means the buffer is already freed and the call does nothing; at 1 the buffer is
	 * released and the count drops to 0.
	 */
	protected void decEndFrameRefCnt(){
		if(endFrameRefCnt <=0)
			return;
		if(endFrameRefCnt>1)
			endFrameRefCnt--;
		else{
			DispatchThread._releaseBuffer(endFrame);
			endFrame =0;
			endFrameRefCnt = 0;
		}
	}
	/**
	 * Copies the raw white-noise resource to wnPath only when no file exists there. On a read or
	 * write error the partial file is deleted, so the next call retries.
	 */
	private void prepareWhiteNoiseSource(String wnPath)
	{
		File wnFile = new File(wnPath);
		if(wnFile.exists())
			return;

		InputStream in = null;
		FileOutputStream out =null;
		try
		{
			in = AppSystem.getAppContext().getResources().openRawResource(R.raw.white_noise);
			out= new FileOutputStream(wnFile);
			byte[] cbuff = new byte[1024];
			int readLen;
			while((readLen = in.read(cbuff)) > 0)
			{
				out.write(cbuff, 0, readLen);
			}
		}
		catch(IOException e)
		{
			wnFile.delete();
		}
		finally
		{
			if(in!= null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{}
			}
			if(out!=null)
			{
				try
				{
					out.close();
				}
				catch(IOException e)
				{}
			}
		}
	}
	/**
	 * The volume-adjusted copy lives at one path shared across sections. An existing file is
	 * reused, so volume only takes effect when the file is first created.
	 */
	void generateVolumeReadyWN(String wnPath, double volume){
		File dstF = new File(V360Generator.volumeReadyWNAudioPath);
		if(dstF.exists())
			return;
		DispatchThread.extractAudio(wnPath, V360Generator.volumeReadyWNAudioPath ,-1, -1, volume);
		return;
	}
	static native void dewarpDirectly(long nativeImpl, int idx,long srcFrame, long displayBuffer);
	static native long prepareSrcFrame(long nativeImpl, int idx);

	static native void releaseImpl(long nativeImpl);
	static native void releaseAllDecodeDewarpResource(long nativeImpl);
	static native void releaseSrcFrame(long nativeImpl, long frameAddr);

	static native int generateWhiteNoisePiece(String wnPath, String outputPath, double inputSeconds, double duration);
}
