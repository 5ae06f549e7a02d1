/*
 * Holds a url and a route string parsed from JSON. A null object leaves both unchanged, and
 * fromJson always returns the same instance for chaining.
 */
package cn.obvalia.talk.net;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareRoute implements Serializable {
    private String url;
    private String route;

    public ShareRoute fromJson(JSONObject object) {
        if (object != null) {
            url = object.optString("url");
            route = object.optString("route");
        }

        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getRoute() {
        return route;
    }

}
