/*
 * Holds a live id and a user id read from "lid" and "uid"; a null object leaves both unchanged and
 * still returns this instance.
 */
package cn.obvalia.talk.feed;

import java.io.Serializable;

import org.json.JSONObject;

public class LiveUserRef implements Serializable {
    private long liveId;
    private long userId;

    public long getUserId() {
        return userId;
    }

    public LiveUserRef fromJson(JSONObject jsonObj) {
        if (null != jsonObj) {
            this.liveId = jsonObj.optLong("lid");
            this.userId = jsonObj.optLong("uid");
        }
        return this;
    }
}
