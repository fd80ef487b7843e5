/*
 * Configures and saves a native 360 job made of video clips, photos, music, text overlays and
 * logo, title and end images. The Java object holds only the native handle impl. Each
 * configuration and add method passes its arguments to a matching native call with that handle and
 * returns the native result unchanged where there is one; setPeriodInfo first formats its values
 * into a string. The constructor creates the handle and sets a default period of the current time,
 * zero duration and no cycle. The handle is freed only from finalize, so it lives until the object
 * is collected.
 */
package com.obrorex.support._360;

import java.util.Date;
import java.util.TimeZone;

public class V360DewarpJob 
{
	/**
	 * The dewarped size and keepDepth are fixed when the native job is created; no method here
	 * changes them later.
	 */
	public V360DewarpJob(String name, int wDewarped, int hDewarped, boolean keepDepth)
	{
		impl = newNative(name, wDewarped, hDewarped, keepDepth);
		
		setPeriodInfo(new Date(), 0, false);
	}
	
	public int
	prepare(String tarPath, String tempFolder)
	{
		return prepareNative(impl, tarPath, tempFolder);
	}
	
	/**
	 * Sends "P: <millis>(<sign><HH>:<MM>) <duration>,<last>" built from the device zone's raw
	 * offset, which leaves out daylight saving. For a +5:30 zone the raw offset of 19800000 ms
	 * becomes 19800 s, then 330 minutes, so "+05:30". A null date sends an empty string instead.
	 */
	public void  
    setPeriodInfo(Date dt, long duration, boolean cycle)
	{
		String p;
		
		if ( dt == null )
			p = "";
		else
		{
			TimeZone  tz;
			boolean   TZisPositive;
			
			tz = TimeZone.getDefault();
			
			// raw offset in seconds, then converted to absolute minutes
			int totalMin = tz.getRawOffset() / 1000;
			TZisPositive = totalMin >= 0;
			if ( TZisPositive )
				totalMin   =  totalMin / 60;
			else
				totalMin   = -totalMin / 60;
			
			int tzHH, tzMM;
			tzHH = totalMin / 60;
			tzMM = totalMin % 60;
			
			// The last number is 2000 when cycle is true, otherwise 4000 / 24, which integer
			// division makes 166.
			p = String.format("P: %d(%c%02d:%02d) %d,%d", 
					dt.getTime(), 
					TZisPositive ? '+' : '-', tzHH, tzMM,
					duration, 
					cycle ? 2000 : 4000 / 24);
		}
		
		setPeriodNative(impl, p);
	}
	
	public void
	setLogoInfo(String logoPNG, int cornerPos)
	{
		setLogoInfoNative(impl, logoPNG, cornerPos);
	}
	
	public void
	setColorFilter(float redBC, float greenBC, float blueBC)
	{
		setColorFilterNative(impl, redBC, greenBC, blueBC);
	}
	
	public void
	setTitleEnd(String titlePNG, String endPNG)
	{
		setTitleEndNative(impl, titlePNG, endPNG);
	}
	
	public void
	setVideoVolume(float volumeScale)
	{
		setVideoVolumeNative(impl, volumeScale);
	}
	
	public int
	addNormalVideo(String path, String eyePath,  boolean hasTransition, float startSec, float endSec, int syncFrame)
	{
		return addNormalVideoNative(impl, path, eyePath, hasTransition, startSec, endSec, syncFrame);
	}
	
	public int
	addTLVideo(String path, String eyePath,  boolean hasTransition, float startSec, float endSec, int syncFrame)
	{
		return addTLVideoNative(impl, path, eyePath, hasTransition, startSec, endSec, syncFrame);
	}
	
	public int
	addPhoto(String path, String eyePath,  boolean hasTransition, float durationSec)
	{
		return addPhotoNative(impl, path, eyePath, hasTransition, durationSec);
	}
	
	public int
	setMusic(String mp3, float timesVol, double startSec, double durationSec)
	{
		return setMusicNative(impl, mp3, timesVol, startSec, durationSec);
	}
	
	public void
	addText(String textPngPath, float lat, float lng, float startSec, float endSec)
	{
		addTextNative(impl, textPngPath, lat, lng, startSec, endSec);
	}
	
	public int
	saveJob()
	{
		return saveJobNative(impl);
	}
	
	
	/**
	 * Releasing here ties the native job's lifetime to garbage collection, since the class exposes
	 * no public release method.
	 */
	@Override
	protected void 
	finalize()
	{
		releaseResources();
	}
	
	/**
	 * Zeroing impl after the release makes any later call here a no-op, so the native job is freed
	 * once.
	 */
	private void
	releaseResources()
	{
		if ( impl == 0 )
			return;
		
		releaseNative(impl);
		impl = 0;
	}
	
    private native long newNative(String name, int wDewarped, int hDewarped, boolean keepDepth);
    
    private native int releaseNative(long job); 
	
    private native int prepareNative(long job, String tarPath, String tempFolder);
    
	private native void setPeriodNative(long job, String period);
	
	private native void setLogoInfoNative(long job, String logoPNG, int cornerPos);
	
	private native void setColorFilterNative(long job, float redBC, float greenBC, float blueBC);
	
	private native void setTitleEndNative(long job, String titlePNG, String endPNG);
	
	private native void setVideoVolumeNative(long job, float volumeScale);
	
	private native int addNormalVideoNative(long job, String path, String eyePath,  boolean hasTransition, float startSec, float endSec, int syncFrame);
	
	private native int addTLVideoNative(long job, String path, String eyePath,  boolean hasTransition, float startSec, float endSec, int syncFrame);
	
	private native int addPhotoNative(long job, String path, String eyePath,  boolean hasTransition, float durationSec);
	
	private native int setMusicNative(long job, String mp3, float timesVol, double startSec, double durationSec);
	
	private native void addTextNative(long job, String textPngPath, float lat, float lng, float startSec, float endSec);
	
	private native int saveJobNative(long job);
	
	
	/**
	 * Native job handle; zero once released.
	 */
	private long impl;
}
