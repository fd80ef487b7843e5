/*
 * Builds a 3-second title section whose native renderer combines a generated title bitmap with the
 * head frame of the following section. A transition into that section must be set up before
 * prepare() runs; without nextSB, prepare() returns -2.
 */
package com.obrorex.support._360.videoGenerator;

import android.graphics.Bitmap;

import com.obrorex.BasicResultCodes;
import com.obrorex.util.TextUtil;

class TitleSectionBuilder extends SectionBuilder implements BasicResultCodes{
	String title;
	double duration = 3;
	TitleSectionBuilder(int dstWidth, int dstHeight, String workingAudioPath, String title){
		super(dstWidth, dstHeight, workingAudioPath);
		this.title = title;
	}

	int estimatedFrames(){
		return (int)(duration * 30.0 + 0.5);
	}
	int prepare(){
		if(nextSB == null)// the title section needs a following section to take its head frame from
			return -2;
		// A failure to render the next section's head frame is returned unchanged, before any
		// native object is created here.
		int ret = nextSB.prepareHeadFrame();
		if(ret<0)
			return ret;

		final boolean mSquare = (dstWidth == dstHeight);

		Bitmap pTitleBitmap = null;
		if(mSquare)
			pTitleBitmap = TextUtil.generateTitleBlock(3686, 1843, title);
		else
			pTitleBitmap = TextUtil.generateTitleBlock(dstWidth, dstHeight, title);

		jniImpl = newImpl(dstWidth, dstHeight);
		ret = prepare(jniImpl, nextSB.headFrame, pTitleBitmap);
		if(ret<0){
			releaseAllDecodeDewarpResource();
			return ret;
		}
		totalSrcFrames = (int)(duration * 30.0 + 0.5);
		return 0;
	}

	static native long newImpl(int dstWidth, int dstHeight);
	static native int prepare(long nativeImpl, long headFrame, Bitmap titleBitmap);
}
