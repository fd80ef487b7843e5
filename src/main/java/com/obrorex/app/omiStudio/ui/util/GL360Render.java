/*
 * Shows one 360-degree video frame on a GLSurfaceView by texturing the inside of a unit sphere and
 * flattening it in the vertex shader with a stereographic "little planet" projection. Frames
 * arrive through setRawDataYUV or setRawDataRGB, which copy or wrap the pixels under the object
 * lock and request a render. onDrawFrame then builds the model rotation from the gyro angles, the
 * accumulated finger drag, and the zoom step called overture. toCoordinate and toScreenPosition
 * repeat that projection on the CPU. Angle and zoom changes reach listeners on the UI thread, and
 * resetAngle animates the view back to its defaults over several frames.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.obrorex.app.omiStudio.ui.play.OmiGyroSensor;
import com.obrorex.support.geometry.Geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls the Renderer methods on its GL thread, while gyro callbacks and the setters
 * come from other threads. Only setRawDataYUV, setRawDataRGB, clearBuffer and onDrawFrame are
 * synchronized, so only the frame buffers are guarded against a swap during a draw.
 */
public class GL360Render implements GLSurfaceView.Renderer, OmiGyroSensor.OmiGyroListener
{

	static final String TAG = "GL360Render";

    /**
     * Listeners are notified inside runOnUiThread, so each callback runs on the UI thread no
     * matter which thread caused the change.
     */
    ArrayList<GL360RenderListener> listeners = new ArrayList<GL360RenderListener>();
    
	/**
	 * The sphere point goes through the model rotation and is then projected stereographically
	 * from (0,0,1) onto the z=0 plane as (x/(1-z), y/(1-z)). Points with z at or above 0.999 are
	 * left unprojected, because the divisor goes to zero there. The pieces are joined with no
	 * newlines, so every GLSL statement needs its own semicolon, and a line comment would swallow
	 * the rest of the shader.
	 */
	private static final String VERTEX_SHADER =
			"attribute highp vec4 position;"
            +"attribute mediump vec2 texCoordIn;"
            +"varying mediump vec2 texCoordOut;"
            +""
            +"uniform mediump mat4 vshModelMatrix;"
            +"uniform mediump mat4 vshViewMatrix;"
            +"uniform mediump mat4 vshProjectionMatrix;"
            +""
            +"void main()"
            +"{"
            +"    texCoordOut = texCoordIn;"
            +""
            +"    vec4 p1Pos = vshModelMatrix * position;"
            +"    vec4 p2Pos = p1Pos;"
            +""
            +"    if(p2Pos.z < 0.999)"
            +"    {"
            +"        p2Pos.x = p1Pos.x / (1.0 - p1Pos.z);"
            +"        p2Pos.y = p1Pos.y / (1.0 - p1Pos.z);"
            +"        p2Pos.z = 0.0;"
            +"        p2Pos.w = 1.0;"
            +"    }"
            +"    vec4 p3Pos = vshViewMatrix * p2Pos;"
            +"    vec4 p4Pos = vshProjectionMatrix * p3Pos;"
            +"    gl_Position = p4Pos;"
            +"}"
            ;
            
    /**
     * The Y sample is offset by 16/255 and the U and V samples by 0.5 before the 3x3 matrix turns
     * YUV into RGB. All three planes are uploaded as GL_LUMINANCE, so each value is read from the
     * .r channel.
     */
    private final static String FRAGMENT_SHADER_YUV =
            "uniform sampler2D tex_y;"
            +"uniform sampler2D tex_u;"
            +"uniform sampler2D tex_v;"
            +"varying mediump vec2 texCoordOut;"
            +"uniform mediump mat3 colorConversionMatrix;"
            +""
            +"void main(void)"
            +"{"
            +"    lowp vec3 yuv;"
            +"    lowp vec3 rgb;"
            +""
            +"    yuv.x = texture2D(tex_y, texCoordOut).r - (16.0/255.0);"
            +"    yuv.y = texture2D(tex_u, texCoordOut).r - 0.5;"
            +"    yuv.z = texture2D(tex_v, texCoordOut).r - 0.5;"

            +"    rgb = colorConversionMatrix * yuv;"
            +"    gl_FragColor = vec4(rgb, 1.0);"
            +"}"
            ;

    /**
     * In RGBA mode the whole frame is in the texture on unit 0, so it reuses the tex_y uniform
     * name.
     */
    private static final String FRAGMENT_SHADER_RGB =
    		"uniform sampler2D tex_y;"
            +"varying mediump vec2 texCoordOut;"
            +""
            +"void main()"
            +"{"
            +"    lowp vec4 color = texture2D(tex_y, texCoordOut);"
            +"    gl_FragColor = color;"
            +"}"
            ;

    private int mPositionHandle;
    private int mTexCoordHandle;
    /**
     * Set to width/height in onSurfaceChanged. Below 1 the screen is taller than wide, and the
     * projection, toCoordinate and toScreenPosition each switch to fitting the width.
     */
    private float mAspect;

    private int mModelMatrixHandle;
    private int mViewMatrixHandle;
    private int mProjectionMatrixHandle;

    /**
     * Filled by esGenSphere and copied into the direct buffers, then into GPU buffers, in
     * onSurfaceCreated.
     */
    private float[] sphereVertexArray;
    private float[] sphereTexCoordArray;
    private int[] sphereIndexArray;

    private FloatBuffer sphereVertexBuffer;
    private FloatBuffer sphereTexCoordBuffer;
    private IntBuffer sphereIndexBuffer;

    /**
     * The element count passed to glDrawElements. At 180 slices it is 90 * 180 * 6 = 97200.
     */
    private int numIndices;
    
    /**
     * The matrix is uploaded with transpose=false, so each group of three floats is a column. R =
     * 1.164*Y + 1.793*V, G = 1.164*Y - 0.213*U - 0.533*V, and B = 1.164*Y + 2.112*U.
     */
    static final float[] kColorConversion709 = {
        1.164f,  1.164f, 1.164f,
        0.0f, -0.213f, 2.112f,
        1.793f, -0.533f,   0.0f,
    };

