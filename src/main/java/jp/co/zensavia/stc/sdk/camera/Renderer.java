/*
 * Draws the camera preview with OpenGL ES 2.0 on the GL thread and passes each camera operation on
 * to a Camera object. onSurfaceCreated builds an external texture and a shader program, then
 * replaces any earlier Camera with a new one bound to that texture and opens it. The Camera's
 * onDeviceReady callback sets mReady. Each onDrawFrame clears the screen and, once mReady is set,
 * pulls the newest camera frame into the texture and draws a full quad into the rectangle set by
 * setPreviewPosition and setPreviewSize.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera's external texture in the preview rectangle and hands every camera call on to
 * Camera. Camera is made on the GL thread once the surface exists. Until it reports the device
 * ready, calls that need the device return -1 or do nothing.
 */
public class Renderer implements GLSurfaceView.Renderer, StcCameraImplement, Camera.ReadyListener {
    /**
     * Passes the positions, already in clip space, and the texture coordinates through unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    /**
     * The external texture can only be read through samplerExternalOES, which needs the extension
     * line to compile.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // x, y, s, t of a triangle strip that fills the viewport; the image's first row is its top
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
             1f, -1f, 1f, 1f,
            -1f,  1f, 0f, 0f,
             1f,  1f, 1f, 0f,
    };

    private final Activity mActivity;
    private final StcCameraProxy mProxy;
    /**
     * A direct buffer in native byte order, as GL reads vertex data from outside the Java heap; 16
     * floats at 4 bytes each make 64 bytes.
     */
    private final FloatBuffer mQuad;
    /**
     * Volatile because it is replaced on the GL thread and read by callers on other threads.
     */
    private volatile Camera mCamera = null;
    /**
     * Set by onDeviceReady and cleared on the GL thread or by restartIfNeed, while onDrawFrame and
     * every forwarding method read it.
     */
    private volatile boolean mReady = false;
    /**
     * Kept here so that a Camera made in a later onSurfaceCreated starts with the same mode.
     */
    private int mPreviewMode = 0;
    private int mPreviewX = 0;
    private int mPreviewY = 0;
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Needed only to turn the preview's top-based y into GL's bottom-based y.
     */
    private int mSurfaceHeight = 0;
    private int mProgram = 0;
    private int mTextureID = 0;

    public Renderer(Activity activity, StcCameraProxy proxy) {
        mActivity = activity;
        mProxy = proxy;
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at 16, so it is reset to 0 before GL reads from the buffer.
        mQuad.put(QUAD).position(0);
    }

    /**
     * Each new GL context (the first one, and again after a resume) gets a new texture, so the
     * camera is opened anew on it.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        mTextureID = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
        // Linear filtering and clamp-to-edge wrapping; external textures accept only
        // clamp-to-edge.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);

        // Cleared before the old camera is closed, so that drawing and the forwarding calls stop
        // using it until the new one reports ready.
        mReady = false;
        // The previous camera is closed and released because it was bound to a texture from the
        // earlier GL context.
        if (mCamera != null) {
            mCamera.close();
            mCamera.release();
        }
        Camera camera = new Camera(mActivity, mTextureID, mProxy);
        // The ready listener and preview mode are set before open so that they apply to this
        // camera from the start.
        camera.setReadyListener(this);
        camera.setPreviewMode(mPreviewMode);
        // Published before open, so mCamera already refers to this camera when onDeviceReady sets
        // mReady.
        mCamera = camera;
        camera.open();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only the height is kept, because the x coordinate needs no flip.
        mSurfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared first, so that before the device is ready the screen shows the clear color
        // rather than a stale frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!mReady) {
            return;
        }
        mCamera.updateTexture();
        // GL counts y from the bottom, the preview position from the top
        GLES20.glViewport(mPreviewX, mSurfaceHeight - mPreviewY - mPreviewHeight, mPreviewWidth, mPreviewHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mQuad.position(0);
        // The stride is 16 bytes, one vertex of four floats; positions read x and y starting at
        // float 0, and texture coordinates read s and t starting at float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices drawn as a strip make two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Compiles the source and returns the shader handle for onSurfaceCreated to attach to the
     * program.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Camera calls this on the main thread once the device is open and its session started.
     */
    @Override
    public void onDeviceReady() {
        // Called on the main thread, while the GL thread reads the flag; mReady is volatile, so
        // the next frame sees the change.
        mReady = true;
    }

