package cn.cydevex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.net.BatchRequest;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonRequest;
import cn.cydevex.net.NetClient;

/**
 * Test-only stand-in for the app's AccountEnvironment (cn.obvalia.talk.account.AppEnvironment, not
 * yet compiled): it builds request URLs as ApiClient does, from talk.api.url + "/klian" + path, and
 * runs them as JsonRequest and BatchRequest.
 */
class StandInEnvironment implements AccountEnvironment {
    private NetClient client;

    private NetClient client() {
        if (client == null) {
            client = new NetClient(getContext());
        }
        return client;
    }

    private static String buildUrl(String api) {
        return System.getProperty("talk.api.url") + "/klian" + api;
    }

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public SharedPreferences getPreferences() {
        return getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    @Override
    public Resources getResources2() {
        return getContext().getResources();
    }

    @Override
    public BitmapTask getImageCache(int gender, String url) {
        return null;
    }

    @Override
    public HttpTask createTask(String url, JSONObject request, HttpTask.HttpTaskCallback callback) {
        JsonRequest task = new JsonRequest(buildUrl(url), client(), request, callback);
        task.execute();
        return task;
    }

    @Override
    public HttpTask createTaskWithItems(String url, Collection<NetClient.FormPart> parts, JSONObject request,
                                       HttpTask.HttpTaskCallback callback) {
        BatchRequest task = new BatchRequest(buildUrl(url), client(), parts, request, callback);
        task.execute();
        return task;
    }

    @Override
    public String getString(AccountPath path) {
        return null;
    }
}
