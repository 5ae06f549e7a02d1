/*
 * Posts kid, clid and ctype to the prepare-lesson add endpoint with no callback, so the caller
 * never learns whether the request succeeded.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonHelper {

    public static void addPrepareLesson(long kid, long clid, int ctype) {
        JSONObject input = new JSONObject();

        try {
            input.put("kid", kid);
            input.put("clid", clid);
            input.put("ctype", ctype);
        } catch (JSONException ignored) {
        }

        ApiClient.post("/ugc/preparelesson/add", input, null);
    }
}
