package jp.co.zensavia.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import jp.co.zensavia.stc.sdk.StcCameraActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the streaming engine, the native core "stccam" behind StcCameraActivity's native
 * methods, which can't be had here. It keeps settings, writes the log files, and reports live and
 * file-transfer sessions as the engine would, without sending anything anywhere.
 */
@Implements(StcCameraActivity.class)
public class ShadowStcCameraActivity extends ShadowNativeActivity {
    @RealObject
    private StcCameraActivity activity;

    @Implementation
    protected int stcInitialize() {
        StcCore.current = new StcCore();
        return 0;
    }

    /**
     * An empty product key is refused.
     */
    @Implementation
    protected int setSetting(String key, String value) {
        if (StcCameraActivity.STC_CONFIG_PRODUCT_KEY.equals(key) && (value == null || value.isEmpty())) {
            return -1;
        }
        StcCore.current.settings.put(key, value);
        return 0;
    }

    @Implementation
    protected String getSetting(String key) {
        return StcCore.current.settings.get(key);
    }

    /**
     * 2 is the product key and 4 the STC ID, as registLicense(String, String) set them.
     */
    @Implementation
    protected static String getRegistToken(int index) {
        if (index == 2) {
            return StcCore.current.settings.get(StcCameraActivity.STC_CONFIG_PRODUCT_KEY);
        }
        if (index == 4) {
            return StcCore.current.settings.get(StcCameraActivity.STC_CONFIG_STC_ID);
        }
        return null;
    }

    @Implementation
    protected void setLicenseRegistStatus(int status) {
    }

    @Implementation
    protected int setCoverConf(int capWi, int capHe, int maxWi, int maxHe) {
        return 0;
    }

    /**
     * A new file in the folder, named by date and time so that the newest sorts last.
     */
    @Implementation
    protected int logStart(String path) {
        StcCore core = StcCore.current;
        synchronized (core) {
            logStop();
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log";
            try {
                core.log = new PrintWriter(new FileWriter(new File(path, name), true));
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    @Implementation
    protected void traceLog(String log) {
        StcCore core = StcCore.current;
        synchronized (core) {
            if (core.log != null) {
                core.log.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + log);
                core.log.flush();
            }
        }
    }

    @Implementation
    protected int logStop() {
        StcCore core = StcCore.current;
        synchronized (core) {
            if (core.log != null) {
                core.log.close();
                core.log = null;
            }
        }
        return 0;
    }

    /**
     * Connects from its own thread; a blank STC ID is refused.
     */
    @Implementation
    protected int liveStart(String stcid) {
        return startSession(stcid, false);
    }

    /**
     * With no session up there is nothing to report.
     */
    @Implementation
    protected int liveStop() {
        StcCore core = StcCore.current;
        synchronized (core) {
            if (core.sessionUp) {
                activity.OnStcStatusChange(StcCameraActivity.STC_STATUS_STR_DISCONNECTING, 0);
                disconnect(core);
            }
        }
        return 0;
    }

    @Implementation
    protected long getConnectTime() {
        return StcCore.current.connectTime();
    }

    /**
     * kbps of the frames received since the connection, 0 when none came.
     */
    @Implementation
    protected int getBitrate() {
        StcCore core = StcCore.current;
        long ms = core.connectTime();
        return (ms > 0 && core.frames > 0) ? (int)(core.frameBytes * 8 / ms) : 0;
    }

    /**
     * Frames per second times 100, since the connection; 0 when none came.
     */
    @Implementation
    protected int getFramerate() {
        StcCore core = StcCore.current;
        long ms = core.connectTime();
        return (ms > 0 && core.frames > 0) ? (int)(core.frames * 100000L / ms) : 0;
    }

    @Implementation
    protected int SetVideoData(byte[] videoarray, int width, int height, int cFormat, boolean needEncord, long cTime) {
        StcCore core = StcCore.current;
        synchronized (core) {
            if (core.connectTime() > 0) {
                core.frames++;
                core.frameBytes += videoarray.length;
            }
        }
        return 0;
    }

    /**
     * Sends every registered file from its own thread, reporting the share read of each up to 100
     * and forgetting it there, then disconnects.
     */
    @Implementation
    protected int fileTransferStart(String filePath) {
        return startSession(filePath, true);
    }

    @Implementation
    protected int fileTransferCancel(int fileNo) {
        StcCore core = StcCore.current;
        synchronized (core) {
            return (core.files.remove(fileNo) != null) ? 0 : -1;
        }
    }

    private int startSession(String stcid, final boolean sendFiles) {
        final StcCore core = StcCore.current;
        if (stcid == null || stcid.trim().isEmpty()) {
            return -1;
        }
        synchronized (core) {
            core.sessionUp = true;
            core.frames = 0;
            core.frameBytes = 0;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (connect(core) && sendFiles) {
                    sendFiles(core);
                }
            }
        }).start();
        return 0;
    }

    private boolean connect(StcCore core) {
        synchronized (core) {
            if (!core.sessionUp) {
                return false;
            }
            activity.OnStcStatusChange(StcCameraActivity.STC_STATUS_STR_CONNECTING, 0);
            core.connectedAt = System.currentTimeMillis();
            activity.OnStcStatusChange(StcCameraActivity.STC_STATUS_STR_CONNECTED, 0);
        }
        return true;
    }

    private void sendFiles(StcCore core) {
        ArrayList<Map.Entry<Integer, String>> files;
        synchronized (core) {
            files = new ArrayList<>(core.files.entrySet());
        }
        byte[] buf = new byte[64 * 1024];
        for (Map.Entry<Integer, String> file : files) {
            File f = new File(file.getValue());
            long len = f.length();
            long read = 0;
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while (sending(core, file.getKey()) && (n = in.read(buf)) > 0) {
                    read += n;
                    activity.OnStcFileTransferStateChange(file.getKey(), (int)(read * 100 / len));
                }
                if (len == 0) {
                    activity.OnStcFileTransferStateChange(file.getKey(), 100);
                }
            } catch (IOException e) {
                // a file gone since its registration is dropped unsent
            }
            synchronized (core) {
                core.files.remove(file.getKey());
            }
        }
        synchronized (core) {
            if (core.sessionUp) {
                disconnect(core);
            }
        }
    }

    private void disconnect(StcCore core) {
        core.sessionUp = false;
        core.connectedAt = 0;
        activity.OnStcStatusChange(StcCameraActivity.STC_STATUS_STR_IDLE, 0);
    }

    /**
     * false once the file was cancelled or the session stopped
     */
    private static boolean sending(StcCore core, int fileNo) {
        synchronized (core) {
            return core.sessionUp && core.files.containsKey(fileNo);
        }
    }
}
