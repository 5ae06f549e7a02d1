/*
 * Holds one recorded call's room id, start time, duration and url, all filled in from a JSON
 * object by parseFrom.
 */
package cn.obvalia.talk.call;

import java.io.Serializable;

import org.json.JSONObject;

public class CallRecord implements Serializable {

    public String getUrl() {
        return url;
    }

    private long roomId;

    public long getStartTime() {
        return startTime;
    }

    private long startTime;
    private int duration;
    private String url;

    /**
     * Returns this so the call can be chained. A null object leaves every field unchanged, and
     * absent keys fall back to org.json's opt defaults.
     */
    public CallRecord parseFrom(JSONObject jsonObject) {
        if (jsonObject == null) {
            return this;
        }

        roomId = jsonObject.optLong("roomid");
        startTime = jsonObject.optLong("startst");
        duration = jsonObject.optInt("duration");
        url = jsonObject.optString("url");
        return this;
    }
}
