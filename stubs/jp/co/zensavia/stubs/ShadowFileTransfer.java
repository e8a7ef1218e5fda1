package jp.co.zensavia.stubs;

import java.io.File;

import jp.co.zensavia.stc.sdk.FileTransfer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for FileTransfer's side of the native core "stccore", which can't be had here: it
 * numbers each readable file from 0 and keeps it with its XML until it is sent or cancelled.
 */
@Implements(FileTransfer.class)
public class ShadowFileTransfer {
    @Implementation
    protected int tranferFileRegist(String filepath, String xmldata) {
        StcCore core = StcCore.current;
        if (!new File(filepath).canRead()) {
            return -1;
        }
        synchronized (core) {
            core.files.put(core.nextFileNo, filepath);
            core.fileXml.put(core.nextFileNo, xmldata);
            return core.nextFileNo++;
        }
    }
}
