/*
 * Posts an empty JSON body to the invite-image endpoint and reports the result through
 * InviteCallback. On success, the "img" string under the "ent" object is wrapped in a
 * PictureContent. On failure, the server's error message goes to onInviteError.
 */
package cn.obvalia.talk.ui.my.invite;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.ui.utils.picture.PictureContent;

import org.json.JSONObject;

public class InviteHelper {

    public interface InviteCallback {
        void onInviteImage(PictureContent info);

        void onInviteError(String error);
    }

    public static void fetchInviteImage(final InviteCallback callback) {
        JSONObject params = new JSONObject();
        ApiClient.post("/specialoffear/share/invite/img", params, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.succeed) {
                    JSONObject jsonData = task.result.data.optJSONObject("ent");
                    if (jsonData != null) {
                        String imgUrl = jsonData.optString("img");
                        // info stays null when "img" is absent or empty, so onInviteImage can
                        // receive null and callers must check it.
                        PictureContent info = null;
                        if (!TextUtils.isEmpty(imgUrl)) {
                            info = new PictureContent().setImageUrl(imgUrl);
                        }
                        // A null callback is allowed; the response is then simply dropped.
                        if (callback != null) {
                            callback.onInviteImage(info);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onInviteError(task.result.getErrorMessage());
                    }
                }
            }
        });
    }
}
