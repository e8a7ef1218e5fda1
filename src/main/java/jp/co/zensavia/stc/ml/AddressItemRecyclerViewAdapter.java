/*
 * Binds each address item of a list to a row that shows "name[addr]" and a check mark for its
 * selected flag. The list is kept by reference, so the owner's changes appear once it notifies the
 * adapter. A row tap passes the bound item to the current listener, which setListener can swap at
 * any time.
 */
package jp.co.zensavia.stc.ml;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AddressContent.AddressItem} and makes a call to the
 * specified {@link AddressItemFragment.OnListFragmentInteractionListener}.
 */
public class AddressItemRecyclerViewAdapter extends RecyclerView.Adapter<AddressItemRecyclerViewAdapter.ViewHolder> {

    private final List<AddressContent.AddressItem> mValues;
    /**
     * May be null, and taps are ignored until a listener is set.
     */
    private AddressItemFragment.OnListFragmentInteractionListener mListener;

    public AddressItemRecyclerViewAdapter(List<AddressContent.AddressItem> items, AddressItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_addressitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound item, so the click handler reports whatever item the row
        // holds at tap time, even after the holder is reused for another position.
        holder.mItem = mValues.get(position);
        holder.mAddrView.setText(mValues.get(position).toString());
        holder.mSelectedView.setChecked( mValues.get(position).selected );
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, not at bind time, so a listener set later
                // through setListener also receives taps on rows already shown.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    public void setListener( AddressItemFragment.OnListFragmentInteractionListener  listener ) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mAddrView;
        public final CheckedTextView mSelectedView;
        public AddressContent.AddressItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAddrView = (TextView)view.findViewById( R.id.txt_addr );
            mSelectedView = (CheckedTextView)view.findViewById( R.id.chk_addr );
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mSelectedView.getText() + "'";
        }
    }
}
