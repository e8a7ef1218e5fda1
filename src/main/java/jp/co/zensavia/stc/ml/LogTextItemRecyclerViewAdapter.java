/*
 * Shows one row per LogTextContent.LogItem in the fragment_logtextitem layout, with the item's
 * content in txt_log_line, and passes each tapped row's item to the listener given at
 * construction. RecyclerView inflates rows in onCreateViewHolder and fills them in
 * onBindViewHolder, and the item count is the list's size at each call.
 */
package jp.co.zensavia.stc.ml;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays one line of a log file, a {@link LogTextContent.LogItem},
 * and makes a call to the specified {@link LogTextItemFragment.OnListFragmentInteractionListener}.
 */
public class LogTextItemRecyclerViewAdapter extends RecyclerView.Adapter<LogTextItemRecyclerViewAdapter.ViewHolder> {

    private final List<LogTextContent.LogItem> mValues;
    /**
     * Final here, so the listener can only come through the constructor; if it is null, every tap
     * is ignored.
     */
    private final LogTextItemFragment.OnListFragmentInteractionListener mListener;

    public LogTextItemRecyclerViewAdapter(List<LogTextContent.LogItem> items, LogTextItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_logtextitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click handler reads holder.mItem when it runs, so a recycled row reports the line it
        // shows at that moment.
        holder.mItem = mValues.get(position);
        holder.mLineView.setText(mValues.get(position).content);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read on each call, so whoever owns the list must notify the adapter after adding or
        // removing lines.
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLineView;
        public LogTextContent.LogItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLineView = (TextView)view.findViewById(R.id.txt_log_line);
        }
    }
}
