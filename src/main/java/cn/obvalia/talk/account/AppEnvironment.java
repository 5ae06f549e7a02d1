/*
 * Adapts the account library's AccountEnvironment hooks to the app's own services. Preferences
 * come from the app context held by ServiceLocator, images from the study service, and HTTP tasks
 * from ApiClient, using postMulti when form parts are given and plain post otherwise. Context and
 * resources come from the BaseApplication singleton.
 */
package cn.obvalia.talk.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Collection;

import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.account.AccountEnvironment;
import cn.cydevex.account.AccountPath;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.net.NetClient;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.image.ImageRequest.ImageType;

public class AppEnvironment implements AccountEnvironment {
    @Override
    public SharedPreferences getPreferences() {
        return ServiceLocator.getAppContext().getPreferences();
    }

    @Override
    public BitmapTask getImageCache(int gender, String url) {
        // The gender argument is ignored; every request is an avatar lookup by url.
        return ServiceLocator.getStudyService().getImage(ImageType.kAvatar, url);
    }

    @Override
    public HttpTask createTaskWithItems(String url, Collection<NetClient.FormPart> postParams, JSONObject jsonParam, HttpTaskCallback callback) {
        return ApiClient.postMulti(url, postParams,
                jsonParam, callback);
    }

    @Override
    public HttpTask createTask(String url, JSONObject jsonParam, HttpTaskCallback callback) {
        return ApiClient.post(url,  jsonParam, callback);
    }

    @Override
    public String getString(AccountPath path) {
        // No path has a string here; callers always get null.
        return null;
    }

    @Override
    public Resources getResources2() {
        return BaseApplication.getInstance().getResources();
    }

    @Override
    public Context getContext() {
        return BaseApplication.getInstance();
    }
}
