/*
 * Shows the details of one stored address, picked by the "index" argument, with actions to select,
 * delete or edit it. Select writes the shown name and address back to MainActivity's mSetting with
 * selected set, then pops two popups. Delete asks for confirmation before removing the entry and
 * popping two popups. Save opens AddressEditFragment for the same index on top of this screen.
 * updateData, which also runs on every resume, reloads the shown text from mSetting.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AddressSelectFragment extends FragmentBase implements PopupFragmentImp {

    TextView        mEdtName = null;
    TextView        mEdtNAddr = null;
    TextView        mTitle = null;
    Button          mBtnSelect = null;
    Button          mBtnDel = null;
    Button          mBtnSave = null;
    int             mIndex = -1;
    private Button          mBtnBack;
    private int     containerWidth;

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView( inflater, container, savedInstanceState );
        // Captured for onCreateAnimator; a null container would throw here.
        containerWidth = container.getWidth();
        View view = inflater.inflate( R.layout.fragment_address_select, container, false );
        return view;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        // Consuming every touch keeps taps on empty parts of this overlay from reaching the views
        // behind it.
        view.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                return true;
            }
        });
        MainActivity obj = MainActivity.getInstance();
        if( obj != null ) {
            // Every action below relies on this index naming an existing item in mSetting.
            mIndex = getArguments().getInt( "index" );
            mTitle = view.findViewById( R.id.txt_setting_title );
            mBtnSelect = view.findViewById( R.id.btn_addr_select );
            mBtnDel = view.findViewById( R.id.btn_addr_delete );
            mBtnSave = view.findViewById( R.id.btn_save );
            mEdtName = view.findViewById( R.id.edt_addr_name_value );
            mEdtNAddr = view.findViewById( R.id.edt_addr_address_value );
            mBtnBack = view.findViewById( R.id.btn_back );
            mBtnSelect.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    AddressContent.AddressItem it;
                    MainActivity obj = MainActivity.getInstance();
                    // The stored item is fetched, overwritten with the shown text and marked
                    // selected, then handed back through editAddressItem.
                    it = obj.mSetting.getAddressItem( mIndex );
                    it.name  = mEdtName.getText().toString();
                    it.addr = mEdtNAddr.getText().toString();
                    it.selected = true;
                    obj.mSetting.editAddressItem( mIndex, it );
                    obj.popPopupFragment();
                    obj.popPopupFragment();
                }
            } );
            mBtnDel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Removal happens only in the OK callback. Cancel passes no listener, so
                    // nothing is removed.
                    MainActivity.getInstance().showMessage( getString( R.string.msg_remove_addr ),
                            "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int whichButton ) {
                            MainActivity obj = MainActivity.getInstance();
                            obj.mSetting.removeAddress( mIndex );
                            obj.popPopupFragment();
                            obj.popPopupFragment();
                        }
                    }, "Cancel", null);
                }
            } );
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
        }
    }

    @Override
    public Animator onCreateAnimator( int transit, boolean enter, int nextAnim ) {
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
            return enter ? ObjectAnimator.ofFloat( getView(), "x", containerWidth, 0)
                    : ObjectAnimator.ofFloat( getView(), "x", 0, -containerWidth );
        else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE )
            return enter ? ObjectAnimator.ofFloat( getView(), "x", -containerWidth, 0)
                    : ObjectAnimator.ofFloat( getView(), "x", 0, containerWidth );
        return super.onCreateAnimator( transit, enter, nextAnim );
    }

    /**
     * Opens the edit form in edit mode for the same index, added on top so that this screen stays
     * underneath.
     */
    public void saveButton_Click() {
        MainActivity obj = MainActivity.getInstance();
        AddressEditFragment fragment = new AddressEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt( "index", mIndex);
        bundle.putString( "mode", "edit");
        fragment.setArguments( bundle );
        FragmentManager fragmentManager = obj.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        transaction.add( R.id.activity_main, fragment );
        transaction.commit();
    }


    @Override
    public void updateData() {
        AddressContent.AddressItem it;
        it = MainActivity.getInstance().mSetting.getAddressItem( mIndex );
        // Null fields, such as those left by an AddressItem built from incomplete JSON, keep the
        // text already shown instead of clearing it.
        if( it.name != null ) {
            mEdtName.setText( it.name );
        }
        if( it.addr != null ) {
            mEdtNAddr.setText( it.addr );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the text from mSetting, so the screen reflects the stored item
        // rather than what it showed before.
        updateData();
    }
}
