/*
 * Wraps native routines that map a fisheye image, described by its circle center and radius plus a
 * 3x3 rotation matrix, into a dewarped image or a thumbnail. The Bitmap wrappers allocate an
 * ARGB_8888 destination of the requested size, let native code fill it, and return it. The
 * byte-array variants write into a destination array supplied by the caller. Circle values come
 * either from an MS360CircleInfo or as separate doubles.
 */
package com.obrorex.support._360;

import android.graphics.Bitmap;

public class Dewarp360 {

	public static native void setCameraParameters(int ndx,double value);
	private static native void _dewarp(byte[] src,byte[] dest,int srcWidth,int srcHeight,
			double centerX,double centerY,double radius,
			double[][] rMatrix,
			int destWidth,int destHeight);
	
	public static native void dewarp(Bitmap src,Bitmap dest,
			double centerX,double centerY,double radius,
			double[][] rMatrix,int fillColor,
			Bitmap mask,
		    int flags);
	
	public static native void set360PatchPattern(Bitmap patchBmp);
    /**
     * This unpacks the circle holder and delegates to the overload that takes separate doubles, so
     * circleInfo must be non-null.
     */
    public static Bitmap dewarp(Bitmap src,MS360CircleInfo circleInfo, double[][] rMatrix,int destWidth,int destHeight){
        return dewarp(src,circleInfo.centerX,circleInfo.centerY,circleInfo.radius,rMatrix,destWidth,destHeight);
    }

	/**
	 * The destination is always a new ARGB_8888 bitmap of destWidth by destHeight. Opaque black
	 * (0xFF000000) is the fill color, there is no mask, and the flags are 0.
	 */
	public static Bitmap dewarp(Bitmap src,double cx,double cy,double cr, double[][] rMatrix,int destWidth,int destHeight){
		
		Bitmap dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);

        Dewarp360.dewarp(src,dest,cx,cy,cr,rMatrix,0xFF000000,null,0);
		
		return dest;
	}
	
	/**
	 * Unlike the Bitmap overloads, the caller supplies dest and owns it. The source and
	 * destination sizes are passed explicitly, so they must describe the arrays given.
	 */
	public static void dewarp(byte[] src,byte[] dest,int srcWidth,int srcHeight, MS360CircleInfo circleInfo, double[][] rMatrix,int destWidth,int destHeight){
		_dewarp(src, dest, srcWidth, srcHeight, circleInfo.centerX, circleInfo.centerY, circleInfo.radius, rMatrix, destWidth, destHeight);
	}
	public static void dewarp(byte[] src,byte[] dest,int srcWidth,int srcHeight, double cx, double cy,double cr, double[][] rMatrix,int destWidth,int destHeight){
		_dewarp(src, dest, srcWidth, srcHeight, cx, cy, cr, rMatrix, destWidth, destHeight);
	}

    /**
     * These four values, 0 to 3, are the documented choices for the frontDirection argument of the
     * thumbnail methods.
     */
    public static final int FRONT_DIRECTION_LEFT = 0;
    public static final int FRONT_DIRECTION_DOWN = 1;
    public static final int FRONT_DIRECTION_RIGHT = 2;
    public static final int FRONT_DIRECTION_UP = 3;

    private static native void _getThumbnailFromFishEyeImage(Bitmap fishEyeBmp, Bitmap thumbBmp, int frontDirection);
    private static native void _getThumbnailFromFishEyeImageWithRm(Bitmap fishEyeBmp, Bitmap thumbBmp, int frontDirection, double cx, double cy, double cr, double[][] rMatrix );
    private static native void _getThumbnailFromDewarpedImage(Bitmap dewarpedBmp,Bitmap thumbBmp, int frontDirection);

    /**
     * The source is used without circle or rotation data, unlike the WithRm variant.
     */
    public static Bitmap getThumbnailFromFishEyeImage(Bitmap fishEyeBmp,int thumbWidth,int thumbHeight,int frontDirection){
        Bitmap thumbBmp = Bitmap.createBitmap(thumbWidth,thumbHeight, Bitmap.Config.ARGB_8888);

        _getThumbnailFromFishEyeImage(fishEyeBmp,thumbBmp, frontDirection);
        return thumbBmp;
    }

    public static Bitmap getThumbnailFromFishEyeImageWithRm(Bitmap fishEyeBmp, int w, int h,int frontDirection, MS360CircleInfo circleInfo, double[][] rMatrix){
        Bitmap thumbBmp = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);

        _getThumbnailFromFishEyeImageWithRm(fishEyeBmp, thumbBmp, frontDirection, circleInfo.centerX, circleInfo.centerY, circleInfo.radius, rMatrix);

        return thumbBmp;
    }

    /**
     * This makes the same native call as getThumbnailFromFishEyeImageWithRm and differs from it
     * only in the parameter names.
     */
    public static Bitmap getThumbnailFromPhotoFishEyeImage(Bitmap fishEyePhotoBmp, int thumbWidth, int thumbHeight, int frontDirection, MS360CircleInfo circleInfo, double[][] rMatrix ){

        Bitmap thumbBmp = Bitmap.createBitmap(thumbWidth,thumbHeight, Bitmap.Config.ARGB_8888);

        _getThumbnailFromFishEyeImageWithRm( fishEyePhotoBmp, thumbBmp, frontDirection, circleInfo.centerX, circleInfo.centerY, circleInfo.radius, rMatrix);
        return thumbBmp;
    }

    /**
     * The input is an image that has already been dewarped, so no circle or matrix is passed.
     */
    public static Bitmap getThumbnailFromDewarpedImage(Bitmap dewarpedBmp, int thumbWidth, int thumbHeight, int frontDirection){
        Bitmap thumbBmp = Bitmap.createBitmap(thumbWidth,thumbHeight, Bitmap.Config.ARGB_8888);

        _getThumbnailFromDewarpedImage(dewarpedBmp,thumbBmp, frontDirection);
        return thumbBmp;

    }




}
