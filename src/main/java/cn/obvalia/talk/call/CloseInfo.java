/*
 * Carries the code, message and category of a reason a call ended and serializes them as the
 * closeinfo object sent with room-close reports. The constants fall into groups: small ERR_ values
 * used to refuse incoming calls, 100-based values for session endings, 2xx failure codes and CATE_
 * category values.
 */
package cn.obvalia.talk.call;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseInfo {
    public static int ERR_NO_MATCHED_SDK   = 1;
    public static int ERR_BUSY             = 2;
    public static int ERR_NO_SDK           = 3;
    public static int ERR_NO_CALLER        = 4;
    public static int ERR_REPEAT_CALL      = 5;
    public static int ERR_OFFLINE          = 6;

    public static int CODE_EXPIRED             = -1;

    public static int CLOSE_DEFAULT     = 99;

    public static int EVENT_RECEIVED_CALL = 100;
    /**
     * These six are derived from EVENT_RECEIVED_CALL, so they run from CLOSE_CANCELED at 101 to
     * CLOSE_ERROR at 106. Changing the base shifts all of them.
     */
    public static int CLOSE_CANCELED    = EVENT_RECEIVED_CALL + 1;
    public static int CLOSE_REJECTED    = EVENT_RECEIVED_CALL + 2;
    public static int CLOSE_HANGUP      = EVENT_RECEIVED_CALL + 3;
    public static int CLOSE_PEER_ENDED  = EVENT_RECEIVED_CALL + 4;
    public static int CLOSE_EXPIRED     = EVENT_RECEIVED_CALL + 5;
    public static int CLOSE_ERROR       = EVENT_RECEIVED_CALL + 6;

    public static int CLOSE_SERVER_FAILED    = 202;
    public static int CLOSE_LOCAL_FAILED     = 203;

    public static int CLOSE_FINAL       = 299;

    public static int CATE_CLIENT   = 1;
    public static int CATE_SERVER   = 2;

    public int code;
    public String msg;
    public int category;

    public CloseInfo(int code, String msg, int category) {
        this.code = code;
        this.msg = msg;
        this.category = category;
    }

    /**
     * Writes the keys code, msg and cate. When msg is null, org.json's put removes the key, so msg
     * is left out of the output.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("cate", category);
        return json;
    }
}
