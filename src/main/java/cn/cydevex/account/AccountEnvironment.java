/*
 * Host services the account code depends on: a Context, SharedPreferences, Resources, avatar image
 * caches keyed by gender and URL, HTTP task factories with optional form parts, and strings looked
 * up by AccountPath. AccountManagerImpl keeps its saved account in these preferences.
 */
package cn.cydevex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;

import java.util.Collection;

import org.json.JSONObject;

public interface AccountEnvironment {

    public Context getContext();

    public SharedPreferences getPreferences();

    public Resources getResources2();

    public BitmapTask getImageCache(int gender, String url);

    public HttpTask createTask(String url, JSONObject request, HttpTask.HttpTaskCallback callback);


    public HttpTask createTaskWithItems(String url, Collection<NetClient.FormPart> parts,
                                        JSONObject request, HttpTask.HttpTaskCallback callback
    );

    public String getString(AccountPath path);


}
