/*
 * Turns one still photo into a section lasting duration seconds. prepare() decodes the file to
 * check it is readable, then passes the path, the bitmap, the eye path and the inherited color
 * filter to a native renderer.
 */
package com.obrorex.support._360.videoGenerator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrorex.BasicResultCodes;

class PhotoSectionBuilder extends SectionBuilder implements BasicResultCodes{
	String photoPath, eyePath;
	double duration;
	PhotoSectionBuilder(int dstWidth, int dstHeight, String workingAudioPath, String photoPath, double duration, String eyePath){
		super(dstWidth, dstHeight, workingAudioPath);
		this.photoPath = photoPath;
		this.duration = duration;
		this.eyePath = eyePath;
	}
	int estimatedFrames(){
		return (int)(duration * 30.0 + 0.5);
	}

	int prepare(){
		// A file that cannot be decoded fails early with -12, before any native object is created.
		Bitmap preloadedBitmap = BitmapFactory.decodeFile(photoPath);
		if(preloadedBitmap == null)
			return -12;

		jniImpl = newImpl(dstWidth, dstHeight);
		int ret = prepare(jniImpl, photoPath, preloadedBitmap, eyePath, colorFilter);
		if(ret<0){
			releaseAllDecodeDewarpResource();
			return ret;
		}
		// At 30 fps a 4.5-second photo yields (int)(135+0.5)=135 frames.
		totalSrcFrames = (int)(duration * 30.0 + 0.5);
		return 0;
	}

	native static long newImpl(int dstWidth, int dstHeight);
	native static int prepare(long nativeImpl, String photoPath, Bitmap photoBitmap, String eyePath, long colorFilter);
}
