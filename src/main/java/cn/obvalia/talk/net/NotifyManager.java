/*
 * Keeps per-user notification items fetched from the server, plus a new-badge flag.
 * fetchFromServer first reloads cachedItems from a per-user GBK file, then posts a request. On
 * success it parses the ent object into remoteItems and writes them back as the new cache, so the
 * next fetch's cache holds the last successful response. The badge flag lives in shared
 * preferences under new_badge_notify. Setting or clearing it posts kUpdateNotifyStatus on the
 * default EventBus so listeners can refresh, and the servicer app never reports a badge.
 */
package cn.obvalia.talk.net;

import android.content.SharedPreferences;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;

public class NotifyManager implements Serializable {
    public enum NotifyEvent {
        kUpdateNotifyStatus,
    }

    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static NotifyManager instance;

    public static NotifyManager getInstance() {
        if (null == instance) {
            instance = new NotifyManager();
        }
        return instance;
    }

    /**
     * Maps each item key to its spec value, following the {items:[{key,spec}]} layout that
     * parseItems reads and toJson writes.
     */
    private class NotifyItems {
        HashMap<String, Long> items = new HashMap<>();

        /**
         * A null object leaves the map untouched. Otherwise the map is cleared first, so an object
         * without an items array empties it. Non-object array entries are skipped, and a repeated
         * key keeps the last spec.
         */
        NotifyItems parseItems(JSONObject jsonObject) {
            if (jsonObject == null) {
                return this;
            }
            items.clear();
            JSONArray array = jsonObject.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i ++) {
                    JSONObject notifyItem = array.optJSONObject(i);
                    if (notifyItem != null) {
                        items.put(notifyItem.optString("key"), notifyItem.optLong("spec"));
                    }
                }
            }
            return this;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                // HashMap order is unspecified, so the written array order can differ from the
                // order in which items were parsed.
                for (String key : items.keySet()) {
                    JSONObject item = new JSONObject();
                    item.put("key", key);
                    item.put("spec", items.get(key));
                    array.put(item);
                }
                jsonObject.put("items", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    private NotifyManager() {

    }

    private NotifyItems cachedItems = new NotifyItems();
    private NotifyItems remoteItems = new NotifyItems();

    private void saveCache(JSONObject jsonObject) {
        // null deletes the cache file instead of writing it.
        if (null == jsonObject) {
            new File(getCacheFile()).delete();
        } else {
            FileUtils.writeJsonObject(jsonObject, new File(getCacheFile()), "GBK");
        }
    }

    private void loadCache() {
        JSONObject jsonObject = FileUtils.readJsonObject(new File(getCacheFile()), "GBK");
        if (jsonObject != null) {
            cachedItems.parseItems(jsonObject);
        }
    }

    private String getCacheFile() {
        // The parts are joined with no separator: user 42 gives dataDir + FunctionNotify42.dat.
        // The data dir string must therefore end with a path separator for the file to sit inside
        // it.
        return ServiceLocator.getAccountStore().getDataDir()
                + "FunctionNotify"
                + ServiceLocator.getHttpClient().getUserId()
                + ".dat";
    }

    public void fetchFromServer() {
        loadCache();
        ApiClient.postWithTag(
                BaseApplication.getInstance(),
                "/specialoffer/getnotify",
                new JSONObject(),
                new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // On failure nothing changes. A missing ent leaves remoteItems as they were, and
                // they are still saved.
                if (task.result.success) {
                    remoteItems.parseItems(task.result.data.optJSONObject("ent"));
                    saveCache(remoteItems.toJson());
                }
            }
        });
    }

    /**
     * 保存是否新版本标志位
     */
    public void showNewBadge() {
        // apply writes to disk asynchronously, but the in-memory prefs change at once. Listeners
        // that call hasNewBadge on this event therefore read the new value.
        if (!BaseApplication.isServicerApp()) {
            SharedPreferences.Editor edit = ServiceLocator.getPrefs().edit();
            edit.putBoolean("new_badge_notify", true);
            edit.apply();

            EnumHolder evt = new EnumHolder(NotifyEvent.kUpdateNotifyStatus);

            EventBus.getDefault().post(evt);
        }
    }

    public boolean hasNewBadge() {
        if (BaseApplication.isServicerApp()) {
            return false;
        }

        return ServiceLocator.getPrefs().getBoolean("new_badge_notify", false);
    }

    public void clearNewBadge() {
        // Unlike showNewBadge, this runs on every app type.
        SharedPreferences.Editor edit = ServiceLocator.getPrefs().edit();
        edit.putBoolean("new_badge_notify", false);
        edit.apply();

        EnumHolder evt = new EnumHolder(NotifyEvent.kUpdateNotifyStatus);

        EventBus.getDefault().post(evt);
    }
}
