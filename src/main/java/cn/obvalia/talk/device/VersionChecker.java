/*
 * Checks with the server whether a newer app version exists and remembers the answer. checkVersion
 * posts the package-based product name and the current version name to /appconfig/version_check.
 * onTaskFinish stores the update flag in preferences, builds a VersionInfo from the reply when an
 * update exists, and passes the outcome to the single listener. The flag is read back from
 * preferences when the singleton is first created, so canUpdate holds the last known answer across
 * restarts.
 */
package cn.obvalia.talk.device;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.util.AppUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;

public class VersionChecker implements HttpTaskCallback {

    private static VersionChecker sInstance = null;

    private VersionCheckListener listener;

    /**
     * Public and writable; set from preferences at construction and again by each successful
     * check.
     */
    public boolean canUpdate = false;

    private VersionChecker() {
        loadCanUpdate();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized VersionChecker getInstance() {
        if(null == sInstance) {
            sInstance = new VersionChecker();
        }

        return sInstance;
    }

    public static class VersionInfo {
        public String versionName;
        public String details;
        public String url;
        public String action;

        /**
         * Returns null when nothing is stored or when the stored text is not valid JSON.
         */
        public static VersionInfo loadCached() {
            String data = ServiceLocator.getPrefs().getString("CUM.ver_data", "");

            if(!TextUtils.isEmpty(data)) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    VersionInfo info = new VersionInfo();
                    // The cache uses the keys ver_name, details and url, which differ from the
                    // server reply keys ver, detail and link read in onTaskFinish.
                    info.versionName = jsonObject.optString("ver_name");
                    info.details = jsonObject.optString("details");
                    info.url = jsonObject.optString("url");
                    info.action = jsonObject.optString("action");

                    return info;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public void saveCached() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ver_name", versionName);
                jsonObject.put("details", details);
                jsonObject.put("url", url);
                jsonObject.put("action", action);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = ServiceLocator.getPrefs().edit();
            editor.putString("CUM.ver_data", jsonObject.toString());
            editor.apply();
        }
    }

    private void saveCanUpdate(boolean v) {
        canUpdate = v;
        ServiceLocator.getPrefs().edit().putBoolean("CUM.can_update", canUpdate).apply();
    }

    private void loadCanUpdate() {
        canUpdate = ServiceLocator.getPrefs().getBoolean("CUM.can_update", false);
    }

    public interface VersionCheckListener {
        void onVersionChecked(boolean success, boolean newVersion, VersionInfo info, String msg);
    }

    public void setListener(VersionCheckListener versionCheckListener) {
        listener = versionCheckListener;
    }

    public void checkVersion() {
        JSONObject data = new JSONObject();
        try {
            // Example: package name "x.y" gives product "x.y_android".
            data.put("product", BaseApplication.getInstance().getPackageName() + "_android");
            data.put("ver", AppUtils.getVersionName(BaseApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post("/appconfig/version_check", data, this);
    }

    @Override
    public void onTaskFinish(HttpTask task_) {
        boolean newVersion = false;
        VersionInfo info = null;

        // On failure, canUpdate keeps its previous value, and the listener gets newVersion false
        // and a null info.
        if(task_.response.success) {
            final JSONObject jsonObject = task_.response.json;
            newVersion = jsonObject.optBoolean("update");
            saveCanUpdate(newVersion);

            if (newVersion) {
                info = new VersionInfo();
                info.versionName = jsonObject.optString("ver");
                info.details = jsonObject.optString("detail");
                info.url = jsonObject.optString("link");
                info.action = jsonObject.optString("action");
            }
        }

        if(null != listener) {
            // Called on success and failure alike, with the response error message. setListener
            // replaces any previous listener, and a null listener means nobody is told.
            listener.onVersionChecked(task_.response.success, newVersion, info, task_.response.getErrorMessage());
        }
    }
}
