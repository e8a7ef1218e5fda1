package jp.co.zensavia.stubs;

import jp.co.zensavia.stc.sdk.LicenseRegister;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for LicenseRegister's side of the native core "stccore", which can't be had here: it
 * accepts the decrypted licence token it is given.
 */
@Implements(LicenseRegister.class)
public class ShadowLicenseRegister {
    @Implementation
    protected int setStcInnerToken(String inner) {
        return 0;
    }
}
