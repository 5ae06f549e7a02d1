package cn.obvalia.talk.ui.utils;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import cn.cydevex.account.AccountManagerImpl;
import cn.cydevex.account.AccountPath;
import cn.cydevex.account.LoginTask;
import cn.cydevex.net.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 三方登录
 * Signs in with a QQ or WeChat account. The platform authorizes the user first; QQ's openid and
 * access token then go to the account server, which answers like a password login.
 */
public class ThirdPartyLogin {

    /**
     * Told when the platform has authorized the user and the server request starts.
     */
    public interface Callback {
        void onRequestStart();
    }

    /**
     * QQ answers through its listener: an error or a failed server login reaches loginCallback
     * with success false, a cancel reaches nobody. WeChat answers through its own entry screen,
     * so here only the authorization request is sent.
     */
    public void login(Activity activity, ShareConfig.ShareType type,
                      final LoginTask.LoginCallback loginCallback, final Callback callback) {
        if (type == ShareConfig.ShareType.kQQ) {
            QqShareManager.getInstance().requestUserInfo(activity, new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    JSONObject json = response instanceof JSONObject ? (JSONObject) response : null;
                    if (json == null || json.optString("openid").isEmpty()) {
                        loginCallback.onResult(false, 0, "授权失败");
                        return;
                    }
                    if (callback != null) {
                        callback.onRequestStart();
                    }
                    requestLogin("qq", json.optString("openid"), json.optString("access_token"),
                            loginCallback);
                }

                @Override
                public void onError(UiError error) {
                    loginCallback.onResult(false, error.errorCode, error.errorMessage);
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (type == ShareConfig.ShareType.kWeiXin) {
            WeChatShare.getInstance().sendAuthRequest();
        }
    }

    /**
     * Posts the platform identity to the account server. A reply with a user id ("mid") logs that
     * user in and is saved like a password login.
     */
    private void requestLogin(String platform, String openId, String accessToken,
                              final LoginTask.LoginCallback loginCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("platform", platform);
            params.put("openid", openId);
            params.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AccountManagerImpl.getEnvironment().createTask(AccountPath.kOpenLogin.getPath(), params,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (!task.response.success) {
                            loginCallback.onResult(false, task.response.errorCode,
                                    task.response.getErrorMessage());
                            return;
                        }
                        JSONObject ret = task.response.json;
                        long mid = ret.optLong("mid");
                        if (mid <= 0) {
                            loginCallback.onResult(false, 0, "解析数据失败");
                            return;
                        }
                        AccountManagerImpl account = AccountManagerImpl.getInstance();
                        account.updateLogin(false, mid, ret.optString("pw", null), ret.optString("token"));
                        account.updateFromServer(ret);
                        account.saveToPreferences();
                        loginCallback.onResult(true, 0, null);
                    }
                });
    }
}
