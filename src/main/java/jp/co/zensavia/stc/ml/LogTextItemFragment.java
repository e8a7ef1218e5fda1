/*
 * Shows a log file line by line while it is being read. onCreateView binds the adapter to
 * LogTextContent.ITEMS and starts LogReadTask on the "logfile" path. The task clears the list on
 * the UI thread, reads in the background and publishes each line. onProgressUpdate appends each
 * line and notifies the adapter, and onPostExecute hides the progress bar. Both the back button
 * and onDestroyView cancel the task.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

//************************************************************************************
/**
 * ログファイルテキスト表示画面
 */
//************************************************************************************
public class LogTextItemFragment extends FragmentBase implements PopupFragmentImp {
    private RecyclerView mList;

    //読み込みタスク
    LogReadTask mTask = null;

    ProgressBar mLoading = null;    //ログファイル読み込み中プログレス


    private LogTextItemRecyclerViewAdapter mAdapter = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LogTextItemFragment() {
    }

    @SuppressWarnings("unused")
    public static LogTextItemFragment newInstance(int columnCount) {
        // No arguments are set here, while onCreateView needs the "logfile" argument.
        LogTextItemFragment fragment = new LogTextItemFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private int containerWidth;

    /**
     * ビュー生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_file, container, false);

        // Set the adapter
        View list = view.findViewById(R.id.list);

        // The bar stays visible until onPostExecute hides it after a read that was not cancelled.
        mLoading = (ProgressBar) view.findViewById(R.id.prog_loading);

        if (list instanceof RecyclerView) {
            Context context = list.getContext();
            RecyclerView recyclerView = (RecyclerView) list;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The adapter is given LogTextContent.ITEMS itself, so lines appended by
            // onProgressUpdate show up after notifyItemInserted.
            mAdapter = new LogTextItemRecyclerViewAdapter(LogTextContent.ITEMS, null);
            recyclerView.setAdapter(mAdapter);

            // 戻る
            Button back = (Button)view.findViewById(R.id.btn_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().popPopupFragment();
                }
            });

            containerWidth = container.getWidth();
        }

        mList = (RecyclerView) view.findViewById(R.id.list);

        Bundle bundle = getArguments();
        // Requires arguments that contain "logfile", as LogListAdapter supplies.
        String logfile = bundle.getString("logfile");

        //非同期でログファイル取得
        mTask = new LogReadTask();
        mTask.execute(logfile);

        // 戻る(ボタン追加)
        Button back = (Button)view.findViewById(R.id.btn_back);
        // A view holds only one click listener, so this one replaces the listener set above, and
        // back now also cancels the read.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 非同期処理停止
                if (null != mTask)  mTask.cancel(true);
                // 遷移
                MainActivity.getInstance().popPopupFragment();
            }
        });

        return view;
    }

    /**
     * The read belongs to this view: a new view starts its own, so this one is stopped here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 非同期処理停止
        if (null != mTask)  mTask.cancel(true);
    }

    /**
     * アニメーション
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Same slide scheme as the other popups: on open, enter from the right and leave to the
        // left; on close, the reverse.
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
     * 画面更新
     */
    @Override
    public void updateData() {
    }

    /**
     * リスト項目選択時リスナー
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(LogTextContent.LogItem item);
    }

    //************************************************************************************
    /**
     * 値表示更新
     * @param idx       更新位置
     * @param param     更新値
     */
    //************************************************************************************
    public void updateToRecyclerView( int idx, String param ) {
        // 変更
        LogTextContent.LogItem item = LogTextContent.getItem(idx);
        // Writes the existing item back at idx and redraws that row only.
        if (item != null) {
            LogTextContent.setItem(idx, item);
            mAdapter.notifyItemChanged(idx, item);
        }
    }


    //************************************************************************************
    /**
     * ログファイル読み込み
     */
    //************************************************************************************
    class LogReadTask extends AsyncTask<String, String, Integer> {
        StringBuffer text = new StringBuffer();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LogTextContent.clear();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // progress[0] is the line just read. It is added here, on the UI thread that the
            // adapter reads the list on, unless the read was stopped meanwhile.
            super.onProgressUpdate(progress);
            if (isCancelled())  return;
            LogTextContent.addItem(new LogTextContent.LogItem( "", progress[0] ));
            //リストに反映
            mAdapter.notifyItemInserted(LogTextContent.ITEMS.size()-1);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Stays -1 unless the try block reaches its end.
            int res = -1;
            FileInputStream is = null;
            //ログファイル読み込み
            try {
                // Waits one second before opening the file.
                Thread.sleep(1 * 1000);
                //ストリーム
                is = new FileInputStream(strings[0]);
                // The reader decodes across reads, so a character split between two of them
                // stays whole.
                InputStreamReader reader = new InputStreamReader(is);
                int r = 0;
                // available() is taken as the file length; the loop stops at the end of the
                // file, once that many characters have been read, or when the task is cancelled.
                int len = is.available();
                // Each read fills at most this many characters.
                char[] data = new char[8092];
                int ln;
                // Holds the text after the last newline of a chunk. Example: chunk "ab\ncd"
                // publishes "ab" and keeps "cd"; a next chunk "e\n" gives "cde\n" and publishes
                // "cde".
                String backup = "";
                int st, en = 0;
                while ((false == isCancelled()) && (r < len)) {
                    // 読み込み
                    ln = reader.read(data);
                    // A negative count means end of stream.
                    if (ln < 0)  break;
                    r += ln;
                    String sdata = backup + new String(data, 0, ln);
                    backup = "";
                    // 改行ごとにログ項目追加
                    st = 0;
                    en = sdata.indexOf('\n');
                    // Publishes every complete line in the chunk; the '\n' is dropped, but a
                    // preceding '\r' would stay in the line.
                    while ( (false == isCancelled()) && (0 <= en) ) {
                        // ログリストに追加
                        publishProgress(sdata.substring(st, en));
                        st = en + 1;
                        en = sdata.indexOf('\n', st);
                    }
                    // 改行のない残りは次の読み込みへ持ち越し
                    if (st < sdata.length()) {
                        backup = sdata.substring(st);
                    }

                }
                // 最後の改行のない行
                if (backup.length() > 0) {
                    // Publishes the final line when the file does not end with a newline.
                    publishProgress(backup);
                }
                // The result is the number of characters read, or -1 if opening, reading or the
                // wait throws.
                res = r;
            }
            catch (FileNotFoundException e) {
            }
            catch (IOException| InterruptedException e) {
            }
            finally {
                // The stream is closed on every path, including the exceptions swallowed above.
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // AsyncTask calls this only when the task was not cancelled, so after a cancel the
            // progress bar is left as it was.
            super.onPostExecute(integer);

            //最後までリストに表示したらプログレス非表示
            mLoading.setVisibility(View.GONE);
        }


    }



}
