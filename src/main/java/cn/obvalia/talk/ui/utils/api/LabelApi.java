/*
 * Client calls for user labels: reading and setting the first label, and adding or deleting a
 * label. Every call posts a JSON body through ApiClient, with the label string under "label" for
 * the three write calls, and reports the outcome asynchronously on a small callback interface
 * defined for that call. The callback argument may be null in every method; results are then
 * dropped.
 */
package cn.obvalia.talk.ui.utils.api;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.teacher.UserLabel;
import cn.obvalia.talk.device.ApiClient;

public class LabelApi {

    public interface LabelCallback {
        void onLabel(UserLabel label);
    }

    public interface OnSuccessCallback {
        void onSuccess();
    }

    /**
     * Sends the label with op 1; only success is reported, so a failed request produces no
     * callback at all.
     */
    public static void setFirstLabel(UserLabel label, final OnSuccessCallback callback) {
        JSONObject object = new JSONObject();

        try {
            object.put("label", label.getLabel());
            object.put("op", 1);
            // The post sits inside the try, so if building the body throws, no request is sent and
            // no callback runs.
            ApiClient.post("/label/firstlabels/set", object, new HttpTask.HttpTaskCallback() {

                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getFirstLabels(final LabelCallback callback) {
        JSONObject object = new JSONObject();

        ApiClient.post("/label/firstlabels/get", object, new HttpTask.HttpTaskCallback() {

            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (null != callback) {
                        JSONObject ent = task.result.data.optJSONObject("ent");
                        JSONObject jsonLabel = ent.optJSONObject("label");

                        // A successful reply without a label object calls nothing, while a failed
                        // request calls onLabel(null); a null label therefore means the request
                        // failed.
                        if (jsonLabel != null) {
                            UserLabel userLabel = new UserLabel().parse(jsonLabel);
                            callback.onLabel(userLabel);
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onLabel(null);
                    }
                }
            }
        });
    }

    /**
     * Unlike OnSuccessCallback, this reports failures as well, with the server's error message.
     */
    public interface LabelAddCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Same body as setFirstLabel but without the op field; both outcomes reach the callback.
     */
    public static void addLabel(UserLabel label, final LabelAddCallback callback) {
        JSONObject object = new JSONObject();

        try {
            object.put("label", label.getLabel());
            ApiClient.post("/label/add", object, new HttpTask.HttpTaskCallback() {

                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(task.result.errorMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface LabelDeleteCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Mirrors addLabel on the delete endpoint, with the same body and the same success and error
     * routing.
     */
    public static void deleteLabel(UserLabel label, final LabelDeleteCallback callback) {
        JSONObject object = new JSONObject();

        try {
            object.put("label", label.getLabel());
            ApiClient.post("/label/del", object, new HttpTask.HttpTaskCallback() {

                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(task.result.errorMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
