/*
 * Wraps three account calls to the server, each building a small JSON request and posting it
 * through ApiClient. getPlayRecord and setRemark pass the caller's HttpTaskCallback straight to
 * postWithTag, so the caller reads the raw result. searchCombine unpacks the response itself: it
 * reads one "ent" object holding five search sections and hands each section's data, or null, to a
 * SearchCallback.
 */
package cn.obvalia.talk.ui.utils.api;

import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    /**
     * Receives the five search sections in a fixed order; any of them may be null when the server
     * left it out or marked it as failed.
     */
    public interface SearchCallback {
        void onSuccess(JSONObject curriculums, JSONObject names, JSONObject signatures, JSONObject lives, JSONObject students);

        void onError(String errorMessage);
    }

    /**
     * Sends only the owner id; the response goes unparsed to the given callback.
     */
    public static void getPlayRecord(Context context, long owner, HttpTask.HttpTaskCallback httpTaskCallback) {
        JSONObject request = new JSONObject();
        try {
            request.put("owner", owner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/account/play/record", request, httpTaskCallback);
    }

    /**
     * Posts the peer id together with the remark text; a null name is passed to JSONObject.put
     * unchanged.
     */
    public static void setRemark(Context context, long peer, String name, HttpTask.HttpTaskCallback httpTaskCallback) {
        JSONObject request = new JSONObject();
        try {
            request.put("peer", peer);
            request.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(context, "/account/set/remark", request, httpTaskCallback);
    }

    /**
     * Unlike the context-taking calls here, this posts without a context and turns the reply into
     * SearchCallback calls instead of passing the raw task on.
     */
    public static void searchCombine(String key, final SearchCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("key", key);
        } catch (JSONException e) {

        }

        ApiClient.post("/account/search/combine", param, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // All five sections are read from this single "ent" object under the keys
                    // "curriculum", "name", "sign", "livecast" and "students".
                    JSONObject ent = task.result.data.optJSONObject("ent");

                    JSONObject curriculums = ent.optJSONObject("curriculum");
                    JSONObject names = ent.optJSONObject("name");
                    JSONObject signatures = ent.optJSONObject("sign");
                    JSONObject lives = ent.optJSONObject("livecast");
                    JSONObject students = ent.optJSONObject("students");

                    // Each section carries its own "ret"; only successful sections pass their data on.
                    curriculums = (curriculums != null && curriculums.optInt("ret") == 1) ? curriculums.optJSONObject("data") : null;
                    names = (names != null && names.optInt("ret") == 1) ? names.optJSONObject("data") : null;
                    signatures = (signatures != null && signatures.optInt("ret") == 1) ? signatures.optJSONObject("data") : null;
                    lives = (lives != null && lives.optInt("ret") == 1) ? lives.optJSONObject("data") : null;
                    students = (students != null && students.optInt("ret") == 1) ? students.optJSONObject("data") : null;
                    // A null callback is allowed; the result is then dropped.
                    if (callback != null) {
                        callback.onSuccess(curriculums, names, signatures, lives, students);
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
