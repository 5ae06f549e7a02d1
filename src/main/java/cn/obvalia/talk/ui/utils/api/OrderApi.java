/*
 * Posts order and comment requests through ApiClient.post and turns each reply into calls on a
 * small callback interface: onFailure with the server's error message when the task fails,
 * onSuccess otherwise. getVideoInfo also parses the reply's ent object into VideoRecord and
 * CallRecord objects. A JSONException while building a body is shown as a long toast in the order
 * methods and ignored in the comment methods. In both cases the request is still sent.
 */
package cn.obvalia.talk.ui.utils.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.obvalia.talk.call.CallRecord;
import cn.obvalia.talk.call.VideoRecord;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;

public class OrderApi {

    /**
     * On success, each entry of the reply's ent.items array becomes one VideoRecord. ent.audio,
     * when present, becomes a CallRecord passed as teacherAudio; otherwise teacherAudio is null. A
     * missing items array gives an empty list. If ent is absent or callback is null, neither
     * callback method is called.
     */
    public static void getVideoInfo(long roomId, final VideoInfoCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("roomid", roomId);
        } catch (JSONException e) {
            ToastUtil.showLongToast(e.getMessage());
        }
        ApiClient.post("/order/videoinfo", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    if (callback != null && ent != null) {
                        JSONArray videoArray = ent.optJSONArray("items");
                        JSONObject audioObject = ent.optJSONObject("audio");
                        ArrayList<VideoRecord> videoRecordArrayList = new ArrayList<>();
                        if (videoArray != null) {
                            for (int i = 0; i < videoArray.length(); i++) {
                                videoRecordArrayList.add(new VideoRecord().parse(videoArray.optJSONObject(i)));
                            }
                        }
                        CallRecord audioRecord = null;
                        if (audioObject != null) {
                            audioRecord = new CallRecord().parseFrom(audioObject);
                        }
                        callback.onSuccess(videoRecordArrayList, audioRecord);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * onSuccess may receive an empty list and a null teacherAudio when the reply has neither items
     * nor audio.
     */
    public interface VideoInfoCallback {
        void onFailure(String error);

        void onSuccess(ArrayList<VideoRecord> videoRecordList, CallRecord teacherAudio);
    }

    /**
     * The order id goes under order_id here, while the comment methods below use orderid.
     */
    public static void confirmTaskStep(long orderId, final StepCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("order_id", orderId);
        } catch (JSONException e) {
            ToastUtil.showLongToast(e.getMessage());
        }
        ApiClient.post("/order/task/step/ok", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Result of confirmTaskStep, which carries no payload.
     */
    public interface StepCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * replycont is sent without trimming or a null check. Since JSONObject.put removes a mapping
     * whose value is null, a null reply leaves the replycont key out of the body.
     */
    public static void replyComment(long orderId, String replycont, final ReplyCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("orderid", orderId);
            postData.put("replycont", replycont);
        } catch (JSONException e) {
        }
        ApiClient.post("/comment/reply", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Outcome of replyComment, with the same two calls as StepCallback.
     */
    public interface ReplyCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * Works like replyComment but with a remark field, and a null remark likewise drops its key
     * from the body.
     */
    public static void remarkTeacher(long oderId, String remark, final RemarkCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("orderid", oderId);
            postData.put("remark", remark);
        } catch (JSONException e) {
        }
        ApiClient.post("/comment/teacher/remark", postData, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    public interface RemarkCallback {
        void onSuccess();

        void onFailure(String error);
    }
}
