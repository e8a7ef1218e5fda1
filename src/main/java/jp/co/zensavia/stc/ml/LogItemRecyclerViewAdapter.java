/*
 * Binds a list of LogContent.LogItem entries to rows of the fragment_logitem layout, with each
 * item's content in the txt_log_name text. RecyclerView inflates a row in onCreateViewHolder and
 * then fills it in onBindViewHolder, which also attaches a click handler that passes the row's
 * item to the current listener. The listener may be null at construction and can be given later
 * through setListener.
 */
package jp.co.zensavia.stc.ml;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link LogContent.LogItem} and makes a call to the
 * specified {@link LogItemFragment.OnListFragmentInteractionListener}.
 */
public class LogItemRecyclerViewAdapter extends RecyclerView.Adapter<LogItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as given, not copied, so the caller's changes to this list reach the screen only after
     * the caller notifies the adapter.
     */
    private final List<LogContent.LogItem> mValues;
    /**
     * Not final so setListener can replace it, and each click reads it at click time, so a
     * listener set after binding still receives taps.
     */
    private LogItemFragment.OnListFragmentInteractionListener mListener;

    public LogItemRecyclerViewAdapter(List<LogContent.LogItem> items, LogItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_logitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so that the click handler reports the item this recycled row shows
        // now, not the one it showed when first bound.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(mValues.get(position).content);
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

    public void setListener(LogItemFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public LogContent.LogItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextView)view.findViewById(R.id.txt_log_name);
        }
    }
}
