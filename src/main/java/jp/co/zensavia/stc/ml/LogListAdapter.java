/*
 * Handles a tap in the event-log list. It records the tapped item's id in
 * MainActivity.mEditSettingItem, then adds a LogTextItemFragment over activity_main, passing the
 * file path as "logfile".
 */
package jp.co.zensavia.stc.ml;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

//************************************************************************************
/**
 * イベントログ選択リスト用アダプタ
 */
//************************************************************************************
public class LogListAdapter implements LogItemFragment.OnListFragmentInteractionListener {
    private MainActivity mActivity = null;
    public LogListAdapter(MainActivity act) {
        mActivity = act;
    }

    /**
     * イベントログ選択リスト項目選択時
     *
     * @param item 選択ログファイル項目
     */
    @Override
    public void onListFragmentInteraction(LogContent.LogItem item) {
        mActivity.mEditSettingItem = item.id;

        LogTextItemFragment fragment = new LogTextItemFragment();
        // ログファイルを指定
        Bundle b = new Bundle();
        // item.value holds the absolute path that LogItemFragment put there, and
        // LogTextItemFragment reads it back under the same key.
        b.putString("logfile", item.value);
        fragment.setArguments(b);

        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This transit makes the new fragment's onCreateAnimator slide it in from the right.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // add keeps the file list in place underneath the new fragment instead of replacing it.
        fragmentTransaction.add(R.id.activity_main, fragment);
        fragmentTransaction.commit();
    }
}
