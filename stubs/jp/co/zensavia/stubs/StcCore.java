package jp.co.zensavia.stubs;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the state of the native cores "stccam" and "stccore", which can't be had here.
 * Each stcInitialize makes a new one; the shadows of StcCameraActivity and FileTransfer share it.
 */
public class StcCore {
    public static StcCore current = new StcCore();

    /** setSetting's values by key */
    public final Map<String, String> settings = new HashMap<>();
    /** paths of the files registered and not yet sent or cancelled, by number */
    public final Map<Integer, String> files = new TreeMap<>();
    /** the XML given with each file registered, by number */
    public final Map<Integer, String> fileXml = new HashMap<>();
    int nextFileNo = 0;
    PrintWriter log = null;
    boolean sessionUp = false;
    long connectedAt = 0;
    long frameBytes = 0;
    int frames = 0;

    /** milliseconds since the connection, 0 while none is up */
    synchronized long connectTime() {
        return (sessionUp && connectedAt > 0) ? System.currentTimeMillis() - connectedAt : 0;
    }
}
