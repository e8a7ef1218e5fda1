/*
 * Checks that a byte array decodes as a bitmap and, if it does, keeps the original bytes with
 * their width and height to send to the native "stccore" library.
 */
package jp.co.zensavia.stc.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageCapture {
    static {
        System.loadLibrary("stccore");
    }
    public ImageCapture(byte[] data, int nFormat) {
        if (data != null) {
            // Decoding only validates the data and reads its dimensions; the bitmap itself is not
            // kept. A failed decode leaves mValid false.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null) {
                mData = data;
                mWidth = bmp.getWidth();
                mHeight = bmp.getHeight();
                mFormat = nFormat;
                mValid = true;
            }
        }
    }

    public boolean isValidImage() {
        return mValid;
    }

    /**
     * Returns -1 for invalid data without calling native code; otherwise returns the native
     * result.
     */
    public int setImageToCore() {
        if (! isValidImage()) {
            return -1;
        }
        return setPhotoData(mData, mWidth, mHeight, mFormat);
    }

    public native int setPhotoData(byte[] data, int width, int height, int format);

    private boolean mValid = false;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFormat = 0;
    private byte[] mData = null;
}
