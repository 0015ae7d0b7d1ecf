// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// a GL filter: a shader program over the camera texture, built on init() in the GL thread. Without
// shaders of its own it draws the frame unchanged.
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ralviria.recordlib.service.streamer.preview.GlUtil;
import com.ralviria.recordlib.service.streamer.preview.QuadVertices;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public class KSYImageFilter {
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord.xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private final String mVertexShader;
    private final String mFragmentShader;
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();
    protected int mGLProgId;
    protected int mPositionLocation;
    protected int mTextureCoordLocation;
    protected int mMvpMatrixLocation;
    protected int mFirstVertex = 0;
    protected float[] mMvpMatrix = new float[16];
    protected boolean mIsInitialized;

    public KSYImageFilter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public KSYImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    public void init() {
        mGLProgId = GLES20.glCreateProgram();
        GLES20.glAttachShader(mGLProgId, loadShader(GLES20.GL_VERTEX_SHADER, mVertexShader));
        GLES20.glAttachShader(mGLProgId, loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader));
        GLES20.glLinkProgram(mGLProgId);
        GlUtil.checkGlError("glLinkProgram");
        mPositionLocation = GLES20.glGetAttribLocation(mGLProgId, "aPosition");
        mTextureCoordLocation = GLES20.glGetAttribLocation(mGLProgId, "aTextureCoord");
        mMvpMatrixLocation = GLES20.glGetUniformLocation(mGLProgId, "uMVPMatrix");
        mIsInitialized = true;
        onInitialized();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GlUtil.checkGlError("glCompileShader");
        return shader;
    }

    public void onInitialized() {
    }

    public void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    public void release() {
        if (mIsInitialized) {
            destroy();
        }
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(mGLProgId, name);
    }

    protected FloatBuffer getVertexBuffer() {
        return GlUtil.createFloatBuffer(QuadVertices.vertexCoords);
    }

    protected void setFloatVec2(final int location, final float[] value) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(new Runnable() {
                @Override
                public void run() {
                    GLES20.glUniform2fv(location, 1, value, 0);
                }
            });
        }
    }

    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }
}
