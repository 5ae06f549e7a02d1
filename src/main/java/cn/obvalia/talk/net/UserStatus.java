/*
 * Reads one user's status entry from JSON. uid, status, duration and hat come from fixed keys, and
 * a UserLabel is parsed only when a "label" object is present.
 */
package cn.obvalia.talk.net;

import org.json.JSONObject;

import cn.obvalia.talk.teacher.UserLabel;

public class UserStatus {
    private long uid;
    private int status;
    private int duration;
    private String hat;
    private UserLabel label;

    public long getUid() {
        return uid;
    }

    public UserStatus fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            uid = jsonObject.optLong("uid");
            status = jsonObject.optInt("status");
            duration = jsonObject.optInt("duration");
            hat = jsonObject.optString("hat");
            JSONObject labelJson = jsonObject.optJSONObject("label");
            // Without a "label" object the previous label is kept, and it may be null, so callers
            // of getLabel must handle null.
            if (labelJson != null) {
                label = new UserLabel().parse(labelJson);
            }
        }

        return this;
    }

    public int getStatus() {
        return status;
    }

    public int getDuration() {
        return duration;
    }

    public UserLabel getLabel() {
        return label;
    }
}
