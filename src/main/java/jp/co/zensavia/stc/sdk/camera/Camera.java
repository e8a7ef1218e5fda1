/*
 * Runs one camera2 device for preview, video frames and still photos, and hands the results to a
 * StcCameraProxy. open() picks a camera by the static lens facing. Once the device opens, its
 * characteristics are read and startCaptureSession builds a session with two outputs: a
 * RenderScript YUV input allocation for frames and a JPEG ImageReader for stills. Each frame is
 * run through the ScriptC_yuv kernel over the preview allocation; the preview is then sent to a
 * SurfaceTexture bound to the caller's GL texture, and the copied output buffer goes to the proxy
 * as video data. Settings such as capture size, lens and frame rate are only stored, and restart
 * flags tell the caller whether to rerun the session or reopen the device. Camera callbacks run on
 * a background HandlerThread, still results on a second one and the ready notice on the main
 * thread, while release() ends both threads and the RenderScript context.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.support.annotation.NonNull;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Several public calls (setTorchMode, setFocusMode, setCameraZoom, capturePhoto, setCaptureConfig)
 * read mPreviewBuilder, mPreviewSession or mConfigurationMap. Those fields are first set once the
 * device has opened and its session has been built, so these calls need open() to have got that
 * far.
 */
public class Camera {
    private CameraDevice.StateCallback mCameraDeviceCallback;
    CameraCaptureSession.StateCallback mCameraCaptureSessionCallback;
    int imgFormat = 0;

    /**
     * Codes returned by getPixelFormat for the chroma layout of a YUV_420_888 image.
     */
    public static final int NV12 = 1;
    public static final int NV21 = 2;
    public static final int I420 = 3;

    /**
     * In receives camera frames as an IO input, Out holds the capture-size 4:2:0 bytes copied for
     * the proxy, and Previw is an RGBA IO output bound to the SurfaceTexture's surface; all three
     * are rebuilt on each startCaptureSession.
     */
    public Allocation mSurfaceInAllocation = null;
    public Allocation mSurfaceOutAllocation = null;
    public Allocation mSurfacePreviwAllocation = null;
    public RenderScript mRS = null;

    ScriptC_yuv mScriptC;

    static final int mCapNum = 1;
    /**
     * mCapData is reallocated under mCapDataLock only when the capture byte size changes, which
     * also resets both positions and the count; with one slot both positions stay at 0.
     */
    byte mCapData[][] = null;
    long mCapTime[] = null;
    int mCapDataOutPos = 0;
    int mCapDataInPos = 0;
    int mCapDataCnt = 0;
    Object mCapDataLock = new Object();
    /**
     * Main-thread handler; onOpened runs on mBackgroundHandler's thread and posts the ready
     * callbacks through this handler.
     */
    Handler mCapHandler = new Handler(Looper.getMainLooper());

    interface ReadyListener
    {
        void onDeviceReady();
    }

    /**
     * Set through setReadyListener; when set, onDeviceReady and the proxy's onCameraDeviceReady
     * run together on the main thread, in that order.
     */
    private ReadyListener mReadyListener = null;

    private Activity mActivity;
    private int mTextureID;
    private boolean mInitialized = false;
    private Size mCameraSize;                   // カメラデバイスのサイズ   (カメラ映像サイズ、切り取り後)
    private CameraRotation mCameraRotation;     // カメラ映像の向き。カメラやデバイスの向き・傾きにより、自動的に判定する
    private Size mImageSize;                    // カメラ画像のサイズ       (カメラ映像サイズ、切り取り後、表示領域のサイズに調整)
    private boolean mIsPortraitDevice;          // デバイスが縦長かどうか。縦長:true 横長:false
    private int mZoom;                          // カメラのズーム倍率 (100 = 等倍)

    private Size mMaxPhotoSize;                 // 写真最大サイズ 最大公約数
    private Size mPhotoSizeUser;                // 写真最大サイズ ユーザー設定

    private Size mSTCSize;                      // ﾐﾗｰ送信用の画像サイズ 最大公約数
    private Size mSTCSizeUser;                  // ﾐﾗｰ送信用の画像サイズ ユーザー設定
    private double mSTCFramerate;               // ﾐﾗｰ送信用のフレームレート

