/*
 * Shows the shared AddressContent.ITEMS list in a RecyclerView as a full-screen overlay, laid out
 * in one column or in a grid from the "column-count" argument. The Add button pushes
 * AddressEditFragment in add mode, and Back pops this popup. Row taps reach the listener that
 * onResume takes from the activity proxy. updateData copies name, address and selected state from
 * MainActivity's mSetting into the existing list items and redraws them. removeItem deletes a row
 * from both the shared list and the adapter, and the overlay slides vertically on open and close.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A fragment showing the list of registered addresses.
 */
public class AddressItemFragment extends FragmentBase implements PopupFragmentImp
{

    private static final String ARG_COLUMN_COUNT = "column-count";
    private Button              mBtnBack;
    private Button              mBtnAdd;
    private int                 containerHeight;

    /**
     * Defaults to one column when no argument is given; newInstance supplies another count.
     */
    private int                 mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private AddressItemRecyclerViewAdapter    mAdapter = null;
    private RecyclerView        mList;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AddressItemFragment() {
    }

    @SuppressWarnings("unused")
    public static AddressItemFragment newInstance( int columnCount ) {
        AddressItemFragment fragment = new AddressItemFragment();
        Bundle args = new Bundle();
        args.putInt( ARG_COLUMN_COUNT, columnCount );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if( getArguments() != null ) {
            mColumnCount = getArguments().getInt( ARG_COLUMN_COUNT );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_addressitem_list, container, false );
        
        // Returning true consumes every touch that reaches the root, so taps on empty parts of
        // this overlay do not pass to the views behind it.
        view.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                return true;
            }
        } );
        
        // Set the adapter
        View viewAdapter = view.findViewById( R.id.list );
        // The adapter, the buttons and containerHeight are set up only when the list view is a
        // RecyclerView. onResume, removeItem and updateAll all rely on mAdapter having been set
        // here.
        if( viewAdapter instanceof RecyclerView ) {
            Context context = viewAdapter.getContext();
            RecyclerView recyclerView = (RecyclerView)viewAdapter;
            // Counts of 1 or less, including 0 and negatives, give a vertical list; a count of 2
            // gives a two-column grid.
            if( mColumnCount <= 1 ) {
                recyclerView.setLayoutManager( new LinearLayoutManager( context ) );
            } else {
                recyclerView.setLayoutManager( new GridLayoutManager( context, mColumnCount ) );
            }
            // The adapter is given the shared list itself, so changes made through AddressContent
            // show up once the adapter is notified. The listener passed here is replaced in
            // onResume.
            mAdapter = new AddressItemRecyclerViewAdapter( AddressContent.ITEMS, mListener );
            recyclerView.setAdapter( mAdapter );
            mList = view.findViewById( R.id.list );
            mBtnAdd = view.findViewById( R.id.btn_add_addr );
            mBtnBack = view.findViewById( R.id.btn_back );
            mBtnAdd.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    clickAdd();
                }
            } );
            mBtnBack.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    MainActivity.getInstance().popPopupFragment();
                }
            } );
            containerHeight = container.getHeight();
        }
        return view;
    }

    void clickAdd() {
        AddressEditFragment fragment = new AddressEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString( "mode", "add");
        fragment.setArguments( bundle );
        FragmentManager fragmentManager = MainActivity.getInstance().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        // The edit form is added over the activity's main layout rather than replacing this list,
        // so the list stays underneath it.
        transaction.add( R.id.activity_main, fragment );
        transaction.commit();
    }


    @Override
    public Animator onCreateAnimator( int transit, boolean enter, int nextAnim ) {
        // Opening moves the entering view up from below (y from containerHeight to 0, e.g. 1920 to
        // 0) and moves the leaving view up off the top; closing mirrors this.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
            return enter ? ObjectAnimator.ofFloat( getView(), "y", containerHeight, 0)
                    : ObjectAnimator.ofFloat( getView(), "y", 0, -containerHeight );
        else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE )
            return enter ? ObjectAnimator.ofFloat( getView(), "y", -containerHeight, 0)
                    : ObjectAnimator.ofFloat( getView(), "y", 0, containerHeight );
        return super.onCreateAnimator( transit, enter, nextAnim );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The row listener comes from the host through mProxy; a null result stops with a
        // RuntimeException naming the proxy.
        AddressListAdapter adapter = mProxy.getAddressListAdapter();
        if( adapter == null ) {
            throw new RuntimeException( mProxy.toString()
                    + " must implement OnListFragmentInteractionListener" );
        }
        mAdapter.setListener( mProxy.getAddressListAdapter() );
    }

    @Override
    public void onPause() {
        super.onPause();
        mListener = null;
    }

    @Override
    public void updateData() {
        updateAll();
    }

    /**
     * Callback invoked when an address in the list is tapped.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction( AddressContent.AddressItem item );
    }

    public void removeItem( int pos ) {
        AddressContent.removeItem( pos );
        // The shared list is changed first, so the adapter's count already reflects the removal
        // when it is told that one row left at pos.
        mAdapter.notifyItemRangeRemoved( pos, 1 );
    }

    private void updateAll() {
        AddressContent.AddressItem src;
        AddressContent.AddressItem dst;
        int num = MainActivity.getInstance().mSetting.getAddressCount();

        // Only positions present in both sources are updated. With 5 stored addresses and 3 list
        // items, rows 0 to 2 are refreshed, and nothing is added or removed.
        if( num > AddressContent.getItemCount() ) {
            num = AddressContent.getItemCount();
        }

        for( int i = 0; i < num; i++ ) {
            src = MainActivity.getInstance().mSetting.getAddressItem( i );
            dst = AddressContent.getItem( i );
            // Fields are copied onto the existing objects and index is left untouched. Each row is
            // then redrawn with its item as the payload.
            dst.addr = src.addr;
            dst.name = src.name;
            dst.selected = src.selected;
            mAdapter.notifyItemChanged( i, dst );
        }
    }
}
