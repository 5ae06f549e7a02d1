/*
 * Reads a single name from JSON. A null object leaves the name unchanged, and the same instance is
 * returned.
 */
package cn.obvalia.talk.net;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareCategory implements Serializable {
    private String name;

    public ShareCategory fromJson(JSONObject object) {
        if (object != null) {
            name = object.optString("name");
        }

        return this;
    }

    public String getName() {
        return name;
    }
}
