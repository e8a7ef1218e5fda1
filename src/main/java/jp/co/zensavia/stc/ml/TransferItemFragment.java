/*
 * Shows the transfer queue held in TransferContent.ITEMS and drives the start of transfers through
 * a polling Runnable on a Handler. onResume resets every row's progress, takes its row listener
 * from the proxy, passes the adapter to that listener and schedules the poll; onPause and onDetach
 * cancel it. The poll waits until the activity reports it has stopped, then asks it to start
 * transfers, retrying while that returns a negative value. addNotify handles a new row and
 * updateToRecyclerView handles progress reports, removing rows that reach 100 and restarting the
 * poll when only rows with negative ids remain.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

public class TransferItemFragment extends FragmentBase
    implements PopupFragmentImp {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private int containerHeight;

    private ProgressBar     mLoading = null;

    private OnListFragmentInteractionListener mListener;
    private TransferItemRecyclerViewAdapter mAdapter = null;

    private Runnable        mFileChk = null;
    /**
     * Bound to the looper of the thread that constructs the fragment, so mFileChk runs on that
     * thread.
     */
    private Handler         mHandler = new Handler();
    /**
     * Passed to startFileTrans. It starts true, and every path that calls startFileTrans or
     * startTransfer sets it false.
     */
    private boolean         mMsgUp = true;

    public TransferItemFragment() {

        mFileChk = new Runnable() {
            @Override
            public void run() {

                // While the activity is not stopped, this checks again every 500 ms. Once it is
                // stopped, one startFileTrans call is made, and only a negative result schedules
                // another try 1000 ms later, so a non-negative result ends the loop.
                if (MainActivity.getInstance().isStcStopped() != true) {
                    mHandler.postDelayed(mFileChk, 500);
                }
                else {

                    int res = MainActivity.getInstance().startFileTrans(mMsgUp);

                    if (res < 0) {
                        mHandler.postDelayed(mFileChk, 1000);
                    }

                    mMsgUp = false;

                }
            }
        };
    }

    public static TransferItemFragment newInstance(int columnCount) {
        TransferItemFragment fragment = new TransferItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transferitem_list, container, false);

        View list = view.findViewById(R.id.list);
        mLoading = view.findViewById(R.id.prg_file);
        mLoading.setVisibility(View.GONE);

        // The buttons and containerHeight are set up only when the list view is a RecyclerView.
        if (list instanceof RecyclerView) {
            Context context = list.getContext();
            RecyclerView recyclerView = (RecyclerView) list;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The adapter wraps the shared list itself, so any change to TransferContent must be
            // followed by a notify call on mAdapter. mListener may still be null here; onResume
            // supplies it through setListener.
            mAdapter = new TransferItemRecyclerViewAdapter(TransferContent.ITEMS, mListener);
            recyclerView.setAdapter(mAdapter);


            Button back = view.findViewById(R.id.btn_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.getInstance().popPopupFragment();
                }
            });

            Button add = view.findViewById(R.id.btn_add_file);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addButton_click();
                }
            });

            // Used by onCreateAnimator for the vertical slide.
            containerHeight = container.getHeight();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity gets this screen's spinner while the screen is shown; onPause takes it back
        // with null.
        MainActivity.getInstance().setProgress(mLoading);

        mAdapter.resetProgress();

        // Resetting progress to -1 lets updateToRecyclerView accept the next report even if it is
        // lower than the last value shown.
        for(int i=0 ;i < TransferContent.getItemCount(); i++) {
            TransferContent.TransferItem item = TransferContent.getItemIndex(i);

            if (item != null) {
                item.progress = -1;
                mAdapter.notifyItemChanged(i, item);
            }
        }

        if (mProxy.getTransferFileListAdapter() != null) {
            mListener = mProxy.getTransferFileListAdapter();
            mAdapter.setListener(mListener);
            mProxy.getTransferFileListAdapter().setAdapter(mAdapter);
        }
        else {
            // Without a transfer listener from the proxy the screen cannot handle row taps, so
            // resuming fails outright.
            throw new RuntimeException(mProxy.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        startTransfer();
    }

    public void startTransfer() {
        // Removing first keeps at most one run pending; the first check comes 3 seconds later.
        mHandler.removeCallbacks(mFileChk);
        mHandler.postDelayed(mFileChk, 3000);
        mMsgUp = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mFileChk);
        MainActivity.getInstance().setProgress(null);
    }

    void addButton_click()
    {
        MainActivity obj = MainActivity.getInstance();

        // show() does not block, so waitStart and enableControll run before a choice is made; the
        // matching waitStop is in addNotify.
        new AlertDialog.Builder(obj)
                .setItems(obj.getResources().getStringArray(R.array.menu_transfer2),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                MainActivity obj = MainActivity.getInstance();
                                switch (which) {
                                    case 0:
                                        obj.addFileFromCamera(1);
                                        break;
                                    case 1:
                                        obj.addFileFromCamera(2);
                                        break;
                                    case 2:
                                        obj.addFile(1);
                                        break;
                                    case 3:
                                        obj.addFile(2);
                                        break;
                                }
                            }
                        }).show();

        obj.waitStart();

        obj.enableControll();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // With a 1920-pixel container, opening slides this view up from y=1920 to 0; the other
        // cases mirror this, moving by the same height.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "y", containerHeight, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "y", 0, -containerHeight);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "y", -containerHeight, 0);
            }
            else {
                return ObjectAnimator.ofFloat(getView(), "y", 0, containerHeight);
            }

        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mHandler.removeCallbacks(mFileChk);
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TransferContent.TransferItem item);
        void onRemoveListFragmentInteraction(TransferContent.TransferItem item);
    }

    @Override
    public void updateData() {

    }

    /**
     * Called after a row was inserted at position. It tries to start transfers at once and, on a
     * negative result, falls back to the poll 1 second later.
     */
    public void addNotify(int position)
    {
        mAdapter.notifyItemInserted(position);

        int res = MainActivity.getInstance().startFileTrans(mMsgUp);
        if (res < 0) {
            mHandler.removeCallbacks(mFileChk);
            mHandler.postDelayed(mFileChk, 1000);
        }
        mMsgUp = false;

        MainActivity.getInstance().waitStop();
    }

    public void updateToRecyclerView(int fileNo, int progress)
    {
        TransferContent.TransferItem item = TransferContent.getItem(fileNo);

        if (item == null) {
            return;
        }

        // Progress only moves forward: with 40 stored, a report of 30 keeps 40 and a report of 60
        // replaces it. After a reset to -1, any report is taken.
        if (item.progress < 0 || item.progress < progress) {
            item.progress = progress;
        }
        int index = TransferContent.getPosition(item);

        if (index < 0) {
            return;
        }

        // The stored progress is kept even when no adapter exists yet to show it.
        if (mAdapter ==null) {
            return;
        }

        // Reaching 100 removes the row from both the list and the id map.
        if (progress >= 100) {

            TransferContent.deleteItem(index);
            mAdapter.notifyItemRangeRemoved(index, 1);

            int count = TransferContent.getItemCount();

            // Retry only while items remain and none of them has a non-negative id
            for (int i =0 ; i < count; i++) {
                item = TransferContent.ITEMS.get(i);

                if (item.id >= 0) {
                    count = 0;
                    break;
                }
            }
            // For example, remaining ids [-1, -1] restart the poll in 500 ms, while [-1, 5] or an
            // empty queue return here.
            if (count <= 0) {
                return;
            }

            mHandler.removeCallbacks(mFileChk);
            mHandler.postDelayed(mFileChk, 500);
        }
        else {
            mAdapter.notifyItemChanged(index, item);
        }
    }
}
