/*
 * Keeps one process-wide, static list of address items plus a lookup map, and the list screen's
 * adapter displays that list directly. Items enter through addItem and leave through removeItem,
 * which update both containers together; clear empties both. Each AddressItem converts to and from
 * a JSON object with the keys name, addr, selected and index.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the address entries shown in the address list.
 */
public class AddressContent {
    /**
     * The address items in display order.
     */
    public static final List<AddressItem> ITEMS = new ArrayList<AddressItem>();

    /**
     * The address items, keyed by "index:name".
     */
    public static final Map<String, AddressItem> ITEM_MAP = new HashMap<String, AddressItem>();

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }
    public static void addItem( AddressItem item ) {
        ITEMS.add(item);
        // The key joins index and name, so item index 2 named Home is stored as "2:Home"; a second
        // item with the same index and name replaces the map entry, while ITEMS keeps both.
        ITEM_MAP.put(String.format("%s:%s",item.index, item.name), item);
    }
    public static int getItemCount() {
        return ITEMS.size();
    }
    public static AddressItem getItem(int pos) {
        return ITEMS.get(pos);
    }

    public static void removeItem(int pos) {
        // The item is fetched before removal because its fields are needed to rebuild the map key.
        AddressItem item = ITEMS.get(pos);
        ITEM_MAP.remove( String.format("%s:%s",item.index, item.name));
        ITEMS.remove(pos);
    }

    /**
     * A single address entry.
     */
    public static class AddressItem {
        public String           name;
        public String           addr;
        public boolean          selected;
        public int              index;

        public AddressItem(JSONObject json) {
            // Fields are read in this order. If a key is missing or has the wrong type, the
            // exception is swallowed, and that field and every field after it keep their defaults
            // (null, false or 0).
            try {
                name = json.getString("name");
                addr = json.getString("addr");
                selected = json.getBoolean( "selected");
                index = json.getInt( "index");
            }
            catch( JSONException e ){
            }
        }
        public AddressItem( String nameStr, String addrStr, boolean sel, int idx) {
            name = nameStr;
            addr = addrStr;
            selected = sel;
            index = idx;
        }
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try{
                json.put("name",name);
                json.put("addr",addr);
                json.put("selected", selected);
                json.put( "index", index);
            }
            catch( JSONException e ) {
            }
            return json;
        }

        @Override
        public String toString() {
            return String.format("%s[%s]",name,addr);
        }
    }
}
