/*
 * Builds the closing section of the video. prepare() scales a mark bitmap from resources, renders
 * a text block, and hands both to a native renderer. SectionBuilder then drives frame production
 * over a fixed 3-second span. copyEndPage reads from that native object, so it needs a successful
 * prepare first.
 */
package com.obrorex.support._360.videoGenerator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.util.TextUtil;

public class EndSectionBuilder extends SectionBuilder implements BasicResultCodes{
	double duration = 3;
	public EndSectionBuilder(int dstWidth, int dstHeight, String workingAudioPath){
		super(dstWidth, dstHeight, workingAudioPath);

	}
	int estimatedFrames(){
		return (int)(duration * 30.0 + 0.5);
	}

	int prepare(){
		final boolean mSquare = (dstWidth == dstHeight);

		// Square output draws the art on a fixed 3686x1843 canvas, otherwise at the destination
		// size. A 1080-high non-square output gives a mark 248 high and (int)(248*16/18.0+0.5)=220
		// wide; square output gives a 424x424 mark.
		final int TITLE_WIDTH = mSquare ? 3686 : dstWidth;
		final int TITLE_HEIGHT = mSquare ? 1843 : dstHeight;

		Bitmap pMarkBitmap = BitmapFactory.decodeResource(AppSystem.getAppContext().getResources(),R.drawable.obrorex_mark);
		int markHeight = (int) (TITLE_HEIGHT * 0.23 + 0.5);
		int markWidth = mSquare ? markHeight : (int) (markHeight * 16 /18.0 + 0.5);// 360's width:height = 18:16
		pMarkBitmap = Bitmap.createScaledBitmap(pMarkBitmap, markWidth, markHeight, true);

		String end_block_text = "Directed by OMI Studio";
		int end_block_textsize = 80;
		double end_mark_padding = 0.019 ;

		Bitmap endBitmap = TextUtil.generateTextBlock(TITLE_WIDTH, TITLE_HEIGHT,
				end_block_text, end_block_textsize, end_mark_padding, 0.0,
				true, Color.WHITE, Color.BLACK, false, false, Color.TRANSPARENT);

		jniImpl = newImpl(dstWidth, dstHeight);
		int ret = prepare(jniImpl, pMarkBitmap, endBitmap);

		// On failure the native object is freed and jniImpl reset to 0 before the error code is
		// returned, so nothing is left to release.
		if(ret<0){
			releaseAllDecodeDewarpResource();
			return ret;
		}
		// 3 seconds at 30 frames per second gives 90 frames.
		totalSrcFrames = (int)(duration * 30.0 + 0.5);

		return 0;
	}
	/**
	 * Does the same work as prepare() but with caller-supplied bitmaps, and leaves totalSrcFrames
	 * unchanged.
	 */
	public int prepare(Bitmap headBitmap, Bitmap tailBitmap){
		jniImpl = newImpl(dstWidth, dstHeight);
		int ret = prepare(jniImpl, headBitmap, tailBitmap);
		if(ret<0){
			releaseAllDecodeDewarpResource();
			return ret;
		}
		return 0;
	}
	// copies the rendered end page into dst
	public void copyEndPage(Bitmap dst){
		getEndBitmap(jniImpl, dst);
	}
	static native long newImpl(int dstWidth, int dstHeight);
	native static int prepare(long nativeImpl, Bitmap headMark, Bitmap endText);
	native static void getEndBitmap(long nativeImpl,Bitmap dst);
}