    /**
     * Fixed at construction. It picks the fragment shader, the number of textures, and which
     * setRawData method must feed the renderer.
     */
    public enum GL360ColorSpace
    {
    	GL360_RGBA,
    	GL360_YUV420,
    }

    // 오버추어 기본 범위
    private final int OVERTURE_MAX = 60;
    private final int OVERTURE_DEFAULT = 4;
    private final int OVERTURE_MIN = 3;

    private int  mProgram;

    /**
     * The view matrix comes from a lookAt at the origin facing -z with +y up. Together with the
     * ortho projection, it maps the shader's z=0 plane straight onto the screen.
     */
    private float mProjectionMatrix[] = new float[16];
    private float mCameraMatrix[] = new float[16];
    private float[] mModelMatrix = new float[16];

    /**
     * One-element arrays, because glGenBuffers and glGenTextures write the new names into an int
     * array.
     */
    private final int glSphereVertex[] = new int[1];
    private final int glSphereTexCoord[] = new int[1];
    private final int glSphereIndex[] = new int[1];
    /**
     * Created in onSurfaceCreated. id_u and id_v exist only in YUV420 mode, which is why
     * releaseResource deletes them only in that mode.
     */
    private final int id_y[] = new int[1];
    private final int id_u[] = new int[1];
    private final int id_v[] = new int[1];

    /**
     * Texture 1 and 2 and the color matrix locations are looked up only in YUV420 mode. In RGBA
     * mode they keep their default of 0.
     */
    private int  mUniformTexture0Location;
	private int  mUniformTexture1Location;
	private int  mUniformTexture2Location;

	GL360ColorSpace mGL360ColorSpace;


	private int  mUniformColorConversion;
    Context mContext;
    
    GL360SurfaceView mGL360SurfaceView;
    

    /**
     * Surface size in pixels from onSurfaceChanged. It is used for the viewports and for
     * screen-coordinate conversion.
     */
    int mWidth;
    int mHeight;


    // Sphere에 세팅할 frame 버퍼
    int rawDataWidth = 0;
    int rawDataHeight = 0;

    /**
     * Each plane's position is reset to 0 after filling, so glTexImage2D reads from the first
     * byte. In YUV mode onDrawFrame draws nothing while rawDataBufferY is null, and in RGBA mode
     * while rawDataBufferRGB is null.
     */
    ByteBuffer rawDataBufferY = null;
    ByteBuffer rawDataBufferU = null;
    ByteBuffer rawDataBufferV = null;
    ByteBuffer rawDataBufferRGB = null;

	FloatBuffer colorConversionBuffer = null;

    /**
     * 손가락 드래그로 누적되는 회전 각도(도 단위)
     * setFingerRotation 에서는 입력값을 뺀다.
     */
    public float fingerRotationX = 0;
    public float fingerRotationY = 0;
    /**
     * The horizontal view angle reported to listeners. With the gyro running it is the relative
     * azimuth plus fingerRotationY, and without it just fingerRotationY. onDrawFrame updates it.
     */
    private float savedRotationY = 0;
    /**
     * Per-frame step sizes for the reset animation, each one tenth of the angle's size when the
     * step was last computed.
     */
    private float resettingRotationX;
    private float resettingRotationY;
    /**
     * While true, every drawn frame moves the angles and overture one step toward the defaults and
     * requests another render.
     */
    private boolean isResetting = false;
    /**
     * Set by resetAngle, and by setFingerRotation during a reset, so the next step recomputes the
     * step sizes from the current angles.
     */
    private boolean doCalculateResettingOffset = false;
    private boolean isVRWorking = false;
    /**
     * Once set by setViewAngleFixMode, setFingerRotation and setScaleFactor return without
     * changing anything.
     */
    private boolean isViewAngleFixed = false;
	
	OmiGyroSensor omiGyroSensor;
	/**
	 * Azimuth in degrees captured on the first gyro frame, used as the zero heading. A value of 0
	 * means "not captured yet", so a real starting azimuth of exactly 0 is captured again on the
	 * next frame.
	 */
	float degreeOfGyroStart = 0;

    /**
     * Both callbacks carry savedRotationY. onOvertureChanged also carries the current zoom step.
     */
    public interface GL360RenderListener {
        void onAngleChanged(float degree);
        void onOvertureChanged(float degree,int overture);
    }
    
    
	/**
	 * Constructor
	 */
	public GL360Render(Context context, GL360SurfaceView gl360SurfaceView, GL360ColorSpace gl360ColorSpace)
	{
		mContext = context;
		mGL360SurfaceView = gl360SurfaceView;
		mGL360ColorSpace = gl360ColorSpace;

		// Default zoom limits: overture from 3 to 60, starting at 4. That gives an ortho
		// half-extent of 0.1 * 4 = 0.4 on the short screen axis.
		maxOverture = 60;
		minOverture = 3;
		defaultOverture = 4;
		overture = defaultOverture;
		
		// The renderer is registered as a gyro listener right away. The sensor produces no data
		// until setOmiGyroEnable(true) starts it.
		omiGyroSensor = new OmiGyroSensor(mContext);
		omiGyroSensor.registerListener(this);
	}



