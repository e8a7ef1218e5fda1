/*
 * Shows the device camera preview with a control overlay, keeps a JSON settings file on external
 * storage, and streams live video or queues files for transfer to the selected view address.
 * onCreate stacks the overlay on the preview, wires each button, and loads settings through
 * initApp. Buttons either push popup fragments, tracked as a stack in mPopup, or start LiveTask,
 * StopTask or FileTransferTask, which wait for a connecting or disconnecting status to settle
 * before calling the base camera class. Status callbacks from the base class toggle the wait
 * spinner and call enableControll, which recomputes every control from mStcStatus, mUILock,
 * mCameraWait and the popup stack, and re-polls every 500 ms while a session is not idle. Closing
 * the last popup saves the settings and stops any running session.
 */
package jp.co.zensavia.stc.ml;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import jp.co.zensavia.stc.sdk.StcCameraActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends StcCameraActivity implements StcFragmentProxy {

    /**
     * Formats elapsed seconds as a duration; getTimeText sets the GMT zone first so no local
     * offset is added, e.g. 3725 seconds becomes 3725000 ms and prints "1:02:05".
     */
    private static SimpleDateFormat df = new SimpleDateFormat("H:mm:ss");
    private static TimeZone tz = TimeZone.getTimeZone("GMT");

    /**
     * Set in onCreate before super.onCreate, so getInstance returns the newest activity and is
     * null before any activity is created; it is also the Toast context in the zoom listener.
     */
    static MainActivity _self = null;

    public static MainActivity getInstance() {
        return _self;
    }

    private ImageButton mBtnLive = null;
    private ImageButton mBtnInOut = null;
    private ImageButton mBtnConfig = null;
    private ImageButton mBtnAddr = null;
    private ImageButton mBtnFile = null;
    private ImageButton mBtnBackLight = null;
    private ImageButton mBtnFlash = null;
    private ImageButton mBtnLock = null;
    private ImageButton mBtnFocus = null;
    private TextView mTxtAddr = null;
    private TextView mTxtBR = null;
    private TextView mTxtTime = null;
    private TextView mTxtFR = null;
    private SeekBar mSeekbarZoom = null;
    private ImageView mRecIcon = null;
    private ProgressBar mPrgWait = null;
    private ProgressBar mPrgWait2 = null;
    private LinearLayout mLeftPnl = null;
    private LinearLayout mRightPnl = null;
    private LinearLayout mTopPnl = null;
    private LinearLayout mBottomPnl = null;
    private TextView mFileCnt = null;

    private Handler mHandler = null;
    private Runnable mStatusUpdater = null;

    /**
     * Stack of popup fragments shown over the preview, with the last element on top. An empty list
     * means the main view, which governs the back key, zoom bar visibility, the live-connecting
     * spinner and whether the address, settings and file buttons open anything.
     */
    private ArrayList<Fragment> mPopup = new ArrayList<Fragment>();
    /**
     * These two fragments are reused on every open; transferItemFragment stays null until
     * addFragment receives a TransferItemFragment, and onStcFileTransferStateChange only forwards
     * progress after that.
     */
    private SettingItemFragment settingItemFragment = new SettingItemFragment();
    private AddressItemFragment addressItemFragment = new AddressItemFragment();
    private TransferItemFragment transferItemFragment = null;

    private SettingListAdapter settingListAdapter = null;
    private AddressListAdapter addressListAdapter = null;
    private TransferFileListAdapter fileListAdapter = new TransferFileListAdapter();
    private LogListAdapter logListAdapter = null;

    /**
     * Each field holds the latest task of its kind; doLiveStart, doFileTransferStart and
     * doLiveStop cancel the previous one before replacing it.
     */
    private LiveTask mLiveTask = null;
    private FileTransferTask mFileTask = null;
    private StopTask mStopTask = null;

    public AppSetting mSetting = null;
    /**
     * mUILock and mCameraWait each disable every control in enableControllIn; mCameraWait lasts
     * from an accepted camera switch until onCameraDeviceReady, and mBackkeyLock makes
     * onBackPressed ignore the key.
     */
    private boolean mUILock = false;
    private boolean mResumeBacklight = true;
    private boolean mResumeFlash = false;
    private boolean mCameraWait = false;
    private boolean mBackkeyLock = false;
    /**
     * Stays "" when external storage is not mounted, in which case loadSetting cannot open a file
     * and falls back to its defaults.
     */
    String mConfFilePath = "";
    String mLogDir = "";
    /**
     * Last comment typed for a queued file, pre-filled into the next comment dialog.
     */
    private String mPreComment = "";
    /**
     * Key of the setting row being edited; updateSettingList consumes it and resets it to "".
     */
    public String mEditSettingItem = "";

    /**
     * Wraps the settings JSONObject that is read from and written to mConfFilePath, plus display
     * state that is not saved. Addresses live in the "view_addr" array with at most one entry
     * flagged selected, mirrored in mSelectedViewAddr and mSelectedViewAddrIdx. Backlight and
     * flash state are kept here so enableControllIn can show them.
     */
    class AppSetting {
        private static final String CONNECTION_LAST_COUNT = "connection_last_count";
        /**
         * Screen brightness levels for the backlight toggle; mBackLightOff is also the threshold
         * in isBacklightHigh, so the initial mBackLight of 0.01 reads as low until setBacklightOn
         * is first called.
         */
        private float mBackLightOn = 1.0f;
        private float mBackLightOff = 0.1f;
        JSONObject mSetting = null;
        public boolean mHasLicense = false;
        public float mBackLight = 0.01f;
        public boolean mLedLight = false;

        public String mSelectedViewAddr = "";
        public int mSelectedViewAddrIdx = -1;

        /**
         * Returns "" when the key is absent or getString throws; every getter below relies on
         * this, so callers test for "" rather than null. mSetting must already be set by
         * loadSetting.
         */
        public String getSettingString(String key) {
            String res = "";
            if(this.mSetting.has(key)) {
                try {
                    res = mSetting.getString(key);
                } catch (JSONException e) {
                    
                }
            }
            return res;
        }
        /**
         * Returns 0 when the value was stored and -1 when put threw.
         */
        public int setSettingString(String key , String val) {
            int res = -1;
            try {
                this.mSetting.put(key , val);
                res = 0;
            } catch (JSONException e) {
                
            }
            return res;
        }

        /**
         * The count is kept as decimal text; a missing key gives 0 and a negative stored value is
         * clamped, so "-3" reads as 0.
         */
        public int getConnectLastCount() {
            int res = 0;
            String s = getSettingString(CONNECTION_LAST_COUNT);
            if(s.length() > 0) {
                res = Integer.parseInt(s);
                if(res < 0) res = 0;
            }
            return res;
        }
        public void setConnectLastCount(int count) {
            setSettingString(CONNECTION_LAST_COUNT , String.format("%d" , count));
        }

        public void setProductKey(String productKey) {
            setSettingString("productKey", productKey);
        }
        public String getProductKey() {
            return getSettingString("productKey");
        }

        /**
         * mHasLicense is recomputed from the token given here, and it gates the trial prompt in
         * liveButton_Click and the file menu in fileButton_Click.
         */
        public void setToken(String token) {
            setSettingString("token", token);
            this.mHasLicense = ((token == "") ? false : true);
        }
        public String getToken() {
            return getSettingString("token");
        }

        public String getCamName() {
            return getSettingString("cam_name");
        }

        public String getCamAuth() {
            return getSettingString("cam_auth");
        }

        public String getCamCh() {
            return getSettingString("cam_channel");
        }

        public String getCamReso() {
            return getSettingString("video_reso");
        }

        public String getCamStandard() {
            return getSettingString("video_standard");
        }

        /**
         * Appends a new entry whose index is the previous array length. When the new entry is
         * selected, every existing entry is rewritten unselected first, so only one stays
         * selected. Example: two entries and selected=true gives the new item index 2 and
         * mSelectedViewAddrIdx 2. A missing "view_addr" makes getJSONArray throw, so a fresh array
         * is created and stored.
         */
        public void addAddress(String name, String addr, boolean selected) {
            JSONArray ar = null;
            try {
                ar = mSetting.getJSONArray("view_addr");
                if(selected) {
                    for (int i = 0; i < ar.length(); i++) {
                        AddressContent.AddressItem item = new AddressContent.AddressItem((JSONObject) ar.get(i));
                        item.selected = false;
                        ar.put(i, item.toJSONObject());
                    }
                }
            } catch (JSONException e) {
                ar = new JSONArray();
            }
            AddressContent.AddressItem obj = new AddressContent.AddressItem(name, addr, selected, ar.length());
            ar.put(obj.toJSONObject());

            try {
                mSetting.put("view_addr", ar);
            } catch (JSONException e) {

            }
            if(selected) {
                mSelectedViewAddr = addr;
                mSelectedViewAddrIdx = ar.length() - 1;
            }
        }

        /**
         * Replaces the entry at index; when obj is selected the others are cleared. The loop skips
         * by obj.index, so callers must pass an obj whose index equals index, or the edited entry
         * itself is unselected. JSON errors leave the array as it was at that point.
         */
        public void editAddressItem(int index, final AddressContent.AddressItem obj) {
            try {
                JSONArray ar = mSetting.getJSONArray("view_addr");
                ar.put(index, obj.toJSONObject());
                if(obj.selected) {
                    for (int i = 0; i < ar.length(); i++) {
                        if(i != obj.index) {
                            AddressContent.AddressItem item = new AddressContent.AddressItem((JSONObject) ar.get(i));
                            item.selected = false;
                            ar.put(i, item.toJSONObject());
                        }
                    }
                    mSelectedViewAddr = obj.addr;
                    mSelectedViewAddrIdx = index;
                }
            } catch (JSONException e) {

            }
        }

        /**
         * Returns null when the array is missing or index is at or past its end.
         */
        public AddressContent.AddressItem getAddressItem(int index) {
            AddressContent.AddressItem res = null;
            try {
                JSONArray ar = mSetting.getJSONArray("view_addr");
                if(ar != null) {
                    if(index < ar.length())
                        res = new AddressContent.AddressItem((JSONObject) ar.get(index));
                }
            } catch (JSONException e) {

            }
            return res;
        }

        /**
         * Returns 0 when no "view_addr" array exists yet.
         */
        public int getAddressCount() {
            int res = 0;
            try {
                JSONArray ar = mSetting.getJSONArray("view_addr");
                res = ar.length();
            } catch (JSONException e) {

            }
            return res;
        }

        /**
         * Removes the entry, tells addressItemFragment, then rewrites each remaining entry's index
         * to its new position and re-finds the selection. If no entry is still selected, entry 0
         * becomes selected. Example: entries 0..2 with 1 selected; removing 1 clears the
         * selection, renumbers the rest to 0 and 1, and selects entry 0. Removing 0 while 2 is
         * selected instead moves the selection index to 1.
         */
        public void removeAddress(int index) {
            try {
                JSONArray ar = mSetting.getJSONArray("view_addr");
                ar.remove(index);
                addressItemFragment.removeItem(index);
                if(index == mSelectedViewAddrIdx) {
                    mSelectedViewAddrIdx = -1;
                    mSelectedViewAddr = "";
                }
                boolean selected = false;
                for (int i = 0; i < ar.length(); i++) {
                    AddressContent.AddressItem item = new AddressContent.AddressItem((JSONObject) ar.get(i));
                    item.index = i;
                    if(item.selected) {
                        selected = true;
                        mSelectedViewAddrIdx = i;
                    }
                    ar.put(i, item.toJSONObject());
                }
                if(!selected && ar.length() > 0) {
                    AddressContent.AddressItem item = new AddressContent.AddressItem((JSONObject) ar.get(0));
                    item.selected = true;
                    ar.put(0, item.toJSONObject());
                    mSelectedViewAddr = item.addr;
                    mSelectedViewAddrIdx = 0;
                }
            } catch (JSONException e) {

            }
        }

        /**
         * Reads the whole file in one read sized by available(), then parses it as JSON. If the
         * file is absent or unparsable, mSetting keeps its previous value, which is null on the
         * first call from initApp, and the defaults below are written. The settings are then
         * pushed to the base class, and a stored token is re-applied; mHasLicense is set only when
         * setAuthToken returns 0.
         */
        public void loadSetting() {
            try {
                InputStream input = new FileInputStream(mConfFilePath);
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                input.close();

                String json = new String(buffer);

                this.mSetting = new JSONObject(json);

                // The first entry flagged selected wins; if none is flagged the address stays ""
                // and the index keeps its previous value.
                mSelectedViewAddr = "";
                int num = getAddressCount();
                for(int i = 0 ; i < num ; i++) {
                    if(getAddressItem(i).selected) {
                        mSelectedViewAddr = getAddressItem(i).addr;
                        mSelectedViewAddrIdx = i;
                        break;
                    }
                }
            } catch(FileNotFoundException e) {
            } catch (IOException | JSONException e) {
                
            }
            if(this.mSetting == null) {
                this.mSetting = new JSONObject();
                setSettingString("cam_channel" , "0");
                setSettingString("video_standard" , "NTSC");
                setSettingString("video_reso" , "1080i");
                setSettingString("connection_last_count" , "0");
            }
            this.updateSattings();

            if(this.getToken() != "") {
                if (setAuthToken(this.getToken()) == 0) {
                    this.mHasLicense = true;
                }
            }
        }

        /**
         * Converts the stored labels into the codes the base class takes: "NTSC" becomes "0" and
         * anything else "1"; "1080i" becomes "1" and anything else "0", so "PAL" sends "1" and
         * "720p" sends "0". LiveTask and FileTransferTask call this before each start.
         */
        public void updateSattings() {
            setSetting("video_standard" , this.getCamStandard().compareTo("NTSC") == 0 ? "0" : "1");
            setSetting("video_reso" , this.getCamReso().compareTo("1080i") == 0 ? "1" : "0");
            setSetting("cam_name" , this.getCamName());
            setSetting("cam_channel" , this.getCamCh());
            setSetting("cam_auth" , this.getCamAuth());
        }

        /**
         * Writes the JSON text, then pushes the same values and the token to the base class.
         * Returns true only when the write succeeded; if opening the file throws, none of the
         * setSetting calls run.
         */
        public boolean saveSetting() {
            boolean res = false;
            FileWriter filewriter = null;
            File file = new File(mConfFilePath);

            try {
                filewriter = new FileWriter(file);
                BufferedWriter bw = new BufferedWriter(filewriter);
                PrintWriter pw = new PrintWriter(bw);
                pw.write(this.mSetting.toString());
                pw.close();

                setSetting("video_standard" , this.getCamStandard().compareTo("NTSC") == 0 ? "0" : "1");
                setSetting("video_reso" , this.getCamReso().compareTo("1080i") == 0 ? "1" : "0");
                setSetting("cam_name" , this.getCamName());
                setSetting("cam_channel" , this.getCamCh());
                setSetting("cam_auth" , this.getCamAuth());
                if(this.getToken() != "") {
                    setAuthToken(this.getToken());
                }
                res = true;
            } catch (IOException e) {

            }
            return res;
        }

        /**
         * Compares with the off level, so 1.0 reads as high and 0.1 or the initial 0.01 as low.
         */
        public boolean isBacklightHigh() {
            return (mBackLight > mBackLightOff) ? true : false;
        }

        public boolean isFlashOn() {
            return mLedLight;
        }

        /**
         * Brightness is applied through the window's layout attributes, which overrides the system
         * level only for this window.
         */
        public void setBacklightOn(boolean lightUp) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            mBackLight = lightUp ? mBackLightOn : mBackLightOff;
            lp.screenBrightness = mBackLight;
            getWindow().setAttributes(lp);
        }

        /**
         * Clears the flag without calling setTorchMode, so the next setFlashOn(true) after a
         * camera switch issues the torch call again.
         */
        public void resetFlashLight() {
            mLedLight = false;
        }

        /**
         * The torch is only touched when the requested state differs from the flag; enableControll
         * then redraws the flash button.
         */
        public void setFlashOn(boolean on) {
            if(mLedLight != on) {
                MainActivity.this.setTorchMode(on);
                mLedLight = on;
            }
            enableControll();
        }
    }

    /**
     * 0 or 1, toggled by the focus button; in mode 1 a tap on the overlay calls doCameraFocus(0).
     */
    private int mFocusMode = 0;

    /**
     * Product key held from setProductKey until onStcReigistStatus reports result 0, when it is
     * saved to the settings.
     */
    String mTmpKey = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Back with no popup open ends the process outright; with a popup open the key goes to the
        // default handling, which leads to onBackPressed closing the top popup.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPopup.size() == 0) {
                android.os.Process.killProcess(android.os.Process.myPid());
                res = true;
            }
        }
        if(!res) res = super.onKeyDown(keyCode, event);

        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title bar must be removed before any content is added, so this precedes
        // super.onCreate; _self is set there too so getInstance already works during the base
        // class's creation.
        requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
        _self = this;
        super.onCreate(savedInstanceState);

        updateDeviceNavibar();
        setPreviewMode(1);
 
        mHandler = new Handler();
        // Reposted by updateStatus every 500 ms while not idle; it calls enableControll, which
        // calls updateStatus again, forming the status polling loop.
        mStatusUpdater = new Runnable() {
            @Override
            public void run() {
                enableControll();
            }
        } ;

        // The preview is added first and the overlay after it with the same full-size parameters,
        // so the overlay's controls draw above the video.
        ViewGroup.LayoutParams prm = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addPreview(prm);

        RelativeLayout ln = (RelativeLayout) ((LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_main, null);
        addContentView(ln, prm);

        mBtnLive = ((ImageButton) findViewById(R.id.btn_live));
        mBtnInOut = ((ImageButton) findViewById(R.id.btn_inout));
        mBtnConfig = ((ImageButton) findViewById(R.id.btn_config));
        mBtnAddr = ((ImageButton) findViewById(R.id.btn_addr));
        mBtnFile = ((ImageButton) findViewById(R.id.btn_file));
        mBtnBackLight = ((ImageButton) findViewById(R.id.btn_backlight));
        mBtnFlash = ((ImageButton) findViewById(R.id.btn_flash));
        mBtnLock = ((ImageButton) findViewById(R.id.btn_lock));
        mBtnFocus = ((ImageButton) findViewById(R.id.btn_focus));
        mTxtAddr = ((TextView) findViewById(R.id.txt_addr));
        mTxtBR = ((TextView) findViewById(R.id.text_br));
        mTxtFR = ((TextView) findViewById(R.id.text_fr));
        mTxtTime = ((TextView) findViewById(R.id.text_time));
        mSeekbarZoom = ((SeekBar) findViewById(R.id.seekbar_zoom));
        mSeekbarZoom.setOnSeekBarChangeListener(null);
        mRecIcon = ((ImageView) findViewById(R.id.img_rec));
        mPrgWait = ((ProgressBar) findViewById(R.id.prg_wait));
        mFileCnt = ((TextView) findViewById(R.id.txt_file_cnt));
        mLeftPnl = ((LinearLayout) findViewById(R.id.pnl_left));
        mRightPnl = ((LinearLayout) findViewById(R.id.pnl_right));
        mTopPnl = ((LinearLayout) findViewById(R.id.pnl_top));
        mBottomPnl = ((LinearLayout) findViewById(R.id.pnl_bottom));

        mBtnLive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                liveButton_Click();
            }
        });
        mBtnInOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cameraChange_Click();
            }
        });
        mBtnConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                configButton_Click();
            }
        });
        mBtnAddr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addressButton_Click();
            }
        });
        mBtnFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fileButton_Click();
            }
        });
        mBtnBackLight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSetting.setBacklightOn(!mSetting.isBacklightHigh());
                enableControll();
            }
        });

        mBtnFlash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSetting.setFlashOn(!mSetting.isFlashOn());
            }
        });

        // A click only locks; unlocking takes a long press. When unlocked the long press returns
        // false, so the event is not consumed and the click that follows locks the UI.
        mBtnLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!mUILock) {
                    mUILock = true;
                }
                enableControll();
            }
        });
        mBtnLock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean res = false;
                if (mUILock) {
                    mUILock = false;
                    enableControll();
                    res = true;
                }
                return res;
            }
        });
        mBtnFocus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mFocusMode == 0) {
                    mFocusMode = 1;
                } else {
                    mFocusMode = 0;
                }
                setCameraFocusMode(mFocusMode);
                enableControll();
            }
        });
        // Tap-to-focus on the overlay is active only in focus mode 1 and while the UI is unlocked.
        ln.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((mFocusMode == 1) && !mUILock) {
                    doCameraFocus(0);
                }
            };
        });

        // The maximum of 300 applies until onCameraDeviceReady replaces it with the camera's own
        // maximum. Progress p is sent as zoom p + 100, and the toast shows (p + 100) / 100, e.g. p
        // = 150 sends 250 and shows "x2.50", while p = 0 shows "x1.00".
        mSeekbarZoom.setMax(300);
        mSeekbarZoom.setProgress(0);
        mSeekbarZoom.setAlpha(0.5f);

        mSeekbarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setCameraZoom(progress + 100);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekbarZoom.setAlpha(0.9f);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double z = 1.0;
                if (seekBar.getProgress() > 0) z = (seekBar.getProgress() + 100) / 100.0;
                Toast.makeText(_self, String.format("x%.02f", z), Toast.LENGTH_SHORT).show();
                mSeekbarZoom.setAlpha(0.5f);
            }
        });

        settingListAdapter = new SettingListAdapter(this);
        addressListAdapter = new AddressListAdapter(this);
        logListAdapter = new LogListAdapter(this);
        // Runs while mSetting is still null; enableControllIn skips its setting-dependent part in
        // that case and initApp fills mSetting next.
        enableControllIn(false);

        this.initApp();
        // The backlight always starts high on creation, and the address label and file counter are
        // filled from the just-loaded data before the first full control refresh.
        mSetting.setBacklightOn(true);
        mBtnBackLight.setSelected(true);
        updateSelectAddress();
        updateFileCount();

        enableControll();
    }

    /**
     * Posts to mHandler, which was created in onCreate on the main thread, so callers on any
     * thread can use it. A bar registered through setProgress takes precedence over the activity's
     * own spinner; nothing happens before onCreate has bound mPrgWait.
     */
    public void waitStart() {
        if (mPrgWait != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPrgWait2 != null) {
                        mPrgWait2.setVisibility(View.VISIBLE);
                        mPrgWait2.bringToFront();
                    } else {
                        mPrgWait.setVisibility(View.VISIBLE);
                        mPrgWait.bringToFront();
                    }
                }
            });
        }
    }

    /**
     * Lets a popup supply its own spinner for waitStart and waitStop; passing null restores the
     * activity's spinner.
     */
    public void setProgress(ProgressBar prg) {
        mPrgWait2 = prg;
    }

    public void waitStop() {
        if (mPrgWait != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPrgWait2 != null) {
                        mPrgWait2.setVisibility(View.GONE);
                    } else {
                        mPrgWait.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Sizes the four side panels to the bars left around the preview when it is scaled to the
     * window's visible height, or to its width if the scaled width would not fit. Example: capture
     * 1920x1080, mStcHeight 1080 and a 2000x1000 frame give p1 = 1 and p2 = 0.926, so ww is about
     * 1778 and hh 1000; the side panels get (2000 - 1778) / 2 = 111 px and the top and bottom
     * panels 0.
     */
    public void updateSidePanel() {

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        float cw = getCaptureWidth();
        float cy = getCaptureHeight();
        float sy = this.mStcHeight;
        float p1 = cy / sy;
        float p2 = rect.height() / cy;
        float ww = cw * p1 * p2;
        float hh = cy * p1 * p2;
        if(ww > rect.width()) {
            ww = rect.width();
            p2 = ww / cw;
            hh = cy * p1 * p2;
        }
        // The difference is cast to int before halving, and negative results are clamped to 0.
        int w = (int)(rect.width() - ww) / 2;
        int h = (int)(rect.height() - hh) / 2;
        if(w < 0) w = 0;
        if(h < 0) h = 0;

        RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams) mLeftPnl.getLayoutParams();
        prm.width = w;
        mLeftPnl.setLayoutParams(prm);

        prm = (RelativeLayout.LayoutParams) mRightPnl.getLayoutParams();
        prm.width = w;
        mRightPnl.setLayoutParams(prm);

        prm = (RelativeLayout.LayoutParams) mTopPnl.getLayoutParams();
        prm.height = h;
        mTopPnl.setLayoutParams(prm);

        prm = (RelativeLayout.LayoutParams) mBottomPnl.getLayoutParams();
        prm.height = h;
        mBottomPnl.setLayoutParams(prm);

    }

    /**
     * The settings file is AMLCONF/stcconf.dat under external storage, and the directory is
     * created when missing; with storage not mounted the path stays "" and loadSetting uses
     * defaults. AddressContent is then rebuilt from the loaded "view_addr" entries so the address
     * list matches the file.
     */
    private void initApp() {
        if (isExternalStorageWritable()) {
            mConfFilePath = Environment.getExternalStorageDirectory().getPath() + "/AMLCONF";
            File fcd = new File(mConfFilePath);
            if(!fcd.exists()) {
                fcd.mkdir();
            }
            this.mConfFilePath = this.mConfFilePath + "/stcconf.dat";
        }

        this.mSetting = new AppSetting();
        this.mSetting.loadSetting();

        AddressContent.clear();
        int num = this.mSetting.getAddressCount();
        for(int i = 0 ; i < num ; i++) {
            AddressContent.addItem(mSetting.getAddressItem(i));
        }
    }

    /**
     * Logging goes to MyReports under external storage and starts only when the directory exists
     * or mkdir succeeds; onResume starts it and onPause stops it.
     */
    private void stcLogStart() {
        if (isExternalStorageWritable()) {
            mLogDir = Environment.getExternalStorageDirectory().getPath() + "/MyReports";
            File fd = new File(mLogDir);
            boolean out = true;
            if(!fd.exists()) {
                out = fd.mkdir();
            }
            if(out) {
                logStart(mLogDir);
            }
        }
    }

    private void stcLogStop() {
        logStop();
    }

    /**
     * Shows the selected address, or the placeholder string when none is selected.
     */
    public void updateSelectAddress() {
        if(mSetting.mSelectedViewAddr != "" ) {
            mTxtAddr.setText(mSetting.mSelectedViewAddr);
        } else {
            mTxtAddr.setText(getString(R.string.label_noselect));
        }
    }

    /**
     * Applies the camera's zoom limit, ends the camera-switch wait set by cameraChange_Click, and
     * hides the spinner. The preview is sized to the overlay and placed so its bottom meets the
     * bottom of the visible frame: a 1000 px frame with a 950 px overlay gives y = 50.
     * enableControll is posted to run on the main thread.
     */
    @Override
    public void onCameraDeviceReady() {
        super.onCameraDeviceReady();
        mSeekbarZoom.setMax(getCameraMaxZoom());
        mCameraWait = false;
        waitStop();

        RelativeLayout ln = (RelativeLayout) findViewById(R.id.activity_main);
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        int previewWidth = ln.getWidth();
        int previewHeight = ln.getHeight();
        int previewX = 0;
        int previewY = rect.height() - previewHeight;

        setPreviewPosition(previewX, previewY);
        setPreviewSize(previewWidth, previewHeight);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                enableControll();
            }
        });

    }

    /**
     * True only for a concrete, non-interface class that implements intrfc; used to decide whether
     * the popup uncovered by a close can be told to refresh.
     */
    public boolean isImplemented( Class<?> clazz , Class<?> intrfc ) {
        return clazz != null
                && intrfc != null
                && !clazz.isInterface()
                && intrfc.isAssignableFrom( clazz )
                && !Modifier.isAbstract( clazz.getModifiers() ) ;
    }

    /**
     * Requires a non-empty mPopup. Closing the transfer list while files are queued first asks for
     * confirmation; otherwise the top popup closes at once.
     */
    public void popPopupFragment() {
        int idx = mPopup.size() -  1;
        if((mPopup.get(idx) instanceof TransferItemFragment) && TransferContent.getItemCount() > 0) {
            showMessage(getString(R.string.msg_backlive), "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popPopupFragmentIn();
                }
            }, getString(R.string.btn_cancel), null);
        } else {
            popPopupFragmentIn();
        }
    }
    /**
     * Removes the top popup. When that empties the stack, settings are saved, the address label
     * and file count refreshed, and any session that is not idle is stopped with the spinner
     * shown. Otherwise the newly exposed popup gets updateData when it implements
     * PopupFragmentImp.
     */
    public void popPopupFragmentIn() {
        if (this.mPopup.size() > 0) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            int idx = mPopup.size() - 1;

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            Fragment frg = mPopup.get(idx);

            transaction.hide(frg);

            transaction.remove(frg);
            transaction.commit();

            mPopup.remove(mPopup.size() - 1);
            if (this.mPopup.size() == 0) {
                mSetting.saveSetting();
                updateSelectAddress();
                updateFileCount();

                if(this.mStcStatus != STC_STATUS_IDLE) {
                    doLiveStop();
                    waitStart();
                }

            } else {
                if (isImplemented(mPopup.get(mPopup.size() - 1).getClass(), PopupFragmentImp.class)) {
                    PopupFragmentImp imp = (PopupFragmentImp) mPopup.get(mPopup.size() - 1);
                    imp.updateData();
                }
            }
        }
        enableControll();
    }

    /**
     * Finds the row for the key being edited, shows the new value there, and clears the key so a
     * second call changes nothing.
     */
    public void updateSettingList(String value) {
        if(this.mEditSettingItem != "") {
            int index = SettingContent.getItemPosition(mEditSettingItem);
            if(index >= 0 ) {
                settingItemFragment.updateToRecyclerView(index, value);
            }
            mEditSettingItem = "";
        }
    }

    public void setBackkeyLock(boolean lock) {
        this.mBackkeyLock = lock;
    }

    @Override
    public void onBackPressed() {
        // While locked the back key is ignored entirely; otherwise it closes the top popup, or
        // falls to the default behaviour when none is open.
        if(!mBackkeyLock) {
            if (this.mPopup.size() > 0) {
                popPopupFragment();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateDeviceNavibar();
        stcLogStart();
        traceLog("STC Application Stataus Changed: Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
 
        // Records the backlight and flash states at pause; logging is stopped after the pause is
        // traced so that line is still written.
        if(mSetting != null) {
            this.mResumeBacklight = mSetting.isBacklightHigh();
            this.mResumeFlash = mSetting.isFlashOn();
        }
        traceLog("STC Application Stataus Changed: Pause");
        stcLogStop();
   }

    /**
     * With a null okLister only the negative button is shown, so callers pass "" for okBtn and the
     * visible label, e.g. "OK", as cancelBtn.
     */
    public void showMessage(String msg , String okBtn ,  DialogInterface.OnClickListener okLister ,
                            String cancelBtn , DialogInterface.OnClickListener cancelListener ) {
        if(okLister != null) {
            new AlertDialog.Builder(this).setMessage(msg)
                    .setPositiveButton(okBtn, okLister)
                    .setNegativeButton(cancelBtn, cancelListener)
                    .show();
        } else {
            new AlertDialog.Builder(this).setMessage(msg)
                    .setNegativeButton(cancelBtn, cancelListener)
                    .show();
        }
    }

    /**
     * Registers a popup on the stack and remembers the transfer list for progress updates;
     * enableControll is skipped until onCreate has bound the views it uses.
     */
    public void addFragment(Fragment fragment) {
        mPopup.add(fragment);
        if (fragment instanceof TransferItemFragment)
            transferItemFragment = (TransferItemFragment)fragment;

        if (mBtnLive != null) {
            enableControll();
        }
    }

    /**
     * While connected the button asks before disconnecting. Otherwise a selected address is
     * required, and without a license a trial prompt must be confirmed before doLiveStart runs.
     */
    protected void liveButton_Click() {
        if(mStcStatus == STC_STATUS_CONNECTED) {
            showMessage(getString(R.string.msg_disconnect),"OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doLiveStop();
                }
            }, "Cancel", null);
        } else {
            final String viewAddr = mSetting.mSelectedViewAddr;
            if(viewAddr.length() == 0) {
                showMessage(getString(R.string.msg_noaddr), "", null,
                        "OK", null);
                return;
            }

            if(!mSetting.mHasLicense) {
                showMessage(getString(R.string.msg_trial), "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doLiveStart();
                    }
                }, "Cancel", null);
                return;
            }
            doLiveStart();
        }
        enableControll();
    }
 
    public void setProductKey(String key) {
        mTmpKey = key;
    }

    /**
     * Each start uses the address selected at call time as the task parameter.
     */
    public void doLiveStart() {
        if (mLiveTask != null) {
            mLiveTask.cancel(true);
        }
        mLiveTask = new LiveTask();
        mLiveTask.execute(mSetting.mSelectedViewAddr);
    }

    public void doFileTransferStart() {
        if (mFileTask != null) {
            mFileTask.cancel(true);
        }
        mFileTask = new FileTransferTask();
        mFileTask.execute(mSetting.mSelectedViewAddr);
    }

    public void doLiveStop() {
        if (mStopTask != null) {
            mStopTask.cancel(true);
        }
        mStopTask = new StopTask();
        mStopTask.execute(mSetting.mSelectedViewAddr);
    }

    /**
     * Switches between camera 0 and 1 with the current capture size and frame rate, resetting zoom
     * and the flash flag first. A return of 0 sets mCameraWait, which keeps controls disabled
     * until onCameraDeviceReady.
     */
    protected void cameraChange_Click() {
        int camera = mCamera;
        if (camera == 0) {
            camera = 1;
        } else {
            camera = 0;
        }
        mSeekbarZoom.setProgress(0);
        mSetting.resetFlashLight();
        int ret = setCaptureConfig(mStcWidth, mStcHeight, camera, mCaptureFR);
        if (ret == 0) {
            mCameraWait = true;
        }
        enableControll();
    }


    /**
     * Opens only from the main view, and refreshes AddressContent so the list shows the saved
     * entries.
     */
    protected void addressButton_Click() {
        if (mPopup.size() <= 0) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.add(R.id.activity_main, this.addressItemFragment);
 
            transaction.commit();

            this.updateAddressListItem();
            this.enableControll();

        }
    }

    /**
     * Without a license only a message is shown; the menu requires one.
     */
    protected void fileButton_Click() {
        if (mPopup.size() <= 0) {
            if(!mSetting.mHasLicense) {
                showMessage(getString(R.string.msg_nolicense) , "" , null
                        , "OK" , null);
            } else {
                // file type 1 = video, 2 = image
                new AlertDialog.Builder(this)
                        .setItems(getResources().getStringArray(R.array.menu_transfer1),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Items 0 and 1 capture a new video or photo, 2 and 3 pick
                                        // an existing video or image, and anything else opens the
                                        // transfer list.
                                        switch (i) {
                                            case 0:
                                                addFileFromCamera(1);
                                                break;
                                            case 1:
                                                addFileFromCamera(2);
                                                break;
                                            case 2:
                                                addFile(1);
                                                break;
                                            case 3:
                                                addFile(2);
                                                break;
                                            case 4:
                                            default:
                                                showFileTransList();
                                                break;
                                        }
                                    }
                                }).show();
                this.enableControll();
            }
        }
    }

    /**
     * Does nothing while any popup is open.
     */
    private void showFileTransList() {
        if (mPopup.size() <= 0) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.activity_main, new TransferItemFragment());
            transaction.commit();
        }
    }

    /**
     * Turns null into "" so every row gets a non-null value.
     */
    String getItemValue(String v) {
        return (v == null || v == "") ? "" : v;
    }

    public void updateAddressListItem() {
        AddressContent.clear();
        for(int i = 0 ; i < this.mSetting.getAddressCount() ; i++) {
            AddressContent.addItem(this.mSetting.getAddressItem(i));
        }
    }

    /**
     * Rebuilds the settings rows in display order. Video standard and resolution carry code-label
     * pairs, while the stored values are the labels such as "NTSC" or "1080i" that updateSattings
     * later turns into codes.
     */
    public void updateSettingListItem() {
        SettingContent.clear();

        SettingContent.addItem(new SettingContent.SettingItem(
                "cam_auth" , getString(R.string.setting_cam_auth), getItemValue(mSetting.getCamAuth()), false));
        SettingContent.addItem(new SettingContent.SettingItem(
                "cam_name" , getString(R.string.setting_cam_name), getItemValue(mSetting.getCamName()), false));
        SettingContent.addItem(new SettingContent.SettingItem(
                "cam_channel" , getString(R.string.setting_cam_ch), getItemValue(mSetting.getCamCh()), false));
        SettingContent.addItem(new SettingContent.SettingItem(
                "License" , getString(R.string.setting_license), getItemValue(mSetting.getProductKey()), true));
        SettingContent.addItem(new SettingContent.SettingItem(
                "video_standard" , getString(R.string.setting_video_standard), getItemValue(mSetting.getCamStandard()), "0" , "NTSC" , "1" , "PAL", false));
        SettingContent.addItem(new SettingContent.SettingItem(
                "video_reso" , getString(R.string.setting_video_reso), getItemValue(mSetting.getCamReso()), "0" , "720p" , "1" , "1080i", false));
        SettingContent.addItem(new SettingContent.SettingItem(
                "Log" , getString(R.string.setting_log), "", false));
    }


    /**
     * Rows are rebuilt before the fragment is added, so it shows the current settings.
     */
    protected void configButton_Click() {
        if (mPopup.size() <= 0) {
            updateSettingListItem();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.add(R.id.activity_main, settingItemFragment);
            transaction.commit();

            this.enableControll();

        }
    }

    /**
     * The bitrate is in kbps and switches to Mbps above 1000: 2500 shows "2.50 Mbps", 800 shows
     * "800 kbps". The frame rate arrives in hundredths, so 2997 shows "29.97 fps". Connect time in
     * ms is split into hours, minutes and seconds: 3725000 gives 1, 2 and 5, shown as "01:02:05".
     */
    protected void updateStatus() {
        if(mStcStatus == STC_STATUS_CONNECTED) {
            int br = getBitrate();
            if(br > 1000) {
                mTxtBR.setText(String.format("%.2f Mbps" , br / 1000.0));
            } else {
                mTxtBR.setText(String.format("%d kbps" , br));
            }
            mTxtFR.setText(String.format("%.2f fps" , getFramerate() / 100.0));
            long ms = getConnectTime();
            int h = (int)(ms / (3600 * 1000));
            int m = (int)((ms - 3600 * 1000 * h) / 60000);
            int s = (int)((ms - 3600 * 1000 * h - 60000 * m) / 1000);

            mTxtTime.setText(String.format("%02d:%02d:%02d" , h , m , s));
        } else {

            mTxtBR.setText("- kbps");
            mTxtFR.setText("- fps");
            mTxtTime.setText("0:00:00");
        }
        // Keeps polling every 500 ms until the session returns to idle.
        if(mStcStatus != STC_STATUS_IDLE) {
            mHandler.postDelayed(this.mStatusUpdater , 500);
        }
    }

    protected void enableControll() {
        enableControllIn(true);
    }

    /**
     * Connecting and disconnecting disable every control; while connected, live, zoom, camera,
     * backlight, flash and focus stay usable but address, settings and file are disabled. The UI
     * lock and the camera-switch wait disable everything. The zoom bar is hidden whenever a popup
     * is open, and the status text is refreshed last.
     */
    protected void enableControllIn(boolean bEnable) {
        boolean bOnAir = false;

        updateDeviceNavibar();
        switch (mStcStatus) {
            case STC_STATUS_CONNECTING:
            case STC_STATUS_DISCONNECTING:
                bOnAir = true;
                bEnable = false;
                break;
            case STC_STATUS_CONNECTED:
                bOnAir = true;
                break;
        }

        mBtnLive.setSelected((mStcStatus == STC_STATUS_CONNECTED) );
        mRecIcon.setAlpha((mStcStatus == STC_STATUS_CONNECTED ? 1.0f : 0.0f));

        if(mUILock || mCameraWait) bEnable = false;

        mBtnAddr.setEnabled((bEnable && !bOnAir));
        mBtnConfig.setEnabled((bEnable && !bOnAir));
        mBtnFile.setEnabled((bEnable && !bOnAir));
        mBtnInOut.setEnabled(bEnable);
        mBtnLive.setEnabled(bEnable);
        mSeekbarZoom.setEnabled(bEnable);
        mBtnBackLight.setEnabled(bEnable);
        mBtnFlash.setEnabled((bEnable && !mCameraWait));
        mBtnFocus.setEnabled((bEnable && !mCameraWait));

        if(mSetting != null) {
            mBtnBackLight.setSelected(mSetting.isBacklightHigh());
            mBtnFlash.setSelected(mSetting.isFlashOn());
            mBtnFocus.setSelected((mFocusMode == 1 ? true : false));
        }
        mBtnLock.setSelected(mUILock);
        mSeekbarZoom.setVisibility((this.mPopup.size() == 0 ? View.VISIBLE : View.GONE));

        updateStatus();
    }

    /**
     * passed is in seconds and is multiplied to milliseconds for the formatter.
     */
    private String getTimeText(long passed) {
        df.setTimeZone(tz);

        String res = df.format(passed * 1000);
        return res;
    }

    public boolean isExternalStorageWritable() {
        boolean res = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            res = true;
        }
        return res;
    }

    /**
     * Result 0 stores the pending key and the token, updates the license row and closes the
     * license popup. Any other result shows the rejection message and re-enables the button of a
     * LicenseFragment on top; that runnable expects a popup to be open.
     */
    @Override
    public void onStcReigistStatus(int result , String authToken) {
        super.onStcReigistStatus(result , authToken);
        waitStop();

        switch(result) {
            case 0:
                setBackkeyLock(false);
                mSetting.setProductKey(mTmpKey);
                mSetting.setToken(authToken);
                updateSettingList(mTmpKey);
                popPopupFragment();
                return;
            case -6:
                showMessage(getString(R.string.msg_auth_reject) , "" , null
                        , "OK" , null);
                break;
            case -5:
                showMessage(getString(R.string.msg_auth_reject) , "" , null
                        , "OK" , null);
                break;
            default:
                showMessage(getString(R.string.msg_auth_reject) , "" , null
                        , "OK" , null);
                break;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Fragment frg = mPopup.get(mPopup.size() - 1);
                if(frg instanceof LicenseFragment) {
                        ((LicenseFragment)frg).enableButton(true);
                }
            }
        });
    }
 
    /**
     * Snapshot callbacks only toggle the spinner and refresh the controls.
     */
    @Override
    public void onStcSnapshotEnd(int result) {
        super.onStcSnapshotEnd(result);
        waitStop();
        enableControll();
    }

    @Override
    public void onStcSnapshotStart() {
        super.onStcSnapshotStart();
        waitStart();
        enableControll();
    }

    /**
     * When the transfer list is the top popup, the end of a session starts its transfer instead of
     * clearing the spinner.
     */
    @Override
    public void onStcLiveDisconnected(int result) {
        super.onStcLiveDisconnected(result);
        if (mPopup.size() > 0 && mPopup.get(mPopup.size() - 1) instanceof TransferItemFragment) {
            ((TransferItemFragment)mPopup.get(mPopup.size() - 1)).startTransfer();
        } else {
            waitStop();
            this.enableControll();
        }
    }

    @Override
    public void onStcLiveConnected() {
        super.onStcLiveConnected();
        waitStop();
        this.enableControll();
    }

    /**
     * The spinner is shown only on the main view; with a popup open the controls are just
     * refreshed.
     */
    @Override
    public void onStcLiveConnecting() {
        super.onStcLiveConnecting();
        if(mPopup.size() == 0) waitStart();
        this.enableControll();
    }

    @Override
    public void onStcLiveDisconnecting() {
        super.onStcLiveDisconnecting();
        if(mPopup.size() == 0) waitStart();
        this.enableControll();
    }

    @Override
    public SettingListAdapter getSettingListAdapter() {
        return settingListAdapter;
    }
    @Override
    public AddressListAdapter getAddressListAdapter() {
        return addressListAdapter;
    }
    @Override
    public TransferFileListAdapter getTransferFileListAdapter() {
        return fileListAdapter;
    }
    @Override
    public LogListAdapter getLogListAdapter() {
        return logListAdapter;
    }

    public boolean isStcStopped() {
        return (mStcStatus == STC_STATUS_IDLE) ? true : false;
    }

    /**
     * Returns 0 without doing anything when nothing is queued or the session is not idle, -1 when
     * no address is selected, and 0 after starting. The status is set to connecting before the
     * task starts, so controls disable at once and a repeat call fails the idle check.
     */
    public int startFileTrans(boolean bMsg) {
        int res = 0;
        if ((TransferContent.getItemCount() != 0) && this.isStcStopped()) {
            res = -1;
            String viewAddr = mSetting.mSelectedViewAddr;
            if (viewAddr.length() > 0) {
                mStcStatus = STC_STATUS_CONNECTING;
                enableControll();
                doFileTransferStart();
                res = 0;
            } else {
                if (bMsg) {
                    showMessage(getString(R.string.msg_noaddr), "", null,
                            "OK", null);
                }
            }
            this.enableControll();
        }
        return res;
    }

    /**
     * bSync stops on the calling thread through liveStop; otherwise StopTask waits and stops in
     * the background.
     */
    public void stopFileTrans(boolean bSync) {
        if(this.mStcStatus == STC_STATUS_CONNECTED) {
            if (bSync) {
                this.liveStop();
            } else {
                doLiveStop();
            }
        }
        this.enableControll();
    }

    /**
     * Request code 1; the MIME type limits the chooser to videos for type 1 and images otherwise.
     */
    public void addFile(int fileType) {
        Intent gallery_image_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if(fileType == 1) {
            gallery_image_intent.setType("video/*");
        } else {
            gallery_image_intent.setType("image/*");
        }
        startActivityForResult(Intent.createChooser(gallery_image_intent, ""), 1);
    }

    /**
     * Uses local time to the second, so two photos taken within one second get the same name.
     */
    private String getPhotoFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "STCCaptuer" + dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
    }

    /**
     * Video capture uses request code 2 with high quality (1) and a 3600 second limit. A photo
     * uses code 3 and is written to a file in the external cache directory through the
     * FileProvider; its path is kept in tmpTransPath until it is registered or deleted.
     */
    public void addFileFromCamera(int fileType) {
        if(fileType == 1) {
            Intent videocamera_intent = new Intent();
            videocamera_intent
                    .setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            videocamera_intent
                    .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            videocamera_intent
                    .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 3600);
            startActivityForResult(videocamera_intent,
                    2);
        } else {
            Intent camera_intent = new Intent();
            camera_intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            camera_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            File f =        new File(getExternalCacheDir(), getPhotoFileName());
            tmpTransPath = f.getAbsolutePath();
            camera_intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                            getApplicationContext(), "jp.co.zensavia.stc.ml.provider", f));
            startActivityForResult(camera_intent,
                    3);
        }
    }

    /**
     * The counter badge is hidden when the queue is empty.
     */
    void updateFileCount() {
        int fc = TransferContent.getItemCount();
        if(fc == 0) {
            mFileCnt.setVisibility(View.GONE);
        } else {
            String cnt = String.format("%d" , TransferContent.getItemCount());
            mFileCnt.setVisibility(View.VISIBLE);
            mFileCnt.setText(cnt);
        }
    }

    /**
     * targetTransPath is the file awaiting a comment; tmpTransPath is a captured photo that this
     * activity deletes unless it gets registered.
     */
    private String targetTransPath = "";
    private String tmpTransPath = "";

    // request codes: 1 = picked from storage, 2 = camera video, 3 = camera image
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Reads the file path from the DATA column of the picked item; any failure leaves
                // it null.
                targetTransPath = null;
                try {
                    String[] columns = { MediaStore.Files.FileColumns.DATA };
                    Cursor fileNameCursor = getContentResolver().query(
                            data.getData(), columns, null, null, null);
                    fileNameCursor.moveToFirst();
                    targetTransPath = fileNameCursor.getString(0);
                    fileNameCursor.close();
                } catch (Exception e) {

                }
            } else if (requestCode == 2) {
                if(data ==  null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                targetTransPath = getFilePathFromUri(this, uri);
            } else if (requestCode == 3) {
                targetTransPath = tmpTransPath;
            }
            // a pick that gives no file path has nothing to register
            if (targetTransPath == null) {
                return;
            }
            // The dialog cannot be dismissed without a button, so either OK registers the file or
            // Cancel deletes the temporary photo; returning here keeps the photo while the dialog
            // is open.
            try {
                final EditText editView = new EditText(this);
                editView.setText(mPreComment);
                new AlertDialog.Builder(this).setTitle(getString(R.string.title_comm))
                        .setView(editView).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mPreComment = editView.getText().toString();
                                registFile(targetTransPath , mPreComment);
                                // the registered photo now belongs to the transfer list
                                tmpTransPath = "";
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cleanupTmpFile();
                            }
                        }).show();
                return;
            }catch(Exception e) {

            }
        }
        // Reached for a non-OK result or a failed dialog, so a captured photo is not left in the
        // cache.
        cleanupTmpFile();
    }

    /**
     * Deletes the temporary photo if one is recorded and resets the path so a second call does
     * nothing.
     */
    private void cleanupTmpFile() {
        if(tmpTransPath != "") {
            File f = new File(tmpTransPath);
            if(f != null && f.exists()) {
                f.delete();
            }
            tmpTransPath = "";
        }
    }

    /**
     * Reads the DATA column of the first row of the query result.
     */
    private static String getFilePathFromUri(Context context, Uri uri){
        String filePath = "";
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        filePath = cursor.getString(index);
        cursor.close();
        return filePath;
    }

    /**
     * The display name is the text after the last "/", or the whole path when there is none, and
     * id -1 marks the item as not yet registered with the transfer engine. With no popup the
     * transfer list opens; otherwise the top popup must be a TransferItemFragment and is told
     * about the last index.
     */
    private void registFile(String path , String comm) {
        int res = 0;

        int n = path.lastIndexOf("/");
        TransferContent.addItem(new TransferContent.TransferItem(-1,
                path.substring(n+1), path , comm));

        if (mPopup.size() == 0) {
            showFileTransList();
        } else {
            TransferItemFragment fg = (TransferItemFragment)mPopup.get(mPopup.size() - 1);
            fg.addNotify(TransferContent.getItemCount() - 1);
        }

        if (res < 0) {
            cleanupTmpFile();
        }
        this.enableControll();
    }

    public void updateDeviceNavibar() {
    }

    /**
     * Forwards progress only once a transfer list has been added.
     */
    @Override
    public void onStcFileTransferStateChange(int fileNo, int progress) {
        if (transferItemFragment != null) transferItemFragment.updateToRecyclerView(fileNo, progress);
    }

    /**
     * Unless cancelled or already connected, pushes settings, registers every queued file in
     * order, and starts the transfer to the address parameter. An item with a positive id is
     * cancelled first so it is not registered twice. Registration stops at the first negative
     * result and no transfer starts; the id map is rebuilt either way. A negative result is
     * reported as "disconnected" after the task.
     */
    class FileTransferTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {

            int res = -1;
            while (!isCancelled() && mStcStatus == STC_STATUS_DISCONNECTING && mStcStatus == STC_STATUS_CONNECTING) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
            }
            if (!isCancelled() && mStcStatus != STC_STATUS_CONNECTED) {
                mSetting.updateSattings();

                for (int i = 0; i < TransferContent.getItemCount(); i++) {
                    TransferContent.TransferItem item = TransferContent.getItemIndex(i);
                    if (item.id > 0) {
                        fileTransferCancel(item.id);
                        item.id = -1;
                    }
                    res = fileTransferRegist(item.value, item.comm);
                    if (res < 0) break;
                    item.id = res;
                }

                TransferContent.rebuildIdMap();
                if (res >= 0) res = fileTransferStart(strings[0]);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result < 0) {
                mHandler.post(new StcStatusPush("disconnected", result));
            }
            enableControll();
        }

    }

    /**
     * Polls every 300 ms while connecting or disconnecting, then calls liveStop unless the session
     * is idle. A cancelled task or an idle session returns -1, which also posts a "disconnected"
     * status.
     */
    class StopTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {

            int res = -1;
            while(!isCancelled() && (mStcStatus == STC_STATUS_DISCONNECTING || mStcStatus == STC_STATUS_CONNECTING)) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
            }
            if(!isCancelled() && mStcStatus != STC_STATUS_IDLE) {
                res = liveStop();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if(result < 0) {
                mHandler.post(new StcStatusPush("disconnected", result));
            }
            enableControll();
        }

    }
 
    /**
     * Polls every 300 ms while connecting or disconnecting, then pushes settings and calls
     * liveStart unless already connected. -1 from cancellation or an existing connection, like a
     * failed start, posts a "disconnected" status on the main thread.
     */
    class LiveTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {

            int res = -1;
            while(!isCancelled() && (mStcStatus == STC_STATUS_DISCONNECTING || mStcStatus == STC_STATUS_CONNECTING)) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
            }
            if(!isCancelled() && mStcStatus != STC_STATUS_CONNECTED) {
                mSetting.updateSattings();
                res = liveStart(strings[0]);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if(result < 0) {
                mHandler.post(new StcStatusPush("disconnected", result));
            }
            enableControll();
        }

    }
 
}
