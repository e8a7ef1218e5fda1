package jp.co.zensavia.stubs;

import jp.co.zensavia.stc.sdk.ImageCapture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for ImageCapture's side of the native core "stccore", which can't be had here: it
 * accepts the photo it is given.
 */
@Implements(ImageCapture.class)
public class ShadowImageCapture {
    @Implementation
    protected int setPhotoData(byte[] data, int width, int height, int format) {
        return 0;
    }
}
