/*
 * Holds the signed-in student's account profile (balance, activity counters, user labels and sign
 * reward info) on top of the member fields inherited from GroupMember. The constructor restores
 * balance and sign_rtc_info from SharedPreferences under a key built from the current user id.
 * refresh posts to /profile/stu/me and parses the reply with fromJson2, then saveAndNotify writes
 * the profile back to preferences and calls each registered AccountListener. reload first zeroes
 * the counters through reset, which also saves and notifies, and then refreshes.
 */
package cn.obvalia.talk.account;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.RewardInfo;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.teacher.UserLabel;
import cn.obvalia.talk.ui.utils.FormatUtils;

public class Account extends GroupMember implements AccountSummary {

    /**
     * Raw value read from balance2; getBalance converts it with FormatUtils.centsToYuan.
     */
    private long balance;
    private int followingCount;
    private int reservingCount;
    private int orderCount;
    private long duration;

    private int photoCount;

    private int targetFinishCount;
    private int playCount;
    private int liveCount;
    private int curriculumBuyCount;
    private int unfinishedCurriculumCount;
    private int noteCount;
    private int liveCastCount;
    private int starCount;
    private int couponCount;
    private int followingTeaCount;
    private int followingStuCount;

    /**
     * The parsed reward and the JSON it came from; the JSON is kept so saveToCache can write it
     * back under sign_rtc_info.
     */
    private RewardInfo signRtcInfo;
    private JSONObject signRtcJson;
    /**
     * The in-flight /profile/stu/me request; while it is non-null, refresh will not start a second
     * one.
     */
    private HttpTask pendingTask;

