/*
 * Entry point for raw push messages. dispatch parses the JSON string, drops any message whose mid
 * is not the current user id, then shows a notification from the aps block and routes the data
 * block to listeners by numeric type. Listeners are kept in a static two-level map, from push type
 * to a caller-chosen key to a listener, so one key holds one listener per type until it is
 * unregistered. Notification choices and listener routing use separate type numbers, so a message
 * may trigger one, both or neither.
 */
package cn.obvalia.talk.message;

import android.app.PendingIntent;
import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.NotificationHelper;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.NotificationIntents;
import cn.obvalia.talk.ui.utils.api.LiveApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDispatcher {

    public enum PushType {
        kChatMessage, // 数字 2000 - 3000
        kCallMessage, // 数字 1000 - 2000
        kLiveCastPushMessage, // 数字 9001 - 9001
        kCourseClassRoom, // 数字 10001 - 10001
        kBadgeMessage, // 数字 7001 - 8000
        kServicerStatus, // 数字 5011 - 5011，老师状态变更
        kAccountKickOut, // 数字 3001 - 3001
    }

    public interface PushListener {
        void onPush(PushType pushType, int msgType, JSONObject data);
    }

    /**
     * Static, so registrations outlive any one caller until unregisterListener removes them.
     */
    private static Map<PushType, Map<Object, PushListener>> listeners = new HashMap<>();

    /**
     * Each range maps to one PushType. For example, type 2500 falls in 2000 to 2999 and goes to
     * kChatMessage listeners, while 3000, 7000 and 8000 match no branch, so such messages reach no
     * listener.
     */
    private static void dispatchByType(int msgType, JSONObject data) {
        PushType pushType;
        if (1000 <= msgType && msgType < 2000) {
            //呼叫消息
            pushType = PushType.kCallMessage;
            notifyListeners(pushType, msgType, data);
        } else if (2000 <= msgType && msgType < 3000) {
            pushType = PushType.kChatMessage;
            notifyListeners(pushType, msgType, data);
        } else if (3001 == msgType) {
            //账号被踢
            pushType = PushType.kAccountKickOut;
            notifyListeners(pushType, msgType, data);
        } else if (5011 == msgType) {
            //老师状态推送
            pushType = PushType.kServicerStatus;
            notifyListeners(pushType, msgType, data);
        } else if (7000 < msgType && msgType < 8000) {
            pushType = PushType.kBadgeMessage;
            notifyListeners(pushType, msgType, data);
        } else if (9001 == msgType) {
            pushType = PushType.kLiveCastPushMessage;
            notifyListeners(pushType, msgType, data);
        } else if (10001 == msgType) {
            pushType = PushType.kCourseClassRoom;
            notifyListeners(pushType, msgType, data);
        }
    }

    /**
     * Only types 5001, 5002 and 6001 lead to a notification, and only when the alert body is
     * non-empty; other types return without showing anything. Type 5001 also refreshes the call
     * bus.
     */
    private static void showNotification(int msgType, JSONObject aps, JSONObject data) {
        PushAlert alert = new PushAlert(aps);
        if (TextUtils.isEmpty(alert.body)) {
            return;
        }

        PendingIntent pendingIntent = null;
        if (msgType == 5001) {
            pendingIntent = NotificationIntents.createFollowerPendingIntent(NotificationIntents.ActivityType.kMyFollowerActivity);
            ServiceLocator.getCallBus().refresh();
        } else if (msgType == 5002) {
            // A missing teacher_id reads as 0.
            long teacherId = data.optLong("teacher_id");
            pendingIntent = NotificationIntents.createTeacherOnlinePendingIntent(NotificationIntents.ActivityType.kServicerProfileActivity, teacherId);
        } else if (msgType == 6001) {
            // Type 6001 fetches the live details first and shows the notification from the
            // callback, so it returns here instead of falling through to the shared show call.
            LiveApi.getLiveDetail(BaseApplication.getInstance(), data.optLong("lid"), new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        Podcast podcast = new Podcast();
                        // Expects ent.info and ext.users[0] in the reply, and the first user
                        // becomes the podcast's owner.
                        podcast.fromJson(task.result.data.optJSONObject("ent").optJSONObject("info"));
                        podcast.setUser(new GroupMember().fromJson(task.result.data.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));

                        PendingIntent pendingIntent = NotificationIntents.createPodcastPendingIntent(NotificationIntents.ActivityType.kPodcastDetailActivity, podcast);
                        if (null != pendingIntent) {
                            NotificationHelper.show(msgType, alert.body, pendingIntent, null, null, alert.hasSound());
                        }
                    }
                }
            });
            return;
        }

        if (pendingIntent != null) {
            NotificationHelper.show(msgType, alert.body, pendingIntent, null, null, alert.hasSound());
        }
    }

    private static void notifyListeners(PushType pushType, int msgType, JSONObject data) {
        Map<Object, PushListener> subListeners = listeners.get(pushType);
        if (subListeners != null) {
            for (PushListener listener : subListeners.values()) {
                if (listener != null) {
                    listener.onPush(pushType, msgType, data);
                }
            }
        }
    }

    public static void unregisterListener(PushType pushType, Object key) {
        Map<Object, PushListener> subListeners = listeners.get(pushType);
        // An unknown type or key is a no-op.
        if (subListeners != null && subListeners.containsKey(key)) {
            subListeners.remove(key);
        }
    }

    public static void registerListener(PushType pushType, Object key, PushListener listener) {
        if (!listeners.containsKey(pushType)) {
            Map<Object, PushListener> subListeners = new HashMap<>();
            listeners.put(pushType, subListeners);
        }

        Map<Object, PushListener> subListeners = listeners.get(pushType);
        // A key already present for this type keeps its first listener, so a second registration
        // under the same key is ignored, as is a null listener.
        if (!subListeners.containsKey(key) && listener != null) {
            subListeners.put(key, listener);
        }
    }

    public static void dispatch(String msgData) {
        Logger.info("msgData: " + msgData);
        try {
            JSONObject msg = new JSONObject(msgData);
            long mid = msg.optLong("mid");
            // A missing mid reads as 0, so such a message only passes when the user id is also 0.
            if (mid != ServiceLocator.getHttpClient().getUserId()) {
                Logger.warn("不是我的消息，mid: " + mid + ", my mid: " + ServiceLocator.getHttpClient().getUserId());
            } else {

                int msgType = msg.optInt("type");
                JSONObject data = msg.optJSONObject("data");
                JSONObject aps = msg.optJSONObject("aps");
                // The notification is handled before listener routing, and the two checks are
                // independent.
                if (aps != null) {
                    showNotification(msgType, aps, data);
                }
                if (data != null) {
                    dispatchByType(msgType, data);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and dropped.
            e.printStackTrace();
        }
    }
}
