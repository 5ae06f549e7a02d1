/*
 * Builds small JSON bodies for note actions, addressed by lid, and posts each one through
 * ApiClient.postWithTag with the given Context. The caller's callback is passed through, so it
 * sees the raw task result. A JSONException while filling a body is swallowed or printed, and the
 * request is still sent with whatever fields were already set.
 */
package cn.obvalia.talk.ui.utils.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.obvalia.talk.device.ApiClient;

public class NoteApi {
    public static void getNoteDetail(Context context, long lid, final HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("lid", lid);
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(context, "/ugc/note/detail", postData, callback);
    }

    /**
     * Title and text are trimmed, and a null for either becomes an empty string. pictures is put
     * only when it has at least one entry, so a null or empty array leaves the key out of the
     * body.
     */
    public static void addNote(Context context, String title, String text, JSONArray pictures, HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("title", title == null ? "" : title.trim());
            postData.put("text", text == null ? "" : text.trim());
            if (pictures != null && pictures.length()>0) {
                postData.put("pictures", pictures);
            }
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(context, "/ugc/note/add", postData, callback);
    }

    /**
     * Same body as addNote plus lid. Because an empty pictures array is omitted, such a request
     * carries no pictures key at all.
     */
    public static void changeNote(Context context, long lid, String title, String text, JSONArray pictures, HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("lid", lid);
            postData.put("title", title == null ? "" : title.trim());
            postData.put("text", text == null ? "" : text.trim());
            if (pictures != null && pictures.length() > 0) {
                postData.put("pictures", pictures);
            }
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(context, "/ugc/note/change", postData, callback);
    }

    public static void deleteNote(Context context, long lid, final HttpTaskCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("lid", lid);
        } catch (JSONException e) {
        }
        ApiClient.postWithTag(context, "/ugc/note/del", postData, callback);
    }

    /**
     * Passes a null callback, so the caller gets no result from this post.
     */
    public static void playNote(Context context, long lid) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postWithTag(context, "/ugc/note/play", postData, null);
    }
}
