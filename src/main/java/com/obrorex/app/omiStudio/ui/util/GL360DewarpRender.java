/*
 * Renders a fisheye source frame onto a sphere mesh with OpenGL ES 2.0 and shows it as a
 * stereographic view. The view combines touch-drag rotation, device orientation from the gyro
 * sensor and a zoom value. Callers push a frame with setSrcData, which stores the RGBA bytes, the
 * source geometry and a 3x3 rotation, then requests a render. On the GL thread, onDrawFrame
 * rebuilds the matrices, uploads the bytes as a texture and draws the sphere once, or twice side
 * by side in VR mode. setSrcData, clearBuffer and onDrawFrame are synchronized on this object, so
 * the shared srcDataBuffer is not replaced mid-draw. Angle and zoom changes reach listeners on the
 * UI thread, and resetAngle animates rotation and zoom back to their defaults over successive
 * frames.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.play.OmiGyroSensor;
import com.obrorex.support.geometry.Geometry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL360DewarpRender implements GLSurfaceView.Renderer, OmiGyroSensor.OmiGyroListener {
	final static String TAG = "GL360DewarpRender";

	Context mContext;
	GL360DewarpSurfaceView mGL360DewarpSurfaceView;
	GL360ColorSpace mGL360ColorSpace;

	/**
	 * Listeners are only called from Runnables posted to the UI thread by handleAngleChanged and
	 * handleOvertureChanged; the list allows duplicates, so a listener registered twice is
	 * notified twice.
	 */
	ArrayList<GL360DewarpRenderListener> listeners = new ArrayList<>();

	/**
	 * overture * 0.1 is the half-height of the orthographic view, so the default 7 shows ±0.7
	 * units of the projected plane; a larger overture shows more of it, which zooms out.
	 */
	private final int OVERTURE_MAX = 60;
	private final int OVERTURE_DEFAULT = 7;
	private final int OVERTURE_MIN = 3;
	public int overture;

	OmiGyroSensor omiGyroSensor;

	public enum GL360ColorSpace {
		GL360_RGBA, GL360_YUV420
	}

	private int mProgram;

	private int mPositionHandle;
	private int mTexCoordHandle;

	private int mUniformTexture0Location;
	private int mUniformTexture1Location;
	private int mUniformTexture2Location;
	static final float kColorConversion709[] = {                // BT.709
			1.164f, 1.164f, 1.164f,
			0.0f, -0.213f, 2.112f,
			1.793f, -0.533f, 0.0f,
	};
	private int mUniformColorConversion;

	/**
	 * Applies the model rotation, then projects the point stereographically from z = 1 onto the
	 * plane z = 0 by dividing x and y by (1 - z); for example (0, 0, -1) lands on the origin and
	 * (1, 0, 0) on (1, 0). Points with z of 0.999 or more are left unprojected because the divisor
	 * nears zero there.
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

	private int mModelMatrixHandle;

	private int mViewMatrixHandle;

	private int mProjectionMatrixHandle;

	private int mGLFloatPIHandle;
	private int mGLHalfPIHandle;

	private int mGLPPWidthHandle;
	private int mGLPPHeightHandle;
	private int mGLPPCenterXHandle;
	private int mGLPPCenterYHandle;
	private int mGLPPRadiusHandle;

	private int mGLSrcWidthHandle;
	private int mGLSrcHeightHandle;
	private int mGLSrcCenterXHandle;
	private int mGLSrcCenterYHandle;
	private int mGLSrcRadiusHandle;

	private int mGLRotationMatrixHandle;

	/**
	 * Index count returned by esGenSphere; glDrawElements draws this many indices.
	 */
	private int numIndices;

	private float[] sphereVertexArray;
	private float[] sphereTexCoordArray;
	private int[] sphereIndexArray;

	private FloatBuffer sphereVertexBuffer;
	private FloatBuffer sphereTexCoordBuffer;
	private IntBuffer sphereIndexBuffer;

	private float[] mProjectionMatrix = new float[16];
	private float[] mCameraMatrix = new float[16];
	private float[] mModelMatrix = new float[16];

	/**
	 * One-element arrays because glGenBuffers and glGenTextures write the generated names into an
	 * array.
	 */
	private final int[] glSphereVertex = new int[1];
	private final int[] glSphereTexCoord = new int[1];
	private final int[] glSphereIndex = new int[1];
	private final int[] id_y = new int[1];
	private final int[] id_logo = new int[1];

	/**
	 * Sent to the fragment shader as uniforms on every frame.
	 */
	float FLOAT_PI = 3.1415925f;
	float HALF_PI = FLOAT_PI / 2.0f;

	/**
	 * Replaced by initFisheyeInfo in the constructor before any frame is drawn.
	 */
	float ppWidth = 1121;
	float ppHeight = 1121;
	float ppCenterX = ppWidth / 2.0f;
	float ppCenterY = ppHeight / 2.0f;
	float ppRadius = ppCenterX;

	/**
	 * Set from setSrcData on each frame; width and height also size the texture uploaded in
	 * onDrawFrame.
	 */
	float srcWidth = 800;
	float srcHeight = 800;
	float srcCenterX = 400;
	float srcCenterY = 400;
	float srcRadius = 400;

	/**
	 * Filled row by row from setSrcData's rotMat and uploaded with transpose false, so GLSL, which
	 * reads column-major, sees the transpose of rotMat.
	 */
	float rotationMatrix[] = new float[9];

	int mWidth, mHeight;
	private float mAspect;

	ByteBuffer srcDataBuffer = null;
	FloatBuffer colorConversionBuffer = null;

	/**
	 * Touch rotation in degrees: X tilts about a horizontal axis, Y turns about the vertical axis;
	 * onDrawFrame clamps X and writes the clamped value back.
	 */
	public float fingerRotationX = 0f;
	public float fingerRotationY = 0f;
	/**
	 * Heading reported to listeners: fingerRotationY, plus the gyro azimuth offset while the
	 * sensor is working.
	 */
	private float savedRotationY = 0f;
	/**
	 * Per-frame step sizes of the reset animation, fixed when doCalculateResettingOffset is
	 * consumed.
	 */
	private float resettingRotationX;
	private float resettingRotationY;
	private boolean isResetting = false;
	private boolean doCalculateResettingOffset = false;
	private boolean isVRWorking = false;
	/**
	 * Azimuth in degrees captured on the first gyro frame; zero means not yet captured, so it is
	 * captured again on the next frame.
	 */
	float degreeOfGyroStart = 0.0f;

	/**
	 * The context must be an Activity, because the notify methods cast it to post to the UI
	 * thread. The gyro listener is registered here but the sensor only runs after
	 * setOmiGyroEnable(true).
	 */
	public GL360DewarpRender(Context context, GL360DewarpSurfaceView glSurfaceView, GL360ColorSpace colorSpace) {
		mContext = context;
		mGL360DewarpSurfaceView = glSurfaceView;
		mGL360ColorSpace = colorSpace;
		overture = OVERTURE_DEFAULT;
		omiGyroSensor = new OmiGyroSensor(mContext);
		omiGyroSensor.registerListener(this);
		initFisheyeInfo();
	}

	/**
	 * Builds a UV sphere into the three arrays and returns the index count, passing the vertex
	 * count out through numVertices_out. With 180 slices there are 90 parallels at 2 degree steps
	 * covering 0 to 180 degrees, 91 * 181 = 16471 vertices and 90 * 180 * 6 = 97200 indices. The
	 * extra column at j = numSlices repeats the seam so u can run from 1 to 0. With an odd
	 * numSlices the parallel count rounds down and the last ring stops short of the bottom pole.
	 */
	int esGenSphere(int numSlices, float radius, int[] numVertices_out) {
		int i;
		int j;
		int numParallels = numSlices / 2;
		int numVertices = (numParallels + 1) * (numSlices + 1);
		int numIndices = numParallels * numSlices * 6;
		float angleStep = (2.0f * (float)Math.PI) / ((float) numSlices);

		sphereVertexArray = new float[numVertices * 3];
		sphereTexCoordArray = new float[numVertices * 2];
		sphereIndexArray = new int[numIndices];

		for (i = 0; i < numParallels + 1; i++) {
			for (j = 0; j < numSlices + 1; j++) {
				int vertex = (i * (numSlices + 1) + j) * 3;

				// The latitude angle i * angleStep starts at the +y pole, since y = cos of it;
				// longitude j = 0 lies on +z.
				sphereVertexArray[vertex + 0] = (float) (radius * Math.sin(angleStep * (float) i) * Math.sin(angleStep * (float) j));
				sphereVertexArray[vertex + 1] = (float) (radius * Math.cos(angleStep * (float) i));
				sphereVertexArray[vertex + 2] = (float) (radius * Math.sin(angleStep * (float) i) * Math.cos(angleStep * (float) j));

				int iy = (i * (numSlices + 1) + j) * 2;
				// 텍스처 좌표를 좌우 반전한다.
				sphereTexCoordArray[iy + 0] = 1.f - ((float) j / (float) numSlices);
				// v runs from 0 at the top pole to 1 at the bottom ring.
				sphereTexCoordArray[iy + 1] = ((float) i / (float) numParallels);
			}
		}

		// Generate the indices
		int index = 0;
		// Each cell between rings i and i + 1 is split into two triangles sharing the diagonal
		// from vertex (i, j) to (i + 1, j + 1).
		for (i = 0; i < numParallels; i++) {
			for (j = 0; j < numSlices; j++) {
				sphereIndexArray[index + 0] = i * (numSlices + 1) + j;
				sphereIndexArray[index + 1] = (i + 1) * (numSlices + 1) + j;
				sphereIndexArray[index + 2] = (i + 1) * (numSlices + 1) + (j + 1);

				sphereIndexArray[index + 3] = i * (numSlices + 1) + j;
				sphereIndexArray[index + 4] = (i + 1) * (numSlices + 1) + (j + 1);
				sphereIndexArray[index + 5] = i * (numSlices + 1) + (j + 1);

				index += 6;
			}
		}

		numVertices_out[0] = numVertices;
		return numIndices;
	}

	private void initFisheyeInfo()
	{
		this.srcWidth = 800;
		this.srcHeight = 800;
		this.srcCenterX = 400;
		this.srcCenterY = 400;
		this.srcRadius = 400;

		// ppWidth is a float, so halving 1181 gives a centre of 590.5 rather than truncating.
		this.ppWidth = 1181;
		this.ppHeight = 1181;
		this.ppCenterX = this.ppWidth / 2;
		this.ppCenterY = this.ppHeight / 2;
		this.ppRadius = this.ppCenterX;

		// 초기 회전행렬: y축 기준 45도 회전
		final double deg45AngleInRadian = Math.PI / 2 / 2;
		float cosf = (float)Math.cos(deg45AngleInRadian);
		float sinf = (float)Math.sin(deg45AngleInRadian);

		this.rotationMatrix[0] = cosf;
		this.rotationMatrix[1] = 0.0f;
		this.rotationMatrix[2] = sinf;
		this.rotationMatrix[3] = 0.0f;
		this.rotationMatrix[4] = 1.0f;
		this.rotationMatrix[5] = 0.0f;
		this.rotationMatrix[6] = -sinf;
		this.rotationMatrix[7] = 0.0f;
		this.rotationMatrix[8] = cosf;
	}

	/**
	 * Disabling also clears the captured start azimuth, so the next enable takes the heading at
	 * that moment as its zero.
	 */
	public void setOmiGyroEnable(boolean enable)
	{
		if(enable) {
			omiGyroSensor.start();
		}
		else {
			omiGyroSensor.stop();
			resetDegreeOfGyroStart();
		}
	}

	/**
	 * The two texture deletions only take effect when this runs on a thread with the GL context
	 * current.
	 */
	public void releaseResource() {
		omiGyroSensor.stop();
		omiGyroSensor.unregisterListener(this);
		omiGyroSensor = null;

		sphereVertexArray = null;
		sphereTexCoordArray = null;
		sphereIndexArray = null;
		GLES20.glDeleteTextures(1, id_y, 0);
		GLES20.glDeleteTextures(1, id_logo, 0);

		srcDataBuffer = null;
		colorConversionBuffer = null;
	}

	public void registerListener(GL360DewarpRenderListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(GL360DewarpRenderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * ByteBuffer.wrap shares the caller's array rather than copying it, so later writes to data
	 * show up in the next upload. onDrawFrame uploads it as width * height RGBA pixels, so data
	 * needs at least width * height * 4 bytes; rotMat must be at least 3 x 3.
	 */
	public synchronized void setSrcData(byte[] data, int width, int height, double cx, double cy, double r, double[][] rotMat) {
		clearBuffer();

		srcDataBuffer = ByteBuffer.wrap(data);

		srcWidth = width;
		srcHeight = height;
		srcCenterX = (float)cx;
		srcCenterY = (float)cy;
		srcRadius = (float)r;

		int index = 0;
		// Flattens rotMat in row-major order, index = row * 3 + col.
		for(int row = 0; row < 3; row++) {
			for(int col = 0; col < 3; col++) {
				this.rotationMatrix[index] = (float)rotMat[row][col];
				index++;
			}
		}

		mGL360DewarpSurfaceView.requestRender();
	}

	/**
	 * With a null buffer, onDrawFrame returns before any GL call until setSrcData supplies new
	 * data.
	 */
	public synchronized void clearBuffer() {
		srcDataBuffer = null;
	}

	/**
	 * Both callbacks run on the UI thread; angle is savedRotationY in degrees and overture is the
	 * current zoom step.
	 */
	public interface GL360DewarpRenderListener {
		void onAngleChanged(float angle);
		void onOvertureChanged(float angle, int overture);
	}

	/**
	 * savedRotationY is read when the Runnable runs, not when it is posted, so the value may come
	 * from a later frame.
	 */
	public void handleAngleChanged() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				for (GL360DewarpRenderListener deviceListener : listeners)
					deviceListener.onAngleChanged(savedRotationY);
			}
		});
	}

	/**
	 * Like handleAngleChanged, both values are read when the Runnable runs on the UI thread.
	 */
	public void handleOvertureChanged() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				for (GL360DewarpRenderListener deviceListener : listeners)
					deviceListener.onOvertureChanged(savedRotationY, overture);
			}
		});
	}

	/**
	 * Maps a pixel to latitude and longitude through the inverse of the non-VR drawing path: pixel
	 * to NDC, then NDC scaled by the same half-extents as the orthographic projection, then to a
	 * unit vector through Geometry, then the touch rotation undone. Only the touch rotation is
	 * undone; the gyro rotation is not. A touch at the screen centre gives ndc (0, 0) and px = py
	 * = 0. The final axis order (-uz, -ux, uy) reverses the remap in toScreenPosition.
	 */
	public Geometry.LatLng toCoordinate(int x, int y) {
		// 터치좌표 -> NDC (Normalized Device Coordinates)
		final double ndcX = (double)x / mWidth * 2 - 1;
		final double ndcY = -(double)y / mHeight * 2 + 1;

		// Sphere 좌표 구하기
		final double px = ndcX * (this.overture * 0.1f * (mAspect < 1.0f ? 1.0f : mAspect));
		// In landscape with aspect 2 and overture 7, px spans ±1.4 and py ±0.7, which are the
		// orthoM bounds onDrawFrame uses.
		final double py = ndcY * (this.overture * 0.1f * (mAspect < 1.0f ? (float)mHeight / mWidth : 1.0f));
		double[] out = Geometry.littlePlanetToUnitXyz(px, py);
		double ux = out[0];
		double uy = out[1];
		double uz = out[2];

		// 터치 회전 좌표 역변환
		{
			float[] modelMatrix = new float[16];
			float[] currentModelMatrix = new float[16];
			float[] openglSphereVector = new float[4];

			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.rotateM(modelMatrix, 0, fingerRotationX, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(modelMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);

			// The matrix is built only from rotations, so its transpose is its inverse.
			Matrix.transposeM(currentModelMatrix, 0, modelMatrix, 0); //역행렬 값을 만들어둔다.

			openglSphereVector[0] = (float)ux;
			openglSphereVector[1] = (float)uy;
			openglSphereVector[2] = (float)uz;
			openglSphereVector[3] = 1;

			Matrix.multiplyMV(openglSphereVector, 0, currentModelMatrix, 0, openglSphereVector, 0);

			ux = openglSphereVector[0];
			uy = openglSphereVector[1];
			uz = openglSphereVector[2];
		}

		// OpenGL 3D 좌표를 위도, 경도로 변환
		Geometry.LatLng ll = Geometry.xyzToSphere(-uz, -ux, uy);

		return ll;
	}

	/**
	 * Forward path of toCoordinate: remaps Geometry's axes to OpenGL's, applies the touch
	 * rotation, projects stereographically as the vertex shader does, then converts NDC to pixels.
	 * With aspect 2, overture 7 and px = 0.7, ndcX = 0.7 / 0.7 / 2 = 0.5 and screenX = 0.75 *
	 * mWidth.
	 */
	public Point toScreenPosition(double longitude, double latitude) {
		// Sphere 좌표 구하기
		double[] out = Geometry.sphereToUnitXyz(longitude, latitude);
		double ux = -out[1];
		double uy = out[2];
		double uz = -out[0];

		// 터치 회전 적용
		{
			float[] modelMatrix = new float[16];
			float[] openglSphereVector = new float[4];

			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.rotateM(modelMatrix, 0, fingerRotationX, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(modelMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);

			openglSphereVector[0] = (float)ux;
			openglSphereVector[1] = (float)uy;
			openglSphereVector[2] = (float)uz;
			openglSphereVector[3] = 1;

			Matrix.multiplyMV(openglSphereVector, 0, modelMatrix, 0, openglSphereVector, 0);

			ux = openglSphereVector[0];
			uy = openglSphereVector[1];
			uz = openglSphereVector[2];
		}

		Point screen = new Point(0, 0);

		// 투영 중심점 근처는 투영할 수 없으므로 (0, 0)을 돌려준다.
		if(uz > 0.999) {
			screen.x = 0;
			screen.y = 0;
		}
		else {
			// Same division by (1 - z) as the vertex shader, so results agree with what is drawn.
			double px = ux / (1 - uz);
			double py = uy / (1 - uz);

			// NDC 좌표 구하기
			float ozoom = this.overture * 0.1f;

			double ndcX = px / ozoom / (mAspect < 1.0f ? 1.0f : mAspect);
			double ndcY = py / ozoom * (mAspect < 1.0f ? (double)mWidth / mHeight : 1.0);

			// 픽셀 좌표로 변환
			double screenX = (ndcX + 1) * mWidth / 2;
			double screenY = (1 - ndcY) * mHeight / 2;

			// Adding 0.5 before the int cast rounds to nearest for on-screen values; negative,
			// off-screen values truncate toward zero instead.
			screen.x = (int)(screenX + 0.5);
			screen.y = (int)(screenY + 0.5);
		}

		return screen;
	}

	/**
	 * Each sensor update triggers one frame and one angle notification, so gyro movement drives
	 * the redraw rate.
	 */
	public void onGyroDataReceived() {
		mGL360DewarpSurfaceView.requestRender();

		handleAngleChanged();
	}

	/**
	 * Runs on the GL thread whenever a context is created. Uniform names absent from the linked
	 * program yield location -1, and glUniform calls on -1 are ignored. The sphere is built here,
	 * so its buffers exist in every new context.
	 */
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		mProgram = GLES20.glCreateProgram();
		int vertexShader = loadVertexShader();
		int fragmentShader = loadFragmentShader();
		GLES20.glAttachShader(mProgram, vertexShader);
		GLES20.glAttachShader(mProgram, fragmentShader);
		GLES20.glLinkProgram(mProgram);

		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "position");

		mModelMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshModelMatrix");
		mViewMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshViewMatrix");
		mProjectionMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshProjectionMatrix");

		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "texCoordIn");
		mUniformTexture0Location = GLES20.glGetUniformLocation(mProgram, "samplerY");
		mUniformTexture2Location = GLES20.glGetUniformLocation(mProgram, "samplerLogo");

		mGLFloatPIHandle = GLES20.glGetUniformLocation(mProgram, "FLOAT_PI");
		mGLHalfPIHandle = GLES20.glGetUniformLocation(mProgram, "HALF_PI");

		mGLPPWidthHandle = GLES20.glGetUniformLocation(mProgram, "ppWidth");
		mGLPPHeightHandle = GLES20.glGetUniformLocation(mProgram, "ppHeight");
		mGLPPCenterXHandle = GLES20.glGetUniformLocation(mProgram, "ppCenterX");
		mGLPPCenterYHandle = GLES20.glGetUniformLocation(mProgram, "ppCenterY");
		mGLPPRadiusHandle = GLES20.glGetUniformLocation(mProgram, "ppRadius");

		mGLSrcWidthHandle = GLES20.glGetUniformLocation(mProgram, "srcWidth");
		mGLSrcHeightHandle = GLES20.glGetUniformLocation(mProgram, "srcHeight");
		mGLSrcCenterXHandle = GLES20.glGetUniformLocation(mProgram, "srcCenterX");
		mGLSrcCenterYHandle = GLES20.glGetUniformLocation(mProgram, "srcCenterY");
		mGLSrcRadiusHandle = GLES20.glGetUniformLocation(mProgram, "srcRadius");

		mGLRotationMatrixHandle = GLES20.glGetUniformLocation(mProgram, "rotationMatrix");

		numIndices = esGenSphere(180, 1.0f, new int[1]);

		// GL needs direct buffers in native byte order; Float.SIZE / Byte.SIZE is 4 bytes per
		// float. position(0) rewinds after put so the upload reads from the start.
		sphereVertexBuffer = ByteBuffer.allocateDirect(sphereVertexArray.length * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer().put(sphereVertexArray);
		sphereVertexBuffer.position(0);
		sphereTexCoordBuffer = ByteBuffer.allocateDirect(sphereTexCoordArray.length * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer().put(sphereTexCoordArray);
		sphereTexCoordBuffer.position(0);
		sphereIndexBuffer = ByteBuffer.allocateDirect(sphereIndexArray.length * Integer.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asIntBuffer().put(sphereIndexArray);
		sphereIndexBuffer.position(0);

		GLES20.glGenBuffers(1, glSphereVertex, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereVertex[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sphereVertexBuffer.capacity() * (Float.SIZE / Byte.SIZE), sphereVertexBuffer, GLES20.GL_STATIC_DRAW);

		GLES20.glGenBuffers(1, glSphereTexCoord, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereTexCoord[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sphereTexCoordBuffer.capacity() * (Float.SIZE / Byte.SIZE), sphereTexCoordBuffer, GLES20.GL_DYNAMIC_DRAW);

		GLES20.glGenBuffers(1, glSphereIndex, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glSphereIndex[0]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, sphereIndexBuffer.capacity() * (Integer.SIZE / Byte.SIZE), sphereIndexBuffer, GLES20.GL_STATIC_DRAW);

		// Only the name is created here; the image is uploaded on every frame in onDrawFrame.
		GLES20.glGenTextures(1, id_y, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_y[0]);

		setupPatchPattern();
	}

	/**
	 * mWidth and mHeight stay 0 until this first runs, so coordinate conversions before then
	 * divide by zero and yield non-finite values.
	 */
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		mWidth = width;
		mHeight = height;
		mAspect = (float)width / (float)height;

		GLES20.glViewport(0, 0, width, height);
	}

	/**
	 * Draws nothing until setSrcData has supplied a buffer. Each frame rebuilds the projection
	 * from overture and aspect, the model matrix from gyro and touch rotation, uploads the frame
	 * as a texture, draws, and advances any reset animation.
	 */
	public synchronized void onDrawFrame(GL10 unused) {
		if(srcDataBuffer == null)
			return;

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		GLES20.glUseProgram(mProgram);

		// Portrait keeps x at ±ozoom and stretches y by 1 / aspect; in landscape VR the x extent
		// is halved to match each half-width viewport, so aspect 2 gives ±0.7 per eye.
		float ozoom = this.overture * 0.1f;

		if(mAspect < 1.0f)
			Matrix.orthoM(mProjectionMatrix, 0, -ozoom, ozoom, -ozoom / mAspect, ozoom / mAspect, 0.0f, 1.0f);
		else
		{
			if(isVRWorking)
				Matrix.orthoM(mProjectionMatrix, 0, -ozoom * (mAspect * 0.5f), ozoom * (mAspect * 0.5f), -ozoom, ozoom, 0.0f, 1.0f);
			else
				Matrix.orthoM(mProjectionMatrix, 0, -ozoom * mAspect, ozoom * mAspect, -ozoom, ozoom, 0.0f, 1.0f);
		}

		// An eye at the origin looking down -z with +y up gives the identity view matrix.
		Matrix.setLookAtM(mCameraMatrix, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);

		Matrix.setIdentityM(mModelMatrix, 0);

		if(omiGyroSensor.isWorking()) {
			float[] orientationAngles = omiGyroSensor.getOrientationAngles();
			float azimuth = orientationAngles[0]; // orientation contains: azimuth, pitch and roll
			float pitch = orientationAngles[1];
			float roll = orientationAngles[2];

			azimuth = (float)Math.toDegrees(azimuth);
			pitch = (float)Math.toDegrees(pitch);
			roll = (float)Math.toDegrees(roll);

			// 자이로 시작 시점의 azimuth를 기준으로 삼는다.
			if(degreeOfGyroStart == 0.0f)
				degreeOfGyroStart = azimuth;

			// Makes the heading relative to the start; a start of 30 degrees and a reading of 75
			// give 45.
			azimuth = azimuth - degreeOfGyroStart;
			float azimuthRadian = (float)Math.toRadians(azimuth);

			// Only portrait and landscape are handled; any other orientation value leaves the
			// model matrix as identity, with touch rotation not applied either.
			int orientation = mContext.getResources().getConfiguration().orientation;
			OmiGyroSensor.OMI_ORIENTATION omi_orientation = omiGyroSensor.getOmiOrientation();

			// 화면 방향에 따라서 회전축을 다르게 적용한다.
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				// rotateM post-multiplies, so the last rotation added here is applied to vertices
				// first. Roll and pitch use horizontal axes turned by the azimuth.
				Matrix.rotateM(mModelMatrix, 0, azimuth, 0.0f, 1.0f, 0.0f);

				if(omi_orientation == OmiGyroSensor.OMI_ORIENTATION.PORTRAIT_FLAT) {
					// 눕혀진 상태에서는 pitch를 90도 보정하고 60도까지로 제한한다.
					pitch += 90.0f;

					if(pitch > 60.0f) {
						pitch = 60.0f;
					}

					Matrix.rotateM(mModelMatrix, 0, -roll,
							-(float)Math.sin(azimuthRadian), 0.0f, (float)Math.cos(azimuthRadian));

					Matrix.rotateM(mModelMatrix, 0, pitch,
							(float)Math.cos(azimuthRadian), 0.0f, (float)Math.sin(azimuthRadian));
				}
				else {
					// pitch는 -30도까지로 제한한다.
					if(pitch < -30.0f) {
						pitch = -30.0f;
					}

					Matrix.rotateM(mModelMatrix, 0, roll,
							-(float)Math.sin(azimuthRadian), 0.0f, (float)Math.cos(azimuthRadian));

					Matrix.rotateM(mModelMatrix, 0, pitch,
							(float)Math.cos(azimuthRadian), 0.0f, (float)Math.sin(azimuthRadian));
				}

				// 터치 회전량과 pitch의 합이 -30~60도를 넘지 않도록 조절한다.
				if(fingerRotationX > 0) {
					// Keeps fingerRotationX + pitch at or below 60: pitch 20 and finger 50 give
					// 70, so finger becomes 40; the clamped value is stored.
					if (fingerRotationX + pitch > 60.0f) {
						fingerRotationX = 60.0f - pitch;
					}
				}
				else if(fingerRotationX < 0) {
					if(fingerRotationX + pitch < -30.0f) {
						fingerRotationX = -30.0f - pitch;
					}
				}

				Matrix.rotateM(mModelMatrix, 0, fingerRotationX,
						(float)Math.cos(azimuthRadian), 0.0f, (float)Math.sin(azimuthRadian));

				Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);
			}
			else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// The landscape branch tilts with roll and turns with pitch, unlike the portrait
				// branch.
				roll += 90.0f;

				// roll은 -45~60도로 제한한다.
				if(roll > 60.0f)
					roll = 60.0f;
				else if(roll < -45.0f)
					roll = -45.0f;

				Matrix.rotateM(mModelMatrix, 0, azimuth, 0.0f, 1.0f, 0.0f);

				Matrix.rotateM(mModelMatrix, 0, -pitch,
						-(float)Math.sin(azimuthRadian), 0.0f, (float)Math.cos(azimuthRadian));

				Matrix.rotateM(mModelMatrix, 0, roll,
						(float)Math.cos(azimuthRadian), 0.0f, (float)Math.sin(azimuthRadian));

				// 터치 회전량과 roll의 합이 -45~60도를 넘지 않도록 조절한다.
				if(fingerRotationX > 0) {
					// Pitch is swapped for roll here: roll 30 and finger 40 give 70, so finger
					// becomes 30; on the negative side, roll 10 lets finger go no lower than -55.
					if (fingerRotationX + roll > 60.0f) {
						fingerRotationX = 60.0f - roll;
					}
				}
				else if(fingerRotationX < 0) {
					if(fingerRotationX + roll < -45.0f) {
						fingerRotationX = -45.0f - roll;
					}
				}

				Matrix.rotateM(mModelMatrix, 0, fingerRotationX,
						(float)Math.cos(azimuthRadian), 0.0f, (float)Math.sin(azimuthRadian));

				Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);
			}

			// The gyro azimuth is added so listeners get the total heading, not just the drag.
			savedRotationY = fingerRotationY + azimuth;
		}
		else {
			// 기본 이동
			if(fingerRotationX > 0) {
				// Without the gyro, touch tilt alone is limited to -45 through 60 degrees; a value
				// of 75 becomes 60.
				if (fingerRotationX > 60.0f)
					fingerRotationX = 60.0f;
			}
			else if(fingerRotationX < 0) {
				if(fingerRotationX < -45.0f)
					fingerRotationX = -45.0f;
			}

			Matrix.rotateM(mModelMatrix, 0, fingerRotationX, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);

			// Without the gyro, the reported heading is the drag angle alone.
			savedRotationY = fingerRotationY;
		}

		GLES20.glUniformMatrix3fv(mUniformColorConversion, 1, false, kColorConversion709, 0);

		GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, mModelMatrix, 0);
		GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, mCameraMatrix, 0);
		GLES20.glUniformMatrix4fv(mProjectionMatrixHandle, 1, false, mProjectionMatrix, 0);

		GLES20.glUniform1f(mGLFloatPIHandle, FLOAT_PI);
		GLES20.glUniform1f(mGLHalfPIHandle, HALF_PI);

		GLES20.glUniform1f(mGLPPWidthHandle, ppWidth);
		GLES20.glUniform1f(mGLPPHeightHandle, ppHeight);
		GLES20.glUniform1f(mGLPPCenterXHandle, ppCenterX);
		GLES20.glUniform1f(mGLPPCenterYHandle, ppCenterY);
		GLES20.glUniform1f(mGLPPRadiusHandle, ppRadius);

		GLES20.glUniform1f(mGLSrcWidthHandle, srcWidth);
		GLES20.glUniform1f(mGLSrcHeightHandle, srcHeight);
		GLES20.glUniform1f(mGLSrcCenterXHandle, srcCenterX);
		GLES20.glUniform1f(mGLSrcCenterYHandle, srcCenterY);
		GLES20.glUniform1f(mGLSrcRadiusHandle, srcRadius);

		// Uploaded untransposed, so the shader receives the transpose described at the field.
		GLES20.glUniformMatrix3fv(mGLRotationMatrixHandle, 1, false, rotationMatrix, 0);

		// bind vertex buffer object.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereVertex[0]);
		// Stride of 12 bytes, three floats per vertex, and offset 0 into the bound vertex buffer
		// object.
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * (Float.SIZE / Byte.SIZE), 0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		// bind texture coordinate buffer object.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereTexCoord[0]);
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * (Float.SIZE / Byte.SIZE), 0);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);

		// bind indices.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glSphereIndex[0]);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Filtering and wrap are set on every frame because id_y is configured nowhere else.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_y[0]);
		GLES20.glUniform1i(mUniformTexture0Location, 0);

		// Using linear filtering
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// Clamping to edges
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		// The texture is reallocated on every frame at the source size, so a change of size in
		// setSrcData takes effect on the next draw.
		int surfaceWidth = (int)srcWidth;
		int surfaceHeight = (int)srcHeight;

		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, surfaceWidth, surfaceHeight,
				0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, srcDataBuffer);

		// Bind the logo texture to texture unit 2.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		// The logo texture was filled once in setupPatchPattern and only needs rebinding here.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_logo[0]);
		GLES20.glUniform1i(mUniformTexture2Location, 2);

		// VR mode draws the same frame with the same matrices into the left and right halves, then
		// restores the full viewport.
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

		// Each frame advances the reset one step and requests another frame, so the animation runs
		// at render rate until doResettingViewAngle clears isResetting.
		if(isResetting) {
			doResettingViewAngle();
			mGL360DewarpSurfaceView.requestRender();
		}
	}

	/**
	 * Must run on the GL thread; it is called from onSurfaceCreated. The bitmap is recycled right
	 * after the upload because GLUtils.texImage2D copies its pixels into the texture.
	 */
	private void setupPatchPattern()
	{
		GLES20.glGenTextures(1, id_logo, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_logo[0]);

		// Using linear filtering
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// Clamping to edges
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		Bitmap patternBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.obrorex_black);

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, patternBitmap, 0);

		patternBitmap.recycle();
	}

	/**
	 * Read on the next onDrawFrame; this setter does not request a render itself.
	 */
	public void setVRWorking(boolean working) {
		this.isVRWorking = working;
	}

	/**
	 * Zero makes onDrawFrame take the next azimuth reading as the new reference.
	 */
	public void resetDegreeOfGyroStart() {
		degreeOfGyroStart = 0;
	}

	private int loadVertexShader() {
		int shader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

		GLES20.glShaderSource(shader, VERTEX_SHADER);

		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Reads the fragment shader source from a raw resource. readLine strips line endings, so '\n'
	 * is added back to keep GLSL line comments and directives on separate lines. After an
	 * IOException, the text read so far is still compiled.
	 */
	private int loadFragmentShader() {
		InputStream raw = mContext.getResources().openRawResource(R.raw.fragment_dewarp);
		BufferedReader rd = new BufferedReader(new InputStreamReader(raw));
		String line;
		StringBuilder total = new StringBuilder();
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		int shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

		GLES20.glShaderSource(shader, total.toString());

		GLES20.glCompileShader(shader);

		return shader;
	}

	/**
	 * A drag along y tilts and a drag along x turns, both subtracted. During a reset the step
	 * sizes are recomputed from the new angles on the next frame. No render is requested here.
	 */
	public void setFingerRotation(float dx, float dy) {
		fingerRotationX -= dy;
		fingerRotationY -= dx;
		if(isResetting)
			doCalculateResettingOffset = true;

		handleAngleChanged();
	}

	/**
	 * Zeroes the drag immediately, without notifying listeners or requesting a render.
	 */
	public void resetFingerRotation() {
		fingerRotationX = 0.0f;
		fingerRotationY = 0.0f;
	}

	/**
	 * Normalising first lets the reset take the short way round: 350 degrees becomes -10. Calls
	 * made while a reset is running are ignored.
	 */
	public void resetAngle() {
		if(isResetting)
			return;

		isResetting = true;
		doCalculateResettingOffset = true;

		// 회전 각도를 -180~180 범위로 정규화한다.
		while(fingerRotationX > 180.0f) {
			fingerRotationX -= 360.0f;
		}

		while(fingerRotationX < -180.0f) {
			fingerRotationX += 360.0f;
		}

		while(fingerRotationY > 180.0f) {
			fingerRotationY -= 360.0f;
		}

		while(fingerRotationY < -180.0f) {
			fingerRotationY += 360.0f;
		}

		mGL360DewarpSurfaceView.requestRender();
	}

	/**
	 * Each step is one tenth of the angle when the step was computed, so 25 degrees moves 2.5 per
	 * frame and reaches 0 in ten frames; clamping at 0 absorbs any rounding overshoot. Zoom moves
	 * one step per frame, so an overture of 30 takes 23 frames to return to 7.
	 */
	private void doResettingViewAngle() {
		if(isResetting == false)
			return;

		// 현재 각도의 1/10씩 0으로 되돌린다.
		if(doCalculateResettingOffset) {
			resettingRotationX = Math.abs(fingerRotationX / 10.0f);
			resettingRotationY = Math.abs(fingerRotationY / 10.0f);
			doCalculateResettingOffset = false;
		}

		if(fingerRotationX > 0.0f) {
			fingerRotationX -= resettingRotationX;
			if(fingerRotationX <= 0.0f)
				fingerRotationX = 0.0f;
		}
		else if(fingerRotationX < 0.0f){
			fingerRotationX += resettingRotationX;
			if (fingerRotationX >= 0.0f)
				fingerRotationX = 0.0f;
		}

		if(fingerRotationY > 0.0f) {
			fingerRotationY -= resettingRotationY;
			if(fingerRotationY <= 0.0f)
				fingerRotationY = 0.0f;
		}
		else if(fingerRotationY < 0.0f) {
			fingerRotationY += resettingRotationY;
			if(fingerRotationY >= 0.0f)
				fingerRotationY = 0.0f;
		}

		// zoom
		if(overture > OVERTURE_DEFAULT) {
			overture--;
		}
		else if(overture < OVERTURE_DEFAULT) {
			overture++;
		}

		// The reset ends only when rotation and zoom are all back at their defaults.
		if(fingerRotationX == 0.0f && fingerRotationY == 0.0f && overture == OVERTURE_DEFAULT) {
			isResetting = false;
		}

		handleAngleChanged();
		handleOvertureChanged();
	}

	/**
	 * Only the direction of the factor counts: above 1 zooms in by one overture step, and 1 or
	 * below zooms out. The result is clamped to 3 through 60, so at 3 a further zoom-in stays at
	 * 3. No render is requested here.
	 */
	public void setScaleFactor(float scalefactor) {
		if(scalefactor > 1.0f)
			overture--;
		else
			overture++;

		if(overture > OVERTURE_MAX) {
			overture = OVERTURE_MAX;
		}
		else if(overture < OVERTURE_MIN) {
			overture = OVERTURE_MIN;
		}

		handleOvertureChanged();
	}
}
