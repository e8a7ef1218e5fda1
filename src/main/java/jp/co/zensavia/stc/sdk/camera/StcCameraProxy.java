package jp.co.zensavia.stc.sdk.camera;

/**
 * What Camera hands back to its owner: device readiness, each video frame and each photo.
 */
public interface StcCameraProxy {
    void onCameraDeviceReady();

    int setVideoData(byte[] videoarray, int width, int height, int cFormat, boolean isRecv, long capTime);

    int setPhotoData(byte[] photoarray, int dataFormat);
}
