/*
 * Native readers fill a holder supplied by the caller from a file, and a negative return signals
 * failure.
 */
package com.obrorex.support._360;

public class MS360FileUtil {

	public native static int getMS360CircleInfo(String fileName,MS360CircleInfo info);
	public native static int getOMIPostAttachment(String fileName,OMIPostAttachment info);
	
}
