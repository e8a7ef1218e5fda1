/*
 * Holds the lines of the log file being viewed in static storage: an ordered list for the
 * RecyclerView plus a map by id, with add and set writing both. LogReadTask in LogTextItemFragment
 * clears it before each read and appends one item per line.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//************************************************************************************
/**
 * ログ項目確保クラス（ListView用）
 */
//************************************************************************************
public class LogTextContent {
    public static final List<LogItem> ITEMS = new ArrayList<LogItem>();

    public static final Map<String, LogItem> ITEM_MAP = new HashMap<String, LogItem>();

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public static void addItem(LogItem item) {
        ITEMS.add(item);
        // LogReadTask gives every line the id "", so each add overwrites the same map entry; the
        // map holds one item while the list holds every line.
        ITEM_MAP.put(item.id, item);
    }
    public static LogItem getItem(int item) {
        return(ITEMS.get(item));
    }
    public static void setItem(int idx, LogItem item) {
        ITEMS.set(idx, item);
        ITEM_MAP.put(item.id, item);
    }
    public static LogItem getItemById(String id) {
        return(ITEM_MAP.get(id));
    }
    public static int getItemPosition(String id) {
        for (int i = 0; i < ITEMS.size(); ++i) {
            // Returns the first index whose id matches, or -1; with every id equal to "", that is
            // 0 whenever the list is not empty.
            if (0 == ITEMS.get(i).id.compareTo(id))   return(i);
        }
        return(-1);
    }

    //************************************************************************************
    /**
     * ログ項目クラス
     */
    //************************************************************************************
    public static class LogItem {
        public final String id;
        public final String content;

        public LogItem(String id, String content) {
            this.id = id;
            this.content = content;
        }
        @Override
        public String toString() {
            return content;
        }
    }
}
