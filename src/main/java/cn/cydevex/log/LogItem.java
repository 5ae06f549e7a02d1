/*
 * A log record kept as a map of string keys to JSON values. It is built from a JSON object string
 * or with put, and toJson turns it back into a JSON string. The id and the client timestamp are
 * stored under the "id" and "clientts" keys.
 */
package cn.cydevex.log;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogItem {
    private Map<String, Object> data;

    /**
     * Returns null for a null or empty string and for text that is not a JSON object. Values keep
     * the types org.json gives them, such as Integer, Long or nested JSONObject.
     */
    public static LogItem parse(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return null;
        try {
            JSONObject json = new JSONObject(jsonString);
            LogItem item = new LogItem();
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                String key = obj.toString();
                map.put(key, json.get(key));
            }
            item.data = map;
            return item;
        } catch (JSONException e) {
            Log.e("LogItem", e.getMessage());
        }
        return null;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            for(String key : data.keySet()) {
                Object obj = data.get(key);
                json.put(key, obj);
            }
            return json.toString();
        } catch (JSONException e) {
            Log.e("LogItem", e.getMessage());
        }
        return null;
    }

    public void setClientTime(long time) {
        put("clientts", time);
    }

    public void put(String key, Object obj) {
        if (data == null)
            data = new HashMap<String, Object>();
        data.put(key, obj);
    }

    /**
     * setClientTime stores a boxed Long, but a number read back through parse can come back as
     * Integer when it fits in int. Both forms are widened to long.
     */
    public long getClientTime() {
        Object obj = data.get("clientts");
        if (obj instanceof Integer) {
            return (Integer)data.get("clientts");
        }
        return (Long)data.get("clientts");
    }

    /**
     * Null-safe, unlike getClientTime, so it works before any put or parse has created the map.
     */
    public Object get(String key) {
        return data == null ? null : data.get(key);
    }

    public String getId() {
        return (String)get("id");
    }

    public void setId(String id) {
        put("id", id);
    }

    public String toString() {
        return toJson();
    }
}
