/*
 * Holds the settings rows in static storage: an ordered list for position lookups and a map by id.
 * addItem and setItem write both, and clear empties both. Each SettingItem carries an id, a
 * display label, an editable value, an optional pair of sub-values with their labels, and a flag
 * for whether a lock is shown.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//************************************************************************************
/**
 * 設定項目確保クラス（ListView用）
 */
//************************************************************************************
public class SettingContent {
    public static final List<SettingItem> ITEMS = new ArrayList<SettingItem>();

    public static final Map<String, SettingItem> ITEM_MAP = new HashMap<String, SettingItem>();

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public static void addItem(SettingItem item) {
        ITEMS.add(item);
        // With a duplicate id the list keeps both items, but the map returns the newer one.
        ITEM_MAP.put(item.id, item);
    }
    public static SettingItem getItem(int item) {
        return(ITEMS.get(item));
    }
    public static void setItem(int idx, SettingItem item) {
        // A replaced item's map entry stays unless the new item has the same id.
        ITEMS.set(idx, item);
        ITEM_MAP.put(item.id, item);
    }
    public static SettingItem getItemById(String id) {
        return(ITEM_MAP.get(id));
    }
    public static int getItemPosition(String id) {
        // Linear scan by id that returns the first matching index, or -1.
        for (int i = 0; i < ITEMS.size(); ++i) {
            if (0 == ITEMS.get(i).id.compareTo(id))   return(i);
        }
        return(-1);
    }

    //************************************************************************************
    /**
     * 設定項目クラス
     */
    //************************************************************************************
    public static class SettingItem {
        public final String id;
        public final String content;
        /**
         * The only editable text field here; the sub-values and their labels are fixed at
         * construction.
         */
        public String value;
        public final String value1;
        public final String value2;
        public final String value1Lbl;
        public final String value2Lbl;
        public boolean hasLock;     // false:ロックを表示しない項目, true:ロックを表示する項目

        /**
         * For rows without sub-values: both sub-values and both labels become empty strings.
         */
        public SettingItem(String id, String content, String value, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.value1 = "";
            this.value2 = "";
            this.value1Lbl = "";
            this.value2Lbl = "";
        }
        /**
         * Note the argument order: each value comes before its label (v1, v1Lbl, v2, v2Lbl).
         */
        public SettingItem(String id, String content, String value, String v1, String v1Lbl, String v2, String v2Lbl, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.value1 = v1;
            this.value2 = v2;
            this.value1Lbl = v1Lbl;
            this.value2Lbl = v2Lbl;
        }
        @Override
        public String toString() {
            return content;
        }
    }
}
