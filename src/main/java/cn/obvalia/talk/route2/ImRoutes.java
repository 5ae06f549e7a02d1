/*
 * Registers chat and group-application deep links with the shared Router. The single-chat link
 * cannot open at once: it first posts a request for the user's profile, then opens the chat from
 * the response callback. The group-application link opens its screen directly from the dialog id.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;

public class ImRoutes implements Callback {

    private void registerRoutes() {

        // Returns true once the request is issued, before the profile arrives. A uid of 0 is
        // rejected without any request.
        Router.getInstance().addRoute("/im/chat/single/:uid", new Router.Handler2() {
            @Override
            public boolean handle(final Activity activity, ParamMap paramMap) {
                long uid = paramMap.getLong("uid");

                boolean ret;

                if (uid == 0) {
                    ret = false;
                } else {

                    // The request body is {"owner": uid}, and a put failure is rethrown unchecked.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("owner", uid);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // The loading dialog stays up until the callback dismisses it, on success and
                    // on failure.
                    LoadingDialog.show(activity);

                    ApiClient.post("/account/userinfo", obj, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask httpTask) {
                            LoadingDialog.dismiss(activity);
                            // On success the userinfo object becomes a GroupMember for the chat. A
                            // missing or malformed userinfo shows the exception message, and a
                            // failed request shows the server's error message.
                            if (httpTask.result.success) {
                                GroupMember user = new GroupMember();
                                try {
                                    user.fromJson(httpTask.result.data.getJSONObject("userinfo"));
                                    ChatActivity.startChatWithMember(activity, user);
                                } catch (JSONException e) {
                                    ToastUtil.showToast(e.getMessage());
                                }
                            } else {
                                ToastUtil.showToast(httpTask.result.errorMessage());
                            }
                        }
                    });

                    ret = true;
                }

                return ret;
            }
        });

        Router.getInstance().addRoute("/im/group/apply/:dialog_id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {

                long dialogId = paramMap.getLong("dialog_id");

                boolean handled;

                // A dialog_id of 0 is rejected; any other value opens the application screen for
                // that dialog.
                if (dialogId == 0) {
                    handled = false;
                } else {
                    GroupApplyActivity.start(activity, dialogId);
                    handled = true;
                }

                return handled;
            }
        });
    }

    @Override
    public void execute() {
        registerRoutes();
    }
}
