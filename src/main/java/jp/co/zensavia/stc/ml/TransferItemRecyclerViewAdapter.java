/*
 * Shows each TransferContent.TransferItem as a row with its file name, comment and progress bar,
 * and passes a tapped row's item to the listener. Progress is stored in the items themselves.
 * resetProgress sets every item's progress to -1, and onBindViewHolder draws that as an empty bar,
 * so the bars on screen change only when their rows are bound again. The listener may start as
 * null and can be replaced through setListener.
 */
package jp.co.zensavia.stc.ml;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays a {@link TransferContent.TransferItem}, its file name,
 * comment and progress, and makes a call to the specified
 * {@link TransferItemFragment.OnListFragmentInteractionListener}.
 */
public class TransferItemRecyclerViewAdapter extends RecyclerView.Adapter<TransferItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as given; resetProgress writes into these same item objects, which the list's owner
     * shares.
     */
    private final List<TransferContent.TransferItem> mValues;
    private TransferItemFragment.OnListFragmentInteractionListener mListener;

    public TransferItemRecyclerViewAdapter(List<TransferContent.TransferItem> items, TransferItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_transferitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(mValues.get(position).content);
        holder.mCommView.setText(mValues.get(position).comm);
        // -1 means no report yet, shown as an empty bar
        holder.mProgressView.setProgress(Math.max(mValues.get(position).progress, 0));
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while no listener is set are dropped.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    public void setListener(TransferItemFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Clears every row's progress to -1; TransferItemFragment.onResume then redraws each row.
     */
    public void resetProgress() {
        // Only the values change here; bars already on screen keep their old fill until their rows
        // are rebound.
        for (TransferContent.TransferItem item : mValues) {
            item.progress = -1;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mCommView;
        public final ProgressBar mProgressView;
        public TransferContent.TransferItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextView)view.findViewById(R.id.txt_file_name);
            mCommView = (TextView)view.findViewById(R.id.txt_file_comm);
            mProgressView = (ProgressBar)view.findViewById(R.id.prg_file_progress);
        }
    }
}
