/*
 * Edits one setting, named by the "item" argument and prefilled from "value". The title comes from
 * the item name, and "cam_auth" switches the field to masked password input. Each text change
 * reruns enableButton, which enables Save only when the text passes the rules for that item. Save
 * writes the value through MainActivity's mSetting; on a 0 result it refreshes the settings list
 * and closes the popup.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

//************************************************************************************
/**
 * 設定項目編集画面
 */
//************************************************************************************
public class SettingEditFragment extends FragmentBase implements PopupFragmentImp {
    Button mSave = null;
    EditText mEdtValue = null;
    TextView mTxtTitle = null;
    /**
     * Starts as "" and is set from the "item" argument in onViewCreated; enableButton branches on
     * it.
     */
    String mItemName = "";

    /**
     * コンストラクタ
     */
    public SettingEditFragment() {
    }

    /**
     * フラグメント生成
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private int containerWidth;
    /**
     * ビュー生成
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Slide distance for onCreateAnimator, taken from the parent's current width.
        containerWidth = container.getWidth();

        return inflater.inflate(R.layout.setting_edit, container, false);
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
            // "item" is required, since it is compared with compareTo right away.
            String item = bundle.getString("item");
            String val = bundle.getString("value");

            String lbl = "";
            mItemName = item;
            // TITLE
            if (item.compareTo("cam_auth") == 0)   lbl = obj.getString(R.string.setting_cam_auth);
            else if (item.compareTo("cam_channel") == 0) lbl = obj.getString(R.string.setting_cam_ch);
            else if (item.compareTo("cam_name") == 0) lbl = obj.getString(R.string.setting_cam_name);
            // A missing value shows as an empty field instead of null.
            if (null == val)  val = "";

            mTxtTitle = (TextView)view.findViewById(R.id.txt_setting_title);
            mTxtTitle.setText(lbl);
            // VALUE
            mEdtValue = (EditText)view.findViewById(R.id.edt_item_value);
            if (item.compareTo("cam_auth") == 0) {
                // The password variation masks the typed characters for the auth setting.
                mEdtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            mEdtValue.setText(val);
            mEdtValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }
                //入力中の処理
                @Override
                public void afterTextChanged(Editable editable) {
                    // 有効／無効
                    enableButton();
                }
            });

            // SAVEボタン
            mSave = (Button)view.findViewById(R.id.btn_save);
            mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveData();
                }
            });
            // Backボタン
            Button back = (Button)view.findViewById(R.id.btn_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().popPopupFragment();
                }
            });
        }

        // Runs once after setup so Save reflects the prefilled value before any edit.
        enableButton();
    }
    /**
     * アニメーション
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Same slide scheme as the other popups: on open, enter from the right and leave to the
        // left; on close, the reverse.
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
        // Hides the keyboard opened for the value field when this screen pauses.
        imm.hideSoftInputFromWindow(mEdtValue.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Any nonzero result from setSettingString leaves the popup open with no message shown.
     */
    private void saveData() {
        MainActivity obj = MainActivity.getInstance();
        int res = obj.mSetting.setSettingString(mItemName, mEdtValue.getText().toString());
        if (res == 0) {
            obj.updateSettingList(mEdtValue.getText().toString());
            // OKで閉じる
            obj.popPopupFragment();
        }
    }

    @Override
    public void updateData() {
    }

    /**
     * For cam_channel, Save is enabled only for exactly "0" to "4", so "" , "5" and "01" disable
     * it. For other items, empty text is allowed and more than 15 chars disables Save. matches()
     * tests the whole string against a single-character class, so only a text made of one listed
     * symbol, such as "#", disables it, while "a#" does not.
     */
    void enableButton() {
        boolean isEnable = true;
        // 長さチェック
        if (mEdtValue.getText().length() == 0) {
            if (mItemName.compareTo("cam_channel") == 0) {
                isEnable = false;
            }
        } else {
            String text = mEdtValue.getText().toString();
            if (mItemName.compareTo("cam_channel") == 0) {
                if (text.compareTo("0") != 0 && text.compareTo("1") != 0 && text.compareTo("2") != 0
                        && text.compareTo("3") != 0 && text.compareTo("4") != 0) {
                    isEnable = false;
                }
            }
            else {
                String ch = "[!\\#$%&'@\\[\\]{}|^~=;:_?<>,/*.]";
                if (text.length() > 15) {
                    isEnable = false;
                } else if (text.matches(ch)) {
                    isEnable = false;
                }
            }
        }
        mSave.setEnabled(isEnable);
    }
}
