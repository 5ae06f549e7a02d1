/*
 * Keeps the signed-in user's group join requests in memory, keyed by ask id, and mirrors them to a
 * per-user file in the account data directory. A single shared instance is loaded on first use and
 * reloaded when the signed-in user id changes. Every add or remove goes through scheduleSave,
 * which folds changes into one posted save that also passes the current time to each TimeListener.
 * requestAskList replaces the whole set with the server's "asks" list.
 */
package cn.obvalia.talk.chat.group;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;

public class GroupApplyMessageManager {

    private static GroupApplyMessageManager instance;
    private static final Object instanceLock = new Object();

    /**
     * The lock guards only creation, so at most one instance is ever built. When another user
     * is signed in, it reloads that user's requests in place.
     */
    public static GroupApplyMessageManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new GroupApplyMessageManager();
            } else if (instance.userId != ServiceLocator.getHttpClient().getUserId()) {
                // Cleared first so the previous user's requests do not mix into the new user's
                // map.
                instance.messages.clear();
                instance.loadMessages();
            }
        }
        return instance;
    }

    private GroupApplyMessageManager() {
        loadMessages();
    }

    /**
     * Entries with the same ask id overwrite each other, so the map holds one request per ask id;
     * a missing file or "messages" array leaves the map as it was.
     */
    private void loadFromFile(String filePath) {
        JSONObject content = FileUtils.readJsonObject(new File(filePath), "GBK");
        if (content != null) {
            JSONArray jsonArray = content.optJSONArray("messages");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        GroupApplyMessage message = new GroupApplyMessage().fromJson(jsonObject);
                        messages.put(message.getAskId(), message);
                    }
                }
            }
        }
    }

    /**
     * Keyed by ask id. HashMap iteration order is not defined, so neither getMessages nor the
     * saved file has any particular order.
     */
    private final HashMap<Long, GroupApplyMessage> messages = new HashMap<>();
    /**
     * User id whose requests are loaded; getInstance compares against it to detect a switch of
     * user.
     */
    private long userId;

    private void loadMessages() {
        userId = ServiceLocator.getHttpClient().getUserId();
        // Falls back to the shared default file when this user has none yet; saves always go to
        // the per-user path.
        if (new File(getFilePath()).exists()) {
            loadFromFile(getFilePath());
        } else {
            loadFromFile(getDefaultFilePath());
        }
    }

    private void saveToFile() {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (GroupApplyMessage message : messages.values()) {
                jsonArray.put(message.toJson());
            }
            object.put("messages", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeJsonObject(object, new File(getFilePath()), "GBK");
    }

    /**
     * e.g. user 42 gives dataDir + "GroupApplyMessageManager42.dat".
     */
    private String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() +
                "GroupApplyMessageManager" + ServiceLocator.getHttpClient().getUserId() + ".dat";
    }

    private String getDefaultFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() +
                "GroupApplyMessageManager.dat";
    }

    /**
     * True while a save is posted but has not yet run; changes made in between post nothing new
     * and are written by that pending save, which reads the map when it runs.
     */
    private boolean saving;
    /**
     * Bound to the looper of the thread that built the manager, so saves and listener calls run on
     * that thread.
     */
    private Handler handler = new Handler();

    private void scheduleSave() {
        if (saving) {
            return;
        }

        saving = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                saveToFile();
                notifyListeners();
                saving = false;
            }
        });
    }

    private void notifyListeners() {
        // Listeners get the wall-clock time of the notification, not any request's update time.
        long time = System.currentTimeMillis();
        for (TimeListener listener : listeners) {
            listener.onTimeChanged(time);
        }
    }

    public void addMessage(GroupApplyMessage message) {
        messages.put(message.getAskId(), message);
        scheduleSave();
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified.
     */
    private final CopyOnWriteArrayList<TimeListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(TimeListener listener) {
        listeners.add(listener);
    }

    public interface TimeListener {
        void onTimeChanged(long time);
    }

    /**
     * Returns a fresh list, so callers can change it without touching the map.
     */
    public ArrayList<GroupApplyMessage> getMessages() {
        ArrayList<GroupApplyMessage> ret = new ArrayList<>();
        for (GroupApplyMessage message : messages.values()) {
            ret.add(message);
        }

        return ret;
    }

    public void removeListener(TimeListener listener) {
        listeners.remove(listener);
    }

    public void removeMessage(GroupApplyMessage message) {
        messages.remove(message.getAskId());
        scheduleSave();
    }

    /**
     * Drops repeat calls while one request is in flight; reset first thing in the callback
     * whatever the outcome.
     */
    private boolean requesting = false;

    public void requestAskList() {
        if (requesting) {
            return;
        }

        requesting = true;

        ApiClient.post("/im/group/asklist", new JSONObject(),
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        requesting = false;

                        if (httpTask.response.success) {
                            // Cleared before adding, so requests no longer on the server are
                            // dropped. While the save posted here is pending, the addMessage calls
                            // below post no further save.
                            messages.clear();
                            scheduleSave();
                            JSONArray jsonArray = httpTask.response.data.optJSONArray("asks");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    addMessage(new GroupApplyMessage().fromJson(jsonArray.optJSONObject(i)));
                                }
                            }
                        } else {
                            // On failure the cached requests are kept and the server's error text
                            // is shown.
                            ToastUtil.showToast(httpTask.response.getErrorMessage());
                        }

                    }
                }
        );
    }

}
