/*
 * Holds a numeric code and a name read from JSON. A null object leaves both unchanged, and only
 * the name has a getter.
 */
package cn.obvalia.talk.net;

import java.io.Serializable;

import org.json.JSONObject;

public class NamedCode implements Serializable {

    private int code;

    public NamedCode fromJson(JSONObject object) {
        if (object != null) {
            code = object.optInt("code");
            name = object.optString("name");
        }

        return this;
    }

    private String name;

    public String getName() {
        return name;
    }


}
