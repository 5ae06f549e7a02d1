/*
 * A loosely typed key-value map that converts to and from org.json objects and reads values with
 * lenient type coercion. fromJson turns a JSONObject into nested HashMaps and ArrayLists. toJson
 * turns maps, lists and nested ParamMaps back into JSONObject and JSONArray. The typed getters
 * coerce Long, Integer, String and Boolean values. After the no-argument constructor the backing
 * map is null: put and getValues create it, and toJson returns an empty object, but the getters
 * and get need it to exist.
 */
package cn.obvalia.talk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamMap {
    /**
     * Returned directly by getValues, so changes made through that map show up here.
     */
    private Map<String, Object> values;

    public ParamMap() {
    }

    public ParamMap(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Long and Integer widen directly and String goes through Long.parseLong, which throws
     * NumberFormatException on text like "abc"; any other type, such as Double, gives 0.
     */
    private static long toLong(Object object) {
        long param = 0;
        if (object instanceof Long) {
            param = (Long)object;
        }
        else if (object instanceof Integer) {
            param = (Integer)object;
        }
        else if (object instanceof String) {
            param = Long.parseLong((String) object);
        }
        return param;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object object = values.get(key);
        // The long is cast down, so values outside the int range wrap: 4294967297 (2^32 + 1) comes
        // back as 1.
        return object != null ? (int)toLong(object) : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object object = values.get(key);
        return object != null ? toLong(object) : defaultValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object object = values.get(key);
        return object != null ? toBoolean(object) : defaultValue;
    }

    /**
     * Integer and Long are true when nonzero; other types, such as Double, give false.
     */
    private static boolean toBoolean(Object object) {
        boolean param = false;
        if (object instanceof Boolean) {
            param = (Boolean) object;
        }
        else if (object instanceof Integer) {
            param = ((Integer)object) != 0 ? true : false;
        }
        else if (object instanceof Long) {
            param = ((Long)object) != 0L ? true : false;
        }
        else if (object instanceof String) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes"
            // give false.
            param = Boolean.parseBoolean((String)object);
        }
        return param;
    }

    public String getString(String key) {
        // Casts without converting, so a stored number throws ClassCastException instead of
        // becoming text.
        return (String) values.get(key);
    }

    public String getString(String key, String defaultValue) {
        Object object = values.get(key);
        if (object != null) {
            return (String) object;
        }
        return defaultValue;
    }

    public JSONObject toJson() {
        if (values == null) {
            return new JSONObject();
        }
        return toJsonObject(values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public static ParamMap fromJson(JSONObject object) {
        // A null object gives a null ParamMap, not an empty one.
        if (object == null) {
            return null;
        }
        Map<String, Object> values = mapFromJson(object);
        return new ParamMap(values);
    }

    private static Map<String, Object> mapFromJson(JSONObject object) {
        try {
            Map<String, Object> values = new HashMap<>();
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Nested arrays and objects become ArrayList and HashMap recursively, so the
                // result holds no org.json containers; other values, including JSONObject.NULL,
                // are stored as they are.
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    values.put(key, listFromJson((JSONArray)value));
                }
                else if (value instanceof JSONObject) {
                    values.put(key, mapFromJson((JSONObject)value));
                }
                else {
                    values.put(key, value);
                }
            }
            return values;
        }
        catch (JSONException e) {
            // Rethrown wrapped in RuntimeException, so fromJson declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    private static ArrayList<Object> listFromJson(JSONArray array) {
        try {
            ArrayList<Object> list = new ArrayList<>();
            int len = array.length();
            for (int i = 0; i < len; i++) {
                Object value = array.get(i);
                if (value instanceof JSONArray) {
                    list.add(listFromJson(((JSONArray)value)));
                }
                else if (value instanceof JSONObject) {
                    list.add(mapFromJson((JSONObject)value));
                }
                else {
                    list.add(value);
                }
            }
            return list;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject toJsonObject(Map<String, Object> values) {
        try {
            JSONObject object = new JSONObject();
            Set<String> keys = values.keySet();
            for (String key : keys) {
                Object value = values.get(key);
                if (value instanceof List<?>) {
                    object.put(key, toJsonArray((List<Object>)value));
                }
                else if (value instanceof Map<?, ?>) {
                    object.put(key, toJsonObject((Map<String, Object>)value));
                }
                else if (value instanceof ParamMap) {
                    object.put(key, ((ParamMap)value).toJson());
                }
                else {
                    // Any other value goes to JSONObject.put as is, and put drops the key when the
                    // value is null.
                    object.put(key, value);
                }
            }
            return object;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONArray toJsonArray(List<Object> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            if (value instanceof List<?>) {
                array.put(toJsonArray((List<Object>) value));
            }
            else if (value instanceof Map<?, ?>) {
                array.put(toJsonObject((Map<String, Object>) value));
            }
            else if (value instanceof ParamMap) {
                array.put(((ParamMap)value).toJson());
            }
            else {
                array.put(value);
            }
        }
        return array;
    }

    /**
     * Creates the backing map on the first put, so a ParamMap from the no-argument constructor
     * becomes usable here.
     */
    public void put(String name, Object value) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(name, value);
    }

    /**
     * Also creates the map if it is absent, and returns the live map, not a copy; Router.open
     * copies its entries into a new map.
     */
    public Map<String, Object> getValues() {
        if (values == null) {
            values = new HashMap<>();
        }
        return values;
    }
}
