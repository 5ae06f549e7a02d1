/*
 * Wraps two tencentexpert endpoints: one requests a PSTN call for an order, and one updates an
 * order's status. refundOrder and applyRefund share the status update through a private helper and
 * differ only in the OptType and reason they send. Each call posts a JSON body through ApiClient
 * and reports through a callback that may be null.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentExpertApi {

    public interface PstnCallback {
        void onResult(boolean ret, String callId);
    }

    /**
     * Both outcomes arrive through onResult. The second argument is the callId from ent on success
     * and the server's error message on failure, so callers must check ret before treating it as
     * an id.
     */
    public static void requestPstnCall(String uuid, final PstnCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OrderId", uuid);
        } catch (JSONException e) {
        }

        ApiClient.post("/thirdparty/tencentexpert/pstn/request", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (null != callback) {
                    callback.onResult(task.result.success, task.result.success ?
                            task.result.json.optJSONObject("ent").optString("callId") :
                            task.result.getErrorMsg());
                }
            }
        });
    }

    public interface RefundCallback {
        void onSuccess();

        void onFailure(int code, String reason);
    }

    /**
     * Posts OptType, OrderId and RefundReason. On failure the server's result code is passed along
     * with the message, so callers can tell errors apart.
     */
    private static void updateOrderStatus(int optType, String uuid , String reason,
                                          final RefundCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OptType", optType);
            jsonObject.put("OrderId", uuid);
            jsonObject.put("RefundReason", reason);
        } catch (JSONException e) {
        }

        ApiClient.post("/thirdparty/tencentexpert/order/update", jsonObject, new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (null != callback) {
                    if (task.result.success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(task.result.code, task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    public static void refundOrder(String uuid, final RefundCallback callback) {
        // Uses OptType 4 with an empty refund reason.
        updateOrderStatus(4, uuid, "", callback);
    }

    public static void applyRefund(String uuid, String reason, final RefundCallback callback) {
        // Uses OptType 5 and forwards the caller's reason.
        updateOrderStatus(5, uuid, reason, callback);
    }
}