    private int levelEval;
    private ArrayList<UserLabel> userLabels = new ArrayList<>();
    /**
     * Copy-on-write set: listeners may add or remove themselves inside onAccountChanged without
     * disturbing the loop, and adding the same listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<AccountListener> listeners = new CopyOnWriteArraySet<>();

    public Account() {
        loadFromCache();
    }

    private void loadFromCache() {
        SharedPreferences prefs = ServiceLocator.getPrefs();
        // The key is per user, e.g. user id 42 gives CustomerAccountProfile42, so a different user
        // reads a different entry.
        String key = "CustomerAccountProfile" + ServiceLocator.getHttpClient().getUserId();
        String sAccount = prefs.getString(key, null);
        if (null != sAccount) {
            try {
                JSONObject jsonAccount = new JSONObject(sAccount);
                // Only balance2 and sign_rtc_info are restored here; the other counters stay 0
                // until a refresh.
                balance = jsonAccount.optLong("balance2");
                signRtcJson = jsonAccount.optJSONObject("sign_rtc_info");
                if (null != signRtcJson) {
                    signRtcInfo = new RewardInfo().fromJson(signRtcJson);
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes balance, the counters and levelEval under the same per-user key that loadFromCache
     * reads; apply() stores asynchronously.
     */
    private void saveToCache() {
        JSONObject jsonAccount = new JSONObject();
        try {
            jsonAccount.put("balance2", balance);
            jsonAccount.put("following", getFollowingCount());
            jsonAccount.put("order_cnt", getOrderCount());
            jsonAccount.put("duration", duration);
            jsonAccount.put("photocn", photoCount);
            jsonAccount.put("couponcn", couponCount);
            jsonAccount.put("curriculumbuy", curriculumBuyCount);
            jsonAccount.put("notecn", noteCount);
            jsonAccount.put("unfincurricn", unfinishedCurriculumCount);
            jsonAccount.put("livecastcn", liveCastCount);
            jsonAccount.put("targetfincn", targetFinishCount);
            jsonAccount.put("playcn", playCount);
            jsonAccount.put("starcn", starCount);
            jsonAccount.put("followingtea", followingTeaCount);
            jsonAccount.put("followingstu", followingStuCount);
            jsonAccount.put("leveleval", levelEval);

            // The key is written only when a reward object exists, so a cleared reward drops
            // sign_rtc_info from the stored profile.
            if (null != signRtcInfo) {
                jsonAccount.put("sign_rtc_info", signRtcJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = ServiceLocator.getPrefs();
        String key = "CustomerAccountProfile" + ServiceLocator.getHttpClient().getUserId();
        prefs.edit().putString(key, jsonAccount.toString()).apply();
    }

    /**
     * Zeroes balance and the counters listed here, then persists and notifies, so listeners see
     * the cleared values before any refresh completes.
     */
    private void reset() {
        balance = 0;
        followingCount = 0;
        reservingCount = 0;
        orderCount = 0;
        duration = 0;
        photoCount = 0;
        targetFinishCount = 0;
        playCount = 0;
        liveCount = 0;
        followingTeaCount = 0;
        followingStuCount = 0;
        saveAndNotify();
    }

    /**
     * Saves before notifying, so the stored profile already matches what listeners are told about.
     */
    private void saveAndNotify() {
        saveToCache();
        for (AccountListener listener : listeners) {
            listener.onAccountChanged();
        }
    }

    @Override
    public double getBalance() {
        return FormatUtils.centsToYuan(balance);
    }

    /**
     * Fills the base member fields from the nested user_info object when present, else from the
     * root; the account counters are always read from the root. Missing counters become 0, and a
     * missing sign_rtc_info clears both the reward and its JSON. super.fromJson is called directly
     * so the fromJson override below, which delegates here, is not re-entered.
     */
    public Account fromJson2(JSONObject jsonAccount) {
        if (jsonAccount.has("user_info")) {
            super.fromJson(jsonAccount.optJSONObject("user_info"));
        } else {
            super.fromJson(jsonAccount);
        }
        balance = jsonAccount.optLong("balance2", 0);
        followingCount = jsonAccount.optInt("following", 0);
        reservingCount = jsonAccount.optInt("reserving", 0);
        orderCount = jsonAccount.optInt("order_cnt");
        photoCount = jsonAccount.optInt("photocn");
        duration = jsonAccount.optLong("duration");
        curriculumBuyCount = jsonAccount.optInt("curriculumbuy");
        noteCount = jsonAccount.optInt("notecn");
        unfinishedCurriculumCount = jsonAccount.optInt("unfincurricn");
        liveCastCount = jsonAccount.optInt("livecastcn");
        targetFinishCount = jsonAccount.optInt("targetfincn", 0);
        playCount = jsonAccount.optInt("playcn", 0);
        liveCount = jsonAccount.optInt("livecn");
        starCount = jsonAccount.optInt("starcn", 0);
        couponCount = jsonAccount.optInt("couponcn");
        followingTeaCount = jsonAccount.optInt("followingtea");
        followingStuCount = jsonAccount.optInt("followingstu");
        levelEval = jsonAccount.optInt("leveleval");

        // Labels come from ulabels and replace the previous list.
        parseLabels(jsonAccount);

        if (jsonAccount.has("sign_rtc_info")) {
            signRtcJson = jsonAccount.optJSONObject("sign_rtc_info");
            signRtcInfo = new RewardInfo().fromJson(signRtcJson);
        } else {
            signRtcJson = null;
            signRtcInfo = null;
        }
        return this;
    }

    @Override
    public void addListener(AccountListener listener) {
        listeners.add(listener);
    }

    public int getCouponCount() {
        return couponCount;
    }

    @Override
    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Empties the list in place, then adds one UserLabel per object entry in ulabels; non-object
     * entries and null parse results are skipped, and a missing ulabels leaves the list empty.
     */
    protected void parseLabels(JSONObject jsonRoot) {
        if (userLabels != null) {
            userLabels.clear();
        } else {
            userLabels = new ArrayList<>();
        }

        JSONArray jsonLabelArray = jsonRoot.optJSONArray("ulabels");
        if (jsonLabelArray != null) {
            for (int i = 0; i < jsonLabelArray.length(); ++i) {
                JSONObject jsonLabelObject = jsonLabelArray.optJSONObject(i);
                if (jsonLabelObject != null) {
                    UserLabel userLabel = new UserLabel().parse(jsonLabelObject);
                    if (userLabel != null) {
                        userLabels.add(userLabel);
                    }
                }
            }
        }
    }

    public int getFollowingCount() {
        return followingCount;
    }

    @Override
    public GroupMember fromJson(JSONObject jsonData) {
        return fromJson2(jsonData);
    }

    public int getReservingCount() {
        return reservingCount;
    }

    @Override
    public int getWaitingCount() {
        return 0;
    }

    @Override
    public int getOrderCount() {
        return orderCount;
    }

    public RewardInfo getSignRtcInfo() {
        return signRtcInfo;
    }

    public long getDuration() {
        return duration;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    @Override
    public void refresh() {
        // Skips the request when no user id is set (0) or a request is already pending.
        if (ServiceLocator.getHttpClient().getUserId() != 0 && null == pendingTask) {
            pendingTask = ApiClient.post("/profile/stu/me", new JSONObject(), new HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared before the success check, so a failed request does not block later
                    // refreshes.
                    pendingTask = null;
                    if (task.result.success) {
                        // On failure nothing is parsed, saved or announced.
                        fromJson2(task.result.data);
                        saveAndNotify();
                    }
                }
            });
        }
    }

    @Override
    public void reload() {
        // reset saves and announces the zeroed profile first; refresh then fills it again, or does
        // nothing for user id 0.
        reset();
        refresh();
    }

    public int getCurriculumBuyCount() {
        return curriculumBuyCount;
    }

    public int getUnfinishedCurriculumCount() {
        return unfinishedCurriculumCount;
    }

    public int getNoteCount() {
        // Adds locally stored note drafts to the server's notecn count, e.g. 5 notes plus 2 drafts
        // gives 7.
        return noteCount + cn.obvalia.talk.db.NoteDraftDao.countDrafts();
    }

    @Override
    public int getReviewCount() {
        return 0;
    }

    public int getFollowingTeaCount() {
        return followingTeaCount;
    }

    public int getFollowingStuCount() {
        return followingStuCount;
    }

    @Override
    public int getLiveCount() {
        return liveCount;
    }

    public int getStarCount() {
        return starCount;
    }

    public int getLevelEval() {
        return levelEval;
    }

    public ArrayList<UserLabel> getUserLabels() {
        // Returns the live list, which parseLabels clears and refills on every parse.
        return userLabels;
    }
}
