package com.obrorex.app.omiStudio.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.obrorex.app.omiStudio.ui.play.OmiGyroSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an equirectangular video on the same sphere, little-planet projection, gyro and finger
 * rotation as GL360Render. The frames come from a decoder writing into a SurfaceTexture, which is
 * sampled as an external OES texture.
 */
public class GL360LargeRender implements GLSurfaceView.Renderer, OmiGyroSensor.OmiGyroListener {
	final static String TAG = "GL360LargeRender";

	/**
	 * Stereographic projection from the pole at z = 1, as in GL360Render. Vertices with z of 0.999
	 * or more are left unprojected.
	 */
	private static final String VERTEX_SHADER =
			"attribute highp vec4 position;" +
			"attribute mediump vec2 texCoordIn;" +
			"varying mediump vec2 texCoordOut;" +
			"uniform mediump mat4 vshModelMatrix;" +
			"uniform mediump mat4 vshViewMatrix;" +
			"uniform mediump mat4 vshProjectionMatrix;" +
			"void main()" +
			"{" +
			"    texCoordOut = texCoordIn;" +
			"    vec4 p1Pos = vshModelMatrix * position;" +
			"    vec4 p2Pos = p1Pos;" +
			"    if(p2Pos.z < 0.999)" +
			"    {" +
			"        p2Pos.x = p1Pos.x / (1.0 - p1Pos.z);" +
			"        p2Pos.y = p1Pos.y / (1.0 - p1Pos.z);" +
			"        p2Pos.z = 0.0;" +
			"        p2Pos.w = 1.0;" +
			"    }" +
			"    vec4 p3Pos = vshViewMatrix * p2Pos;" +
			"    vec4 p4Pos = vshProjectionMatrix * p3Pos;" +
			"    gl_Position = p4Pos;" +
			"}";

	/**
	 * The sphere's v is 0 at the top pole, while SurfaceTexture coordinates have t = 0 at the
	 * bottom of the image, so v is flipped before the SurfaceTexture's own transform is applied.
	 * The #extension line needs its own newline.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;" +
			"uniform samplerExternalOES samplerY;" +
			"uniform mat4 stMatrix;" +
			"varying mediump vec2 texCoordOut;" +
			"void main()" +
			"{" +
			"    vec2 st = (stMatrix * vec4(texCoordOut.x, 1.0 - texCoordOut.y, 0.0, 1.0)).xy;" +
			"    gl_FragColor = texture2D(samplerY, st);" +
			"}";

	public interface GL360LargeRenderListener {
		void onAngleChanged(float angle);
		void onOvertureChanged(float angle, int overture);
	}

	Context mContext;
	GL360LargeSurfaceView mView;
	ArrayList<GL360LargeRenderListener> listeners = new ArrayList<>();
	OmiGyroSensor omiGyroSensor;

	/**
	 * overture × 0.1 is the orthographic half-extent of the shorter side. Smaller means zoomed in.
	 * setInstantSharingMode narrows the range.
	 */
	public int overture;
	private int minOverture = 3;
	private int maxOverture = 60;
	private int defaultOverture = 4;

	int mProgram;
	private int mPositionHandle;
	private int mTexCoordHandle;
	private int mModelMatrixHandle;
	private int mViewMatrixHandle;
	private int mProjectionMatrixHandle;
	private int numIndices;

	private float[] sphereVertexArray;
	private float[] sphereTexCoordArray;
	private int[] sphereIndexArray;

	private float[] mProjectionMatrix = new float[16];
	private float[] mCameraMatrix = new float[16];
	private float[] mModelMatrix = new float[16];
	private float[] mSTMatrix = new float[16];

	private final int[] glSphereVertex = new int[1];
	private final int[] glSphereTexCoord = new int[1];
	private final int[] glSphereIndex = new int[1];
	private final int[] id_video = new int[1];

	/**
	 * mSurfaceTexture is made on the caller's thread without a GL context. The GL thread attaches
	 * it to id_video on the next draw and remembers it in mAttachedSurfaceTexture.
	 */
	SurfaceTexture mSurfaceTexture = null;
	private SurfaceTexture mAttachedSurfaceTexture = null;

