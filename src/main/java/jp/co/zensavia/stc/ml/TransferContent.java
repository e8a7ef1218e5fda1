/*
 * Holds the transfer queue as static state shared by every screen. ITEMS keeps rows in display
 * order and ITEM_MAP indexes the same objects by id. addItem and deleteItem change both together,
 * and rebuildIdMap re-derives the map after an item's id has been changed.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferContent {

    public static final List<TransferItem> ITEMS = new ArrayList<TransferItem>();

    public static final Map<Integer, TransferItem> ITEM_MAP = new HashMap<Integer, TransferItem>();

    /**
     * Items that share an id, such as several at -1, collapse to the last one in list order.
     */
    public static void rebuildIdMap()
    {
        ITEM_MAP.clear();

        for (int i=0; i<ITEMS.size(); i++) {
            TransferItem item = ITEMS.get(i);
            ITEM_MAP.put(item.id, item);
        }
    }

    /**
     * If the removed item shares its id with another item, that other item's map entry is dropped
     * too.
     */
    public static void deleteItem(int index)
    {
        TransferItem item = ITEMS.remove(index);
        ITEM_MAP.remove(item.id);
    }

    public static void addItem(TransferItem item)
    {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public static int getItemCount()
    {
        return ITEMS.size();
    }

    /**
     * Looks up by id, unlike getItemIndex, which takes a list position.
     */
    public static TransferItem getItem(int fileNo)
    {
        return ITEM_MAP.get(fileNo);
    }
    public static TransferItem getItemIndex(int idx)
    {
        return ITEMS.get(idx);
    }


    /**
     * Matches by identity, since rows not yet registered all have id -1, and returns -1 when the
     * item is no longer listed.
     */
    public static int getPosition(TransferItem item)
    {
        int index = -1;
        for (int i=0 ;i < ITEMS.size(); i++) {
            if (item == ITEMS.get(i)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static class TransferItem {
        public int id;
        public final String content;
        public final String value;
        public final String comm;

        /**
         * -1 means no progress has been reported since the last reset.
         */
        public int progress = -1;
        public boolean isTransfer = false;

        public TransferItem(int id, String content, String value, String comm) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.comm = comm;
        }

        @Override
        public String toString() {
            return content;
        }
    }

}
