/*
 * Wraps a native rotation source built from a player property string, optionally importing
 * keyframes. After prepareFilteredRotationData has prepared filtered data with a given band width,
 * getRotationData returns a 3x3 rotation matrix for a frame. Once the handle is released,
 * preparing does nothing and getRotationData returns the standard matrix from MS360Geometry.
 */
package com.obrorex.support._360;

import com.obrorex.BasicResultCodes;

import java.lang.reflect.Array;

public class VideoRotationFeeder implements BasicResultCodes
{	
	public VideoRotationFeeder(String player_prop)
	{
		impl = newImpl(player_prop, false);
	}
	
	public VideoRotationFeeder(String player_prop, boolean importKeyframes)
	{
		impl = newImpl(player_prop, importKeyframes);
	}
	
	@Override
	protected void 
	finalize()
	{
		releaseResources();
	}
	
	/**
	 * Public so callers can free the native side early, as dewarp360Photo does; when finalize
	 * later calls it again, the zero check makes that a no-op.
	 */
	public void
	releaseResources()
	{
		if ( impl == 0 )
			return;
		
		releaseImpl(impl);
		
		impl = 0;
	}
	
	public void
	prepareFilteredRotationData(int bandWidth)
	{
		if ( impl == 0 )
			return;
		
		prepareFilteredRotationData(impl, bandWidth);
	}
	
	public double[][]
	getRotationData(int frameIndex)
	{
		if ( impl == 0 )
			return MS360Geometry.getStarndardRMatrix();
		
		int dim[] = new int[2];
		
		dim[0] = 3; dim[1] = 3;
		
		double rMatrix[][];
		// A 3x3 matrix that the native side fills for the given frame index at 30 fps.
		rMatrix = (double[][])Array.newInstance(double.class, dim);
		fillRotationData(impl, frameIndex, rMatrix);
		return rMatrix;
	}
	
	public long getImpl()
	{
		return impl;
	}
	
	public static native void   enableToUseEye(boolean flag);
	public static native boolean    isUsingEye();

	private native static long   newImpl(String player_prop, boolean importKeyframes);
	
	private native static void  releaseImpl(long impl);
	
	private native static void  prepareFilteredRotationData(long impl, int bandWidth);
	
	private native static void  fillRotationData(long impl, int frameIndex, double rMatrix[][]);
	
	
	private long impl;
}
