/*
 * Sets up the log reporting library with the API base URL, the current user and device ids, and
 * extra parameters built by ApiClient.fillCommonParams.
 */
package cn.obvalia.talk.device;

import android.content.Context;

import org.json.JSONObject;

import cn.cydevex.log.LogManager;
import cn.cydevex.log.LogReporter;
import cn.obvalia.talk.core.ServiceLocator;

public class StatsInitializer {

    private static class StatsParams extends LogReporter {

        public StatsParams(Context context) {
            super(context);
        }

        @Override
        protected JSONObject getExtraParams() {
            // A fresh object on each call, so the stamped fields reflect the time of that call.
            JSONObject extra = new JSONObject();
            ApiClient.fillCommonParams(extra);
            return extra;
        }

    }

    public static void init(Context context) {
        LogManager mgr = LogManager.getInstance();

        final LogReporter reporter = new StatsParams(context);
        reporter.setBaseUrl(ApiClient.buildUrl(""));

        mgr.init(context, reporter);
        // The user and device ids are read only once, here.
        mgr.setUser(ServiceLocator.getHttpClient().getUserId(), ServiceLocator.getAppContext().getDeviceId());
    }
}
