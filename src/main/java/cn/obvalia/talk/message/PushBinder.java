/*
 * Binds and unbinds the device's push client id against the server account token. setClientId
 * stores the client id in preferences and then binds. A user change also binds, a login unbinds,
 * and checkBinding retries a bind until a reply reports success. At most one request is in flight,
 * since each new one cancels the previous one.
 */
package cn.obvalia.talk.message;

import android.text.TextUtils;

import cn.cydevex.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送绑定管理器
 */

public class PushBinder implements AccountManager.OnLoginListener, AccountManager.OnUserChangeListener {

    /**
     * The request in flight, cleared when it finishes or is cancelled.
     */
    private HttpTask bindTask;
    /**
     * Set from the bind reply's success flag and cleared at unbind, so checkBinding knows whether
     * to try again.
     */
    private boolean bound;

    private void bind() {

        String clientID = ServiceLocator.getPrefs().getString("PushBinder.ClientID", null);
        String token = ServiceLocator.getHttpClient().getToken();
        Logger.info("clientID: " + clientID + ", has token: " + !TextUtils.isEmpty(token));
        // Without both a client id and a token, no request is sent and bound keeps its value.
        if (TextUtils.isEmpty(clientID) || TextUtils.isEmpty(token)) {
            return;
        }

        cancelTask();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("clientid", clientID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        bindTask = ApiClient.post("/push/bind", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                bindTask = null;
                bound = task.result.success;
            }
        });
    }

    private void unbind() {
        bound = false;
        String clientID = ServiceLocator.getPrefs().getString("PushBinder.ClientID", null);
        String token = ServiceLocator.getHttpClient().getToken();
        Logger.info("clientID: " + clientID + ", has token: " + !TextUtils.isEmpty(token));
        // bound is already false here, so a later checkBinding will bind again even if this
        // returns early.
        if (TextUtils.isEmpty(clientID) || TextUtils.isEmpty(token)) {
            return;
        }

        cancelTask();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("clientid", clientID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        bindTask = ApiClient.post("/push/unbind", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                bindTask = null;
            }
        });
    }

    private void cancelTask() {
        if (bindTask != null) {
            bindTask.cancel();
            bindTask = null;
        }
    }

    @Override
    public void onLogin() {
        unbind();
    }

    public void setClientId(String clientId) {
        Logger.info("clientId: " + clientId);
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        ServiceLocator.getPrefs().edit().putString("PushBinder.ClientID", clientId).apply();
        bind();
    }

    @Override
    public void onUserChanged() {
        bind();
    }

    public void register() {
        // register must run before login or user changes can reach this object.
        ServiceLocator.getHttpClient().addUserChangeListener(this);
        ServiceLocator.getHttpClient().addLoginListener(this);
    }

    public void checkBinding() {
        Logger.debug("bindSucc: " + bound);
        if (!bound) {
            bind();
        }
    }
}
