/*
 * Keeps a per-user first-in, first-out queue of BadgeHolder entries and mirrors the whole list to
 * a GBK-encoded JSON file so it can be reloaded. The single instance reads the file when
 * getInstance first creates it. addBadge appends an entry, rewrites the file and posts a
 * kGainNewBadge EnumHolder on the default EventBus. popBadge removes the oldest entry and rewrites
 * the file.
 */
package cn.obvalia.talk.chat.message;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.EnumHolder;
import cn.cydevex.util.Logger;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.badge.BadgeHolder;

public class BadgeManager {

    private static BadgeManager instance;

    /**
     * Queue in arrival order: addBadge appends at the end and popBadge takes index 0.
     */
    private final ArrayList<BadgeHolder> badges = new ArrayList<>();

    private BadgeManager() {
        loadBadges();
    }

    public static BadgeManager getInstance() {
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    /**
     * The path is rebuilt on every call from the account data directory and the user id current at
     * that moment, so each user gets a separate file.
     */
    private String getBadgeFilePath() {
        return ServiceLocator.getAccountStore().getDataDir()
                + ServiceLocator.getHttpClient().getUserId()
                + "BadgeMessageManager.dat";
    }

    private void loadBadges() {
        String path = getBadgeFilePath();
        JSONObject object = FileUtils.readJsonObject(new File(path), "GBK");
        if (null != object) {
            // A missing file, a null object or no "badges" array leaves the queue empty, and array
            // items that are not objects are skipped.
            JSONArray array = object.optJSONArray("badges");
            if (null != array) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject entry = array.optJSONObject(i);
                    if (entry != null) {
                        badges.add(new BadgeHolder().parse(entry));
                    }
                }
            }
        }
    }

    private void saveBadges() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (BadgeHolder holder : badges) {
                array.put(holder.toJson());
            }
            object.put("badges", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeJsonObject(object, new File(getBadgeFilePath()), "GBK");
    }

    public void addBadge(BadgeHolder holder) {
        Logger.error(holder.toJson().toString());
        badges.add(holder);
        saveBadges();
        de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(BadgeEvent.kGainNewBadge));
    }

    public BadgeHolder popBadge() {
        BadgeHolder holder = null;
        if (badges.size() > 0) {
            holder = badges.get(0);
            badges.remove(0);
            saveBadges();
        }
        return holder;
    }

    public enum BadgeEvent {
        kGainNewBadge
    }
}
