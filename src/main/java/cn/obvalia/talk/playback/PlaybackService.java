/*
 * Sends playback requests through ApiClient and reports the results to callbacks supplied by the
 * caller. Fetching posts the lid and the livecast lid, then parses the returned "ent" object into
 * a PlaybackInfo stamped with the lid. It also updates the shared follow state for the teacher
 * when the response says so. Paying posts the lid, the referrer and the coupon list, then maps the
 * result to success, already paid or failure. Both methods accept a null callback, which then
 * simply gets no call.
 */
package cn.obvalia.talk.playback;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.teacher.FollowManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 回放服务（购买回放、获取播放信息）
 */
public class PlaybackService {

    private FollowManager followManager;

    public PlaybackService() {
        // The follow state store is taken from ServiceLocator once, when the service is created.
        followManager = ServiceLocator.getSessionStore();
    }

    public interface PlaybackListener {

        void onFetchFailed(long lid, String reason);

        void onFetchSuccess(PlaybackInfo info);

    }

    public interface PayCallback {

        void onPaySuccess(long lid);

        void onPayFailed(long lid, String reason);

        void onAlreadyPaid(long lid, String reason);
    }

    public void fetchPlayback(final long teacherId, final long lid, long livecastLid, final PlaybackListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("lid", lid);
            body.put("lessionid", livecastLid);

            ApiClient.post("/ugc/livecast/playback", body, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        JSONObject playback = task.result.data.optJSONObject("ent");
                        PlaybackInfo info = new PlaybackInfo();
                        info.parse(playback);
                        info.setLid(lid);

                        JSONObject ext = task.result.data.optJSONObject("ext");
                        // Follow state changes only when ext carries the isfollowed key; without
                        // it, the teacher's state is left as it was.
                        if (ext != null && ext.has("isfollowed")) {
                            if (ext.optBoolean("isfollowed", false)) {
                                followManager.markFollowed(teacherId);
                            } else {
                                followManager.unmarkFollowed(teacherId);
                            }
                        }
                        if (null != listener) {
                            listener.onFetchSuccess(info);
                        }

                    } else if (null != listener) {
                        listener.onFetchFailed(lid, task.result.errorMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions raised while building or posting the request are only logged, and the
            // listener is then not called.
            Logger.error(e.getMessage());
        }
    }

    public void payPlayback(final long lid, long refer, ArrayList<Long> coupons, final PayCallback callback) {
        try {
            JSONObject body = new JSONObject();
            JSONArray couponArray = new JSONArray();
            body.put("lid", lid);
            body.put("refer", refer);
            // A null coupons list throws here and ends in the catch below, so no callback fires.
            for (Long v : coupons) {
                couponArray.put(v);
            }
            if (couponArray.length() == 0) {
                // An empty coupon list is sent as a single 0. For example, no coupons gives [0],
                // while coupons 12 and 15 are sent as [12,15].
                couponArray.put(0);
            }
            body.put("coupons", couponArray);
            ApiClient.post("/ugc/livecast/pay/playback", body, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        if (null != callback) {
                            callback.onPaySuccess(lid);
                        }
                    } else {
                        // Error code 4 is reported through onAlreadyPaid; every other failure goes
                        // to onPayFailed.
                        if (task.result.errorCode == 4) {
                            if (null != callback) {
                                callback.onAlreadyPaid(lid, task.result.errorMessage());
                            }
                        } else if (null != callback) {
                            callback.onPayFailed(lid, task.result.errorMessage());
                        }
                    }
                }
            });

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
