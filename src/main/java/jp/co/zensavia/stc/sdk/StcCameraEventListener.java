/*
 * Callbacks for live connection changes, snapshot start and end, license registration results and
 * file transfer progress; StcCameraActivity implements them and calls them from Runnables posted
 * to its Handler.
 */
package jp.co.zensavia.stc.sdk;

// イベントを受け取るリスナーインターフェース
public interface StcCameraEventListener {
    void onStcLiveConnecting();
    void onStcLiveConnected();
    void onStcLiveDisconnecting();
    void onStcLiveDisconnected(int resCode);
    void onStcSnapshotStart();
    void onStcSnapshotEnd(int result);
    void onStcReigistStatus(int result, String token);
    void onStcFileTransferStateChange(int fileNo, int progress);
}
