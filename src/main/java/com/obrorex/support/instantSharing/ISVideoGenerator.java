/*
 * Encodes 360 sources into a 30 fps H.264 file and hands it on for audio work. Section builders go
 * to a DispatchThread that fills encoder input Images on up to four dewarp threads. MediaCodec
 * callbacks feed free input buffer IDs to offerBuffersToProcess, and prepared frames are queued in
 * the order they were handed out. Encoded samples are muxed into a working pureVideo file, which
 * end of stream copies or merges with audio. Volume and music must be set before the first source
 * is added, and closeVideoGeneration comes after the last source. Either onGenerated or onFailed
 * finishes the run once, and both end in cleanup.
 */
package com.obrorex.support.instantSharing;

import android.content.Context;
import android.content.Intent;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;

import com.obrorex.BasicResultCodes;
import com.obrorex.log.LogSystem;
import com.obrorex.support._360.Dewarp360;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ISVideoGenerator implements BasicResultCodes
{
  private static final String TAG = "ISVGen";
  /**
   * Progress states are numbered in pipeline order, because switchState only ever moves to a
   * higher value; COMPLETED at 100 therefore blocks every later transition.
   */
  public static final int STOPPED = 0;
  public static final int TITLE_GENERATING = 1;
  public static final int PURE_VIDEO_GENERATING = 2;
  public static final int AUDIO_PREPARING = 3;
  public static final int AUDIO_VIDEO_MUXING = 4;
  public static final int METADATA_ADDING = 5;
  public static final int COMPLETED = 100;

  Context context;
  String targetPath;
  int targetWidth, targetHeight, rotate;
  Listener listener;

  private static int preferredColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
  /**
   * Stays -1 until the first input buffer's capacity is read, then is used as the queued size of
   * every frame.
   */
  private int inputBufferSize = -1;
  private int state = STOPPED;
  private boolean noMoreSourcecAllowed = false;
  private MediaCodec encoder = null;
  /**
   * Also caps how many encoder input buffers are out for dewarping at once.
   */
  private int totalDewarpThreads = 0;
  private DispatchThread dispatchThread;
  /**
   * Binds to the constructing thread's looper; each post* method funnels dispatch thread results
   * onto that thread.
   */
  private Handler handler = new Handler();
  /**
   * Count of frames queued so far; it drives both the presentation timestamp and the key frame
   * flag.
   */
  private int dstFrameNdx = 0;
  /**
   * Input buffer IDs the encoder has released but that have not yet been handed to the dispatch
   * thread, oldest first.
   */
  private List<Integer> inputBufferIDs = new ArrayList<Integer>();
  /**
   * Buffers handed out for dewarping, kept in hand-out order so frames are encoded in sequence.
   */
  private List<ControlledInputBuffer> workingCIBuffers = new ArrayList<ControlledInputBuffer>();
  private MediaMuxer muxer;
  private MediaFormat videoOutputFormat;
  private int videoTrackNdx;
  String pureVideoPath = null;
  String mergedAudioPath = null;
  String repeatedMusicPath = null;
  String mixedAudioPath = null;
  String noXmpVideoPath = null;
  /**
   * Static, so these two paths are shared by every instance; the constructor deletes any leftover
   * files at them.
   */
  static String volumeReadyWNAudioPath, volumeReadyMusicPath;
  boolean pureVideoDone = false;
  private boolean allDewarpDone = false;
  private double videoVolume = 1;
  String musicPath = null;
  /**
   * -1 means no music was set, so a video volume of zero alone makes the output mute.
   */
  private double musicVolume = -1;
  private boolean isMute = false;
  /**
   * Counts added sources, numbers their working audio files and is reported as the total in
   * progress updates.
   */
  private int srcNdx = 0;
  private int processingMediaNdx = 1;
  private int percent = 0;
  /**
   * Ensures end of stream is queued to the encoder at most once.
   */
  private boolean everEOSQeueud = false;

  public ISVideoGenerator(Context context, String targetPath, int width, int height, int bitRate, int rotate, Listener listener)
  {
    this.context = context;
    this.targetPath = targetPath;
    this.targetWidth = width;
    this.targetHeight = height;
    this.rotate = rotate;
    this.listener = listener;

    // On an eight-core device the thread count is clamped to 4; on two cores it stays 2.
    totalDewarpThreads = Runtime.getRuntime().availableProcessors();
    if (totalDewarpThreads > 4)
      totalDewarpThreads = 4;
    dispatchThread = new DispatchThread(this, totalDewarpThreads);

    Holder<String> pathHolder = new Holder<>();
    StorageUtil.getTargetDataPath(context, "ISWorking", 4096, pathHolder);
    String workingFolder = pathHolder.get();
    pureVideoPath = workingFolder + "/pureVideo.mp4";
    mergedAudioPath = workingFolder + "/mergedAudio.m4a";
    repeatedMusicPath = workingFolder + "/repeatedMusic.m4a";
    mixedAudioPath = workingFolder + "/mixedAudio.m4a";
    noXmpVideoPath = workingFolder + "/noXmpVideo.mp4";
    volumeReadyWNAudioPath = workingFolder + "/vrWhiteNoise.m4a";
    volumeReadyMusicPath = workingFolder + "/vrMusic.m4a";
    new File(volumeReadyWNAudioPath).delete();
    new File(volumeReadyMusicPath).delete();

    // The failure is posted rather than reported directly, so the listener hears of it only after
    // the constructor has returned.
    if (!tryStart(bitRate, preferredColorFormat))
      postOnFailed(-1);

    // cleanup sets this back to 240.0 once generation ends.
    Dewarp360.setCameraParameters(1, 220.0);
    LogSystem.i(TAG, "Start to generate " + targetPath + ".");
  }

  private boolean tryStart(int bitRate, int colorFormat)
  {
    try {
      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    } catch (IOException e) {
      LogSystem.e(TAG, "Cannot create encoder successfully.");
      return false;
    }
    MediaCodec.Callback mediaCodecCallback = new MediaCodec.Callback()
    {
      @Override
      public void onInputBufferAvailable(MediaCodec mediaCodec, int inputBufferID)
      {
        inputBufferIDs.add(inputBufferID);
        offerBuffersToProcess();
      }

      @Override
      public void onOutputBufferAvailable(MediaCodec mediaCodec, int outputBufferID, MediaCodec.BufferInfo bufferInfo)
      {
        // The encoder and muxer are finished here, before onPureVideoDone, so the pure video file
        // is complete before it is copied or merged.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          encoder.releaseOutputBuffer(outputBufferID, false);
          encoder.stop();
          encoder.reset();
          encoder.release();
          encoder = null;
          muxer.stop();
          muxer.release();
          muxer = null;
          onPureVideoDone();
        }
        else {
          ByteBuffer byteBuffer = mediaCodec.getOutputBuffer(outputBufferID);
          muxer.writeSampleData(videoTrackNdx, byteBuffer, bufferInfo);
          encoder.releaseOutputBuffer(outputBufferID, false);
        }
      }

      @Override
      public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat)
      {
        // The muxer is created only here, because addTrack needs the encoder's actual output
        // format; sample writes depend on this having run first.
        videoOutputFormat = mediaFormat;
        try {
          muxer = new MediaMuxer(pureVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
          muxer.setOrientationHint(rotate);
          videoTrackNdx = muxer.addTrack(videoOutputFormat);
          muxer.start();
        } catch (IOException e) {
          LogSystem.e(TAG, "Cannot create muxer successfully: " + e);
          onFailed(-1);
        }
      }

      @Override
      public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e)
      {
        LogSystem.e(TAG, "H264 encode error: " + e);
        onFailed(-1);
      }
    };
    encoder.setCallback(mediaCodecCallback);
    MediaFormat mediaFormat = getMediaFormat(targetWidth, targetHeight, bitRate, colorFormat);
    try {
      encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      encoder.start();
    } catch (Exception e) {
      LogSystem.e(TAG, "Cannot configure or start encoder: " + e);
      encoder.release();
      encoder = null;
      return false;
    }
    return true;
  }

  /**
   * Allowed only before any source is added. Values are clamped above at 1 only. Mute results only
   * when both volumes are at or below zero, so v = 0 with no music set (musicVolume -1) gives a
   * mute result.
   */
  public int setVideoVolume(double v)
  {
    if (state > STOPPED)
      return ERR_INCORRECT_STATUS;

    videoVolume = v;
    if (videoVolume > 1)
      videoVolume = 1;
    if (videoVolume > 0)
      isMute = false;
    else
      isMute = musicVolume <= 0;

    dispatchThread.isMute = isMute;
    dispatchThread.videoVolume = videoVolume;
    return 0;
  }

  /**
   * Returns -40 for a null URI or for audio shorter than 0.1 s; the start, end and volume values
   * are passed to the dispatch thread, with volume clamped above at 1.
   */
  public int setMusicSource(Uri uri, double startTime, double endTime, double volume)
  {
    if (state > STOPPED)
      return ERR_INCORRECT_STATUS;

    if (uri == null)
      return -40;
    String path = uri.getPath();
    double duration = DispatchThread.getAudioDuration(path);
    if (duration < 0.1)
      return -40;

    musicPath = path;
    musicVolume = volume;
    if (musicVolume > 1)
      musicVolume = 1;
    if (musicVolume > 0)
      isMute = false;
    else
      isMute = videoVolume <= 0;

    dispatchThread.isMute = isMute;
    dispatchThread.musicVolume = musicVolume;
    dispatchThread.musicStartTime = startTime;
    dispatchThread.musicEndTime = endTime;
    return 0;
  }

  /**
   * Moving to PURE_VIDEO_GENERATING locks the volume and music setters; single images and videos
   * get different builders, each writing its audio to its own numbered file.
   */
  public int addProjectionGenSource(VideoGenSource mgs)
  {
    state = PURE_VIDEO_GENERATING;
    ++srcNdx;

    SectionBuilder sectionBuilder;
    if (mgs.isSingleImage)
      sectionBuilder = new SingleImage360ProjectionSB(mgs, targetWidth, targetHeight, getWorkingAudioPath(srcNdx));
    else
      sectionBuilder = new Video360ProjectionSB(mgs, targetWidth, targetHeight, getWorkingAudioPath(srcNdx));
    dispatchThread.addSectionBuilder(sectionBuilder);

    return 0;
  }

  /**
   * Same as addProjectionGenSource but always uses the blur builder, which also takes the outW by
   * outH size.
   */
  public int addProjectionWithBlurGenSource(VideoGenSource mgs, int outW, int outH)
  {
    state = PURE_VIDEO_GENERATING;
    ++srcNdx;

    SectionBuilder sectionBuilder = new Video360ProjectionBlurSB(mgs, targetWidth, targetHeight,
      outW, outH, getWorkingAudioPath(srcNdx));
    dispatchThread.addSectionBuilder(sectionBuilder);

    return 0;
  }

  /**
   * For n = 2 this gives "<working folder>/2.m4a".
   */
  private String getWorkingAudioPath(int n)
  {
    Holder<String> pathHolder = new Holder<>();
    StorageUtil.getTargetDataPath(context, "ISWorking", 4096, pathHolder);
    String workingFolder = pathHolder.get();
    return workingFolder + "/" + n + ".m4a";
  }

  /**
   * Succeeds only once, and only after at least one source has been added.
   */
  public int closeVideoGeneration()
  {
    if (state != PURE_VIDEO_GENERATING || noMoreSourcecAllowed)
      return ERR_INCORRECT_STATUS;

    noMoreSourcecAllowed = true;
    dispatchThread.closeVideoGeneration();
    return 0;
  }

  /**
   * Cancelling goes through the normal failure path, so the listener gets ERR_CANCELLED_BY_USER
   * and the partial target file is deleted.
   */
  public void abort()
  {
    if (state == COMPLETED)
      return;

    LogSystem.i(TAG, "Video generation is cancelled by user.");
    onFailed(ERR_CANCELLED_BY_USER);
  }

  /**
   * With 4 threads and 3 buffers already out, only one more free ID is handed to the dispatch
   * thread. Once all dewarping is done, a call here queues end of stream instead.
   */
  private void offerBuffersToProcess()
  {
    if (allDewarpDone) {
      queueEndOfStream();
      return;
    }

    int i, availableSlot = (totalDewarpThreads - workingCIBuffers.size());
    for (i = 0; i < availableSlot && inputBufferIDs.size() != 0; ++i) {
      int inputBufferID = inputBufferIDs.get(0);
      try {
        if (inputBufferSize < 0) {
          ByteBuffer inputBytebuffer = encoder.getInputBuffer(inputBufferID);
          if (inputBytebuffer != null)
            inputBufferSize = inputBytebuffer.capacity();
        }
        Image inputImage = encoder.getInputImage(inputBufferID);
        // The ID stays at the head of the list, so it is tried again on the next call.
        if (inputImage == null)
          return;
        inputBufferIDs.remove(0);

        ControlledInputBuffer inputBuffer = new ControlledInputBuffer(inputBufferID, inputImage);
        workingCIBuffers.add(inputBuffer);
        dispatchThread.addInputImage(inputImage);
      }
      catch (IllegalStateException e) {
        // The codec is stopped or released at this point, so the remaining IDs are left as they
        // are.
        return;
      }
    }
  }

  /**
   * Called from the dispatch thread; the work is posted so the buffer lists are changed only on
   * the handler's thread.
   */
  void inputBufferPrepared(Image image)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        _inputBufferPrepared(image);
      }
    });
  }

  private void _inputBufferPrepared(Image image)
  {
    // Frames that finish after the encoder has been released are ignored.
    if (encoder == null)
      return;

    // The buffer is matched by Image identity, so only the exact Image handed to the dispatch
    // thread marks it prepared.
    for (ControlledInputBuffer ci : workingCIBuffers) {
      if (ci.image == image) {
        ci.prepared = true;
        break;
      }
    }
    // queue prepared buffers in order, stopping at the first one still being dewarped
    for (; workingCIBuffers.size() > 0; ) {
      ControlledInputBuffer ci = workingCIBuffers.get(0);
      if (ci.prepared == false)
        break;

      workingCIBuffers.remove(0);
      // A key frame every 30 frames is one per second at 30 fps; frame 45 gets timestamp 45 × 1e6
      // / 30 = 1,500,000 µs.
      int flag = dstFrameNdx % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
      long presentationTimeUs = (long)((double)dstFrameNdx * 1e6 / 30.0f);
      encoder.queueInputBuffer(ci.id, 0, inputBufferSize, presentationTimeUs, flag);
      ++dstFrameNdx;
    }
    offerBuffersToProcess();
  }

  /**
   * Posted so that the flag and the end of stream are handled on the handler's thread, after any
   * frame results posted before it.
   */
  void onAllDewarpDone()
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        allDewarpDone = true;
        queueEndOfStream();
      }
    });
  }

  /**
   * Uses a free input ID first, otherwise the oldest handed-out buffer even if it is not prepared.
   * With neither, it returns and is retried when the next buffer comes back through
   * offerBuffersToProcess.
   */
  private void queueEndOfStream()
  {
    if (everEOSQeueud)
      return;

    int inputBufferID;
    if (inputBufferIDs.size() > 0) {
      inputBufferID = inputBufferIDs.get(0);
      inputBufferIDs.remove(0);
    }
    else if (workingCIBuffers.size() > 0) {
      inputBufferID = workingCIBuffers.get(0).id;
      workingCIBuffers.remove(0);
    }
    else {
      return;
    }

    long presentationTimeUs = (long)((double)dstFrameNdx * 1e6 / 30.0f);
    encoder.queueInputBuffer(inputBufferID, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    everEOSQeueud = true;
  }

  /**
   * When mute, the pure video is simply copied to the target; otherwise the dispatch thread merges
   * it with audio and reports back through the post methods.
   */
  private void onPureVideoDone()
  {
    pureVideoDone = true;
    if (isMute) {
      switchState(METADATA_ADDING);
      int ret = DispatchThread.fileCopy(pureVideoPath, targetPath);
      if (ret == 0)
        onGenerated();
      else
        onFailed(ret);
    }
    else
      dispatchThread.tryMergeVideoAndAudio();
  }

  void postSwitchState(final int state)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        switchState(state);
      }
    });
  }

  /**
   * Backward moves are dropped: in AUDIO_VIDEO_MUXING (4), a posted AUDIO_PREPARING (3) is
   * ignored.
   */
  private void switchState(int _state)
  {
    if (_state < state)
      return;

    state = _state;
    if (listener != null)
      listener.progressUpdated(state, processingMediaNdx, srcNdx, percent);
  }

  /**
   * Reports the current state with the new media index and percent, without changing the state.
   */
  void postUpdateProgress(final int _processingMediaNdx, final int _percent)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        processingMediaNdx = _processingMediaNdx;
        percent = _percent;
        if (listener != null)
          listener.progressUpdated(state, processingMediaNdx, srcNdx, percent);
      }
    });
  }

  /**
   * Runs only once; the listener is cleared after videoGenerated so it gets no later callbacks.
   * The broadcast asks the media scanner to index the new file.
   */
  private void onGenerated()
  {
    if (state == COMPLETED)
      return;

    state = COMPLETED;
    cleanup();
    LogSystem.i(TAG, "360 video " + targetPath + " is generated.");
    if (listener != null) {
      listener.videoGenerated(targetPath);
      listener = null;
    }

    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(Uri.fromFile(new File(targetPath)));
    context.sendBroadcast(intent);
  }

  void postOnGenerated()
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        onGenerated();
      }
    });
  }

  void postOnFailed(final int errCode)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        onFailed(errCode);
      }
    });
  }

  /**
   * The listener is told and cleared before cleanup, and the target is deleted last, since it may
   * hold a partial file.
   */
  private void onFailed(int errCode)
  {
    if (state == COMPLETED)
      return;

    state = COMPLETED;
    if (listener != null) {
      listener.failed(errCode);
      listener = null;
    }
    cleanup();
    new File(targetPath).delete();
  }

  /**
   * The dispatch thread is joined before the encoder is torn down. stop may throw if the codec was
   * already stopped, so that exception is swallowed before reset and release. Every working file
   * is deleted and its path set to null.
   */
  private void cleanup()
  {
    if (dispatchThread != null) {
      dispatchThread.stopAndReleaseAll();
      try {
        dispatchThread.join();
      } catch (InterruptedException e) {};
      dispatchThread = null;
    }

    if (encoder != null) {
      try {
        encoder.stop();
      }
      catch (IllegalStateException e) {
      }
      encoder.reset();
      encoder.release();
      encoder = null;

      if (muxer != null) {
        try {
          muxer.stop();
        }
        catch (IllegalStateException e) {
        }
        try {
          muxer.release();
        }
        catch (IllegalStateException e) {
        }
        muxer = null;
      }
    }

    if (pureVideoPath != null) {
      new File(pureVideoPath).delete();
      pureVideoPath = null;
    }

    if (mergedAudioPath != null) {
      new File(mergedAudioPath).delete();
      mergedAudioPath = null;
    }

    if (repeatedMusicPath != null) {
      new File(repeatedMusicPath).delete();
      repeatedMusicPath = null;
    }

    if (mixedAudioPath != null) {
      new File(mixedAudioPath).delete();
      mixedAudioPath = null;
    }

    if (noXmpVideoPath != null) {
      new File(noXmpVideoPath).delete();
      noXmpVideoPath = null;
    }

    if (volumeReadyWNAudioPath != null) {
      new File(volumeReadyWNAudioPath).delete();
      volumeReadyWNAudioPath = null;
    }

    if (volumeReadyMusicPath != null) {
      new File(volumeReadyMusicPath).delete();
      volumeReadyMusicPath = null;
    }

    Dewarp360.setCameraParameters(1, 240.0);
  }

  /**
   * An I-frame interval of 1 s matches the key frame flag that _inputBufferPrepared sets every 30
   * frames.
   */
  private static MediaFormat getMediaFormat(int width, int height, int bitRate, int colorFormat)
  {
    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    return mediaFormat;
  }

  /**
   * progressUpdated may be called many times; videoGenerated or failed is called at most once,
   * after which the listener is cleared.
   */
  public static interface Listener
  {
    void progressUpdated(int state, int processingMediaNdx, int srcNdx, int percent);
    void videoGenerated(String path);
    void failed(int errCode);
  }

  /**
   * Pairs an encoder input buffer ID with its Image; prepared is set once the dispatch thread has
   * filled the Image.
   */
  private static class ControlledInputBuffer
  {
    int id;
    Image image;
    boolean prepared;

    ControlledInputBuffer(int id, Image image)
    {
      this.id = id;
      this.image = image;
      this.prepared = false;
    }
  }
}
