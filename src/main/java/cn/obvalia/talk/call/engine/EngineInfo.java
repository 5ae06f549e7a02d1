/*
 * Describes a voice engine by type, version, OS and video support, and converts it to and from
 * JSON under the keys stype, ver, os and video.
 */
package cn.obvalia.talk.call.engine;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineInfo {
    public String type;
    public String version;
    public String os;
    public boolean supportsVideo;

    public EngineInfo(String type, String version, boolean supportVideo) {
        this.type = type;
        this.version = version;
        // An info built locally always reports android as its OS.
        this.os = "android";
        this.supportsVideo = supportVideo;
    }

    /**
     * Missing keys give empty strings and false, because the opt getters are used.
     */
    public EngineInfo(JSONObject json) {
        this.type = json.optString("stype");
        this.version = json.optString("ver");
        this.os = json.optString("os");
        this.supportsVideo = json.optBoolean("video");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json  = new JSONObject();
        json.put("stype", this.type);
        json.put("ver", this.version);
        json.put("os", this.os);
        json.put("video", this.supportsVideo);

        return json;
    }
}