    /***
     * SPHERE 정점/텍스처 좌표/인덱스 생성
     */
    int esGenSphere( int numSlices, float radius, int[] numVertices_out )
    {
        int i;
        int j;
        // Parallels run from pole to pole in half as many steps as the slices around. With 180
        // slices that is 90 parallels, 91 * 181 = 16471 vertices, and 97200 indices.
        int numParallels = numSlices / 2;
        int numVertices = ( numParallels + 1 ) * ( numSlices + 1 );
        int numIndices = numParallels * numSlices * 6;
        // One angular step for both directions. At 180 slices it is 2 degrees, so i from 0 to 90
        // covers 0 to 180 degrees from the +y pole, and j from 0 to 180 covers the full 360
        // degrees around.
        float angleStep = ( 2.0f * 3.14159265358979323846f ) / ( (float) numSlices );

        sphereVertexArray = new float[numVertices * 3];
        sphereTexCoordArray = new float[numVertices * 2];
        sphereIndexArray = new int[numIndices];

        for ( i = 0; i < numParallels + 1; i++ )
        {
            for ( j = 0; j < numSlices + 1; j++ )
            {
                int vertex = ( i * ( numSlices + 1 ) + j ) * 3;

                // Spherical to Cartesian with +y as the pole axis. At i=45 and j=0 (90 degrees
                // from the pole, 0 around), the vertex is (0, 0, radius).
                sphereVertexArray[vertex + 0] = (float) (radius * Math.sin( angleStep * (float) i ) * Math.sin( angleStep * (float) j ));
				sphereVertexArray[vertex + 1] = (float) (radius * Math.cos( angleStep * (float) i ));
				sphereVertexArray[vertex + 2] = (float) (radius * Math.sin( angleStep * (float) i ) * Math.cos( angleStep * (float) j ));

                int texIndex = ( i * ( numSlices + 1 ) + j ) * 2;

                // u runs from 1 down to 0 as j goes around, which mirrors the image horizontally,
                // and v runs from 0 at the +y pole to 1 at the -y pole. The extra column at
                // j=numSlices repeats the j=0 position with u=0 instead of 1, so the texture seam
                // does not wrap backwards.
                sphereTexCoordArray[texIndex + 0] = 1.0f - ( (float) j / (float) numSlices );
                sphereTexCoordArray[texIndex + 1] = (float) i / (float) numParallels;
            }
        }

        // Generate the indices
        int index = 0;
        for ( i = 0; i < numParallels; i++ )
        {
            for ( j = 0; j < numSlices; j++ )
            {
                // Each grid cell becomes two triangles sharing the diagonal from (i,j) to
                // (i+1,j+1). The row stride is numSlices+1 because of the duplicated seam column.
                sphereIndexArray[index + 0] = i * ( numSlices + 1 ) + j;
                sphereIndexArray[index + 1] = ( i + 1 ) * ( numSlices + 1 ) + j;
                sphereIndexArray[index + 2] = ( i + 1 ) * ( numSlices + 1 ) + ( j + 1 );
                sphereIndexArray[index + 3] = i * ( numSlices + 1 ) + j;
                sphereIndexArray[index + 4] = ( i + 1 ) * ( numSlices + 1 ) + ( j + 1 );
                sphereIndexArray[index + 5] = i * ( numSlices + 1 ) + ( j + 1 );

                index = index + 6;
            }
        }

        // The vertex count is returned through the array argument, and the index count is the
        // return value.
        numVertices_out[0] = numVertices;

        return numIndices;
    }


	public void setOmiGyroEnable(boolean enable)
	{
		// Starting only enables data. Stopping also clears the heading anchor, so the next start
		// treats the new heading as zero.
		if(enable)
		{
			omiGyroSensor.start();
		}
		else
		{
			omiGyroSensor.stop();
			resetDegreeOfGyroStart();
		}
	}

    /**
     * 메모리 삭제 및 리스너 삭제 를 위해서 필요..
     */
    public void releaseResource()
    {
    	// After this call omiGyroSensor is null. Any later onDrawFrame or setOmiGyroEnable call
    	// would dereference it.
    	omiGyroSensor.stop();
    	omiGyroSensor.unregisterListener(this);
    	omiGyroSensor = null;

    	
    	sphereVertexArray = null;
    	sphereTexCoordArray = null;
    	sphereIndexArray = null;
    	
    	// glDeleteTextures acts only on the GL context current on the calling thread, so this must
    	// run where the renderer's context is current.
    	GLES20.glDeleteTextures(1, id_y, 0);
    	if(mGL360ColorSpace == GL360ColorSpace.GL360_YUV420)
    	{
            GLES20.glDeleteTextures(1, id_u, 0);
            GLES20.glDeleteTextures(1, id_v, 0);
    	}
    	rawDataBufferY = null;
    	rawDataBufferU = null;
    	rawDataBufferV = null;
    	rawDataBufferRGB = null;
    	colorConversionBuffer = null;
     }
    
    public void registerListener(GL360RenderListener listener)
    {
    	listeners.add(listener);
    }

    public void unregisterListener(GL360RenderListener listener)
    {
    	listeners.remove(listener);
    }



    /**
     * 원본 데이타 YUV 형태..
     * @param rawData
     * @param width
     * @param height
     */
    public synchronized void setRawDataYUV(byte[] rawData, int width, int height)
    {
    	// clearBuffer has just nulled every plane, so each call allocates fresh buffers for the
    	// new frame.
    	clearBuffer();
    	rawDataWidth = width;
    	rawDataHeight = height;
    	
    	// The planes are read from one packed array: Y first, then U, then V, with each chroma
    	// plane a quarter of the Y size. A 1920x960 frame gives Y = 1843200 bytes and U = V =
    	// 460800 bytes, so rawData must hold at least width*height*3/2 bytes.
    	int ySize = rawDataWidth * rawDataHeight;
    	int uSize = (rawDataWidth * rawDataHeight / 4);
    	int vSize = (rawDataWidth * rawDataHeight / 4);
    	
    	if(rawDataBufferY == null)
    	{
        	rawDataBufferY = ByteBuffer.allocate(ySize);
    	}
    	rawDataBufferY.put(rawData, 0, ySize);
    	rawDataBufferY.position(0);
    	
    	if(rawDataBufferU == null)
    	{
        	rawDataBufferU = ByteBuffer.allocate(uSize);
    	}
    	rawDataBufferU.put(rawData, ySize, uSize);
    	rawDataBufferU.position(0);
    	
    	if(rawDataBufferV == null)
    	{
        	rawDataBufferV = ByteBuffer.allocate(vSize);
    	}
    	rawDataBufferV.put(rawData, ySize + uSize, vSize);
    	rawDataBufferV.position(0);

        // requestRender only schedules a frame. The synchronized onDrawFrame will then read
        // whatever buffers are current.
        mGL360SurfaceView.requestRender();
    }

