/*
 * Handles a tap on an address row by opening AddressSelectFragment for that item over the main
 * layout. It passes mode "edit" and the item's own index field, not its list position.
 */
package jp.co.zensavia.stc.ml;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class AddressListAdapter implements AddressItemFragment.OnListFragmentInteractionListener {
    private MainActivity    mActivity = null;

    public AddressListAdapter( MainActivity parent ) {
        mActivity = parent;
    }

    @Override
    public void onListFragmentInteraction( AddressContent.AddressItem item ) {
        AddressSelectFragment fragment = new AddressSelectFragment();
        Bundle bundle = new Bundle();
        // AddressSelectFragment uses this index to read and change the item in mSetting.
        bundle.putInt( "index", item.index);
        bundle.putString( "mode", "edit");
        fragment.setArguments( bundle );
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        transaction.add( R.id.activity_main, fragment );
        transaction.commit();
    }
}
