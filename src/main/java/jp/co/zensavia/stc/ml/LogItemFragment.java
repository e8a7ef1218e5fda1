/*
 * Lists the files in the directory given by the "logdir" argument, sorted by name in descending
 * order, so the user can pick one. onCreate refills the shared LogContent, and onCreateView binds
 * a RecyclerView adapter straight to LogContent.ITEMS. onResume then attaches the tap listener
 * supplied by mProxy, which must exist by that point. The back button pops the popup, and
 * transitions slide horizontally using the container width.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

//************************************************************************************
/**
 * イベントログ選択画面
 */
//************************************************************************************
public class LogItemFragment extends FragmentBase implements PopupFragmentImp {
    private RecyclerView mList;

    private LogItemRecyclerViewAdapter mAdapter = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LogItemFragment() {
    }

    @SuppressWarnings("unused")
    public static LogItemFragment newInstance(int columnCount) {
        LogItemFragment fragment = new LogItemFragment();
        return fragment;
    }

    /**
     * フラグメント生成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments LogContent is left untouched, so the list shows whatever entries it
        // held before.
        if (null != getArguments()) {
            // ログディレクトリを取得
            String logdir = getArguments().getString("logdir");

            // ログファイルリストを取得
            File dr = new File(logdir);
            // If the directory does not exist, LogContent is not cleared either, and any previous
            // entries stay visible.
            if (true == dr.exists()) {
                // ファイルリスト取得、逆順ソート
                File[] files = dr.listFiles();
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        // Negating compareTo reverses the natural name order: for "a.txt" and
                        // "b.txt", "b.txt" comes first.
                        return file1.getName().compareTo(file2.getName()) * -1;
                    }
                });

                // ログ表示リスト
                LogContent.clear();
                for (int i=0; i<files.length; ++i) {
                    // The file name serves as both id and label, and value holds the absolute path
                    // that LogListAdapter later passes on as "logfile".
                    LogContent.addItem(new LogContent.LogItem(files[i].getName(), files[i].getName(), files[i].getAbsolutePath())
                    );
                }
            }
        }
    }

    private int containerWidth;
    /**
     * ビュー生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_list, container, false);

        // Set the adapter
        View list = view.findViewById(R.id.list);
        // If the view is not a RecyclerView, mAdapter stays null and containerWidth stays 0.
        if (list instanceof RecyclerView) {
            Context context = list.getContext();
            RecyclerView recyclerView = (RecyclerView) list;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The adapter is given LogContent.ITEMS itself, so changes to LogContent appear once
            // the adapter is notified. Its listener stays null until onResume.
            mAdapter = new LogItemRecyclerViewAdapter(LogContent.ITEMS, null);

            recyclerView.setAdapter(mAdapter);

            // 戻る
            Button back = (Button)view.findViewById(R.id.btn_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().popPopupFragment();
                }
            });

            // Captured here for onCreateAnimator; it is only set inside the RecyclerView branch.
            containerWidth = container.getWidth();
        }

        mList = (RecyclerView) view.findViewById(R.id.list);

        return view;
    }

    /**
     * アニメーション
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // The slide directions match LicenseFragment: on open, enter from the right and leave to
        // the left; on close, the mirror image. Other transits use the default.
        Animator ani = null;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter == true) {
                ani = ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
            }
            else {
                ani = ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter == true) {
                ani = ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
            }
            else {
                ani = ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
            }
        }
        else {
            ani = super.onCreateAnimator(transit, enter, nextAnim);
        }
        return(ani);
    }

    /**
     * リザーム
     */
    @Override
    public void onResume() {
        super.onResume();

        // A missing listener is treated as a setup error and stops the app with a RuntimeException
        // instead of showing a list that ignores taps.
        if (mProxy.getLogListAdapter() == null) {
            throw new RuntimeException(mProxy.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        mAdapter.setListener(mProxy.getLogListAdapter());

    }

    /**
     * ポーズ
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 画面更新
     */
    @Override
    public void updateData() {
    }
    //************************************************************************************
    /**
     * リスト項目選択時リスナー
     */
    //************************************************************************************
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the tapped row; LogListAdapter implements this to open the chosen file.
         */
        void onListFragmentInteraction(LogContent.LogItem item);
    }
    //************************************************************************************
    /**
     * 値表示更新
     */
    //************************************************************************************
    public void updateToRecyclerView( int idx, String param ) {
        // 変更
        LogContent.LogItem item = LogContent.getItem(idx);
        // Overwrites the row's value, writes the item back at the same index and notifies only
        // that row, passing the item as the change payload.
        if (item != null) {
            item.value = param;
            LogContent.setItem(idx, item);
            mAdapter.notifyItemChanged(idx, item);
        }
    }
}
