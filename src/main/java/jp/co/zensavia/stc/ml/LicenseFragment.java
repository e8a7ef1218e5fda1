/*
 * A popup screen where the user enters a product key for license registration. onCreateView
 * records the container width before inflating the layout, and onCreateAnimator uses that width as
 * the horizontal slide distance. onViewCreated binds the widgets, prefills the key from the
 * "value" argument and hands the progress bar to MainActivity. Tapping register sends the device's
 * ANDROID_ID and the typed key to MainActivity.registLicense. A zero result stores the key, calls
 * waitStart, disables both buttons and locks the back key; any other result only shows an error
 * dialog.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

//************************************************************************************
/**
 * ライセンス登録画面
 */
//************************************************************************************
public class LicenseFragment extends FragmentBase implements PopupFragmentImp {
    /**
     * These widget fields are assigned only in onViewCreated, and only when
     * MainActivity.getInstance() is non-null; onPause, registButton_Click and enableButton
     * dereference them and so rely on that having happened.
     */
    Button mBtnSave = null;
    Button mBtnBack = null;
    EditText mEdtKey = null;
    ProgressBar mLoading = null;

    /**
     * コンストラクタ
     */
    public LicenseFragment() {
    }

    /**
     * フラグメント生成
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Parent width in pixels, used by onCreateAnimator as the slide distance; it stays 0 until
     * onCreateView runs.
     */
    private int containerWidth;
    /**
     * ビュー生成
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The width is read at inflation time, so this needs a non-null container that has already
        // been laid out.
        containerWidth = container.getWidth();

        return inflater.inflate(R.layout.regist_license, container, false);
    }

    /**
     * メイン画面ビュー生成
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity obj = MainActivity.getInstance();
        if (null != obj) {
            Bundle bundle = getArguments();
            // The "value" argument is optional; when it is absent the key field keeps whatever
            // text the layout gives it.
            String val = bundle.getString("value");

            mBtnSave = (Button)view.findViewById(R.id.btn_regist);
            mBtnBack = (Button)view.findViewById(R.id.btn_back);
            mEdtKey = (EditText)view.findViewById(R.id.edt_key);
            mLoading = (ProgressBar) view.findViewById(R.id.prg_license);

            // 非表示
            mLoading.setVisibility(View.GONE);
            // プログレス設定
            MainActivity.getInstance().setProgress(mLoading);

            if (null != val) {
                mEdtKey.setText(val);
            }

            // ボタンイベント
            mBtnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registButton_Click();
                }
            });
            mBtnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().popPopupFragment();
                }
            });


        }

    }
    /**
     * Opening a screen slides the entering view in from the right (x from containerWidth to 0) and
     * the leaving view out to the left; closing mirrors this. With a 1080 px container, an
     * entering view on open animates x from 1080 to 0. Any other transit falls back to the default
     * animator.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator ani = null;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter == true) {
                ani = ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
            }
            else {
                ani = ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter == true) {
                ani = ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
            }
            else {
                ani = ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
            }
        }
        else {
            ani = super.onCreateAnimator(transit, enter, nextAnim);
        }
        return(ani);
    }

    /**
     * ポーズ
     */
    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard opened for the key field, so it does not stay on screen after
        // this popup leaves or is covered.
        imm.hideSoftInputFromWindow(mEdtKey.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs the registration: hide the keyboard, register the key against this device's ANDROID_ID,
     * then branch on the result code.
     */
    public void registButton_Click() {
        MainActivity obj = MainActivity.getInstance();
        InputMethodManager imm = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtKey.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // ライセンス登録
        String devid = Settings.Secure.getString(obj.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A result of 0 means success. Any other value shows the product-key error dialog and
        // leaves the buttons enabled so the user can correct the key and try again.
        int res = obj.registLicense(devid, mEdtKey.getText().toString());
        if (res != 0) {
            new android.app.AlertDialog.Builder(obj)
                .setMessage(getString(R.string.msg_productkey_err))
                .setNegativeButton("OK", null)
                .show();
        } else {
            // The key is read from the field a second time, so the stored value is the same text
            // that was registered.
            obj.setProductKey(mEdtKey.getText().toString());
            obj.waitStart();

            // ボタン無効
            enableButton(false);
        }
    }

    /**
     * Keeps the two buttons and the back-key lock in step: en=true enables both buttons and
     * releases the lock, and en=false disables them and sets the lock.
     */
    public void enableButton(boolean en) {
        // 戻る・保存ボタン
        mBtnBack.setEnabled(en);
        mBtnSave.setEnabled(en);
        // バックキーロック
        MainActivity.getInstance().setBackkeyLock(!en);
    }

    /**
     * No refresh is needed for this screen, so the PopupFragmentImp hook is empty.
     */
    @Override
    public void updateData() {
    }
}
