/*
 * Connects the Android camera and the native "stccam" core, which is loaded once per class and
 * initialized in onCreate. Capture needs every permission in mGrants plus a GL view from
 * addPreview; only then does startCapture build the Renderer that serves as both the view's
 * renderer and mCameraImp. The Renderer sends frames and photos back through setVideoData and
 * setPhotoData to native methods. The core reports live status, snapshot, transfer and license
 * events through the On... methods, which post Runnables to mHandler, so mStcStatus and the
 * listener hooks change only on that handler's thread. onResume starts the memory and Bluetooth
 * checkers; onPause stops them, pauses the camera and view, and calls liveStop.
 */
package jp.co.zensavia.stc.sdk;

import android.Manifest;
import android.app.NativeActivity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.stc.sdk.camera.Renderer;
import jp.co.zensavia.stc.sdk.camera.StcCameraImplement;
import jp.co.zensavia.stc.sdk.camera.StcCameraProxy;

/**
 * The activity plays three roles for its helpers: the event listener (mStcListener = this), the
 * StcCameraProxy handed to Renderer, and the LicenseRegisterProxy handed to LicenseRegister. Its
 * listener hooks have empty bodies.
 */
@SuppressWarnings("deprecation")
public class StcCameraActivity extends NativeActivity implements StcCameraEventListener, StcCameraProxy, LicenseRegisterProxy {

    static {
        /*
         * NDKのライブラリロード
         * コンパイルされたlibファイルは、JNIのAndroid .mkFileと同じ名前でロードされる
         */
        System.loadLibrary("stccam");
    }

    /**
     * checkGrantAndRequest sends every request under REQUEST_CAMERA_RESULT, and
     * onRequestPermissionsResult handles all four codes the same way.
     */
    private static final int REQUEST_CAMERA_RESULT = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_RECORD_AUDIO = 3;
    private static final int REQUEST_INTERNET = 4;

    /**
     * コア設定の key名
     */
    public static final String STC_CONFIG_CAM_AUTH = "cam_auth";
    public static final String STC_CONFIG_CAM_CH = "cam_channel";
    public static final String STC_CONFIG_CAM_NAME = "cam_name";
    public static final String STC_CONFIG_VIDEO_RESO = "video_reso";
    public static final String STC_CONFIG_VIDEO_STANDARD = "video_standard";
    /**
     * Set by registLicense(String, String); the core gives them back as getRegistToken(4) and (2).
     */
    public static final String STC_CONFIG_STC_ID = "stc_id";
    public static final String STC_CONFIG_PRODUCT_KEY = "product_key";

    public StcCameraActivity() {
        super();
    }

    /**
     * Stays null until addPreview runs, and while it is null startCapture does nothing.
     */
    private GLSurfaceView mView = null;
    /**
     * Set to this in onCreate; StcStatusPush sends the live-state hooks through it.
     */
    private StcCameraEventListener mStcListener = null;
    /**
     * The Renderer built by startCapture. Most camera methods below call it without a null check,
     * so they need a preview first.
     */
    private StcCameraImplement mCameraImp = null;
    private LicenseRegister mReg = null;
    /**
     * Built together with the activity. Each On... callback from the core posts its Runnable here
     * instead of calling the hook directly.
     */
    private Handler mHandler = new Handler();

    // カメラからのデータを受信したらNativeコアに渡すフラグ
    private boolean mCameraReady = false;
    /**
     * Created in onCreate, started in onResume and stopped in onPause.
     */
    private BluetoothChecker mBltChecker = null;
    /**
     * Holds the last mode setPreviewMode accepted. OnCameraConfigChange reads it: 0 takes the
     * camera's real capture size for the cover, any other value takes the requested size.
     */
    private int mPreviewMode = 0;
    /**
     * -1 means no mode is waiting. A mode set before the Renderer exists is kept here;
     * startCapture applies it and resets it to -1.
     */
    private int mPreviewModeBak = -1;
    /**
     * Its HandlerThread starts as soon as the activity object is constructed, before onCreate.
     */
    private MemCheckTask mMemCheck = new MemCheckTask();

    /**
     * ライブ状態管理
     */
    /** 未定義 */
    public final static int STC_STATUS_NOT_INITIALIZE = -1;
    /** 未接続 */
    public final static int STC_STATUS_IDLE = 0;
    /** 接続中 */
    public final static int STC_STATUS_CONNECTING = 1;
    /** 接続完了 */
    public final static int STC_STATUS_CONNECTED = 2;
    /** 切断中 */
    public final static int STC_STATUS_DISCONNECTING = 3;

    /**
     * ライブ状態
     */
    public final static String STC_STATUS_STR_CONNECTING = "connecting";
    /**
     * StcStatusPush compares the state string from OnStcStatusChange against these values. The
     * string for the idle state is "disconnected".
     */
    public final static String STC_STATUS_STR_CONNECTED = "connected";
    public final static String STC_STATUS_STR_DISCONNECTING = "disconnecting";
    public final static String STC_STATUS_STR_IDLE = "disconnected";

