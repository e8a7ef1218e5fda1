/*
 * A common refresh hook that each popup screen implements; updateData is empty in every
 * implementation shown.
 */
package jp.co.zensavia.stc.ml;

//************************************************************************************
/**
 * ポップアップ画面用インターフェース
 */
//************************************************************************************
public interface PopupFragmentImp {
    public void updateData();
}
