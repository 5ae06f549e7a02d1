/*
 * Fetches the level of the user with the given id and returns it as a string. The id is posted
 * under "owner", and on success the slevel field of ent goes to onLevel; on failure the server's
 * message goes to onError.
 */
package cn.obvalia.talk.ui.utils.api;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

public class UserLevelApi {

    public interface LevelCallback {
        void onLevel(String level);

        void onError(String error);
    }

    public static void getUserLevel(long uid, final LevelCallback callback) {
        JSONObject object = new JSONObject();

        try {
            object.put("owner", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/userinfo/level", object, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject entObj = task.result.data.optJSONObject("ent");
                    if (null != callback) {
                        // optString gives an empty string, not null, when slevel is missing.
                        callback.onLevel(entObj.optString("slevel"));
                    }
                } else {
                    if (null != callback) {
                        callback.onError(task.result.errorMessage());
                    }
                }
            }
        });
    }
}
