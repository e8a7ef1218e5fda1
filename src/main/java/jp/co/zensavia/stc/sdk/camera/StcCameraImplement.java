/*
 * Lists the camera operations a caller can use: zoom, capture and photo settings, preview
 * placement, torch, focus and restart, mostly as int results.
 */
package jp.co.zensavia.stc.sdk.camera;

/**
 * The camera operations StcCameraActivity calls. Negative results are errors.
 */
public interface StcCameraImplement {
    int getCameraZoom();

    int getCameraMaxZoom();

    int getCameraMinZoom();

    int setCameraZoom(int zoom);

    int getCaptureWidth();

    int getCaptureHeight();

    int setPreviewPosition(int x, int y);

    int setPreviewSize(int width, int height);

    int setPreviewMode(int mode);

    /**
     * Returns whether a restart was carried out, and may throw from the underlying camera calls.
     */
    boolean restartIfNeed() throws Exception;

    int setCaptureConfig(int width, int height, int camera, int frameRate);

    void setTorchMode(boolean on);

    void stopCameraCapture();

    int setPhotoConfig(int width, int height, int captureFormat);

    int capturePhoto();

    void setFocusMode(int mode);

    void doManualFocus(int pos);
}
