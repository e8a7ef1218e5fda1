/*
 * Holds the event-log list in app-wide static storage: an ordered list for position lookups and a
 * map for lookups by id. addItem and setItem write both structures, and clear empties both, so
 * callers clear before refilling. Because the storage is static, every screen that reads it sees
 * the same entries.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//************************************************************************************
/**
 * イベントログ項目確保クラス（ListView用）
 */
//************************************************************************************
public class LogContent {
    public static final List<LogItem> ITEMS = new ArrayList<LogItem>();

    public static final Map<String, LogItem> ITEM_MAP = new HashMap<String, LogItem>();

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public static void addItem(LogItem item) {
        ITEMS.add(item);
        // With a duplicate id the list keeps both items, but the map keeps only the one added
        // last.
        ITEM_MAP.put(item.id, item);
    }
    public static LogItem getItem(int item) {
        return(ITEMS.get(item));
    }
    public static void setItem(int idx, LogItem item) {
        // The new item's id is mapped, but the replaced item's map entry is left in place when the
        // two ids differ.
        ITEMS.set(idx, item);
        ITEM_MAP.put(item.id, item);
    }
    public static LogItem getItemById(String id) {
        return(ITEM_MAP.get(id));
    }
    public static int getItemPosition(String id) {
        for (int i = 0; i < ITEMS.size(); ++i) {
            // Linear scan that returns the index of the first item whose id equals the given one,
            // or -1 when none matches.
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
        /**
         * Mutable, unlike id and content; LogItemFragment stores a file's absolute path here and
         * can overwrite it through updateToRecyclerView.
         */
        public String value;

        public LogItem(String id, String content, String value) {
            this.id = id;
            this.content = content;
            this.value = value;
        }
        @Override
        public String toString() {
            return content;
        }
    }
}
