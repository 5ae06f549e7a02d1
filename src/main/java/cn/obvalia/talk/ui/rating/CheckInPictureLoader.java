/*
 * Fetches the check-in share picture by posting an empty JSON body to the sign-picture endpoint,
 * then hands the result to a PictureCallback. On success, the "ent" object supplies the url and
 * award for onLoaded; on failure, the result's error message goes to onError.
 */
package cn.obvalia.talk.ui.rating;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONObject;

public class CheckInPictureLoader {

    public interface PictureCallback {
        void onError(String error);

        void onLoaded(String picUrl, int award);
    }

    public static void loadPicture(final PictureCallback callback) {

        ApiClient.post("/sign/learn/picture/get", new JSONObject(),
                new HttpTask.Listener() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        if (httpTask.result.success) {
                            // When a successful response has no "ent" object, neither callback
                            // method is invoked.
                            JSONObject jsonObject = httpTask.result.data.optJSONObject("ent");
                            if (jsonObject != null) {
                                // Through the opt getters, a missing url becomes an empty string
                                // and a missing award becomes 0.
                                String url = jsonObject.optString("url");
                                int award = jsonObject.optInt("award");
                                if (callback != null) {
                                    callback.onLoaded(url, award);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(httpTask.result.errorMessage());
                            }
                        }
                    }
                });
    }
}
