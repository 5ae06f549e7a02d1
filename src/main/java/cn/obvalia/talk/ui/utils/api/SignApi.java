/*
 * Server calls for sign-in replenishment, for the account's title and for the auto-reply voice
 * message. The replenish calls send the user id and pass plain numbers back; setTitle also reloads
 * the locally held servicer account from the reply; setAutoReply deletes the local voice file and
 * refreshes the call bus once the server accepts it. Errors while building a body are ignored, and
 * the request is still sent.
 */
package cn.obvalia.talk.ui.utils.api;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;

public class SignApi {

    /**
     * Receives the lost, cost and fcn values read from the getReplenishInfo reply.
     */
    public interface ReplenishInfoCallback {
        void onInfo(int lost, int cost, int fcn);

        void onError(String error);
    }

    /**
     * Three outcomes: success, onRejected for error code 4, and onError for every other failure.
     */
    public interface ReplenishCallback {
        void onSuccess();

        void onError(String error);

        void onRejected(String error);
    }

    public interface BoolStringCallback {

        /**
         * 回调函数
         *
         * @param isTrue true or false
         * @param value  value
         */
        void onResult(boolean isTrue, String value);
    }

    /**
     * The lost and cost values go to the server unchanged along with the user id.
     */
    public static void replenishSign(long uid, int lost, int cost,
                                     final ReplenishCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("uid", uid);
            data.put("lost", lost);
            data.put("cost", cost);
        } catch (JSONException e) {

        }
        ApiClient.post("/sign/replenish", data, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else if (task.result.errorCode == 4) {
                    if (null != callback) {
                        callback.onRejected(task.result.errorMessage());
                    }
                } else {
                    if (null != callback) {
                        callback.onError(task.result.errorMessage());
                    }
                }
            }
        });
    }

    public static void getReplenishInfo(long uid, final ReplenishInfoCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("uid", uid);
        } catch (JSONException e) {

        }
        ApiClient.post("/sign/getreplenish", data, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // These values are read from the top level of the reply data, not from an ent
                    // object; missing keys give 0.
                    JSONObject entJson = task.result.data;
                    int lost, cost, fcn;
                    lost = entJson.optInt("lost");
                    cost = entJson.optInt("cost");
                    fcn = entJson.optInt("fcn");
                    if (null != callback) {
                        callback.onInfo(lost, cost, fcn);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(task.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * 设置自己的title
     *
     * @param title    title
     * @param callback 回调
     */
    public static void setTitle(final String title, final BoolStringCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("title", title);
        } catch (JSONException e) {
        }
        ApiClient.post("/account/set/title", data, new HttpTask.HttpTaskCallback() {

            @Override
            public void onTaskFinish(HttpTask task) {
                // The account update sits inside the callback check, so calling with a null
                // callback skips the local update too; on success value is the whole reply data as
                // a string.
                if (null != callback) {
                    callback.onResult(task.result.success, task.result.success ? task.result.data.toString() : task.result.errorMessage());
                    if (task.result.success) {
                        JSONObject ent = task.result.data.optJSONObject("ent");
                        // The updated account info is read from ent.info and parsed into the
                        // shared servicer account.
                        JSONObject data = ent.optJSONObject("info");
                        ServiceLocator.getServicerAccount().parse(data);
                    }
                }
            }
        });
    }

    /**
     * 设置自己的自动回复语音
     *
     * @param filePath 本地语音文件, 设置成功后删除
     * @param uri      语音地址
     * @param duration 时长
     * @param callback 回调
     */
    public static void setAutoReply(final String filePath, String uri, int duration,
                                    final BoolStringCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("uri", uri);
            data.put("duration", duration);
        } catch (JSONException e) {
        }
        ApiClient.post("/im/set/autoreply", data, new HttpTask.HttpTaskCallback() {

            @Override
            public void onTaskFinish(HttpTask task) {
                if (null != callback) {
                    // The error message is passed on success as well, so value is meaningful only
                    // when isTrue is false.
                    callback.onResult(task.result.success, task.result.errorMessage());
                }
                // Runs whether or not a callback was given; the local file is deleted only after
                // success, so it stays on disk when the request fails.
                if (task.result.success) {
                    new File(filePath).delete();
                    ServiceLocator.getCallBus().refresh();
                }
            }
        });
    }
}
