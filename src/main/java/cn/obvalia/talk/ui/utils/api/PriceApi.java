/*
 * Updates a user's lesson price and cancels per-student prices. updatePrice chooses its endpoint
 * by whether a student is given, and cancelSpecPrice removes a student's special price. Both
 * report through the same PriceCallback, passing the server's error text on failure.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceApi {

    public interface PriceCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

    /**
     * With a null student the price is sent alone as the general price; otherwise "student_id" is
     * added and a per-student endpoint is used.
     */
    public static void updatePrice(double price, GroupMember student, final PriceCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("price", price);
            if (student != null) {
                param.put("student_id", student.getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same null check chooses the endpoint, so body and endpoint always agree: no student
        // id ever reaches the general price call.
        ApiClient.post(student != null ? "/price/updateuserspecprice" : "/price/updateuserprice", param, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Sends only the student id; onSuccess carries no data.
     */
    public static void cancelSpecPrice(long studentId, final PriceCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("student_id", studentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/price/cancel/spec", param, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.result.getErrorMsg());
                    }
                }
            }
        });
    }
}
