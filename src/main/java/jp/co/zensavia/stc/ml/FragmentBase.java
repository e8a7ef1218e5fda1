/*
 * Base for the app's fragments. On attach it casts the host context to StcFragmentProxy, keeps it
 * in mProxy for subclasses, and registers itself with MainActivity. A host that does not implement
 * the proxy fails with ClassCastException.
 */
package jp.co.zensavia.stc.ml;

import android.app.Fragment;
import android.content.Context;

/**
 * 共通のフラグメントクラス
 */
abstract public class FragmentBase extends Fragment {

    /** フラグメント-アクティビティ間のやりとりのための窓口 */
    protected StcFragmentProxy mProxy = null;

    /**
     * このフラグメントが配置されたときに最初にコールされる
     * @param context このフラグメントが配置されたアクティビティコンテキスト
     */
    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        //アクティビティと通信を行うオブジェクトを取得
        mProxy = (StcFragmentProxy)context;
        MainActivity.getInstance().addFragment( this );
    }
}
