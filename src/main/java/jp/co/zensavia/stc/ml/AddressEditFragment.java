/*
 * Shows a form with a name field and an address field, either to create a new entry or to change
 * an existing one in MainActivity's mSetting. The "mode" argument picks the case: "add" prefills a
 * generated name, and any other value loads the item at the "index" argument. Text watchers and
 * onResume keep the Save button enabled only while the address field is non-empty. Save either
 * adds a new selected address or replaces the item in place, then pops popups. The view slides
 * horizontally on open and close.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AddressEditFragment extends FragmentBase implements PopupFragmentImp
{
    
    EditText        mEdtName = null;
    EditText        mEdtNAddr = null;
    TextView        mTitle = null;
    Button          mBtnSave = null;
    private Button          mBtnBack;
    private int     containerWidth;
    /**
     * -1 marks add mode. saveButton_Click branches on it, and onViewCreated sets a real index only
     * in edit mode.
     */
    int             mIndex = -1;
    /**
     * Carries the loaded item's selected flag through an edit, so saving does not change which
     * address is selected.
     */
    boolean         mSelected = false;


    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView( inflater, container, savedInstanceState );
        // The width is captured here because onCreateAnimator needs it to build the slide; a null
        // container would throw.
        containerWidth = container.getWidth();
        View view = inflater.inflate( R.layout.fragment_address_edit, container, false );
        return view;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        MainActivity obj = MainActivity.getInstance();
        // Without a MainActivity instance, no view references or listeners are set up.
        if( obj != null ) {
            Bundle bundle = getArguments();
            String mode = bundle.getString( "mode");
            AddressContent.AddressItem it;
            mIndex = -1;
            mTitle = view.findViewById( R.id.txt_setting_title );
            mBtnSave = view.findViewById( R.id.btn_save );
            mEdtName = view.findViewById( R.id.edt_addr_name_value );
            mEdtNAddr = view.findViewById( R.id.edt_addr_address_value );
            mBtnBack = view.findViewById( R.id.btn_back );
            if( "add".equals( mode ) )
            {
                // The default name comes from the stored counter, so a count of 3 gives
                // "Address_3". saveButton_Click raises the counter after adding, so the next
                // default differs.
                String name = String.format( "Address_%d", MainActivity.getInstance().mSetting.getConnectLastCount() );
                mEdtName.setText( name );
            }
            else
            {
                mBtnSave.setText( obj.getString( R.string.btn_save ) );
                mIndex = bundle.getInt( "index" );
                // Edit mode relies on the index argument naming an existing item in mSetting.
                it = obj.mSetting.getAddressItem( mIndex );
                mEdtName.setText( it.name );
                mEdtNAddr.setText( it.addr );
                mSelected = it.selected;
            }
            mBtnSave.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    saveButton_Click();
                }
            } );
            mBtnBack.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    MainActivity.getInstance().popPopupFragment();
                }
            } );
            mEdtNAddr.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

                }

                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {

                }

                @Override
                public void afterTextChanged( Editable s ) {
                    enableButton();
                }
            } );
            mEdtName.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

                }

                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {

                }

                @Override
                public void afterTextChanged( Editable s ) {
                    enableButton();
                }
            } );
        }
    }

    @Override
    public Animator onCreateAnimator( int transit, boolean enter, int nextAnim ) {
        // Opening slides the entering view in from the right (x from containerWidth to 0, e.g.
        // 1080 to 0) and moves the leaving view off to the left; closing mirrors this. Any other
        // transition falls back to the default animator.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
            return enter ? ObjectAnimator.ofFloat( getView(), "x", containerWidth, 0)
                         : ObjectAnimator.ofFloat( getView(), "x", 0, -containerWidth );
        else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE )
            return enter ? ObjectAnimator.ofFloat( getView(), "x", -containerWidth, 0)
                         : ObjectAnimator.ofFloat( getView(), "x", 0, containerWidth );
        return super.onCreateAnimator( transit, enter, nextAnim );
    }

    public void saveButton_Click() {
        AddressContent.AddressItem it;
        MainActivity obj = MainActivity.getInstance();
        if( mIndex < 0 )
        {
            // A new address is stored with selected set to true, and then the counter used for
            // default names is advanced by one. Add mode pops two popups here, against one in edit
            // mode.
            obj.mSetting.addAddress( mEdtName.getText().toString(), mEdtNAddr.getText().toString(), true );
            MainActivity.getInstance().mSetting.setConnectLastCount( MainActivity.getInstance().mSetting.getConnectLastCount() + 1 );
            obj.popPopupFragment();
            obj.popPopupFragment();
        }
        else{
            // The replacement keeps mIndex and the original selected flag, so only the name and
            // address change.
            it = new AddressContent.AddressItem( mEdtName.getText().toString(), mEdtNAddr.getText().toString(), mSelected, mIndex );
            obj.mSetting.editAddressItem( mIndex, it );
            obj.popPopupFragment();
        }
    }

    @Override
    public void updateData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The watchers are attached after the fields are prefilled, so they never see that text;
        // this call makes the button state match it.
        enableButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the keyboard for both fields covers whichever one held focus when the screen was
        // left.
        InputMethodManager imm = (InputMethodManager)MainActivity.getInstance().getSystemService( Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtNAddr.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(mEdtName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
    }

    void enableButton() {
        // Only the address must be non-empty; an empty name still allows saving.
        boolean validate = mEdtNAddr.getText().length() != 0;
        mBtnSave.setEnabled( validate );
    }
}
