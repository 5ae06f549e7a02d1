/*
 * Sends the live-post calls: play, like, delete, edit, create and detail, each keyed by a live id
 * "lid" except creation. Play and like answer through small callback interfaces that reduce the
 * response to success or failure. The remaining calls post with a context and pass the raw
 * HttpTask to the caller. changeLive and addLive build the same optional media fields.
 */
package cn.obvalia.talk.ui.utils.api;

import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveApi {

    public interface LiveCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Only the success flag of the response is used, so onSuccess and onFailure carry no data and
     * no error text.
     */
    public static void playLive(long lid, final LiveCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/live/play", param, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    public interface LikeCallback {
        void onResult(boolean like);

        void onError(String errorMessage);
    }

    /**
     * The "ok" field carries the requested state; onResult echoes the same like value that was
     * sent, not a value read from the response.
     */
    public static void likeLive(long lid, final boolean like, final LikeCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("lid", lid);
            param.put("ok", like);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/live/like", param, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onResult(like);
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
     * Sends only the live id; the caller's callback reads the outcome.
     */
    public static void deleteLive(Context context, long lid, final HttpTask.HttpTaskCallback httpTaskCallback) {
        JSONObject request = new JSONObject();
        try {
            request.put("lid", lid);
        } catch (JSONException e) {

        }

        ApiClient.postWithTag(context, "/ugc/live/del", request, httpTaskCallback);
    }

    /**
     * Builds the same body as addLive plus "lid", so both methods must change together if a media
     * field is added.
     */
    public static void changeLive(Context context, long lid, String title, String description, String audioUrl,
                                  int audioDuration, JSONArray pictures, String videoUrl, String videoCoverUrl,
                                  final HttpTask.HttpTaskCallback httpTaskCallback) {
        JSONObject request = new JSONObject();
        try {
            request.put("lid", lid);
            // Null title or description is sent as an empty string and the rest is trimmed, so "
            // Hi  " goes out as "Hi".
            request.put("title", title == null ? "" : title.trim());
            request.put("text", description == null ? "" : description.trim());
            // Audio length is sent only together with a non-empty audio URL; with a null or empty
            // URL neither key appears.
            if (audioUrl != null && audioUrl.length() > 0) {
                request.put("audio", audioUrl);
                request.put("audiolen", audioDuration);
            }
            // An empty pictures array is left out rather than sent as [].
            if (pictures != null && pictures.length() > 0) {
                request.put("pictures", pictures);
            }
            // The cover travels only with a non-empty video URL; a null cover passed to put
            // removes the key, so only "video" is sent.
            if (videoUrl != null && videoUrl.length() > 0) {
                request.put("video", videoUrl);
                request.put("cover", videoCoverUrl);
            }

        } catch (JSONException e) {

        }

        ApiClient.postWithTag(context, "/ugc/live/change", request, httpTaskCallback);

    }

    /**
     * Same field rules as changeLive, minus "lid", since the server assigns the new post's id.
     */
    public static void addLive(Context context, String title, String description, String audioUrl,
                               int audioDuration, JSONArray pictures, String videoUrl, String videoCoverUrl,
                               final HttpTask.HttpTaskCallback httpTaskCallback) {
        JSONObject request = new JSONObject();
        try {
            request.put("title", title == null ? "" : title.trim());
            request.put("text", description == null ? "" : description.trim());
            if (audioUrl != null && audioUrl.length() > 0) {
                request.put("audio", audioUrl);
                request.put("audiolen", audioDuration);
            }
            if (pictures != null && pictures.length() > 0) {
                request.put("pictures", pictures);
            }
            if (videoUrl != null && videoUrl.length() > 0) {
                request.put("video", videoUrl);
                request.put("cover", videoCoverUrl);
            }

        } catch (JSONException e) {

        }

        ApiClient.postWithTag(context, "/ugc/live/add", request, httpTaskCallback);

    }

    /**
     * The caller's liveID is sent as "lid"; the detail payload is left for the callback to parse.
     */
    public static void getLiveDetail(Context context, long liveID, HttpTask.HttpTaskCallback httpTaskCallback) {
        JSONObject request = new JSONObject();
        try {
            request.put("lid", liveID);
        } catch (JSONException e) {

        }

        ApiClient.postWithTag(context, "/ugc/live/detail", request, httpTaskCallback);
    }
}