    @Override
    public int getCameraZoom() {
        // The forwarding methods that return int give -1 whenever the device is not ready, e.g.
        // zoom queries made while the camera is still opening.
        return mReady ? mCamera.getCameraZoom() : -1;
    }

    @Override
    public int getCameraMaxZoom() {
        return mReady ? mCamera.getCameraMaxZoom() : -1;
    }

    @Override
    public int getCameraMinZoom() {
        return mReady ? mCamera.getCameraMinZoom() : -1;
    }

    @Override
    public int setCameraZoom(int zoom) {
        return mReady ? mCamera.setCameraZoom(zoom) : -1;
    }

    @Override
    public int getCaptureWidth() {
        return mReady ? mCamera.getCaptureWidth() : -1;
    }

    @Override
    public int getCaptureHeight() {
        return mReady ? mCamera.getCaptureHeight() : -1;
    }

    @Override
    public int setPreviewPosition(int x, int y) {
        // Only stored, and always returns 0; the new position takes effect on the next
        // onDrawFrame.
        mPreviewX = x;
        mPreviewY = y;
        return 0;
    }

    @Override
    public int setPreviewSize(int width, int height) {
        // Only stored, and always returns 0; a size of zero draws nothing visible.
        mPreviewWidth = width;
        mPreviewHeight = height;
        return 0;
    }

    /**
     * Kept for the camera made later as well.
     */
    @Override
    public int setPreviewMode(int mode) {
        mPreviewMode = mode;
        // Before any Camera exists this returns 0, and the stored mode is applied when the camera
        // is created.
        return (mCamera != null) ? mCamera.setPreviewMode(mode) : 0;
    }

    /**
     * A new lens needs the device opened again, which reports ready anew; new sizes only need a
     * new session.
     */
    @Override
    public boolean restartIfNeed() throws Exception {
        // Returns true only when it restarted something, and does nothing while the device is not
        // ready.
        boolean res = false;
        if (mReady) {
            if (mCamera.needRestartCamera()) {
                // Cleared so that frames and calls stop using the device until it reports ready
                // again after the reopen.
                mReady = false;
                mCamera.close();
                mCamera.open();
                res = true;
            } else if (mCamera.needRestartSession()) {
                mCamera.stopCaptureSession();
                mCamera.startCaptureSession();
                res = true;
            }
        }
        return res;
    }

    @Override
    public int setCaptureConfig(int width, int height, int camera, int frameRate) {
        return mReady ? mCamera.setCaptureConfig(width, height, camera, frameRate) : -1;
    }

    @Override
    public void setTorchMode(boolean on) {
        if (mReady) {
            mCamera.setTorchMode(on);
        }
    }

    @Override
    public void stopCameraCapture() {
        // Checks for a camera rather than mReady, so a session can be stopped even while the
        // device is still starting.
        if (mCamera != null) {
            mCamera.stopCaptureSession();
        }
    }

    @Override
    public int setPhotoConfig(int width, int height, int captureFormat) {
        return mReady ? mCamera.setPhotoConfig(width, height, captureFormat) : -1;
    }

    @Override
    public int capturePhoto() {
        return mReady ? mCamera.capturePhoto() : -1;
    }

    @Override
    public void setFocusMode(int mode) {
        if (mReady) {
            mCamera.setFocusMode(mode);
        }
    }

    @Override
    public void doManualFocus(int pos) {
        if (mReady) {
            mCamera.doManualFocus(pos);
        }
    }
}