    private int mPreviewMode;                   // プレビューモード
    private double mPreviewFramerate;           // プレビュー用のフレームレート

    private int mSensorOrientation;             // カメラセンサーの物理的な向き

    private ImageReader mPhotoReader;

    private Rect mCropRegion;                   // カメラの切り抜き範囲
    private int mPhotoDataFormat;

    private CameraDevice mCamera;
    private CameraCaptureSession mPreviewSession;
    private CameraCharacteristics mCharacteristics;
    private StreamConfigurationMap mConfigurationMap;

    private CaptureRequest.Builder mPreviewBuilder;

    private SurfaceTexture mSurfaceTexture;
    private StcCameraProxy mProxy = null;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;             // カメラ操作用スレッド
    private HandlerThread mPhotoThread;
    private Handler mPhotoHandler;                  // カメラ写真撮影用スレッド

    /**
     * Maps the display rotation to degrees; capturePhoto adds the value to the sensor orientation
     * when setting JPEG orientation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Static, so the chosen lens facing carries over to later instances; -1 means none has been
     * chosen yet, and the constructor then picks the back lens.
     */
    private static int mCameraFacing = -1;

    /**
     * Set by setCaptureConfig and cleared by open(); the caller reads them through
     * needRestartSession and needRestartCamera to decide whether to rerun the session or reopen
     * the device.
     */
    private boolean mRestartSession;
    private boolean mRestartCamera;
    private final int mSTCDataFormat = ImageFormat.YUV_420_888;
    private boolean mFlashEnable = false;

    /**
     * Read by updatePreview for every repeating request and checked by doManualFocus, which acts
     * only when it is AUTO.
     */
    int mFocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