    /**
     * 원본 데이타 RGB 형태..
     * @param rawData
     * @param width
     * @param height
     */
    public synchronized void setRawDataRGB(byte[] rawData, int width, int height)
    {
    	clearBuffer();
    	rawDataWidth = width;
    	rawDataHeight = height;

    	// ByteBuffer.wrap shares the caller's array, so later writes to rawData show in the next
    	// upload. The array is drawn as GL_RGBA, so it needs width*height*4 bytes.
    	rawDataBufferRGB = ByteBuffer.wrap(rawData);

        mGL360SurfaceView.requestRender();
    }

    public synchronized void clearBuffer()
    {
    	// In YUV mode a null rawDataBufferY, and in RGBA mode a null rawDataBufferRGB, makes
    	// onDrawFrame return before clearing, so the last drawn image stays on screen.
    	rawDataBufferY = null;
    	rawDataBufferU = null;
    	rawDataBufferV = null;
    	rawDataBufferRGB = null;
    }


    /**
     * Angle(각도) 가 바꼈을 시 발생하는 이벤트 처리
     */
    public void handleAngleChanged()
    {
    	// 각도가 바꼈다. 바꼈을때 액션 처리
    	((Activity)mContext).runOnUiThread(new Runnable() {
			// mContext must be an Activity, because of the cast. savedRotationY is read when the
			// runnable runs on the UI thread, so it carries the latest value onDrawFrame stored,
			// not necessarily the one current when this was posted.
			public void run() {
		    	for( GL360RenderListener listener: listeners) {
		    		listener.onAngleChanged(savedRotationY);
		    	}
			}
		});                	
    }

    /**
     * Overture(오버추어:확대축소) 이 바꼈을 시 발생하는 이벤트 처리
     */
    public void handleOvertureChanged()
    {
    	// 오버추어가 바꼈다. 바꼈을때 액션 처리
    	((Activity)mContext).runOnUiThread(new Runnable() {
			// Posted the same way as the angle event. It sends the current horizontal angle and
			// zoom step, as read when the runnable runs.
			public void run() {
		    	for( GL360RenderListener listener: listeners) {
		    		listener.onOvertureChanged(savedRotationY, overture);
		    	}
			}
		});                	
    }

	/**
	 * 스크린 좌표를 구면 좌표(위도/경도)로 변환
	 * @param x
	 * @param y
	 * @return
	 */
	public Geometry.LatLng toCoordinate(int x, int y) {
	    // Maps pixels to normalized device coordinates in [-1, 1], with y flipped so screen-down
	    // becomes negative. On a 1080-wide surface, x=540 gives 0.
	    double normalizedX = 2.0 * x / mWidth - 1.0;
	    double normalizedY = -2.0 * y / mHeight + 1.0;

	    // 2 x 2 Projection 과 일치하는 필드
	    float range = 0.1f * overture;
	    // Scales to the same plane extents the ortho projection uses. A tall screen gets ±range
	    // horizontally and ±range*height/width vertically, and a wide one gets ±range*aspect and
	    // ±range. For 1080x1920 at overture 4, that is ±0.4 by about ±0.711.
	    double[] spherePosition = Geometry.littlePlanetToUnitXyz(normalizedX * range * (mAspect < 1.0f ? 1.0f : mAspect),
	            normalizedY * (mAspect < 1.0f ? range * mHeight / mWidth : range));


	    // 회전매트릭스로 원래값 구하기..
	    float rotation_x = (float) spherePosition[0];
	    float rotation_y = (float) spherePosition[1];
	    float rotation_z = (float) spherePosition[2];

	    float mRotationMatrixToUnRotation[] = new float[16];
	    Matrix.setIdentityM(mRotationMatrixToUnRotation, 0);

	    Matrix.rotateM(mRotationMatrixToUnRotation, 0, fingerRotationX, 1.0f, 0.0f, 0.0f);
	    Matrix.rotateM(mRotationMatrixToUnRotation, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);

	    float rotationMatrix[] = new float[16];
	    // The finger rotation matrix is a pure rotation, so its transpose is its inverse. Applying
	    // it undoes the finger drag on the point. Gyro rotation is not part of this matrix.
	    Matrix.transposeM(rotationMatrix, 0, mRotationMatrixToUnRotation, 0);

	    float[] rotated_sphere_position = new float[4];

	    rotated_sphere_position[0] = rotation_x;
	    rotated_sphere_position[1] = rotation_y;
	    rotated_sphere_position[2] = rotation_z;
	    rotated_sphere_position[3] = 1f;

	    Matrix.multiplyMV(rotated_sphere_position, 0, rotationMatrix, 0, rotated_sphere_position, 0);

	    // Reorders the axes as (-z, -x, y) for Geometry. This is the inverse of toScreenPosition's
	    // mapping, where x=-g1, y=g2 and z=-g0.
	    return Geometry.xyzToSphere(-rotated_sphere_position[2], -rotated_sphere_position[0], rotated_sphere_position[1]);
	}


