/*
 * Draws the frames of a SurfaceTexture as one textured rectangle filling the GL viewport.
 * createSurfaceTexture makes the external texture and the SurfaceTexture that frames are written
 * into, and onDrawFrame draws nothing until it has run. onSurfaceCreated builds the shader program
 * and uploads the rectangle's vertex, texture-coordinate and index buffers. Each frame latches the
 * newest image with updateTexImage and draws it through fixed model, camera and orthographic
 * matrices. releaseResource only raises a flag, and the program and SurfaceTexture are freed on
 * the GL thread at the next frame.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLNormalRender implements GLSurfaceView.Renderer {

    private static final String TAG = "GLNormalRender";

    /**
     * Applies model, then view, then projection to each position and passes the texture coordinate
     * through unchanged. The attribute and uniform names must match the strings looked up in
     * onSurfaceCreated.
     */
    private static final String VERTEX_SHADER =
      "attribute highp vec4 position;"
        + "attribute mediump vec2 texCoordIn;"
        + "varying mediump vec2 texCoordOut;"
        + "uniform mediump mat4 vshModelMatrix;"
        + "uniform mediump mat4 vshViewMatrix;"
        + "uniform mediump mat4 vshProjectionMatrix;"
        + "void main(){"
        + "    texCoordOut = texCoordIn;"
        + "    vec4 p1Pos = vshModelMatrix * position;"
        + "    vec4 p2Pos = p1Pos;"
        + "    vec4 p3Pos = vshViewMatrix * p2Pos;"
        + "    vec4 p4Pos = vshProjectionMatrix * p3Pos;"
        + "    gl_Position = p4Pos;" + "}";

    /**
     * Samples an external OES texture, the kind a SurfaceTexture fills, which needs the
     * GL_OES_EGL_image_external extension and samplerExternalOES instead of sampler2D.
     */
    private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
        + "precision mediump float;"
        + "varying vec2 texCoordOut;"
        + "uniform samplerExternalOES sampler2d;"
        + "void main(){"
        + "    gl_FragColor  = texture2D(sampler2d, texCoordOut);"
        + "}";

    public interface GLNormalRenderListener {
        void onOvertureChanged(float overture,
                               int type);

        void onAngleChanged(float angle);
    }

    ArrayList<GLNormalRenderListener> listeners = new ArrayList<>();
    Context mContext;
    GLNormalSurfaceView mGLNormalSurfaceView;
    SurfaceTexture mSurfaceTexture = null;
    private int mProgram;
    private int mModelMatrixHandle;
    private int mViewMatrixHandle;
    private int mProjectionMatrixHandle;
    private int mPositionHandle;
    private int mTexCoordHandle;

    private float[] mProjectionMatrix = new float[16];
    private float[] mCameraMatrix = new float[16];
    private float[] mModelMatrix = new float[16];

    private int textureId;
    private int numIndices;

    /**
     * One-element arrays because glGenBuffers writes the new buffer names into an array.
     */
    private final int[] glSphereVertex = new int[1];
    private final int[] glSphereTexCoord = new int[1];
    private final int[] glSphereIndex = new int[1];

    private float[] sphereVertexArray, sphereTexCoordArray;
    private int[] sphereIndexArray;
    private FloatBuffer sphereVertexBuffer, sphereTexCoordBuffer;
    private IntBuffer sphereIndexBuffer;
    int mWidth, mHeight;

    public GLNormalRender(Context context, GLNormalSurfaceView view) {
        mContext = context;
        mGLNormalSurfaceView = view;
    }

    /**
     * Fills the arrays for a rectangle spanning -1..1 in x and y at z 0, writes the primitive type
     * into indices[0] and returns the index count, 6. Corners pair with texture coordinates as
     * (1,-1)->(1,0), (1,1)->(0,0), (-1,1)->(0,1) and (-1,-1)->(1,1), so s equals (1-y)/2 and t
     * equals (1-x)/2. For example, the top-right corner samples s 0, t 0.
     */
    int esGenNormal(int[] indices) {
        int numVertices = 4;
        int numIndices = 6;

        sphereVertexArray = new float[numVertices * 3];
        sphereTexCoordArray = new float[numVertices * 2];
        sphereIndexArray = new int[numIndices];

        sphereVertexArray[0] = 1f;
        sphereVertexArray[1] = -1f;
        sphereVertexArray[2] = 0f;
        sphereTexCoordArray[0] = 1f;
        sphereTexCoordArray[1] = 0f;
        sphereVertexArray[3] = 1f;
        sphereVertexArray[4] = 1f;
        sphereVertexArray[5] = 0f;
        sphereTexCoordArray[2] = 0f;
        sphereTexCoordArray[3] = 0f;
        sphereVertexArray[6] = -1f;
        sphereVertexArray[7] = 1f;
        sphereVertexArray[8] = 0f;
        sphereTexCoordArray[4] = 0f;
        sphereTexCoordArray[5] = 1f;
        sphereVertexArray[9] = -1f;
        sphereVertexArray[10] = -1f;
        sphereVertexArray[11] = 0f;
        sphereTexCoordArray[6] = 1f;
        sphereTexCoordArray[7] = 1f;
        // Triangles 0,1,2 and 2,3,0 share the diagonal from corner 0 to corner 2 and together
        // cover the rectangle.
        sphereIndexArray[0] = 0;
        sphereIndexArray[1] = 1;
        sphereIndexArray[2] = 2;
        sphereIndexArray[3] = 2;
        sphereIndexArray[4] = 3;
        sphereIndexArray[5] = 0;

        indices[0] = GLES20.GL_TRIANGLES;
        return numIndices;
    }

    /**
     * Only sets a flag, so the GL objects are freed on the render thread where their context is
     * current. The work happens in the next onDrawFrame that finds a SurfaceTexture.
     */
    public void releaseResource() {
        delayRelease = true;
    }

    /**
     * Needs the GL context current, as it is when called from onDrawFrame. Dropping the
     * SurfaceTexture makes later frames return early until createSurfaceTexture runs again.
     */
    public void releaseResourceInternal() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = -1;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    public void registerListener(GLNormalRenderListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(GLNormalRenderListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);

        // GLSurfaceView calls this each time a new EGL context is created, so the program and
        // buffer objects are rebuilt every time.
        mProgram = GLES20.glCreateProgram();
        int vertexShader = loadShader(
          GLES20.GL_VERTEX_SHADER,
          VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                                        FRAGMENT_SHADER
        );

        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);

        mPositionHandle = GLES20
          .glGetAttribLocation(mProgram, "position");
        mModelMatrixHandle = GLES20
          .glGetUniformLocation(mProgram, "vshModelMatrix");
        mViewMatrixHandle = GLES20
          .glGetUniformLocation(mProgram, "vshViewMatrix");
        mProjectionMatrixHandle = GLES20
          .glGetUniformLocation(mProgram,
                                "vshProjectionMatrix"
          );
        mTexCoordHandle = GLES20
          .glGetAttribLocation(mProgram, "texCoordIn");

        // Generate VBO Ids and load the VBOs with data
        final int[] indices = new int[1];
        // Must come before the buffers below, since it allocates the arrays they copy.
        numIndices = esGenNormal(indices);

        sphereVertexBuffer = ByteBuffer
          .allocateDirect(sphereVertexArray.length * 4)
          .order(ByteOrder.nativeOrder())
          .asFloatBuffer()
          .put(sphereVertexArray);
        // put leaves the position at the end of the data. Rewinding to 0 lets glBufferData read
        // from the first element, and the two buffers below are rewound for the same reason.
        sphereVertexBuffer.position(0);

        sphereTexCoordBuffer = ByteBuffer
          .allocateDirect(sphereTexCoordArray.length * 4)
          .order(ByteOrder.nativeOrder())
          .asFloatBuffer()
          .put(sphereTexCoordArray);
        sphereTexCoordBuffer.position(0);

        sphereIndexBuffer = ByteBuffer
          .allocateDirect(sphereIndexArray.length * 4)
          .order(ByteOrder.nativeOrder())
          .asIntBuffer()
          .put(sphereIndexArray);
        sphereIndexBuffer.position(0);

        GLES20.glGenBuffers(1, glSphereVertex, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                            glSphereVertex[0]
        );
        // Sizes are in bytes: 12 floats × 4 gives 48 for the corners, the texture coordinates take
        // 8 floats or 32 bytes, and the indices take 6 ints or 24 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                            sphereVertexBuffer.capacity()
                              * 4,
                            sphereVertexBuffer,
                            GLES20.GL_STATIC_DRAW
        );

        // Transfer texCoord data
        GLES20.glGenBuffers(1, glSphereTexCoord, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                            glSphereTexCoord[0]
        );
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                            sphereTexCoordBuffer.capacity()
                              * 4,
                            sphereTexCoordBuffer,
                            GLES20.GL_DYNAMIC_DRAW
        );

        // Transfer index data
        GLES20.glGenBuffers(1, glSphereIndex, 0);
        GLES20.glBindBuffer(
          GLES20.GL_ELEMENT_ARRAY_BUFFER,
          glSphereIndex[0]);
        GLES20.glBufferData(
          GLES20.GL_ELEMENT_ARRAY_BUFFER,
          sphereIndexBuffer.capacity() * 4,
          sphereIndexBuffer,
          GLES20.GL_STATIC_DRAW);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A pending release also waits here, because the flag is checked only after this test.
        if (mSurfaceTexture == null) {
            return;
        }
        // After the release the frame is skipped, because the program it would use is gone.
        if (delayRelease) {
            delayRelease = false;
            releaseResourceInternal();
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Latches the newest produced frame into textureId and has to run on the thread that owns
        // the GL context.
        mSurfaceTexture.updateTexImage();
        GLES20.glUseProgram(mProgram);
        // Orthographic box of -1..1 in x and y, identity model, and a camera at the origin looking
        // down -z with +y up, so the rectangle's corners land on the viewport's corners.
        Matrix.orthoM(mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 0.0f, 1.0f);
        Matrix.setLookAtM(mCameraMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        Matrix.setIdentityM(mModelMatrix, 0);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, mModelMatrix, 0);
        GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, mCameraMatrix, 0);
        GLES20.glUniformMatrix4fv(mProjectionMatrixHandle, 1, false, mProjectionMatrix, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereVertex[0]);
        // Stride of 12 bytes for three floats per vertex, starting at offset 0 of the bound
        // buffer; texture coordinates use an 8-byte stride for two floats.
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glSphereTexCoord[0]);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glSphereIndex[0]);
        // Bind the texture to texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Point the sampler at texture unit 0
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sampler2d"), 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        // The last argument is a byte offset into the bound element buffer, not a client-side
        // pointer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_INT, 0);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
    }

    boolean delayRelease = false;

    /**
     * Creates a GL texture, so it needs this renderer's context current on the calling thread.
     * Each call replaces both the texture drawn each frame and the SurfaceTexture returned.
     */
    public SurfaceTexture createSurfaceTexture() {
        textureId = createVideoTexture();
        mSurfaceTexture = new SurfaceTexture(textureId);
        return mSurfaceTexture;
    }

    /**
     * External OES textures allow only nearest or linear filtering and clamp-to-edge wrapping,
     * with no mipmaps.
     */
    private int createVideoTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                               GL10.GL_TEXTURE_MIN_FILTER,
                               GL10.GL_LINEAR
        );
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                               GL10.GL_TEXTURE_MAG_FILTER,
                               GL10.GL_LINEAR
        );
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                               GL10.GL_TEXTURE_WRAP_S,
                               GL10.GL_CLAMP_TO_EDGE
        );
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                               GL10.GL_TEXTURE_WRAP_T,
                               GL10.GL_CLAMP_TO_EDGE
        );
        return textures[0];
    }

    /**
     * Creates and compiles a shader of the given type from source and returns its name for
     * attaching to mProgram.
     */
    private int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