    public Camera(Activity activity, int textureID, StcCameraProxy proxy) {
        mActivity = activity;
        mTextureID = textureID;
        mProxy = proxy;

        mCameraDeviceCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                // Characteristics and the stream map are stored before startCaptureSession, which
                // reads mConfigurationMap; if they cannot be read, the method returns and neither
                // a session nor a ready callback follows.
                mCamera = camera;
                CameraManager manager = (CameraManager)mActivity.getSystemService(Context.CAMERA_SERVICE);
                try {
                    mCharacteristics = manager.getCameraCharacteristics(mCamera.getId());
                    mConfigurationMap = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    return;
                }
                startCaptureSession();

                // Without a listener the proxy is told directly on the camera handler thread; with
                // one, both calls are posted to the main thread.
                if(mReadyListener != null)

                {
                    mCapHandler.post(new Runnable() {
                        public void run() {
                            mReadyListener.onDeviceReady();
                            mProxy.onCameraDeviceReady();
                        }
                    });
                }else{
                    mProxy.onCameraDeviceReady();
                }

            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                // The device is closed and the field cleared; open() must be called again to get a
                // new device.
                camera.close();
                mCamera = null;
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                camera.close();
                mCamera = null;
            }
        };

        mCameraCaptureSessionCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // The session becomes usable only here; updatePreview then starts the repeating
                // request that makes frames flow into mSurfaceInAllocation.
                mPreviewSession = session;
                updatePreview();
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                // Failure only shows a toast; mPreviewSession is not updated and no preview
                // starts.
                Toast.makeText(mActivity, "onConfigureFailed", Toast.LENGTH_LONG).show();
            }
        };

        if (mCameraFacing == -1)
            mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;

        // Defaults are 1x zoom, capture at 1280x720 and 30 fps, and JPEG stills at 1920x1080.
        mZoom = getCameraMinZoom();
        mSTCSize = new Size(1280, 720);
        mSTCSizeUser = new Size(1280, 720);
        mSTCFramerate = 30.0;
        mPreviewMode = 0;
        mPreviewFramerate = 30.0;
        mMaxPhotoSize = new Size(1920, 1080);
        mPhotoSizeUser = new Size(1920, 1080);
        mPhotoDataFormat = ImageFormat.JPEG;

        // The device's natural shape comes from the app orientation plus the current rotation: a
        // portrait app at rotation 0 or 180, or a landscape app at 90 or 270, means a portrait
        // device. For example, a landscape app reading ROTATION_90 counts the device as portrait.
        boolean isPortraitApp;
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortraitApp = true;
        else
            isPortraitApp = false;

        int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (isPortraitApp) {
            mIsPortraitDevice = (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) ? true : false;
        } else {
            mIsPortraitDevice = (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) ? true : false;
        }

        // Camera device and session callbacks and photo-reader images use the background thread;
        // still-capture results use the photo thread.
        mBackgroundThread = new HandlerThread("BackgroundThread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mPhotoThread = new HandlerThread("PhotoThread");
        mPhotoThread.start();
        mPhotoHandler = new Handler(mPhotoThread.getLooper());

        // The RenderScript context and the yuv script are made once per instance and reused by
        // every session restart.
        mRS = RenderScript.create(mActivity);
        mScriptC = new ScriptC_yuv(mRS);
    }

    public void open() {
        // Clearing the flags here marks the settings from setCaptureConfig as applied by this
        // open.
        mRestartSession = false;
        mRestartCamera = false;
        try {
            CameraManager manager = (CameraManager)mActivity.getSystemService(Context.CAMERA_SERVICE);
            // The first camera whose lens facing equals mCameraFacing is opened; if none matches,
            // nothing opens and no callback follows.
            for (String cameraID : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);

                int face = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (face == mCameraFacing) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    // mCameraSize is the first size the map lists for SurfaceTexture output;
                    // setCameraRotation later scales it to the display.
                    mCameraSize = map.getOutputSizes(SurfaceTexture.class)[0];
                    manager.openCamera(cameraID, mCameraDeviceCallback, mBackgroundHandler);
                    break;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // The session is stopped before the device is closed, so the frame listener is detached
        // first.
        stopCaptureSession();
        if (null != mCamera) {
            mCamera.close();
        }
        mCamera = null;
    }

    /**
     * Ends this instance after close(): its two threads quit, and its RenderScript context is
     * destroyed with the allocations made in it.
     */
    public void release() {
        mBackgroundThread.quitSafely();
        mPhotoThread.quitSafely();
        mRS.destroy();
    }

    public boolean needRestartSession() {
        return mRestartSession;
    }

    public boolean needRestartCamera() {
        return mRestartCamera;
    }

    /**
     * Reads the non-public effectiveDirectAddress field of java.nio.Buffer by reflection to get a
     * direct buffer's native address; if either reflection exception occurs, it returns 0.
     */
    private static long getByteBufferAddress(ByteBuffer buf) {
        try {
            Field field = Buffer.class.getDeclaredField("effectiveDirectAddress");
            field.setAccessible(true);
            return field.getLong(buf);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A pixel stride of 1 on the U plane means separate planes, reported as I420. Otherwise U and
     * V are interleaved and their order comes from the buffer addresses: U first gives NV12, V
     * first gives NV21. If both addresses read as 0, the comparison is false and NV21 results.
     */
    public static int getPixelFormat(Image image) {
        int offset = 0;
        int format = 0;
        offset = image.getPlanes()[1].getPixelStride();
        if ( offset == 1 )
        {
            format = I420;
        }else
        {
            ByteBuffer bU = image.getPlanes()[1].getBuffer();
            ByteBuffer bV = image.getPlanes()[2].getBuffer();
            format = getPixelFormatNV(getByteBufferAddress(bU), getByteBufferAddress(bV));
        }
        return format;
    }

    private static int getPixelFormatNV(long address_u, long address_v)
    {
        int format =0;
        if ( address_u < address_v )
        {
            format = NV12;
        }else {
            format = NV21;
        }
        return format;
    }

    //カメラセッション開始
    public synchronized void startCaptureSession() {

        // The SurfaceTexture buffer takes the smallest SurfaceTexture output size that covers the
        // capture size, such as 1280x720 when that size is listed.
        Size optSize = chooseOptimalSize(mConfigurationMap.getOutputSizes(SurfaceTexture.class), new Size(mSTCSize.getWidth(), mSTCSize.getHeight()));
        // A restart replaces the last session's photo reader and texture, so those are freed first.
        if (mPhotoReader != null) mPhotoReader.close();
        if (mSurfaceTexture != null) mSurfaceTexture.release();
        mSurfaceTexture = new SurfaceTexture(mTextureID);
        mSurfaceTexture.setDefaultBufferSize(optSize.getWidth(), optSize.getHeight());
        final Surface surface = new Surface(mSurfaceTexture);

        // The old input allocation's listener is detached so it stops delivering frames before the
        // new allocation is made.
        if(mSurfaceInAllocation != null)
        {
            mSurfaceInAllocation.setOnBufferAvailableListener(null);
            mSurfaceInAllocation = null;
        }
        // In preview mode 1 the output frame is the user size cut from the center of the capture;
        // in any other mode it is the full capture size.
        final Size pSize = mPreviewMode == 1 ? mSTCSizeUser : mSTCSize;
        Type.Builder yuvType = new Type.Builder(mRS, Element.YUV(mRS));
        // The input allocation has the capture size and YUV_420_888 layout, and as an IO input it
        // supplies the Surface that the camera writes frames to.
        yuvType.setX(getCaptureWidth());
        yuvType.setY(getCaptureHeight());
        yuvType.setYuvFormat(ImageFormat.YUV_420_888);
        mSurfaceInAllocation = Allocation.createTyped(mRS, yuvType.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);

        //ﾐﾗｰ用に  ciz x 3 / 2
        mSurfaceOutAllocation = Allocation.createTyped(mRS, new Type.Builder(mRS, Element.U8(mRS)).setX(getCaptureWidth()*getCaptureHeight() * 3/2).create(), Allocation.USAGE_SCRIPT);


        Type.Builder previewType = new Type.Builder(mRS, Element.RGBA_8888(mRS));
        previewType.setX(pSize.getWidth());
        previewType.setY(pSize.getHeight());

        // As an IO output bound to the SurfaceTexture's surface, each ioSend pushes one RGBA frame
        // to the texture that the caller latches with updateTexture.
        mSurfacePreviwAllocation = Allocation.createTyped(mRS, previewType.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
        mSurfacePreviwAllocation.setSurface(surface);

        mScriptC.set_frameSize(pSize.getWidth()*pSize.getHeight());
        mScriptC.set_width(pSize.getWidth());
        mScriptC.set_height(pSize.getHeight());
        // The offsets center the cut: a 1280x720 capture with a 1000x600 user size gives offsetX
        // 140 and offsetY 60; with no cut, both are 0.
        mScriptC.set_offsetX((getCaptureWidth()-pSize.getWidth())/2);
        mScriptC.set_offsetY((getCaptureHeight()-pSize.getHeight())/2);
        mScriptC.set_gPrevFrame(mSurfaceOutAllocation);
        mScriptC.set_gCurrentFrame(mSurfaceInAllocation);
        mScriptC.set_gOutFrame(mSurfacePreviwAllocation);

        // Restarts with the same size keep the existing arrays and positions.
        synchronized (mCapDataLock) {
            final int capBufSize = (getCaptureWidth() * getCaptureHeight() * 3) / 2;
            if (mCapData == null || mCapData[0].length != capBufSize) {
                mCapData = new byte[mCapNum][capBufSize];
                mCapTime = new long[mCapNum];
                mCapDataInPos = 0;
                mCapDataOutPos = 0;
                mCapDataCnt = 0;
            }
        }

        // Runs once per camera frame. ioReceive() must come before the script runs so that
        // mSurfaceInAllocation holds the new frame; it is called on the allocation passed in, as
        // stopCaptureSession may clear the field meanwhile. When the buffer count is full, the
        // frame is still received so that it is taken off the queue. mCapDataInPos is not advanced
        // here, so with mCapNum = 1 each frame overwrites the same slot that was just passed to
        // the proxy.
        mSurfaceInAllocation.setOnBufferAvailableListener(new Allocation.OnBufferAvailableListener() {
            @Override
            public void onBufferAvailable(Allocation a) {

                if (mCapDataCnt >= mCapData.length) {
                    a.ioReceive();
                } else {

                    mCapTime[mCapDataInPos] = getTimeStamp();
                    a.ioReceive();

                    // The script runs over the preview allocation with the new frame bound as
                    // gCurrentFrame; afterwards the out allocation is copied to the slot, and
                    // ioSend publishes the preview.
                    mScriptC.forEach_yuvFrames(mSurfacePreviwAllocation);

                    mSurfaceOutAllocation.copyTo(mCapData[mCapDataInPos]);

                    mSurfacePreviwAllocation.ioSend();

                    final Size pSize = mPreviewMode == 1 ? mSTCSizeUser : mSTCSize;

                    // The size passed is the output size, not the capture size, so in mode 1 the
                    // proxy gets the cut dimensions.
                    mProxy.setVideoData(mCapData[mCapDataInPos], pSize.getWidth(), pSize.getHeight(), 2, true, mCapTime[mCapDataInPos]);
                }
            }
        });


        // The reader is sized to mMaxPhotoSize and holds at most two images; the user's photo size
        // is applied later by scalePhoto.
        mPhotoReader = ImageReader.newInstance(mMaxPhotoSize.getWidth(), mMaxPhotoSize.getHeight(), mPhotoDataFormat, 2);
        ImageReader.OnImageAvailableListener photoReaderListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public synchronized void onImageAvailable(ImageReader reader) {
                // The JPEG bytes are copied out of plane 0 and the image is closed before scaling,
                // so the reader slot is freed while the slower decode and re-encode run.
                Image image = mPhotoReader.acquireNextImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                image.close();
                bytes = scalePhoto(bytes, mPhotoSizeUser);
                mProxy.setPhotoData(bytes, 1);
            }
        };
        mPhotoReader.setOnImageAvailableListener(photoReaderListener, mBackgroundHandler);

        try {
            // The repeating request targets only the frame allocation; the photo reader's surface
            // is still a session output, so capturePhoto's still request can target it.
            mPreviewBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // A torch state set before this session is carried into the new builder here.
            if(mFlashEnable)
                mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mPreviewBuilder.addTarget(mSurfaceInAllocation.getSurface());

            List<Surface> outputs = new ArrayList<Surface>(2);
            outputs.add(mSurfaceInAllocation.getSurface());
            outputs.add(mPhotoReader.getSurface());
            mCamera.createCaptureSession(outputs, mCameraCaptureSessionCallback, mBackgroundHandler);
        } catch (CameraAccessException | NullPointerException | IllegalStateException e) {
            e.printStackTrace();
            return;
        }

        mInitialized = true;
        // setCameraRotation needs mInitialized to be true and mCameraSize from open(), so it runs
        // last.
        setCameraRotation();
    }

    public void setReadyListener(ReadyListener listener) {
        mReadyListener = listener;
    }
    /**
     * Wall-clock milliseconds at frame arrival, not the camera's sensor timestamp.
     */
    private long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public synchronized void stopCaptureSession() {
        if(mSurfaceInAllocation != null)
        {
            mSurfaceInAllocation.setOnBufferAvailableListener(null);
            mSurfaceInAllocation = null;
        }
        // stopRepeating halts new frames but keeps the session object, and mInitialized going
        // false stops updateTexture from touching the texture.
        if (null != mPreviewSession) {
            try {
                mPreviewSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        mInitialized = false;
    }

    private void updatePreview() {
        // The auto-exposure target range is pinned to one rounded value; 29.97 fps, for example,
        // gives [30, 30], which asks the camera for a steady rate.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>((int)Math.round(mSTCFramerate), (int)Math.round(mSTCFramerate)));
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, mFocusMode);


        try {
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void updateTexture() {
        // updateTexImage must run on the thread holding the GL context that owns mTextureID;
        // before a session has started, this does nothing.
        if (mInitialized) {
            try {
                mSurfaceTexture.updateTexImage();
            }
            catch (Exception  e) {
                e.printStackTrace();
            }
        }
    }



    public void setCameraRotation() {
        if (mInitialized)
        {
            Point size = new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(size);

            // 表示領域に合わせて拡縮
            if (size.x > size.y) {
                double scale = (double)size.y / (double)mCameraSize.getHeight();
                mImageSize = new Size((int)((double)mCameraSize.getWidth() * scale), (int)((double)mCameraSize.getHeight() * scale));
            } else {
                double scale = (double)size.x / (double)mCameraSize.getHeight();
                mImageSize = new Size((int)((double)mCameraSize.getHeight() * scale), (int)((double)mCameraSize.getWidth() * scale));
            }

            int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            // For a landscape device the image rotation follows the display rotation; for a
            // portrait device it is one 90-degree step behind, so ROTATION_0 maps to ROTATION_270.
            switch (orientation) {
                case Surface.ROTATION_0:
                    mCameraRotation = mIsPortraitDevice ? CameraRotation.ROTATION_270 : CameraRotation.ROTATION_0;
                    break;
                case Surface.ROTATION_90:
                    mCameraRotation = mIsPortraitDevice ? CameraRotation.ROTATION_0 : CameraRotation.ROTATION_90;
                    break;
                case Surface.ROTATION_180:
                    mCameraRotation = mIsPortraitDevice ? CameraRotation.ROTATION_90 : CameraRotation.ROTATION_180;
                    break;
                case Surface.ROTATION_270:
                    mCameraRotation = mIsPortraitDevice ? CameraRotation.ROTATION_180 : CameraRotation.ROTATION_270;
                    break;
            }
        }
    }

    public CameraRotation getCameraRotation() {
        return mCameraRotation;
    }

    public Size getCameraSize() {
        return mImageSize;
    }

    public boolean getInitialized() {
        return mInitialized;
    }

    public int getCameraZoom() {
        return mZoom;
    }

    public int getCameraMaxZoom() {
        // The max digital zoom is given as a rounded percentage: 4.0 gives 400, and 3.996 gives
        // 399.6 + 0.5, truncated to 400. Before the characteristics are read, it is 100, meaning
        // no zoom.
        int ret = 100;

        if (mCharacteristics != null) {
            Float zoom = mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (zoom != null)
                ret = (int)(zoom * 100.0 + 0.5);
        }

        return ret;
    }

    public int getCameraMinZoom() {
        return 100;
    }

    public int setCameraZoom(int value) {
        // Returns -1 outside [min, max], before the characteristics are known, or when the request
        // cannot be sent.
        if (getCameraMinZoom() > value || value > getCameraMaxZoom())
            return -1;

        if (mCharacteristics == null)
            return -1;
        mZoom = value;
        // The crop keeps the active array's center and divides both sides by the factor: a
        // 4000x3000 array at value 200 gives half sizes 1000 and 750 around (2000, 1500), so
        // Rect(1000, 750, 3000, 2250).
        float m = value / 100.0f;
        Rect rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Point loc = new Point(rect.width() / 2, rect.height() / 2);

        int rawWidth = (int)(rect.width() / (2 * m));
        int rawHeight = (int)(rect.height() / (2 * m));
        int left = (loc.x - rawWidth);
        int right = (loc.x + rawWidth);
        int top = (loc.y - rawHeight);
        int bottom = (loc.y + rawHeight);

        mCropRegion = new Rect(left, top, right, bottom);

        try {
            // The crop is set on the preview builder, so later repeating requests keep it, and
            // capturePhoto puts the same region on stills.
            mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
            mZoom = value;
        } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }


    /**
     * 指定サイズがサポートされているかどうか
     * @param choices サイズ一覧
     * @param size サイズ
     * @return サポートされているかどうか
     */
    private static boolean isSupportedSize(Size[] choices, Size size) {
        // Only an exact width-and-height match counts; a size with the same aspect ratio does not.
        boolean ret = false;
        for (Size s : choices) {
            if (s.getWidth() == size.getWidth() && s.getHeight() == size.getHeight()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * サポートされているサイズの中から最適なサイズを選定
     * @param choices サイズ一覧
     * @param size サイズ
     * @return 最適なサイズ
     */
    private static Size chooseOptimalSize(Size[] choices, Size size) {
        // Picks the smallest-area size that covers both dimensions, or, if none does, the largest
        // of the rest. With 1920x1080, 1280x720 and 640x480, a 1280x720 target yields 1280x720,
        // while a 1000x800 target rules out 1280x720 by height and yields 1920x1080.
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();

        for (Size s : choices) {
            if (s.getWidth() >= size.getWidth() && s.getHeight() >= size.getHeight())
                bigEnough.add(s);
            else
                notBigEnough.add(s);
        }

        return bigEnough.size() > 0 ? Collections.min(bigEnough, new CompareSizesByArea()) :
                notBigEnough.size() > 0 ? Collections.max(notBigEnough, new CompareSizesByArea()) : choices[0];
    }

    /**
     * Captureサイズ(幅)
     * @return Captureサイズ(幅)
     */
    public int getCaptureWidth() {
        // The capture size is the tier chosen by setCaptureConfig, not the user size; the frame
        // allocations and byte buffers are sized from it.
        return mSTCSize.getWidth();
    }

    /**
     * Captureサイズ(高さ)
     * @return Captureサイズ(高さ)
     */
    public int getCaptureHeight() {
        return mSTCSize.getHeight();
    }

    /**
     * カメラの有効数を取得
     * @return カメラの有効数 (0:前面カメラ, 1:背面カメラ, 2:外部カメラ)
     */
    public int[] getAvailableCamera() {
        // Counts accumulate per facing value; ids with any other value are skipped, and on an
        // exception the counts so far are returned.
        int[] ret = new int[]{ 0, 0, 0 };

        CameraManager manager = (CameraManager)mActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraID : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
                switch (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        ret[0]++;
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                        ret[1]++;
                        break;
                    case CameraCharacteristics.LENS_FACING_EXTERNAL:
                        ret[2]++;
                        break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (AssertionError e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only the requested width picks the tier: up to 720 gives 640x480, anything wider gives
     * 1280x720. Any size that covers the tier has at least its area, so the config is accepted
     * only when that exact YUV size is supported and the lens value is known. A frame rate outside
     * (1, 120) falls back to 30. The size asked for is kept within the tier, since preview mode 1
     * cuts it from the capture. Nothing is applied to a running session; the restart flags tell
     * the caller what to redo.
     */
    public synchronized int setCaptureConfig(int width, int height, int camera, double framerate) {
        int ret = -1;

        int w = width <= 720 ? 640 : 1280;
        int h = width <= 720 ? 480 : 720;
        Size s = chooseOptimalSize(mConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888), new Size(w, h));
        if (s.getWidth() == w && s.getHeight() == h && (camera == CameraCharacteristics.LENS_FACING_BACK || camera == CameraCharacteristics.LENS_FACING_FRONT || camera == CameraCharacteristics. LENS_FACING_EXTERNAL)) {
            // For example, 600x400 falls in the 640x480 tier and is kept as is, while 1920x1080 is
            // clamped to 1280x720.
            mSTCSizeUser = new Size(Math.min(width, w), Math.min(height, h));
            mSTCSize = s;
            if (framerate > 1.0 && framerate < 120.0)
                mSTCFramerate = framerate;
            else
                mSTCFramerate = 30.0;
            mRestartSession = true;

            // A different lens also sets the camera restart flag, since open() picks the device by
            // mCameraFacing.
            if (mCameraFacing != camera) {
                mRestartCamera = true;
            }
            mCameraFacing = camera;
            ret = 0;
        }
        return ret;
    }

    public int setPhotoConfig(int width, int height, int catureFormat) {
        // The size is not checked against the device and is applied when each photo is scaled; the
        // format reaches the reader at the next startCaptureSession.
        if (catureFormat != ImageFormat.JPEG)
            return -1;

        mPhotoSizeUser = new Size(width, height);
        mPhotoDataFormat = catureFormat;
        return 0;
    }

    public int setPhotoHighRezoConfig(int catureFormat) {
        // Picks the largest output size by area for the format, which needs mConfigurationMap from
        // an opened device.
        Size max = Collections.max(Arrays.asList(mConfigurationMap.getOutputSizes(catureFormat)), new CompareSizesByArea());
        return setPhotoConfig(max.getWidth(), max.getHeight(), catureFormat);
    }

    private byte[] scalePhoto(byte[] image, Size dstSize) {
        // Scaling ignores the aspect ratio and uses no filtering. JPEG quality starts at 99 and
        // drops by one per pass, resetting the stream each time, until the result is at most 4 MiB
        // (4194304 bytes).
        Bitmap srcBmp = BitmapFactory.decodeByteArray(image, 0, image.length);
        Bitmap dstBmp = Bitmap.createScaledBitmap(srcBmp, dstSize.getWidth(), dstSize.getHeight(), false);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean isContinue = true;
        int qualityNum = 99;
        while(isContinue) {
            dstBmp.compress(Bitmap.CompressFormat.JPEG, qualityNum, bos);
            if(bos.size() <= (1024*1024*4)) {
                isContinue = false;
            } else {
                qualityNum--;
                bos.reset();
            }
        }
        return bos.toByteArray();
    }

    private byte[] scalePhotoByMatrix(byte[] image, Size dstSize) {
        // Scales through a matrix with filtering and encodes once at quality 100 with no size cap;
        // a 3840x2160 source scaled to 1920x1080 uses factors 0.5 and 0.5.
        Bitmap srcBmp = BitmapFactory.decodeByteArray(image, 0, image.length);
        int srcW = srcBmp.getWidth();
        int srcH = srcBmp.getHeight();

        Matrix matrix = new Matrix();
        float scaleW = (float)dstSize.getWidth() / srcW;
        float scaleH = (float)dstSize.getHeight() / srcH;
        matrix.postScale(scaleW, scaleH);
        Bitmap dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcW, srcH, matrix, true);


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }


    /**
     * Repeating preview is stopped before the still capture and restarted when the capture
     * completes, fails or is aborted. The crop region is the one set by the last setCameraZoom.
     * Returns -1 only on CameraAccessException.
     */
    public int capturePhoto() {
        try {
            final CaptureRequest.Builder capture = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            capture.addTarget(mPhotoReader.getSurface());
            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            // JPEG orientation is (sensor + table value + 270) mod 360; a sensor at 90 with
            // ROTATION_0 gives (90 + 90 + 270) % 360 = 90.
            capture.set(CaptureRequest.JPEG_ORIENTATION, (mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + ORIENTATIONS.get(rotation) + 270) % 360);
            capture.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    restartPreview();
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    restartPreview();
                }

                @Override
                public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
                    restartPreview();
                }

                private void restartPreview() {
                    try {
                        mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            };

            if(mFlashEnable)
                capture.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

            mPreviewSession.stopRepeating();
            mPreviewSession.capture(capture.build(), callback, mPhotoHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Mode 1 selects the user-sized center cut when startCaptureSession sizes the output; any
     * other value uses the full capture size.
     */
    public int setPreviewMode(int mode) {
        mPreviewMode = mode;
        return 0;
    }

    public double getCaptureFramerate() {
        return mSTCFramerate;
    }

    public int setPreviewFramerate(double framerate) {
        mPreviewFramerate = framerate;
        // TODO: プレビュー用にフレームレートを設定
        return 0;
    }

    public double getPreviewFramerate() {
        return mPreviewFramerate;
    }

    /**
     * The flag is kept for later sessions and stills, and the change is pushed to the running
     * session at once, which needs a built preview builder and session.
     */
    public void setTorchMode(boolean mode) {
        mFlashEnable = mode;
        if(mFlashEnable){
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }else{
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        try
        {
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void setFocusMode(int mode)
    {
        // The mode is compared with the AE mode constants. The value of CONTROL_AE_MODE_OFF sends
        // one repeating request with AF off and the trigger idle, then returns to
        // continuous-picture AF. The value of CONTROL_AE_MODE_ON switches to AUTO and runs one
        // focus scan, and any other value does nothing.
        if(mode == CaptureRequest.CONTROL_AE_MODE_OFF || mode == CaptureRequest.CONTROL_AE_MODE_ON)
        {
            if(mode == CaptureRequest.CONTROL_AE_MODE_OFF)
            {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                try
                {
                    mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

                mFocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, mFocusMode);
                try
                {
                    mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }else if(mode == CaptureRequest.CONTROL_AE_MODE_ON)
            {
                mFocusMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                doManualFocus(0);
            }
        }
    }
    /**
     * Acts only in AUTO focus mode when is_touch is 0. START goes out in a single request and the
     * repeating request goes back to IDLE, so the scan runs once and the focus then locks.
     */
    public void doManualFocus(int is_touch)
    {
        if(mFocusMode == CaptureRequest.CONTROL_AF_MODE_AUTO)
        {
            if(is_touch == 0)
            {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                try
                {
                    mPreviewSession.capture(mPreviewBuilder.build(), null, mBackgroundHandler);
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    enum CaptureState {
        STATE_PREVIEW,      // プレビュー
        STATE_RECORD,       // 録画
        STATE_PHOTO_TAKEN   // 写真撮影
    }

    /**
     * Set by setCameraRotation from the display rotation and the device shape; getCameraRotation
     * returns null before the first session starts.
     */
    enum CameraRotation {
        ROTATION_0,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270
    }

    /**
     * Compares areas as long products so large sizes cannot overflow int, and signum turns the
     * difference into -1, 0 or 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
