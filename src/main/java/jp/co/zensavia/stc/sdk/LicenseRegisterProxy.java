package jp.co.zensavia.stc.sdk;

/**
 * ライセンス取得機能内でモジュールには含まれない部分を提供するクラス.
 */
public interface LicenseRegisterProxy {

    /**
     * 認証に使用する値を取得する。
     * @param resource_id 取得する値の種別
     **/
    String getAuthValue(int resource_id);

    /**
     * トークン生成を実行する。
     * @param product_key プロダクトキー
     * @param stc_id STCアプリID。
     * @param server_id サーバーID
     * @param remainday ライセンス有効残り日数
     * @param session_id セッションID
     * @return 生成されたトークンを返す。
     **/
    String makeToken(String product_key, String stc_id, String server_id, String remainday, String session_id);

    /**
     * レスポンスのトークンを設定する
     * @param status ステータスを設定する。
     * @param token 設定するトークン文字列を指定する。
     **/
    void onReciveResponse(int status, String token);

    /**
     * 問題特定情報の出力
     * @param message 文字列
     **/
    void registTraceLog(String message);
}
