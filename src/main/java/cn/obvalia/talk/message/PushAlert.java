/*
 * Reads the body text and sound name from a push aps object; a null aps or a missing alert leaves
 * body null, and an empty sound makes hasSound false.
 */
package cn.obvalia.talk.message;

import android.text.TextUtils;

import org.json.JSONObject;

public class PushAlert {

    public String body;
    private String sound;

    public PushAlert(JSONObject aps) {
        if (aps != null) {
            JSONObject alert = aps.optJSONObject("alert");
            if (alert != null) {
                body = alert.optString("body");
            }
            sound = aps.optString("sound");
        }
    }

    public boolean hasSound() {
        return !TextUtils.isEmpty(sound);
    }
}
