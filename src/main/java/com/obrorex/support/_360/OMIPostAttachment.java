/*
 * Holder filled by MS360FileUtil.getOMIPostAttachment. Its circle fields start at 1008.
 */
package com.obrorex.support._360;

public class OMIPostAttachment {
	
	public boolean withCircleInfo;
	public int startFrameNdx = 0;
	public int fullSrcInfo;
	public double centerX = 1008.0, centerY = 1008.0, radius = 1008.0;
	public int eyeSize;
	public int eyeBackSeek;
}