    /**
     * ライブモード
     */
    public final static int STC_CONNECT_MODE_LIVE = 1; // ライブモード
    public final static int STC_CONNECT_MODE_FILE = 2; // 録画モード


    /**
     * アカウント登録
     */
    public final static int STC_REGIST_STATUS_OK = 0; // 登録成功
    public final static int STC_REGIST_STATUS_CONNECT_FAIL = -1; // ネットワーク接続失敗
    public final static int STC_REGIST_STATUS_SEND_ERROR = -2; // ネットワーク接続失敗（Trouble中）
    public final static int STC_REGIST_STATUS_SERVER_ERROR = -3; // サーバーエラー
    public final static int STC_REGIST_STATUS_AUTH_BAD_KEY = -5; // 不正なアカウント
    public final static int STC_REGIST_STATUS_AUTH_TIME_LIMIT_OVER = -6; // アカウント有効期限切れ


    /**
     * ライブ切断通知の結果
     */
    public final static int STC_DISCONNECT_RESULT_REQUEST = 0; // ライブアプリによる切断処理の完了
    // ライブアプリ側で STC_DISCONNECT_RESULT_REQUEST 以外の整数値を定義すること。

    protected int mStcStatus = STC_STATUS_IDLE; // 接続状況は未接続
    /**
     * Camera index. setCaptureConfig updates it only when the Renderer accepts the new config, and
     * OnCameraConfigChange reuses it.
     */
    protected int mCamera = 1;
    /**
     * setCaptureConfig stores these before the Renderer accepts or rejects them, so they can hold
     * a rejected request.
     */
    protected int mStcWidth = 1280;
    protected int mStcHeight = 720;
    protected int mCaptureFR = 30;

