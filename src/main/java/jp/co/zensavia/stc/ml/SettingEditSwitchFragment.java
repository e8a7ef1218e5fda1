/*
 * Edits a setting that has exactly two choices, shown as a pair of radio buttons. The caller
 * supplies the setting key, its current value and the two choice labels as arguments.
 * onViewCreated picks the title from the key and preselects the button whose label equals the
 * current value. Saving writes the chosen label text, not value1 or value2, through the activity's
 * setting store, and closes the popup only when the store reports 0. The view slides sideways by
 * the container width captured in onCreateView.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SettingEditSwitchFragment extends FragmentBase implements PopupFragmentImp {
    private int containerWidth;

    TextView mTxtTitle = null;
    RadioButton mRadio1 = null;
    RadioButton mRadio2 = null;
    RadioGroup  mSelectGrp = null;

    String      mItem = "";
    String      mValue = "";

    String      mValue1 = "";
    String      mValue2 = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Captured here for onCreateAnimator, which runs later and slides the view by this many
        // pixels.
        containerWidth = container.getWidth();

        View view = inflater.inflate(R.layout.setting_edit_switch, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity obj = MainActivity.getInstance();
        // Without the activity instance the views are left unlabelled and the buttons unwired.
        if (obj == null) return;

        Bundle args = getArguments();
        mItem = args.getString("item");
        mValue = args.getString("value");
        mValue1 = args.getString("value1");
        mValue2 = args.getString("value2");


        String  lbl = "";

        // Only these two keys get a title; any other key leaves the title empty.
        if (mItem.compareTo("video_standard") == 0) {
            lbl = obj.getString(R.string.setting_video_standard);
        }
        else if (mItem.compareTo("video_reso") == 0) {
            lbl = obj.getString(R.string.setting_video_reso);
        }

        // A missing value becomes empty so that the compareTo below can run on it.
        if (mValue == null) {
            mValue = "";
        }

        mTxtTitle = view.findViewById(R.id.txt_setting_title);
        mTxtTitle.setText(lbl);

        mSelectGrp = view.findViewById(R.id.rd_setting_switch);
        mRadio1 = view.findViewById(R.id.rd_select1);
        mRadio2 = view.findViewById(R.id.rd_select2);

        mRadio1.setText(args.getString("value1Lbl"));
        mRadio2.setText(args.getString("value2Lbl"));

        // The stored value is compared with the labels, which matches what saveData writes; any
        // value other than the first label selects the second button.
        mSelectGrp.check(mValue.compareTo(args.getString("value1Lbl")) == 0 ? R.id.rd_select1 : R.id.rd_select2);

        Button save = view.findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveData();
            }
        });

        Button back = view.findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().popPopupFragment();
            }
        });
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // With a 1080-pixel container, opening this popup slides it from x=1080 to 0, and another
        // popup opening over it pushes it to x=-1080. The close transitions run the mirror moves.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
            }
            else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
            }

        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    private void saveData()
    {
        int res = -1;
        MainActivity obj = MainActivity.getInstance();

        // The label of the checked button is what gets stored and passed to the list, so the list
        // shows label text.
        if (mSelectGrp.getCheckedRadioButtonId() == R.id.rd_select1) {
            res = obj.mSetting.setSettingString(mItem, mRadio1.getText().toString());
            if (res == 0) obj.updateSettingList(mRadio1.getText().toString());
        }
        else {
            res = obj.mSetting.setSettingString(mItem, mRadio2.getText().toString());
            if (res == 0) obj.updateSettingList(mRadio2.getText().toString());
        }

        // Only a stored value reaches the list; on a nonzero result the popup stays open.
        if (res == 0) {
            obj.popPopupFragment();
        }
    }

    @Override
    public void updateData() {

    }


}
