package com.obrorex.app.omiStudio.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.obrorex.app.omiStudio.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL360LargeRender for an original fisheye video: each sphere point is turned into a direction,
 * rotated by the frame's attitude matrix and looked up in the fisheye circle of the decoded frame.
 * The eye data, circle and colour filter come from the GL360LargeDewarpSurfaceView.
 */
public class GL360LargeDewarpRender extends GL360LargeRender {
	final static String TAG = "GL360LargeDewarpRender";

	public interface GL360LargeDewarpRenderListener extends GL360LargeRenderListener {
	}

	/**
	 * Original videos are 2016 × 2016 frames.
	 */
	static final float SRC_SIZE = 2016.0f;

	/**
	 * The sphere texture coordinates give longitude (u from 1 to 0) and polar angle (v from 0 at
	 * the top). The direction is rotated into the camera frame, whose lens looks along +y and
	 * covers 240°, and mapped equidistantly into the circle (srcCircle: centre and radius as
	 * fractions of the frame, y down). Directions outside the lens show the patch logo, scaled so
	 * the nadir is its centre. A channel whose gamma is above 0 gets c^gamma.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;" +
			"uniform samplerExternalOES samplerY;" +
			"uniform sampler2D samplerLogo;" +
			"uniform mat4 stMatrix;" +
			"uniform mat3 rotationMatrix;" +
			"uniform vec3 srcCircle;" +
			"uniform vec3 filterGamma;" +
			"varying mediump vec2 texCoordOut;" +
			"const float FLOAT_PI = 3.1415926;" +
			"const float LENS_HALF = 2.0943951;" +
			"void main()" +
			"{" +
			"    float lng = (1.0 - texCoordOut.x) * 2.0 * FLOAT_PI;" +
			"    float pol = texCoordOut.y * FLOAT_PI;" +
			"    vec3 c = rotationMatrix * vec3(sin(pol) * sin(lng), cos(pol), sin(pol) * cos(lng));" +
			"    float theta = acos(clamp(c.y, -1.0, 1.0));" +
			"    vec2 dir = c.xz / max(length(c.xz), 0.0001);" +
			"    vec4 color;" +
			"    if(theta <= LENS_HALF)" +
			"    {" +
			"        vec2 p = srcCircle.xy + dir * (srcCircle.z * theta / LENS_HALF);" +
			"        color = texture2D(samplerY, (stMatrix * vec4(p.x, 1.0 - p.y, 0.0, 1.0)).xy);" +
			"    }" +
			"    else" +
			"    {" +
			"        color = texture2D(samplerLogo, 0.5 + dir * (0.5 * (FLOAT_PI - theta) / (FLOAT_PI - LENS_HALF)));" +
			"    }" +
			"    vec3 on = vec3(greaterThan(filterGamma, vec3(0.0)));" +
			"    color.rgb = mix(color.rgb, pow(color.rgb, max(filterGamma, vec3(0.01))), on);" +
			"    gl_FragColor = color;" +
			"}";

	GL360LargeDewarpSurfaceView mDewarpView;
	private final int[] id_logo = new int[1];
	private float[] rotationMatrix = new float[9];

	/**
	 * parentActivity is not used; callers pass the hosting activity or null.
	 */
	public GL360LargeDewarpRender(Context context, GL360LargeDewarpSurfaceView view, Activity parentActivity) {
		super(context, view, false);
		mDewarpView = view;
	}

	/**
	 * Seconds of eye data before the video's first frame, for V360Generator.addVideoSrc.
	 */
	public double getEyeOffset() {
		return mDewarpView.eyeOffset;
	}

	@Override
	String getFragmentShader() {
		return FRAGMENT_SHADER;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		super.onSurfaceCreated(unused, config);

		GLES20.glGenTextures(1, id_logo, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_logo[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		Bitmap patternBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.obrorex_black);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, patternBitmap, 0);
		patternBitmap.recycle();
	}

	/**
	 * The frame time is the SurfaceTexture timestamp of the latched frame, in nanoseconds.
	 */
	@Override
	void setExtraUniforms(SurfaceTexture surfaceTexture) {
		double[][] rm = mDewarpView.getRotationData(surfaceTexture.getTimestamp() / 1e9);
		int index = 0;
		for(int row = 0; row < 3; row++) {
			for(int col = 0; col < 3; col++) {
				rotationMatrix[index++] = (float)rm[row][col];
			}
		}
		// Uploaded row by row with transpose false, so the shader applies the transpose of rm:
		// world directions go into the camera frame.
		GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(mProgram, "rotationMatrix"), 1, false, rotationMatrix, 0);
		GLES20.glUniform3f(GLES20.glGetUniformLocation(mProgram, "srcCircle"),
				(float)mDewarpView.circleInfo.centerX / SRC_SIZE, (float)mDewarpView.circleInfo.centerY / SRC_SIZE, (float)mDewarpView.circleInfo.radius / SRC_SIZE);
		GLES20.glUniform3f(GLES20.glGetUniformLocation(mProgram, "filterGamma"),
				(float)mDewarpView.rGamma, (float)mDewarpView.gGamma, (float)mDewarpView.bGamma);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_logo[0]);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "samplerLogo"), 2);
	}

	@Override
	public void releaseResource() {
		super.releaseResource();
		mView.queueEvent(new Runnable() {
			public void run() {
				GLES20.glDeleteTextures(1, id_logo, 0);
			}
		});
	}
}