    /**
     * 특정 지점(위치좌표) 의 스크린 좌표를 구하는 함수
     * @param latitude
     * @param longitude
     * @return
     */
    public Point toScreenPosition(double latitude, double longitude)
    {
        // 회전시킨채로..
        double[] gemPos3d = Geometry.sphereToUnitXyz(latitude, longitude);
        // Converts Geometry's axes to the sphere's GL axes: GL x = -g1, GL y = g2, GL z = -g0.
        // toCoordinate reverses the same mapping.
        float vertex_x = (float) -gemPos3d[1];			//-z
        float vertex_y = (float) gemPos3d[2];			//y
        float vertex_z = (float) -gemPos3d[0];			//x

        float[] fingerRotatedMatrix = new float[16];
        Matrix.setIdentityM(fingerRotatedMatrix, 0);
        Matrix.rotateM(fingerRotatedMatrix, 0, fingerRotationX, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(fingerRotatedMatrix, 0, fingerRotationY, 0.0f, 1.0f, 0.0f);

        float[] vexterPositionMatrix =  new float[4];
        vexterPositionMatrix[0] = vertex_x;
        vexterPositionMatrix[1] = vertex_y;
        vexterPositionMatrix[2] = vertex_z;
        vexterPositionMatrix[3] = 1f;

        Matrix.multiplyMV(vexterPositionMatrix, 0, fingerRotatedMatrix,0,vexterPositionMatrix,0);

        Point ret = new Point(0, 0);

        // A point this close to the projection pole has no finite screen position, so (0,0) is
        // returned instead.
        if(vexterPositionMatrix[2] > 0.999)
        {
            ret.x = 0;
            ret.y = 0;
            return ret;
        }

        float range = 0.1f * overture;
        // Same stereographic division as the vertex shader, then a division by the ortho
        // half-extent, so the visible area maps to [-1, 1]. On tall screens y is rescaled by
        // width/height, because the vertical extent there is range/aspect.
        double scan_x = vexterPositionMatrix[0] / (1f - vexterPositionMatrix[2]) / range / (mAspect < 1.0f ? 1.0f : mAspect);
        double scan_y = vexterPositionMatrix[1] / (1f - vexterPositionMatrix[2]) / range;

        scan_y = scan_y * (mAspect < 1.0f ? (double)mWidth / mHeight : 1.0);

        // Back from [-1, 1] to pixels with y flipped, rounded by adding 0.5 before truncating. A
        // point at the plane origin lands at (width/2, height/2).
        ret.x = (int) ((double) mWidth * (1.0 + scan_x) / 2.0f + 0.5f);
        ret.y = (int) ((double) mHeight * (1.0 - scan_y) / 2.0f + 0.5f);

        return ret;
    }



    /**
     * GyroScope Data Received
     */
	@Override
	public void onGyroDataReceived() {
		// Every sensor update forces a redraw, because the model matrix is rebuilt from live
		// sensor angles only inside onDrawFrame.
		mGL360SurfaceView.requestRender();
		handleAngleChanged();
	}     

	
	@Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {

		// Runs every time the EGL context is recreated, so every GL object the renderer uses is
		// rebuilt from scratch here.
		mProgram = GLES20.glCreateProgram();

		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader;
		if(mGL360ColorSpace == GL360ColorSpace.GL360_YUV420)
		{
			fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_YUV);
		}
		else
		{
			fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_RGB);
		}

		GLES20.glAttachShader(mProgram, vertexShader);
		GLES20.glAttachShader(mProgram, fragmentShader);

		GLES20.glLinkProgram(mProgram);
		