	int mWidth, mHeight;
	private float mAspect;

	public float fingerRotationX = 0f;
	public float fingerRotationY = 0f;
	private float savedRotationY = 0f;
	private float resettingRotationX;
	private float resettingRotationY;
	private boolean isResetting = false;
	private boolean doCalculateResettingOffset = false;
	private boolean isVRWorking = false;
	private boolean isViewAngleFixed = false;
	float degreeOfGyroStart = 0.0f;

	public GL360LargeRender(Context context, GL360LargeSurfaceView view, boolean isGyroWorking) {
		mContext = context;
		mView = view;
		overture = defaultOverture;
		omiGyroSensor = new OmiGyroSensor(mContext);
		omiGyroSensor.registerListener(this);
		if(isGyroWorking)
			omiGyroSensor.start();
	}

	/**
	 * Same UV sphere as GL360Render: numSlices/2 parallels, one duplicated seam vertex per ring,
	 * u running from 1 to 0 with longitude and v from 0 at the top pole to 1 at the bottom.
	 */
	private int esGenSphere(int numSlices, float radius) {
		int numParallels = numSlices / 2;
		int numVertices = (numParallels + 1) * (numSlices + 1);
		int numIndices = numParallels * numSlices * 6;
		float angleStep = (2.0f * (float)Math.PI) / ((float) numSlices);

		sphereVertexArray = new float[numVertices * 3];
		sphereTexCoordArray = new float[numVertices * 2];
		sphereIndexArray = new int[numIndices];

		for (int i = 0; i < numParallels + 1; i++) {
			for (int j = 0; j < numSlices + 1; j++) {
				int vertex = (i * (numSlices + 1) + j) * 3;
				sphereVertexArray[vertex + 0] = (float) (radius * Math.sin(angleStep * i) * Math.sin(angleStep * j));
				sphereVertexArray[vertex + 1] = (float) (radius * Math.cos(angleStep * i));
				sphereVertexArray[vertex + 2] = (float) (radius * Math.sin(angleStep * i) * Math.cos(angleStep * j));

				int iy = (i * (numSlices + 1) + j) * 2;
				sphereTexCoordArray[iy + 0] = 1.f - ((float) j / (float) numSlices);
				sphereTexCoordArray[iy + 1] = ((float) i / (float) numParallels);
			}
		}

		int index = 0;
		for (int i = 0; i < numParallels; i++) {
			for (int j = 0; j < numSlices; j++) {
				sphereIndexArray[index + 0] = i * (numSlices + 1) + j;
				sphereIndexArray[index + 1] = (i + 1) * (numSlices + 1) + j;
				sphereIndexArray[index + 2] = (i + 1) * (numSlices + 1) + (j + 1);
				sphereIndexArray[index + 3] = i * (numSlices + 1) + j;
				sphereIndexArray[index + 4] = (i + 1) * (numSlices + 1) + (j + 1);
				sphereIndexArray[index + 5] = i * (numSlices + 1) + (j + 1);
				index += 6;
			}
		}
		return numIndices;
	}

	public void setOmiGyroEnable(boolean enable) {
		if(enable) {
			omiGyroSensor.start();
		}
		else {
			omiGyroSensor.stop();
			degreeOfGyroStart = 0;
		}
	}

	/**
	 * Stops the gyro and drops the SurfaceTexture. The GL objects are deleted on the GL thread;
	 * after this the renderer draws nothing.
	 */
	public void releaseResource() {
		omiGyroSensor.stop();
		omiGyroSensor.unregisterListener(this);
		mSurfaceTexture = null;

		mView.queueEvent(new Runnable() {
			public void run() {
				if(mAttachedSurfaceTexture != null) {
					mAttachedSurfaceTexture.release();
					mAttachedSurfaceTexture = null;
				}
				GLES20.glDeleteTextures(1, id_video, 0);
				id_video[0] = 0;
				GLES20.glDeleteProgram(mProgram);
			}
		});
	}

