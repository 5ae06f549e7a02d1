/*
 * Loads promotional banner activities from /specialoffer/banneractivity and hands them to
 * BannerCallback as ShareBanner objects. getBannerActivities sends banner type 1 with a course id
 * and a participant id, while getDefaultBannerActivities posts to the same endpoint with an empty
 * body. Both parse the reply the same way: each element of the "list" array becomes a ShareBanner,
 * in order. A success without that array still reports an empty list through onBannersLoaded
 * rather than a failure.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.net.ShareBanner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特价活动Api
 */
public class SpecialOfferApi {

    /**
     * On success the list passed to onBannersLoaded is never null, though it may be empty.
     */
    public interface BannerCallback {
        /**
         * banner活动加载完成回调
         *
         * @param banners 活动列表
         */
        void onBannersLoaded(ArrayList<ShareBanner> banners);
        /**
         * 活动加载失败回调
         *
         * @param reason 失败原因
         */
        void onFailed(String reason);
    }

    /**
     * 获取课程banner活动
     *
     * @param courseId 课程ID
     * @param participant csid
     * @param callback 回调
     */
    public static void getBannerActivities(long courseId, long participant, final BannerCallback callback) {
        JSONObject request = new JSONObject();
        try {
            // The banner type is fixed at 1 here; the default request omits it together with the
            // course and participant ids.
            request.put("btype", 1);
            request.put("ccid", courseId);
            request.put("csid", participant);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parsing below is the same as in getDefaultBannerActivities, so a change to one
        // should be matched in the other.
        ApiClient.post("/specialoffer/banneractivity", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    ArrayList<ShareBanner> banners = new ArrayList<>();
                    JSONArray array = task.response.json.optJSONArray("list");
                    // optJSONArray returns null when "list" is missing or not an array, and the
                    // callback then gets an empty list.
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // optJSONObject returns null for an element that is not an object, and
                            // that null is passed to ShareBanner.fromJson as is.
                            banners.add(new ShareBanner().fromJson(array.optJSONObject(i)));
                        }
                    }
                    if (callback != null) {
                        callback.onBannersLoaded(banners);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取默认banner活动
     *
     * @param callback 回调
     */
    public static void getDefaultBannerActivities(final BannerCallback callback) {
        JSONObject request = new JSONObject();
        // Same endpoint with no parameters at all.
        ApiClient.post("/specialoffer/banneractivity", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    ArrayList<ShareBanner> banners = new ArrayList<>();
                    JSONArray array = task.response.json.optJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            banners.add(new ShareBanner().fromJson(array.optJSONObject(i)));
                        }
                    }
                    // The callback check happens after parsing, so the banners are built even when
                    // no callback was given.
                    if (callback != null) {
                        callback.onBannersLoaded(banners);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }
}
