/*
 * Process-wide registry mapping names to Callback actions; a repeated name replaces the earlier
 * entry, and dispatch runs every entry in HashMap order.
 */
package cn.obvalia.talk.event;

import java.util.HashMap;
import java.util.Map;

public class CallbackRegistry {
    private Map<String, Callback> listeners = new HashMap<>();

    private static CallbackRegistry instance = new CallbackRegistry();

    public static CallbackRegistry getInstance() {
        return instance;
    }

    public void register(String name, Callback cb) {
        listeners.put(name, cb);
    }

    public void dispatch() {
        for (String key : listeners.keySet()) {
            listeners.get(key).execute();
        }
    }
}