		// The names must match the GLSL sources exactly. A missing name gives a location of -1.
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "position");

		mModelMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshModelMatrix");
		mViewMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshViewMatrix");
		mProjectionMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vshProjectionMatrix");

		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "texCoordIn");

		mUniformTexture0Location = GLES20.glGetUniformLocation(mProgram, "tex_y");
		
		if(mGL360ColorSpace == GL360ColorSpace.GL360_YUV420)
		{
			mUniformTexture1Location = GLES20.glGetUniformLocation(mProgram, "tex_u");
			mUniformTexture2Location = GLES20.glGetUniformLocation(mProgram, "tex_v");
			mUniformColorConversion = GLES20.glGetUniformLocation(mProgram, "colorConversionMatrix");
		}


        // Generate a sphere VBO
        int[] nVertexCount = new int[1];
        // 180 slices gives 2-degree steps, and radius 1 keeps the vertices on the unit sphere the
        // shader's z threshold assumes.
        numIndices = esGenSphere ( 180, 1.0f, nVertexCount );

        // GL needs direct, native-order buffers. The position is reset to 0 after put so the
        // upload starts at the first element.
        sphereVertexBuffer = ByteBuffer.allocateDirect(sphereVertexArray.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(sphereVertexArray);
        sphereVertexBuffer.position(0);

        sphereTexCoordBuffer = ByteBuffer.allocateDirect(sphereTexCoordArray.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(sphereTexCoordArray);
        sphereTexCoordBuffer.position(0);

        sphereIndexBuffer = ByteBuffer.allocateDirect(sphereIndexArray.length * 4)
                .order(ByteOrder.nativeOrder())
                .asIntBuffer()
                .put(sphereIndexArray);
        sphereIndexBuffer.position(0);

        GLES20.glGenBuffers(1, glSphereVertex, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereVertex[0]);
        // capacity() counts floats or ints, so it is multiplied by 4 to get the byte size
        // glBufferData expects.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sphereVertexBuffer.capacity() * 4, sphereVertexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glGenBuffers(1, glSphereTexCoord, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereTexCoord[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sphereTexCoordBuffer.capacity() * 4, sphereTexCoordBuffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glGenBuffers(1, glSphereIndex, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glSphereIndex[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, sphereIndexBuffer.capacity() * 4, sphereIndexBuffer, GLES20.GL_STATIC_DRAW);

        // Load the texture
		GLES20.glGenTextures(1, id_y, 0);
		// The textures are only named and bound here. Their filtering, wrap mode and contents are
		// set on every draw in onDrawFrame.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_y[0]);

		if(mGL360ColorSpace == GL360ColorSpace.GL360_YUV420)
		{
			GLES20.glGenTextures(1, id_u, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_u[0]);
			GLES20.glGenTextures(1, id_v, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id_v[0]);
		}
	}

	@Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
    	mWidth = width;
    	mHeight = height;
		// For example, 1080x1920 gives about 0.5625 and 2560x1440 about 1.778. The viewport is
		// reset to the full surface here and again in each draw.
		mAspect = (float)width / height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
    public synchronized void onDrawFrame(GL10 unused)
    {
		// Nothing is drawn until the plane for the active color space has been set.
		if(mGL360ColorSpace == GL360ColorSpace.GL360_YUV420)
		{
			if(rawDataBufferY == null) return;
		}
		else
		{
			if(rawDataBufferRGB == null) return;
		}

		GLES20.glClearColor(0f, 0.0f, 0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        
		GLES20.glUseProgram(mProgram);

		// overture is an integer zoom step, and range is the ortho half-extent on the shorter
		// screen axis. A larger overture shows more of the projected plane, so it zooms out.
		float range = 0.1f * overture;

		// 2. Projection Section
		if (mAspect < 1.0f ) {
            // tall screen: fit the width to the range
			Matrix.orthoM(mProjectionMatrix, 0, -range, range, -range / mAspect, range / mAspect, 0f, 1f);
		}
		else if (isVRWorking ) {
            // Each eye is drawn into half the width, so the horizontal extent uses half the
            // aspect. At 2560x1440 each eye's viewport is 1280x1440, and range*0.889 matches that
            // viewport's own aspect. A tall screen takes the first branch even in VR mode.
            float halfAspect = mAspect * 0.5f;
			Matrix.orthoM(mProjectionMatrix, 0, -range * halfAspect, range * halfAspect, -range, range, 0f, 1f);
		}
		else {
			Matrix.orthoM(mProjectionMatrix, 0, -range * mAspect, range * mAspect, -range, range, 0f, 1f);
		}

        // Eye at the origin looking down -z with +y up. This makes the view matrix leave the
        // flattened z=0 points where they are.
        Matrix.setLookAtM(mCameraMatrix, 0, 0.0f,  0.0f, 0.0f, 0.0f, 0f, -1f, 0.0f, 1.0f, 0.0f);

        // 3-1. Model Section
		Matrix.setIdentityM(mModelMatrix, 0);
		// rotateM multiplies on the right, so the last rotation added (fingerRotationY about y) is
		// the first one applied to each vertex, and the azimuth about y is the last.
		if(omiGyroSensor.isWorking())
		{
			float[] orientationAngles = omiGyroSensor.getOrientationAngles();

			// 단위 : rad
			float azimuth = orientationAngles[0]; // 방위각
			float pitch = orientationAngles[1]; // 위/아래 방향
			float roll  = orientationAngles[2]; // 좌/우 방향
			

			// getOrientationAngles gives radians. Matrix.rotateM takes degrees, and degrees are
			// what the clamps below use.
			azimuth = (float) Math.toDegrees(azimuth);
			pitch = (float) Math.toDegrees(pitch);
			roll  = (float) Math.toDegrees(roll);

			// 자이로 시작 시점의 방위각을 기준으로 삼는다
			if( degreeOfGyroStart == 0)
				degreeOfGyroStart = azimuth;
			// The heading becomes relative to the first gyro frame. A start at 30 degrees and a
			// current azimuth of 75 degrees rotate the sphere 45 degrees about y.
			azimuth = azimuth - degreeOfGyroStart;
			float radianOfAzimuth = (float)Math.toRadians((double)azimuth);
			// azimuth = angle of y axis

			

			int orientation = mContext.getResources().getConfiguration().orientation;
			OmiGyroSensor.OMI_ORIENTATION omi_orientation = omiGyroSensor.getOmiOrientation();
			
			if(orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				// The two tilt axes below are horizontal and turn with the azimuth: (cos a, 0, sin
				// a) for pitch, and (-sin a, 0, cos a) for roll.
				Matrix.rotateM(mModelMatrix, 0, azimuth, 0, 1f, 0);

				if(omi_orientation == OmiGyroSensor.OMI_ORIENTATION.PORTRAIT_FLAT)
				{
					// In the flat orientation, pitch is shifted 90 degrees and limited to at most
					// 60. In the other portrait orientation it is limited to at least -30 only.
					pitch += 90f;

					if(pitch > 60)
					{
						pitch = 60;
					}
					
					Matrix.rotateM(mModelMatrix, 0, -roll, -(float)Math.sin(radianOfAzimuth), 0f, (float)Math.cos(radianOfAzimuth));
					Matrix.rotateM(mModelMatrix, 0, pitch, (float)Math.cos(radianOfAzimuth), 0f, (float)Math.sin(radianOfAzimuth));
				}
				else
				{
					if(pitch < -30)
					{
						pitch = -30;
					}
					
					Matrix.rotateM(mModelMatrix, 0, roll, -(float)Math.sin(radianOfAzimuth), 0f, (float)Math.cos(radianOfAzimuth));
					Matrix.rotateM(mModelMatrix, 0, pitch, (float)Math.cos(radianOfAzimuth), 0f, (float)Math.sin(radianOfAzimuth));
				}
				
	        	
	        	// Keeps finger plus device pitch within [-30, 60] by writing the limit back into
	        	// fingerRotationX, so any drag beyond it is dropped. With pitch 40 and a finger
	        	// angle of 30, the finger angle becomes 20.
	        	if( fingerRotationX > 0)
	        	{
	        		// Vertical(아래위) 로 60도 회전이 최대..
	        		if( (fingerRotationX + pitch) > 60)
	        		{
	        			fingerRotationX = 60 - pitch;
	        		}
	        	}
	        	else if(fingerRotationX < 0)
	        	{
	        		if( (fingerRotationX + pitch) < -30)
	        		{
	        			fingerRotationX = -30 - pitch;
	        		}
	        	}

	        	// rotation finger
	        	Matrix.rotateM(mModelMatrix, 0, fingerRotationX, (float)Math.cos(radianOfAzimuth), 0f, (float)Math.sin( radianOfAzimuth) );
	        	
	        	// Horizontal
        	    Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0f , 1f, 0f);
			}
			else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// In landscape, roll plus 90 degrees acts as the vertical tilt, limited to [-45,
				// 60], and pitch is applied about the other horizontal axis.
				float tiltPitch = roll + 90f;

				if(tiltPitch > 60)
				{
					tiltPitch = 60;
				}
				else if (tiltPitch < -45)
				{
					//tilt pitch 에 threshold 적용 시킴
					tiltPitch = -45;
				}
				
            	
            	
            	// Same order as portrait: heading about y, then the two azimuth-aligned tilts,
            	// then the finger rotations.
            	Matrix.rotateM(mModelMatrix, 0, azimuth, 0, 1f, 0);
            	Matrix.rotateM(mModelMatrix, 0, -pitch, -(float)Math.sin(radianOfAzimuth), 0f, (float)Math.cos(radianOfAzimuth));
            	Matrix.rotateM(mModelMatrix, 0, tiltPitch, (float)Math.cos(radianOfAzimuth), 0f, (float)Math.sin(radianOfAzimuth));
            	
            	
        		if( fingerRotationX > 0)
        		{
        			// Vertical(아래위) 로 60도 회전이 최대..
            		if( (fingerRotationX + tiltPitch) > 60)
            		{
            			fingerRotationX = 60 - tiltPitch;
            		}
            	}
            	else if(fingerRotationX < 0)
        		{
            		if( (fingerRotationX + tiltPitch) < -45)
            		{
            			fingerRotationX = -45 - tiltPitch;
            		}
            	}

            	Matrix.rotateM(mModelMatrix, 0, fingerRotationX, (float)Math.cos(radianOfAzimuth), 0f, (float)Math.sin(radianOfAzimuth) );
            	Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0f , 1f, 0f);

			}
			
	    	// The relative heading plus the horizontal drag is what listeners receive as the view
	    	// angle.
	    	savedRotationY = azimuth + fingerRotationY;
		}
		else
		{
			// Apply finger angle only
        	if( fingerRotationX > 0)
        	{
        		// Without the gyro, the vertical drag is limited to [-45, 60] and the limited
        		// value is stored back into the field.
        		if( fingerRotationX > 60)
        		{
        			fingerRotationX = 60;
        		}
        	}
        	else if(fingerRotationX < 0)
        	{
        		if( fingerRotationX < -45)
        		{
        			fingerRotationX = -45;
        		}
        	}

        	// rotation finger X,Y
        	Matrix.rotateM(mModelMatrix, 0, fingerRotationX, 1f, 0f, 0f); 
        	// Vertical drag is about the fixed x axis and horizontal drag about y. toCoordinate
        	// and toScreenPosition use this same finger-only rotation.
        	Matrix.rotateM(mModelMatrix, 0, fingerRotationY, 0f, 1f, 0f);
        	
        	savedRotationY = fingerRotationY;
		}
        
       // Color Conversion 
		GLES20.glUniformMatrix3fv(mUniformColorConversion, 1, false, kColorConversion709, 0);

		// The three matrices are uploaded every frame, because the projection and model depend on
		// state that can change between frames.
		GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, mModelMatrix, 0);
		GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, mCameraMatrix, 0);
		GLES20.glUniformMatrix4fv(mProjectionMatrixHandle, 1, false, mProjectionMatrix, 0);

        // Load the vertex data
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, glSphereVertex[0] );
        // With a buffer bound, the last argument is a byte offset into it. The stride is 3 floats
        // of 4 bytes for positions and 2 floats for texture coordinates.
        GLES20.glVertexAttribPointer ( mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, 0 );
        GLES20.glEnableVertexAttribArray ( mPositionHandle );

        // Load the texture coordinate
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, glSphereTexCoord[0] );
        GLES20.glVertexAttribPointer ( mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, 0 );
        GLES20.glEnableVertexAttribArray ( mTexCoordHandle );

        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, glSphereIndex[0] );

        // Bind the texture
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        // Unit 0 holds Y in YUV mode and the whole image in RGBA mode. Each sampler uniform gets
        // the number of the unit its texture is bound to.
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, id_y[0] );
        GLES20.glUniform1i(mUniformTexture0Location , 0);
        GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        // OpenGL ES 2.0 samples a non-power-of-two texture only with CLAMP_TO_EDGE wrapping and a
        // non-mipmap filter, so video frames of any size need these settings.
        GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );


        if(mGL360ColorSpace == GL360ColorSpace.GL360_YUV420)
        {
            // Y Buffer
        	GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, rawDataWidth, rawDataHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, rawDataBufferY );
        	
        	
            // U Buffer
            GLES20.glActiveTexture( GLES20.GL_TEXTURE1);
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, id_u[0] );
            GLES20.glUniform1i(mUniformTexture1Location , 1);
            GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
            GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

            // The chroma planes are half size in both directions. A 1920x960 frame gives 960x480 U
            // and V textures, which matches the quarter-size planes from setRawDataYUV.
            GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,rawDataWidth / 2, rawDataHeight / 2 , 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, rawDataBufferU);


            // V Buffer
            GLES20.glActiveTexture( GLES20.GL_TEXTURE2);
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, id_v[0] );
            GLES20.glUniform1i(mUniformTexture2Location , 2);
            GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
            GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

            GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,rawDataWidth / 2, rawDataHeight / 2 , 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, rawDataBufferV);
        }
        else
        {
            // RGB Buffer
        	GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, rawDataWidth, rawDataHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rawDataBufferRGB );
        }


        // VR mode draws the same scene twice, once into each half of the surface, and then
        // restores the full viewport.
        if(isVRWorking )
		{
            // 화면을 좌/우 반으로 나눠 같은 장면을 두 번 그린다
            GLES20.glViewport(0, 0, mWidth / 2, mHeight);
            GLES20.glDrawElements ( GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_INT, 0 );

            GLES20.glViewport(mWidth / 2, 0, mWidth / 2, mHeight);
            GLES20.glDrawElements ( GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_INT, 0 );

            GLES20.glViewport(0, 0, mWidth, mHeight);
        }
        else 
        {
            GLES20.glViewport(0, 0, mWidth, mHeight);
        	GLES20.glDrawElements ( GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_INT, 0 );//0 means gl_ELEMENT_ARRAY_BUFFER has indices. If in cpu memory, you'd write the pointer.
        }
        
        // The arrays are disabled after drawing, so no later GL code inherits them enabled.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        
        // Each frame advances the reset by one step and asks for the next frame. The animation
        // keeps running without outside input until doResettingViewAngle clears isResetting.
        if(isResetting)
        {
        	doResettingViewAngle();
            mGL360SurfaceView.requestRender();
        }
    }


    public void setVRWorking(boolean isVRWorking)
    {
    	this.isVRWorking = isVRWorking;
    }
    
    /**
     * The next gyro frame drawn will take its azimuth as the new zero heading.
     */
    public void resetDegreeOfGyroStart()
    {
    	degreeOfGyroStart = 0f;
    }
    
	/**
	 * Returns the compiled shader handle. The compile status and info log are not read here.
	 */
	private int loadShader(int type, String shaderCode)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

    public float getFingerRotationX()
    {
    	return fingerRotationX;
    }
    
    public float getFingerRotationY()
    {
    	return fingerRotationY;
    }
    
    /**
     * Takes y before x and subtracts each delta. During a reset, new step sizes are scheduled so
     * the reset stays at about ten steps from the new angles.
     */
    public void setFingerRotation(float y, float x)
    {
    	if(isViewAngleFixed)
    	{
    		return;
    	}
    	fingerRotationX -= x;
    	fingerRotationY -= y;
    	if(isResetting)
    		doCalculateResettingOffset = true;
    	handleAngleChanged();
    }

    public void resetFingerRotation()
    {
    	// Changes only the fields. No render or listener event is triggered here.
    	fingerRotationX = 0;
    	fingerRotationY = 0;
    }
    

    /**
     * 시점을 기본 각도/오버추어로 되돌리기 시작한다.
     * 각도를 -180 ~ 180 범위로 맞춘 뒤 프레임마다 조금씩 되돌린다.
	 */
	public void resetAngle()
	{
		// A second call during a running reset does nothing.
		if(isResetting) return;
		
		isResetting  = true;
		doCalculateResettingOffset = true;
		
		

		// Wrapping each angle into [-180, 180] makes the animation take the shorter way. A
		// horizontal angle of 350 becomes -10 and goes back in 1-degree steps.
		while(fingerRotationX > 180f)
		{
			fingerRotationX -= 360f;
		}
		
		while(fingerRotationX < -180f)
		{
			fingerRotationX += 360f;
		}
		
		while(fingerRotationY > 180f)
		{
			fingerRotationY -= 360f;
		}
		
		while(fingerRotationY < -180f)
		{
			fingerRotationY += 360f;
		}
		
		mGL360SurfaceView.requestRender();
	}	

	private void doResettingViewAngle()
	{
		if(isResetting)
		{
			// Only the finger angles and overture change here. Gyro rotation is untouched, so the
			// view returns to the gyro-driven heading.
			if(doCalculateResettingOffset)
			{
				// 10 단계에 걸쳐 0 으로 되돌린다
				resettingRotationX = Math.abs(fingerRotationX / 10f);
				resettingRotationY = Math.abs(fingerRotationY / 10f);
				
				doCalculateResettingOffset = false;
			}
			
			
			// The step is an absolute value, and the sign branches decide its direction. Clamping
			// at 0 stops any overshoot from leaving a small opposite angle.
			if(fingerRotationX > 0)
			{
				fingerRotationX -= resettingRotationX;
				if(fingerRotationX <= 0)
				{
					fingerRotationX = 0;
				}
			}
			else if(fingerRotationX < 0)
			{
				fingerRotationX += resettingRotationX;
				if(fingerRotationX >= 0)
				{
					fingerRotationX = 0;
				}
			}


			if(fingerRotationY > 0)
			{
				fingerRotationY -= resettingRotationY;
				if(fingerRotationY <= 0)
				{
					fingerRotationY = 0;
				}
			}
			else if(fingerRotationY < 0)
			{
				fingerRotationY += resettingRotationY;
				if(fingerRotationY >= 0)
				{
					fingerRotationY = 0;
				}
			}
			
			// Overture moves one unit per frame whatever its distance, so returning from 60 to 4
			// takes 56 frames. It can outlast the roughly ten frames the angles need.
			if(overture > defaultOverture)
			{
				overture--;
			}
			else if(overture < defaultOverture)
			{
				overture++;
			}
			
			// The reset ends only when both angles are exactly 0 and overture equals its default.
			// Listeners are notified on every step, including the last.
			if(fingerRotationX ==0 && fingerRotationY == 0)
				if(overture == defaultOverture)
				{
					isResetting = false;
				}

			handleAngleChanged();
			handleOvertureChanged();
		}
	}


    // Overture 관련 Variable
    public int overture;
    /**
     * setScaleFactor keeps overture within [minOverture, maxOverture]. setViewAngle and
     * setViewAngleFixMode write it without that check.
     */
    private int minOverture;
    private int maxOverture;
    private int defaultOverture;




	public  void setInstantSharingMode()
	{
		// Narrower zoom range of 4 to 10 with default 5. The current zoom jumps to the new
		// default.
		defaultOverture = 5;
		maxOverture = 10;
		minOverture = 4;
		
		overture = defaultOverture;
		
	}

	public  void setViewAngleFixMode(final float fingerRotationX, final float fingerRotationY, int overture)
	{
		// Fields are replaced with no clamping or event. Setting isViewAngleFixed after them means
		// later drag and pinch calls leave these values as given.
		this.fingerRotationX = fingerRotationX;
		this.fingerRotationY = fingerRotationY;
		this.overture = overture;
		
		isViewAngleFixed = true;
		
		mGL360SurfaceView.requestRender();
	}
	
	public  void setViewAngle(final float fingerRotationX, final float fingerRotationY, int overture)
	{
		// Same as the fixed mode but without locking, so drag and pinch still work afterwards.
		this.fingerRotationX = fingerRotationX;
		this.fingerRotationY = fingerRotationY;
		this.overture = overture;
		
		mGL360SurfaceView.requestRender();
	}

	public void setScaleFactor(float scaleFactor)
	{
		if(isViewAngleFixed)
		{
			return;
		}

		// Each call moves overture one step, whatever the factor's size. A factor above 1 zooms
		// in, and a factor of exactly 1 or less zooms out.
		if (scaleFactor > 1f) {
			overture -= 1;
		}
		else
		{
			overture += 1;
		}

		// With the default limits, a zoom-in from 3 stays at 3 and a zoom-out from 60 stays at 60.
		if (overture > maxOverture)
			overture = maxOverture;
		else if (overture < minOverture)
			overture = minOverture;

		handleOvertureChanged();
	}


}
