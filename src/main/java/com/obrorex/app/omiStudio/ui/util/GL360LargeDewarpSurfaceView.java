package com.obrorex.app.omiStudio.ui.util;

import android.content.Context;
import android.util.AttributeSet;

import com.obrorex.support._360.MS360FileUtil;
import com.obrorex.support._360.MS360Geometry;
import com.obrorex.support._360.OMIPostAttachment;
import com.obrorex.support._360.VideoRotationFeeder;

/**
 * GL360LargeSurfaceView for original fisheye videos, rendered by a GL360LargeDewarpRender (set
 * through the inherited setRenderer). Besides the gestures it holds what that renderer needs per
 * frame: the eye (attitude) data, the fisheye circle and the colour filter.
 */
public class GL360LargeDewarpSurfaceView extends GL360LargeSurfaceView {

    public interface GL360LargeDewarpSurfaceViewListener extends GL360LargeSurfaceViewListener {
    }

    /**
     * Read by the renderer on the GL thread. A replaced feeder is released on that thread too, so
     * a frame never uses a released one.
     */
    VideoRotationFeeder rotationFeeder = null;
    double eyeOffset = 0;
    OMIPostAttachment circleInfo = new OMIPostAttachment();
    double rGamma = -1, gGamma = -1, bGamma = -1;

    public GL360LargeDewarpSurfaceView(Context context) {
        super(context);
    }

    public GL360LargeDewarpSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An original MP4 that carries its own eye data. Its post attachment gives the circle and the
     * 30 fps frame of the eye data at which the video starts; without one the defaults (circle
     * 1008/1008/1008, offset 0) stay.
     */
    public void setEyePath(String mp4Path) {
        OMIPostAttachment info = new OMIPostAttachment();
        MS360FileUtil.getOMIPostAttachment(mp4Path, info);
        circleInfo = info;
        eyeOffset = info.startFrameNdx / 30.0;
        setRotationFeeder(new VideoRotationFeeder(mp4Path));
    }

    /**
     * A separate .eye file for an original video with the default circle.
     */
    public void setEyePath2(String eyePath) {
        circleInfo = new OMIPostAttachment();
        eyeOffset = 0;
        setRotationFeeder(new VideoRotationFeeder(eyePath));
    }

    private void setRotationFeeder(VideoRotationFeeder feeder) {
        feeder.prepareFilteredRotationData(0);
        releaseRotationFeeder();
        rotationFeeder = feeder;
    }

    private void releaseRotationFeeder() {
        final VideoRotationFeeder old = rotationFeeder;
        rotationFeeder = null;
        if (old != null) {
            queueEvent(new Runnable() {
                public void run() {
                    old.releaseResources();
                }
            });
        }
    }

    /**
     * The attitude at video time t in seconds: eye frame (eyeOffset + t) × 30, rounded. Without
     * eye data, or with eye correction turned off, the standard matrix.
     */
    double[][] getRotationData(double t) {
        VideoRotationFeeder feeder = rotationFeeder;
        if (feeder == null || !VideoRotationFeeder.isUsingEye()) {
            return MS360Geometry.getStarndardRMatrix();
        }
        return feeder.getRotationData((int) ((eyeOffset + t) * 30 + 0.5));
    }

    /**
     * Gamma per channel as given by the colour filter views: -1 leaves a channel unchanged; all at
     * or below 0 means no filter. Redraws so a paused frame shows the change.
     */
    public void setFilterEffect(double rGamma, double gGamma, double bGamma) {
        this.rGamma = rGamma;
        this.gGamma = gGamma;
        this.bGamma = bGamma;
        requestRender();
    }

    public void releaseResource() {
        releaseRotationFeeder();
    }
}