    // ActivityCompat.requestPermissions のカスタムコールバック
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each result callback adds the number of permissions it answers to the counter. The full
        // set is checked again only once the count reaches mGrants.length. That recheck either
        // starts capture or asks again for whatever is still missing.
        switch (requestCode) {
            case REQUEST_CAMERA_RESULT:
            case REQUEST_WRITE_EXTERNAL_STORAGE:
            case REQUEST_RECORD_AUDIO:
            case REQUEST_INTERNET:
                // Example: checkGrantAndRequest found 2 of the 4 permissions granted, so mGrantNum
                // is 2 and 2 are requested. A callback answering those 2 brings the counter to 4
                // >= 4, which triggers the recheck.
                mGrantNum += permissions.length;
                if ( mGrantNum >= mGrants.length) {
                    // checkGrantAndRequest resets mGrantNum to the number granted at that moment,
                    // so no count carries over from one round to the next.
                    checkGrantAndRequest();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }




    // android 6.0 以降 利用するパーミッションは動的に許可をとる。
    private final String[] mGrants = {
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Counts permissions already granted plus those answered in the current request round.
     */
    private int mGrantNum = 0;




    /**
     * Activityのライフサイクル
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * LCDのバックライトを消灯しないように指示
         */
        this.getWindow().takeSurface(null);
        // With the takeSurface(null) just above, this takes the window's surface and input queue
        // back from the native side for the normal view hierarchy, so the GL view that addPreview
        // adds can draw and receive input.
        this.getWindow().takeInputQueue(null);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Because the listener is this, subclass overrides of the on... hooks receive the events.
        mStcListener = this;
        mReg = new LicenseRegister(getPackageName());

        /*
         * コアの初期化
         */
        int res = stcInitialize();
        // While mStcStatus is not IDLE, setPreviewMode refuses with -1. After a failed init that
        // lasts until a status push changes mStcStatus.
        if (res != 0) {
            mStcStatus = STC_STATUS_NOT_INITIALIZE;
        }
        // A subclass normally adds its preview after super.onCreate returns, so mView is still
        // null here and startCapture does nothing; addPreview starts capture later.
        checkGrantAndRequest();
        // onResume uses this, and onResume always runs after onCreate.
        mBltChecker = new BluetoothChecker(this);
    }

    /**
     * Needs a view. It is reached from addPreview and from checkGrantAndRequest, and only the
     * first call that finds the view sets the renderer: a view takes one renderer only. A camera
     * that failed to open for want of a permission opens again when the view resumes after the
     * grant. Every camera call that uses mCameraImp depends on this having run.
     */
    private void startCapture() {
        if (null != mView && null == mCameraImp) {
            Renderer render = new Renderer(this, this);
            mView.setRenderer(render);
            // Once mCameraImp is non-null, later calls from addPreview or a permission recheck
            // skip this whole block.
            mCameraImp = render;
            // Applies a mode that setPreviewMode stored before the Renderer existed.
            if (mPreviewModeBak >= 0) {
                mCameraImp.setPreviewMode(mPreviewModeBak);
                mPreviewModeBak = -1;
            }
        }
    }

    /**
     * Collects the permissions not yet granted and resets the counter. If all are granted it
     * starts capture; otherwise it asks for the missing ones in a single request.
     */
    private void checkGrantAndRequest() {
        ArrayList<String> permissions = new ArrayList<String>();
        mGrantNum = 0;
        // 未許可のパーミッションを収集
        for (int i = 0; i < mGrants.length; i++) {
            if (ContextCompat.checkSelfPermission(this, mGrants[i]) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(mGrants[i]);
            } else {
                mGrantNum++;
            }
        }
        if (mGrantNum == mGrants.length) {
            startCapture();
        } else {
            String[] perm = new String[permissions.size()];
            for(int i=0;i<perm.length;i++) {
                perm[i] = permissions.get(i);
            }
            // The array holds only the missing permissions, so the answer in
            // onRequestPermissionsResult adds exactly that many to mGrantNum.
            ActivityCompat.requestPermissions(this, perm, REQUEST_CAMERA_RESULT);
        }

    }
    /**
     * BACKキー押下
     */
    @Override
    public void onBackPressed() {
        // バックキー設定無効とする。
        moveTaskToBack(true);
    }
    /**
     * Stops the periodic memory check and the Bluetooth SCO handling first. The GL view is paused
     * before the camera stops capturing. liveStop then ends any live session, so live delivery
     * ends each time the activity leaves the foreground; its return value is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMemCheck.stop();
        mBltChecker.stop();
        if( mView != null ) {
            if( mCameraImp != null ) {
              // Only a view that has a Renderer is paused, matching the condition in onResume.
              mView.onPause();
              mCameraImp.stopCameraCapture();
            }
        }
        liveStop();
    }

    /**
     * Restarts the checkers. The camera is stopped before mView.onResume so the view resumes from
     * a closed camera; this is how a camera that failed to open before a permission grant gets
     * opened again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMemCheck.start();
        mBltChecker.start();
        if( mView != null ) {
          if( mCameraImp != null ) {
              mCameraImp.stopCameraCapture();
              mView.onResume();
          }
        }
    }

    /**
     * The memory check's thread ends with the activity.
     */
    @Override
    protected void onDestroy() {
        // quitSafely runs messages already due and drops delayed ones, so the check queued 3 s
        // ahead never runs. onPause has already set mCancel.
        super.onDestroy();
        mMemCheck.mThread.quitSafely();
    }

    /**
     * Adds a GLSurfaceView on top of the content and starts capture. A second call adds another
     * view, but startCapture skips it because mCameraImp is already set.
     */
    protected void addPreview(ViewGroup.LayoutParams layoutPrm) {
        mView = new GLSurfaceView(this);
        // GLSurfaceView needs the client version set before setRenderer, which startCapture calls
        // right after.
        mView.setEGLContextClientVersion(2);
        this.addContentView(mView, layoutPrm);
        startCapture();
    }


    /**
     * StcCameraEventListener interface
     */
    @Override
    public void onStcLiveConnecting() { }
    @Override
    public void onStcLiveConnected() { }
    @Override
    public void onStcLiveDisconnecting() { }
    @Override
    public void onStcLiveDisconnected(int code) { }
    @Override
    public void onStcSnapshotStart() { }
    @Override
    public void onStcSnapshotEnd(int success) { }
    @Override
    public void onStcReigistStatus(int code, String token) { }
    /**
     * restartIfNeed clears this flag again after a restart.
     */
    @Override
    public void onCameraDeviceReady() { mCameraReady = true; }

    /**
     * Renderer sends each frame here, and it goes straight to native SetVideoData; isRecv becomes
     * the needEncord argument.
     */
    @Override
    public int setVideoData(byte[] videoarray, int width, int height, int cFormat, boolean isRecv, long capTime) {
        return SetVideoData(videoarray, width, height,  cFormat, isRecv, capTime);
    }

    @Override
    public int setPhotoData(byte[] photoarray, int dataFormat) {
        /*
         * SDK内のカメラで、写真を撮った場合は、
         * ImageCaptureクラスのsetImageToCore()をコールすれば、画像表示とアップロードができる
         * 内容がイメージのフォーマットチェック、画像の配置、ライブストリームへの配置
         */
        ImageCapture img = new ImageCapture(photoarray, dataFormat);
        // An image that fails the format check returns -1 without reaching the core.
        if( img.isValidImage() == false ) { return -1; }
        return img.setImageToCore();
    }

    /**
     * ファイル転送登録
     *
     * @param filePath ファイルパス
     * @param comment
     */
    public int fileTransferRegist(String filePath, String comment) {
        // Registers the file through a FileTransfer and returns its result as is.
        FileTransfer trans = new FileTransfer(filePath, comment);
        return trans.registTransferFile();
    }

    /**************************************************************
     * 公開メソッド、パラメータなど Cameraの操作系
     * ************************************************************
     */

    /**
     * 現在のズーム率を返す (負数はエラーとなる)
     *
     * @return ズーム率
     */
    public int getCameraZoom() {
        // Like the other camera getters and setters below, this needs startCapture to have set
        // mCameraImp, that is, a preview added.
        return mCameraImp.getCameraZoom();
    }

    /**
     * 最大のズーム率を返す (負数はエラーとなる)
     *
     * @return ズーム率
     */
    public int getCameraMaxZoom() {
        return mCameraImp.getCameraMaxZoom();
    }

    /**
     * 最小のズーム率を返す (負数はエラーとなる)
     *
     * @return ズーム率
     */
    public int getCameraMinZoom() {
        return mCameraImp.getCameraMinZoom();
    }


    /**
     * カメラのズーム率を設定する
     *
     * @param zoom ズーム設定値
     * @return 0 = 成功, 負数 = 失敗（エラー）
     */
    public int setCameraZoom(int zoom) {
        return mCameraImp.setCameraZoom(zoom);
    }


    /**
     * カメラの幅を返す
     *
     * @return カメライメージの画像幅
     */
    public int getCaptureWidth() {
        return mCameraImp.getCaptureWidth();
    }


    /**
     * カメラの高さを返す
     *
     * @return カメライメージの画像高さ
     */
    public int getCaptureHeight() {
        return mCameraImp.getCaptureHeight();
    }

    /**
     * 画面キャプチャの位置指定
     *
     * @param x X軸の始点
     * @param y Y軸の始点
     * @return 0=成功, 負数=エラー
     */
    public int setPreviewPosition(int x, int y) {
        return mCameraImp.setPreviewPosition(x, y);
    }

    /**
     * プレビューサイズの設定
     *
     * @param width  プレビュー領域の幅
     * @param height プレビュー領域の高さ
     * @return 0=成功, 負数 = 失敗
     */
    public int setPreviewSize(int width, int height) {
        return mCameraImp.setPreviewSize(width, height);
    }

    /**
     * プレビューモードの設定
     *
     * @param mode モードの設定値
     * @return 0=成功, 負数=エラー
     */
    public int setPreviewMode(int mode) {
        int ret;
        // Any state other than IDLE is refused, including a live session in progress and a failed
        // core init.
        if (mStcStatus != STC_STATUS_IDLE) {
            ret = -1;
        } else {
            // Stored before the Renderer answers, so a mode the Renderer rejects is still recorded
            // here.
            mPreviewMode = mode;
            if (mCameraImp == null) {
                // Returns 0 even though the mode is not applied yet. Example: setPreviewMode(1)
                // before addPreview sets mPreviewModeBak to 1; startCapture applies it later and
                // resets it to -1.
                mPreviewModeBak = mode;
                ret = 0;
            } else {
                ret = mCameraImp.setPreviewMode(mode);
            }
        }
        return ret;
    }


    /**
     * 必要な場合にカメラを再起動する
     *
     * @return 再起動の結果
     */
    public boolean restartIfNeed() throws Exception {
        // If this throws, the next line is skipped and mCameraReady keeps its value.
        // onCameraDeviceReady sets it to true again once the camera is up.
        boolean isRestart = mCameraImp.restartIfNeed();
        mCameraReady = false;
        return isRestart;
    }

    /**
     * ライセンストークン文字列をSTCに設定
     *
     * @param token ライセンストークン文字列
     * @return 0=成功, 負数=エラー
     */
    public int setAuthToken(String token) {
        // Delegates to LicenseRegister, which holds the token.
        return mReg.setStcLicense(token);
    }

    /**
     * ファイル転送状況通知
     * 状況変更があった場合に通知されます、リアルタイムではありません
     *
     * @param fileNo   ファイル番号
     * @param progress 進捗率
     */
    @Override
    public void onStcFileTransferStateChange(int fileNo, int progress) {

    }

    /**
     * カメラの動作モード設定
     *
     * @param frameRate フレーム数
     * @param camera    使用するカメラ
     * @return 0=成功, 負数=失敗
     */
    public int setCaptureConfig(int width, int height, int camera, int frameRate) {
        // The stored size and rate change even if the Renderer rejects them; mCamera changes only
        // when ret is 0.
        mStcWidth = width;
        mStcHeight = height;
        mCaptureFR = frameRate;
        int ret = mCameraImp.setCaptureConfig(width, height, camera, frameRate);
        if (ret == 0) {
            mCamera = camera;
        }
        // The restart runs even after a rejected config. Any exception turns the result into -2.
        // Example: setCaptureConfig returns -1 and the restart succeeds, so -1 is returned; the
        // restart throws, so -2 is returned either way.
        try {
            restartIfNeed();
        } catch (Exception e) {
            ret = -2;
        }
        return ret;
    }

    /**
     * カメラの照明設定
     *
     * @param on true 照明ON, false 照明OFF
     */
    public void setTorchMode(boolean on) {
        // This is the one camera setter that checks for a null Renderer, so it does nothing before
        // a preview exists.
        if (mCameraImp != null) {
            mCameraImp.setTorchMode(on);
        }
    }

    /**
     * StcCore SDK(Java)内で完結する コンフィグ変更
     *
     * @param captureWidth     カメラの幅
     * @param captureHeight    カメラの高さ
     * @param captureFrameRate フレームレート
     */
    public void OnCameraConfigChange(int captureWidth, int captureHeight, int captureFrameRate) {
        // Reuses the stored camera index and ignores the Renderer's return value. The three fields
        // change only if restartIfNeed returns normally; an exception leaves the old values and
        // skips setCoverConf.
        mCameraImp.setCaptureConfig(captureWidth, captureHeight, mCamera, captureFrameRate);
        try {
            restartIfNeed();
            mStcWidth = captureWidth;
            mStcHeight = captureHeight;
            mCaptureFR = captureFrameRate;
            int width, height;
            // Example: a request for 1280x720 while the camera reports 1920x1080. Mode 0 calls
            // setCoverConf(1920, 1080, 1280, 720); any other mode calls setCoverConf(1280, 720,
            // 1280, 720).
            if (mPreviewMode == 0) {
                width = mCameraImp.getCaptureWidth();
                height = mCameraImp.getCaptureHeight();
            } else {
                width = captureWidth;
                height = captureHeight;
            }
            setCoverConf(width, height, captureWidth, captureHeight);
        } catch (Exception e) {
            // 特に何もしない
        }
    }

    /**
     * カメラキャプチャ状況の通知
     * 状況変更があった場合に通知されます、リアルタイムではありません
     *
     * @param state  キャプチャーの状況 0=開始, 1=終了
     * @param result キャプチャーの結果
     */
    public void OnCameraCapture(int state, int result) {
        // The status hook runs later on mHandler, so onStcSnapshotStart can run after capturePhoto
        // has been called.
        mHandler.post(new SnapshotStatusPush(state, result));
        if (state == 0) {
            // For state 0, a snapshot is always a 1920x1080 JPEG; the photo returns through
            // setPhotoData.
            mCameraImp.setPhotoConfig(1920, 1080, ImageFormat.JPEG);
            mCameraImp.capturePhoto();
        }
    }

    /*************************************************************
     * 公開メソッド、パラメータなど LIVE接続系
     * ************************************************************
     */

    /**
     * LIVE状態変更通知
     *
     * @param state 状態文字列
     * @param code  結果コード
     */
    public void OnStcStatusChange(String state, int code) {
        // The core may call this from any thread; mStcStatus changes only when the posted
        // StcStatusPush runs.
        mHandler.post(new StcStatusPush(state, code));
    }

    /**
     * ファイル転送状況通知
     * 状況変更があった場合に通知されます、リアルタイムではありません
     *
     * @param fileNo   ファイル番号
     * @param progress 進捗率
     */
    public void OnStcFileTransferStateChange(int fileNo, int progress) {
        // TransferProgress calls onStcFileTransferStateChange on the handler's thread.
        mHandler.post(new TransferProgress(fileNo, progress));
    }

    /**
     * ライセンス登録通知
     *
     * @param state 状態
     */
    public void OnStcRegistStatusChange(String state) {
        // 未定義
    }

    /**
     * STC ライセンス登録開始
     */
    public void registLicense() {
        // LicenseRegister reads its values through getAuthValue and reports back through
        // onReciveResponse.
        mReg.registStart(this);
    }

    /**
     * STC ID とプロダクトキーをコアに設定してライセンス登録を開始する
     *
     * @param stcId      STC ID
     * @param productKey プロダクトキー
     * @return 0=登録開始, 0以外はコアが値を拒否した結果（登録は開始しない）
     */
    public int registLicense(String stcId, String productKey) {
        int res = setSetting(STC_CONFIG_STC_ID, stcId);
        if (res == 0) {
            // The product key is set only after the core accepted stc_id. The first nonzero result
            // is returned and registration does not start.
            res = setSetting(STC_CONFIG_PRODUCT_KEY, productKey);
        }
        if (res == 0) {
            registLicense();
        }
        return res;
    }

    /**
     * LicenseRegisterインターフェース
     */
    @Override
    public String getAuthValue(int itemNo) {
        // Values come from native getRegistToken, indexed by the item number LicenseRegister asks
        // for.
        return getRegistToken(itemNo);
    }

    @Override
    public void onReciveResponse(int status, String token) {
        // The result reaches onStcReigistStatus later on the handler, while
        // setLicenseRegistStatus(0) runs at once on the calling thread.
        mHandler.post(new LicenseStatusPush(status, token));
        setLicenseRegistStatus(0);
    }

    @Override
    public String makeToken(final String productKey, final String stcId, final String serverId, final String remainday, final String sessionId) {
        // Token generation happens in the native core.
        return generateToken(productKey, stcId, serverId, remainday, sessionId);
    }

    @Override
    public void registTraceLog(final String log) {
        traceLog(log);
    }

    /**
     * カメラAFモードの設定
     *
     * @param mode モード設定
     */
    protected void setCameraFocusMode(int mode) {
        // Like the camera getters, this needs mCameraImp and so a preview.
        mCameraImp.setFocusMode(mode);
    }

    /**
     * 手動フォーカス
     *
     * @param pos フォーカス位置
     */
    protected void doCameraFocus(int pos) {
        // Needs mCameraImp, like setCameraFocusMode.
        mCameraImp.doManualFocus(pos);
    }

    /***********************************************************************
     * NDKコールバック
     **********************************************************************/
    /*
     * LIVE配信開始（LIVE配信待受を行う）
     *
     * @param stcid STCId
     * @return 0=成功, 0以外は失敗
     */
    public native int liveStart(String stcid);

    /*
     * LIVE配信終了と待受を開始している場合には停止する
     *
     * @return 0=成功, 0以外は失敗
     */
    public native int liveStop();

    public native void traceLog(String log);

    /**
     * STCのバージョンを取得
     *
     * @return バージョン
     */
    public native String getSDKVersion();

    /**
     * LIVE接続時間を取得
     *
     * @return 接続時間
     */
    public native long getConnectTime();

    /**
     * 接続モードを取得
     *
     * @return 1=LIVEモード, 2=録画モード
     */
    public native int getConnectMode();

    /**
     * ライセンス登録判定の状態設定
     *
     * @param status 状態
     */
    public native void setLicenseRegistStatus(int status);

    /**
     * 動画フレームの伝送
     *
     * @param videoarray フレーム成形済みのバイト列
     * @param width      フレームの幅
     * @param height     フレームの高さ
     * @param cFormat    フレームのフォーマット
     * @param needEncord エンコードの必要性
     * @return 0=成功, 負数=エラー
     */
    public native int SetVideoData(byte[] videoarray, int width, int height, int cFormat, boolean needEncord, long cTime);

    /**
     * 動画、画像をエンコードするためのカバー画像設定
     *
     * @param capWi カメラ画像の幅
     * @param capHe カメラ画像の高さ
     * @param maxWi エンコード画像の幅
     * @param maxHe エンコード画像の高さ
     * @return 0=成功, 負数=エラー
     */
    public native int setCoverConf(int capWi, int capHe, int maxWi, int maxHe);

    /**
     * ライセンス登録のトークン作成
     *
     * @return トークン文字列
     */
    public native String generateToken(String productKey, String stcId, String serverId, String remainday, String sessionId);
    /**
     * ライセンス登録のトークン
     *
     * @param index 項目番号
     * @return ライセンス登録トークン
     */
    public static native String getRegistToken(int index);

    /**
     * debug
     *
     * @param path ログの出力先パス
     * @return 0=成功, 負数=エラー
     */
    public native int logStart(String path);

    public native int logStop();

    /**
     * ファイル転送開始
     *
     * @param filePath ファイルパス
     * @return 0=成功, 負数=エラー
     */
    public native int fileTransferStart(String filePath);

    /**
     * ファイル転送キャンセル
     *
     * @param fileNo ファイル番号
     * @return 0=成功, 負数=エラー
     */
    public native int fileTransferCancel(int fileNo);

    /**
     * 転送データサイズの取得
     *
     * @return 転送データサイズ
     */
    public native long getTransferSize();

    /**
     * コアの初期化
     *
     * @return 0=成功 負数=エラー
     */
    public native int stcInitialize();

    /**
     * コアの設定値変更
     *
     * @param key   key名
     * @param value 設定値
     * @return 0=成功 負数=エラー
     */
    public native int setSetting(String key, String value);

    /**
     * コアの設定値取得
     *
     * @param key key名
     * @return 設定値
     */
    public native String getSetting(String key);

    /**
     * 動画ビットレートを取得する
     *
     * @return 動画ビットレート
     */
    public native int getBitrate();

    /**
     * 動画フレームレートを取得する
     *
     * @return 動画フレームレート
     */
    public native int getFramerate();

    /********************************************************************************************
     * NDKコールバック ここまで
     ********************************************************************************************/


    /**
     * Bluetoothヘッドセットの SCO 接続を管理する
     * ProfileListener内で BluetoothHeadset.startVoiceRecognition をコールすることで、SCOを接続状態とする
     */
    class BluetoothChecker {
        /**
         * Null when the device has no Bluetooth; startBluetoothIn checks this before doing
         * anything.
         */
        private BluetoothAdapter mBluetoothAdapter = null;
        private AudioManager mAudioManager = null;
        /**
         * True while mCountDown runs, so each stop path cancels the timer only when it was
         * started.
         */
        private boolean mIsCountDownOn = false;
        /**
         * Set on each start and cleared by the first SCO connect. While it is set, SCO disconnect
         * broadcasts neither clear mIsOnHeadsetSco nor stop SCO.
         */
        private boolean mIsStarting = false;
        private boolean mIsOnHeadsetSco = false;
        /**
         * Lets stop unregister the receiver only after a start that actually registered it.
         */
        private boolean mIsStarted = false;
        private Context mContext = null;
        private BluetoothA2dp mBluetoothA2dp = null;
        private BluetoothHeadset mBluetoothHeadset = null;
        private BluetoothDevice mConnectedDevice = null;

        public BluetoothChecker(Context context) {
            mContext = context;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        public boolean start() {
            if (!mIsStarted) {
                mIsStarted = true;
                // Replaced by the real result. With no adapter, or no SCO available off call,
                // start returns false and the checker stays stopped, so the next onResume tries
                // again.
                mIsStarted = startBluetooth();
            }
            return mIsStarted;
        }

        public void stop() {
            // A start that failed never set mIsStarted, so stopBluetoothIn's unregisterReceiver
            // runs only after a successful registration.
            if (mIsStarted) {
                mIsStarted = false;
                stopBluetooth();
            }
        }

        public boolean isOnHeadsetSco() {
            return mIsOnHeadsetSco;
        }

        private boolean startBluetooth() {
            return startBluetoothIn(true);
        }

        /**
         * Registers one receiver for three actions and switches audio to communication mode. Only
         * the first start passes countdown=true; the ticks pass false so they do not restart the
         * timer.
         */
        private boolean startBluetoothIn(boolean countdown) {
            boolean ret = false;
            // Without an adapter, or with no SCO available off call, nothing is registered and
            // false is returned.
            if (mBluetoothAdapter == null || !mAudioManager.isBluetoothScoAvailableOffCall()) {
            } else {
                // One unregisterReceiver in stopBluetoothIn removes all three registrations of
                // this receiver.
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (countdown) {
                    mIsCountDownOn = true;
                    mCountDown.start();
                }
                mIsStarting = true;
                ret = true;
            }
            return ret;
        }

        private void stopBluetooth() {
            if (mIsCountDownOn) {
                mIsCountDownOn = false;
                mCountDown.cancel();
            }
            stopBluetoothIn();
        }

        /**
         * Also used by every tick to tear down before registering again.
         */
        private void stopBluetoothIn() {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }

        /**
         * Ticks every 2 s for 30 s, about 15 attempts. Each tick re-registers and asks for SCO
         * again. A SCO connect, an ACL disconnect or stop cancels it; when it finishes, the audio
         * mode returns to normal.
         */
        private CountDownTimer mCountDown = new CountDownTimer(30000, 2000) {
            public void onTick(long millisUntilFinished) {
                // Exceptions are caught so a failing attempt does not break the rest of the ticks.
                try {
                    stopBluetoothIn();
                    startBluetoothIn(false);
                    // SCO is requested only after the receiver is registered again, so the state
                    // broadcast that follows is received.
                    mAudioManager.startBluetoothSco();
                    Log.d("STC", "CountDown:startBluetoothSco");
                } catch (Exception e) {
                }
            }

            public void onFinish() {
                mIsCountDownOn = false;
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                Log.d("STC", "CountDown:MODE_NORMAL");
            }
        };

        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only a hands-free or wearable headset switches to communication mode and
                // restarts the retry timer; other device classes are ignored.
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    Log.d("STC", "mBroadcastReceiver:ACTION_ACL_CONNECTED");
                    BluetoothDevice connectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothClass bluetoothClass = connectedHeadset.getBluetoothClass();
                    if (bluetoothClass != null) {
                        int classOfDevice = bluetoothClass.getDeviceClass();
                        if (classOfDevice == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                                || classOfDevice == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            mIsCountDownOn = true;
                            mCountDown.start();
                        }
                    }

                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    Log.d("STC", "mBroadcastReceiver:ACTION_ACL_DISCONNECTED");
                    if (mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown.cancel();
                    }
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    // -1 is the value when the extra is missing, and it matches neither branch
                    // below.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    // Each SCO state change asks for a headset profile proxy; mProfileListener
                    // then starts voice recognition on the connected headset.
                    mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        Log.d("STC", "mBroadcastReceiver:SCO_AUDIO_STATE_CONNECTED");
                        mIsOnHeadsetSco = true;
                        // Only the first connect after a start clears the flag, so later
                        // disconnects are handled by the branch below.
                        if (mIsStarting) {
                            mIsStarting = false;
                        }
                        if (mIsCountDownOn) {
                            mIsCountDownOn = false;
                            mCountDown.cancel();
                        }
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        Log.d("STC", "mBroadcastReceiver:SCO_AUDIO_STATE_DISCONNECTED");
                        // Disconnects that arrive while the start is still in progress are
                        // ignored.
                        if (!mIsStarting) {
                            mIsOnHeadsetSco = false;
                            mAudioManager.stopBluetoothSco();
                        }
                    }
                }
            }
        };

        private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.d("STC", "mProfileListener:BluetoothProfile.HEADSET");
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    // Voice recognition starts on the first device reported as connected, and that
                    // device is remembered so it can be stopped later.
                    List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                    for (BluetoothDevice device : devices) {
                        if (BluetoothProfile.STATE_CONNECTED == mBluetoothHeadset.getConnectionState(device)) {
                            Log.d("STC", "mProfileListener:startVoiceRecognition");
                            mBluetoothHeadset.startVoiceRecognition(device);
                            mConnectedDevice = device;
                            break;
                        }
                    }
                } else if (profile == BluetoothProfile.A2DP) {
                    Log.d("STC", "mProfileListener:BluetoothProfile.A2DP");
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.d("STC", "mProfileListener:BluetoothProfile.HEADSET");
                    // Stops voice recognition only on the device that onServiceConnected
                    // remembered.
                    if (mConnectedDevice != null) {
                        Log.d("STC", "mProfileListener:stopVoiceRecognition");
                        mBluetoothHeadset.stopVoiceRecognition(mConnectedDevice);
                        mConnectedDevice = null;
                    }
                    mBluetoothHeadset = null;
                } else if (profile == BluetoothProfile.A2DP) {
                    Log.d("STC", "mProfileListener:BluetoothProfile.A2DP");
                    mBluetoothA2dp = null;
                }
            }
        };
    }

    /**
     * Runs a check every 3 s on its own HandlerThread, outside the main thread. When the free
     * memory in the current heap falls below the limit, it asks the runtime for a gc.
     */
    class MemCheckTask{
        /**
         * 1024 * 1024 * 3 = 3,145,728 bytes. freeMemory measures the free part of the heap already
         * allocated, not the heap's maximum.
         */
        long mLimit = 1024 * 1024 * 3;
        boolean mCancel = false;
        HandlerThread mThread = new HandlerThread("MemCheckThread");
        Handler mHandler;

        public MemCheckTask() {
            mThread.start();
            // The Handler is bound to the new thread's looper, so every check runs there.
            mHandler = new Handler(mThread.getLooper());
        }

        /**
         * Clears the cancel flag and queues the first check 3 s ahead.
         */
        public void start() {
            mCancel = false;
            startIn();
        }

        private void startIn() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Runtime.getRuntime().freeMemory() < mLimit) {
                        Runtime.getRuntime().gc();
                    }
                    // The next check is queued only if stop has not been called; stop does not
                    // remove a check already queued.
                    if (!mCancel) {
                        startIn();
                    }
                }
            }, 3000);
        }

        public void stop() {
            mCancel = true;
        }
    }


    /**********************************************************
     * 内部クラス 各種処理の非同期処理を実現するためすべてRunnableクラスの実装
     * ********************************************************
     */

    /**
     * LIVEステータス状態のUIスレッドへの反映処理
     *
     */
    protected class StcStatusPush implements Runnable {
        /**
         * Runs on mHandler. It maps the core's state string to mStcStatus and calls the matching
         * hook through mStcListener.
         */
        public String mState = "";
        public int mResult = 0;

        public StcStatusPush(String state, int result) {
            mState = state;
            mResult = result;
        }

        public void run() {
            if (0 == mState.compareTo(STC_STATUS_STR_CONNECTING)) {
                mStcStatus = STC_STATUS_CONNECTING;
                mStcListener.onStcLiveConnecting();
            } else if (0 == mState.compareTo(STC_STATUS_STR_CONNECTED)) {
                mStcStatus = STC_STATUS_CONNECTED;
                mStcListener.onStcLiveConnected();
            } else if (0 == mState.compareTo(STC_STATUS_STR_DISCONNECTING)) {
                mStcStatus = STC_STATUS_DISCONNECTING;
                mStcListener.onStcLiveDisconnecting();
            } else if (0 == mState.compareTo(STC_STATUS_STR_IDLE)) {
                // The result code the core sent with the disconnect reaches the hook.
                mStcStatus = STC_STATUS_IDLE;
                mStcListener.onStcLiveDisconnected(mResult);
            } else {
                // An unrecognized state string resets mStcStatus to IDLE without calling any hook.
                mStcStatus = STC_STATUS_IDLE;
            }
        }
    }

    /**
     * ライセンス登録状態のUIスレッドへの反映処理
     *
     */
    protected class LicenseStatusPush implements Runnable {
        public int mState = 0;
        public String mToken = "";

        public LicenseStatusPush(int state, String token) {
            mState = state;
            mToken = token;
        }

        public void run() {
            // Calls the activity's own method rather than going through mStcListener.
            onStcReigistStatus(mState, mToken);
        }
    }

    /**
     * ファイル転送状態のUIスレッドへの反映処理
     *
     */
    protected class TransferProgress implements Runnable {
        int mFileNo = 0;
        int mProgressVal = 0;

        public TransferProgress(int fileNo, int val) {
            mFileNo = fileNo;
            mProgressVal = val;
        }

        public void run() {
            // Calls the activity's method, which the core's OnStcFileTransferStateChange reaches
            // only through this Runnable.
            onStcFileTransferStateChange(mFileNo, mProgressVal);
        }
    }

    /**
     * スナップショット状態の反映処理
     *
     */
    protected class SnapshotStatusPush implements Runnable {
        public int mState = 0;
        public int mResult = 0;

        public SnapshotStatusPush(int state, int result) {
            mState = state;
            mResult = result;
        }

        public void run() {
            // State 0 calls the start hook and 1 calls the end hook with the result; any other
            // state does nothing.
            if (mState == 0) {
                onStcSnapshotStart();
            } else if (mState == 1) {
                onStcSnapshotEnd(mResult);
            }
        }
    }



}
