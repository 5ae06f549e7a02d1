/*
 * Opens and closes reservation slots. Both calls post a start stamp ("stamp") and a length in
 * minutes ("roll"). The outcome reaches separate but identical OpenCallback and CloseCallback
 * interfaces: onSuccess with no data, or onError with the server's message. A null callback
 * silently drops the result.
 */
package cn.obvalia.talk.ui.utils.api;

import android.util.Log;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveApi2 {

    public interface OpenCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

    public interface CloseCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

    /**
     * The stamp's unit is not set here; it is sent exactly as given, with the duration under
     * "roll".
     */
    public static void openReserve(long stamp, int durationInMinutes, final OpenCallback callback){
        JSONObject param = new JSONObject();
        try {
            param.put("stamp", stamp);
            param.put("roll", durationInMinutes);
            // Logs the request body under the tag "reserveOpen"; closeReserve sends the same
            // fields without logging.
            Log.d("reserveOpen", param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/reserve/open", param, new HttpTask.HttpTaskCallback() {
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
     * Takes the same stamp and duration as openReserve.
     */
    public static void closeReserve(long stamp, int durationInMinutes, final CloseCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("stamp", stamp);
            param.put("roll", durationInMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/reserve/close", param, new HttpTask.HttpTaskCallback() {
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
