/*
 * Handles a tap on a transfer row by asking whether to remove it. On Yes it stops live view,
 * cancels that transfer by id, removes the row from TransferContent and tells the RecyclerView
 * adapter. setAdapter must have been called before that, which TransferItemFragment does in
 * onResume.
 */
package jp.co.zensavia.stc.ml;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class TransferFileListAdapter
        implements TransferItemFragment.OnListFragmentInteractionListener {

    TransferContent.TransferItem mItem = null;
    TransferItemRecyclerViewAdapter mAdapter = null;

    public TransferFileListAdapter() {
    }

    public void setAdapter(TransferItemRecyclerViewAdapter adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public void onListFragmentInteraction(TransferContent.TransferItem item) {
        MainActivity obj = MainActivity.getInstance();
        // Kept in a field for the dialog callback, so a later tap before confirming replaces the
        // item that Yes acts on.
        mItem = item;

        new AlertDialog.Builder(obj)
                .setMessage(obj.getString(R.string.msg_remove_file))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity obj = MainActivity.getInstance();

                obj.doLiveStop();

                obj.fileTransferCancel(mItem.id);

                // Position is resolved at confirm time because rows can be removed by completion
                // while the dialog is open; a row already gone is left as it is.
                int idx = TransferContent.getPosition(mItem);
                if (idx < 0) {
                    return;
                }
                TransferContent.deleteItem(idx);

                mAdapter.notifyItemRangeRemoved(idx, 1);
            }
        }).setNegativeButton("No", null).show();
    }

    @Override
    public void onRemoveListFragmentInteraction(TransferContent.TransferItem item) {

    }

}