	public void registerListener(GL360LargeRenderListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(GL360LargeRenderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Safe on any thread, as it makes no GL call: the SurfaceTexture gets its real texture on the
	 * GL thread at the next draw. A second call replaces the first, which is then released there.
	 */
	public SurfaceTexture createSurfaceTexture() {
		mSurfaceTexture = new SurfaceTexture(0);
		return mSurfaceTexture;
	}

	void handleAngleChanged() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				for (GL360LargeRenderListener listener : listeners)
					listener.onAngleChanged(savedRotationY);
			}
		});
	}

	void handleOvertureChanged() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				for (GL360LargeRenderListener listener : listeners)
					listener.onOvertureChanged(savedRotationY, overture);
			}
		});
	}

	@Override
	public void onGyroDataReceived() {
		mView.requestRender();
		handleAngleChanged();
	}

	/**
	 * Fragment shader source. It must sample the video as samplerExternalOES samplerY and may use
	 * stMatrix, the SurfaceTexture's transform.
	 */
	String getFragmentShader() {
		return FRAGMENT_SHADER;
	}

	/**
	 * Called in onDrawFrame with the program in use, after the frame has been latched and before
	 * drawing, for uniforms a subclass adds.
	 */
	void setExtraUniforms(SurfaceTexture surfaceTexture) {
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader()));
		GLES20.glLinkProgram(mProgram);

		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "position");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "texCoordIn");
		mModelMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshModelMatrix");
		mViewMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshViewMatrix");
		mProjectionMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshProjectionMatrix");

		// 180 slices: 16471 vertices and 97200 indices. GL objects die with the context, so the
		// buffers are rebuilt on every surface creation.
		numIndices = esGenSphere(180, 1.0f);

		FloatBuffer sphereVertexBuffer = ByteBuffer.allocateDirect(sphereVertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(sphereVertexArray);
		sphereVertexBuffer.position(0);
		FloatBuffer sphereTexCoordBuffer = ByteBuffer.allocateDirect(sphereTexCoordArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(sphereTexCoordArray);
		sphereTexCoordBuffer.position(0);
		IntBuffer sphereIndexBuffer = ByteBuffer.allocateDirect(sphereIndexArray.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer().put(sphereIndexArray);
		sphereIndexBuffer.position(0);

		GLES20.glGenBuffers(1, glSphereVertex, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereVertex[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sphereVertexBuffer.capacity() * 4, sphereVertexBuffer, GLES20.GL_STATIC_DRAW);

		GLES20.glGenBuffers(1, glSphereTexCoord, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereTexCoord[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sphereTexCoordBuffer.capacity() * 4, sphereTexCoordBuffer, GLES20.GL_STATIC_DRAW);

		GLES20.glGenBuffers(1, glSphereIndex, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glSphereIndex[0]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, sphereIndexBuffer.capacity() * 4, sphereIndexBuffer, GLES20.GL_STATIC_DRAW);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		mWidth = width;
		mHeight = height;
		mAspect = (float)width / (float)height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		SurfaceTexture surfaceTexture = mSurfaceTexture;
		if(surfaceTexture == null)
			return;

		// A new SurfaceTexture, made without a context, is bound to no context yet: detaching it
		// here is allowed and lets it attach to a fresh texture name of this context. The one it
		// replaces is released.
		if(surfaceTexture != mAttachedSurfaceTexture) {
			if(mAttachedSurfaceTexture != null)
				mAttachedSurfaceTexture.release();
			GLES20.glDeleteTextures(1, id_video, 0);
			GLES20.glGenTextures(1, id_video, 0);
			surfaceTexture.detachFromGLContext();
			surfaceTexture.attachToGLContext(id_video[0]);
			mAttachedSurfaceTexture = surfaceTexture;
		}
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(mSTMatrix);

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);

		float ozoom = overture * 0.1f;
		if(mAspect < 1.0f)
			Matrix.orthoM(mProjectionMatrix, 0, -ozoom, ozoom, -ozoom / mAspect, ozoom / mAspect, 0.0f, 1.0f);
		else if(isVRWorking)
			// Each eye gets half the width.
			Matrix.orthoM(mProjectionMatrix, 0, -ozoom * (mAspect * 0.5f), ozoom * (mAspect * 0.5f), -ozoom, ozoom, 0.0f, 1.0f);
		else
			Matrix.orthoM(mProjectionMatrix, 0, -ozoom * mAspect, ozoom * mAspect, -ozoom, ozoom, 0.0f, 1.0f);

		Matrix.setLookAtM(mCameraMatrix, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);
		Matrix.setIdentityM(mModelMatrix, 0);

		if(omiGyroSensor.isWorking()) {
			float[] orientationAngles = omiGyroSensor.getOrientationAngles();
			float azimuth = (float)Math.toDegrees(orientationAngles[0]);
			float pitch = (float)Math.toDegrees(orientationAngles[1]);
			float roll = (float)Math.toDegrees(orientationAngles[2]);

			// The azimuth at gyro start is the reference heading.
			if(degreeOfGyroStart == 0.0f)
				degreeOfGyroStart = azimuth;
			azimuth = azimuth - degreeOfGyroStart;
			float cosA = (float)Math.cos(Math.toRadians(azimuth));
			float sinA = (float)Math.sin(Math.toRadians(azimuth));

			// tilt is the device's up/down angle; finger tilt is trimmed so that both together stay
			// within minTilt..60.
			float tilt;
			float minTilt;
			Matrix.rotateM(mModelMatrix, 0, azimuth, 0.0f, 1.0f, 0.0f);
			if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				minTilt = -30.0f;
				if(omiGyroSensor.getOmiOrientation() == OmiGyroSensor.OMI_ORIENTATION.PORTRAIT_FLAT) {
					tilt = Math.min(pitch + 90.0f, 60.0f);
					Matrix.rotateM(mModelMatrix, 0, -roll, -sinA, 0.0f, cosA);
				}
				else {
					tilt = Math.max(pitch, -30.0f);
					Matrix.rotateM(mModelMatrix, 0, roll, -sinA, 0.0f, cosA);
				}
			}
			else {
				minTilt = -45.0f;
				tilt = Math.max(Math.min(roll + 90.0f, 60.0f), -45.0f);
				Matrix.rotateM(mModelMatrix, 0, -pitch, -sinA, 0.0f, cosA);
			}
			Matrix.rotateM(mModelMatrix, 0, tilt, cosA, 0.0f, sinA);

			if(fingerRotationX > 0.0f && fingerRotationX + tilt > 60.0f)
				fingerRotationX = 60.0f - tilt;
			else if(fingerRotationX < 0.0f && fingerRotationX + tilt < minTilt)
				fingerRotationX = minTilt - tilt;

			Matrix.rotateM(mModelMatrix, 0, fingerRotationX, cosA, 0.0f, sinA);
			Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);
			savedRotationY = fingerRotationY + azimuth;
		}
		else {
			if(fingerRotationX > 60.0f)
				fingerRotationX = 60.0f;
			else if(fingerRotationX < -45.0f)
				fingerRotationX = -45.0f;

			Matrix.rotateM(mModelMatrix, 0, fingerRotationX, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);
			savedRotationY = fingerRotationY;
		}

		GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, mModelMatrix, 0);
		GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, mCameraMatrix, 0);
		GLES20.glUniformMatrix4fv(mProjectionMatrixHandle, 1, false, mProjectionMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "stMatrix"), 1, false, mSTMatrix, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereVertex[0]);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereTexCoord[0]);
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glSphereIndex[0]);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id_video[0]);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "samplerY"), 0);

		setExtraUniforms(surfaceTexture);

		if(isVRWorking) {
			GLES20.glViewport(0, 0, mWidth / 2, mHeight);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_INT, 0);
			GLES20.glViewport(mWidth / 2, 0, mWidth / 2, mHeight);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_INT, 0);
			GLES20.glViewport(0, 0, mWidth, mHeight);
		}
		else {
			GLES20.glViewport(0, 0, mWidth, mHeight);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_INT, 0);
		}

		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTexCoordHandle);

		// Each reset step asks for the next frame until doResettingViewAngle clears isResetting.
		if(isResetting) {
			doResettingViewAngle();
			mView.requestRender();
		}
	}

	public void setVRWorking(boolean working) {
		this.isVRWorking = working;
	}

	int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public float getFingerRotationX() {
		return fingerRotationX;
	}

	public float getFingerRotationY() {
		return fingerRotationY;
	}

	/**
	 * Degrees as used by Matrix.rotateM: horizontal drag turns about y, vertical drag about x.
	 * Ignored while the view angle is fixed. Limits are applied in onDrawFrame.
	 */
	public void setFingerRotation(float dx, float dy) {
		if(isViewAngleFixed)
			return;
		fingerRotationX -= dy;
		fingerRotationY -= dx;
		if(isResetting)
			doCalculateResettingOffset = true;
		handleAngleChanged();
	}

	public void resetFingerRotation() {
		fingerRotationX = 0.0f;
		fingerRotationY = 0.0f;
	}

	/**
	 * Starts animating the angles and the overture back to their defaults, about a tenth of the
	 * angle per frame. The angles are first wrapped into -180..180 so the reset takes the short
	 * way.
	 */
	public void resetAngle() {
		if(isResetting)
			return;

		isResetting = true;
		doCalculateResettingOffset = true;

		while(fingerRotationX > 180.0f) fingerRotationX -= 360.0f;
		while(fingerRotationX < -180.0f) fingerRotationX += 360.0f;
		while(fingerRotationY > 180.0f) fingerRotationY -= 360.0f;
		while(fingerRotationY < -180.0f) fingerRotationY += 360.0f;

		mView.requestRender();
	}

	private void doResettingViewAngle() {
		if(doCalculateResettingOffset) {
			resettingRotationX = Math.abs(fingerRotationX / 10.0f);
			resettingRotationY = Math.abs(fingerRotationY / 10.0f);
			doCalculateResettingOffset = false;
		}

		if(fingerRotationX > 0.0f)
			fingerRotationX = Math.max(fingerRotationX - resettingRotationX, 0.0f);
		else if(fingerRotationX < 0.0f)
			fingerRotationX = Math.min(fingerRotationX + resettingRotationX, 0.0f);

		if(fingerRotationY > 0.0f)
			fingerRotationY = Math.max(fingerRotationY - resettingRotationY, 0.0f);
		else if(fingerRotationY < 0.0f)
			fingerRotationY = Math.min(fingerRotationY + resettingRotationY, 0.0f);

		// Zoom moves one step per frame.
		if(overture > defaultOverture)
			overture--;
		else if(overture < defaultOverture)
			overture++;

		if(fingerRotationX == 0.0f && fingerRotationY == 0.0f && overture == defaultOverture)
			isResetting = false;

		handleAngleChanged();
		handleOvertureChanged();
	}

	/**
	 * Narrows zoom to 4..10 with a default of 5, and jumps to that default.
	 */
	public void setInstantSharingMode() {
		defaultOverture = 5;
		maxOverture = 10;
		minOverture = 4;
		overture = defaultOverture;
	}

	/**
	 * Sets a view that setFingerRotation and setScaleFactor then ignore.
	 */
	public void setViewAngleFixMode(float fingerRotationX, float fingerRotationY, int overture) {
		this.fingerRotationX = fingerRotationX;
		this.fingerRotationY = fingerRotationY;
		this.overture = overture;
		isViewAngleFixed = true;
		mView.requestRender();
	}

	/**
	 * Leaves the fixed-view lock unchanged.
	 */
	public void setViewAngle(float fingerRotationX, float fingerRotationY, int overture) {
		this.fingerRotationX = fingerRotationX;
		this.fingerRotationY = fingerRotationY;
		this.overture = overture;
		mView.requestRender();
	}

	/**
	 * Only the side of 1.0 matters: above zooms in one step, otherwise out one step, clamped to
	 * minOverture..maxOverture.
	 */
	public void setScaleFactor(float scaleFactor) {
		if(isViewAngleFixed)
			return;

		if(scaleFactor > 1.0f)
			overture--;
		else
			overture++;

		if(overture > maxOverture)
			overture = maxOverture;
		else if(overture < minOverture)
			overture = minOverture;

		handleOvertureChanged();
	}
}
