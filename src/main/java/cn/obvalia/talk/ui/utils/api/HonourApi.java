/*
 * Posts honour requests for the current account. addStar sends a like for a peer in a room and
 * reduces the reply to success or an error message on HonourCallback. getBadges asks for the
 * badges owned by a given user and hands the raw task to the caller's callback through a
 * context-tagged post.
 */
package cn.obvalia.talk.ui.utils.api;

import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 荣誉相关Api
 */
public class HonourApi {

    /**
     * Result of addStar; a success carries no data, and a failure carries only the server's error
     * message.
     */
    public interface HonourCallback {
        /**
         * 点赞成功回调
         */
        void onSucceed();

        /**
         * 点赞失败回调
         *
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    /**
     * 点赞一下
     *
     * @param peer     对方ID
     * @param roomId   房间id
     * @param callback 回调
     */
    public static void addStar(long peer, long roomId, final HonourCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("peer", peer);
            request.put("room", roomId);
        } catch (JSONException e) {

        }
        // A plain post with no context tag, unlike getBadges.
        ApiClient.post("/honour/addstar", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    if (callback != null) {
                        callback.onSucceed();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 查看用户获得的徽章
     *
     * @param context     context
     * @param currentUser 当前查看的账号
     * @param callback    回调
     */
    public static void getBadges(Context context, long currentUser, final HttpTask.HttpTaskCallback
            callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("owner", currentUser);
        } catch (JSONException e) {

        }
        // The caller gets the raw task and must read the badge data from task.response itself.
        ApiClient.postWithTag(context, "/honour/badges", request, callback);
    }
}
