/*
 * Builds server URLs and sends JSON and multipart POST requests, first stamping every request body
 * with a shared set of device, network, account and locale fields. post, postWithTag and
 * postSecure go through send, which calls fillCommonParams, picks a URL, creates the request on
 * the NetClient from ServiceLocator.getImageCache() and starts it. postMulti does the same with a
 * BatchRequest that carries form parts. The base path, the cached version name and the environment
 * are static state shared by every caller, and other classes reuse fillCommonParams and buildUrl
 * for their own requests.
 */
package cn.obvalia.talk.device;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.BatchRequest;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.net.JsonRequest;
import cn.cydevex.net.NetClient;
import cn.cydevex.net.NetworkStateReceiver;
import cn.cydevex.util.AppUtils;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.utils.EventReporter;

public class ApiClient {

    /**
     * Prefix placed between the host and every API path.
     */
    private static String basePath = "/klian";
    private static String appVersion = null;
    /**
     * Selects the host in getHost: 2 means the test host, and any other value means the production
     * host.
     */
    private static int environment = 1;

    public static HttpTask postMulti(String apiPath_, Collection<NetClient.FormPart> parts, JSONObject params_, HttpTaskCallback callback_) {
        fillCommonParams(params_);
        final String url = buildUrl(apiPath_);

        final NetClient netClient = ServiceLocator.getImageCache();
        final BatchRequest httpTask = new BatchRequest(url, netClient, parts, params_, callback_);

        // If the executor refuses the task, the refusal is reported as an event and the unstarted
        // task is still returned, so callers must not assume it is running.
        try {
            httpTask.execute();
        } catch (RejectedExecutionException rejectEx) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "RejectedExecutionException", apiPath_);
        }

        return httpTask;
    }

    public static JsonRequest postWithTag(final Object tag, String apiPath_, JSONObject params_, HttpTaskCallback callback_) {
        JsonRequest ret = send(false, apiPath_, params_, callback_);
        // The tag is set only after execute has been called, on a request that is already started.
        ret.setTag(tag);
        return ret;
    }

    public static JsonRequest post(String apiPath_, JSONObject params_, HttpTaskCallback callback_) {
        return send(false, apiPath_, params_, callback_);
    }

    private static JsonRequest send(boolean secure, String apiPath_, JSONObject params_, HttpTaskCallback callback_) {
        fillCommonParams(params_);
        final String url = secure ? buildEnvUrl(apiPath_) : buildUrl(apiPath_);

        final NetClient netClient = ServiceLocator.getImageCache();

        final JsonRequest httpTask = new JsonRequest(url, netClient, params_, callback_);

        try {
            httpTask.execute();
        } catch (RejectedExecutionException rejectEx) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "RejectedExecutionException", apiPath_);
        }

        return httpTask;
    }

    /**
     * Looks the version name up once and reuses it; a null result is looked up again on the next
     * call.
     */
    public static String getAppVersion() {
        if (null == appVersion) {
            appVersion = AppUtils.getVersionName(BaseApplication.getInstance());
        }

        return appVersion;
    }

    public static String buildUrl(String api) {
        return buildEnvUrl(api);
    }

    /**
     * Only URLs built after this call see the new host; strings already captured, as in
     * NetworkManager.init and StatsInitializer.init, keep the old one.
     */
    public static void setEnvironment(int env) {
        environment = env;
    }

    /**
     * Writes the shared fields into the given object in place and replaces any keys with the same
     * names, so calling it again on a reused object refreshes h_ts. A JSONException silently stops
     * the remaining puts, and a null object throws NullPointerException.
     */
    public static void fillCommonParams(JSONObject jsonObject) {
        try {
            jsonObject.put("h_av", getAppVersion());
            jsonObject.put("h_dt", 0);
            jsonObject.put("h_did", ServiceLocator.getAppContext().getDeviceId());
            jsonObject.put("h_nt", NetworkStateReceiver.getNetworkType());
            jsonObject.put("h_nst", NetworkStateReceiver.getNetworkSubtype());
            jsonObject.put("h_m", ServiceLocator.getHttpClient().getUserId());
            jsonObject.put("h_ch", ServiceLocator.getAppContext().getChannel());
            jsonObject.put("h_ts", System.currentTimeMillis());
            jsonObject.put("h_lc", Locale.getDefault().getLanguage());
            jsonObject.put("h_src", BaseApplication.getAppType());
            jsonObject.put("h_p", android.os.Process.myPid());
            jsonObject.put("zone", DateUtils.getTimeZoneOffsetSeconds());
            jsonObject.put("token", ServiceLocator.getHttpClient().getToken());
            jsonObject.put("cate", BaseApplication.getRoleType());
        } catch (JSONException ignore) {
        }
    }

    public static JsonRequest postSecure(String apiPath_, JSONObject params_, HttpTaskCallback callback_) {
        return send(true, apiPath_, params_, callback_);
    }

    private static String getHost() {
        return environment == 2 ? "test.app-server.example" : "m.app-server.example";
    }

    /**
     * The setting talk.api.url (system property, else env TALK_API_URL), e.g. http://127.0.0.1:PORT,
     * replaces "https://" + host.
     */
    private static String buildEnvUrl(String api) {
        String server = System.getProperty("talk.api.url", System.getenv("TALK_API_URL"));
        return (server != null ? server : "https://" + getHost()) + basePath + api;
    }
}
