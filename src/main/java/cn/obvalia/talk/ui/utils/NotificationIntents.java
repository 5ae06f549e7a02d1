/*
 * Builds the intents behind app notifications and routes their taps. Every intent opens
 * MainActivity with an int "ActivityType" extra and an optional "Bundle" extra.
 * dispatchNotification takes such an intent back, maps the int to an ActivityType and starts the
 * matching screen, reading the bundle keys the creators wrote. Creators and dispatcher also report
 * show and click events through EventReporter.
 */
package cn.obvalia.talk.ui.utils;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.MainActivity;
import cn.obvalia.talk.ui.call.CallNewActivity;
import cn.obvalia.talk.ui.favourite.FollowersActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.podcast.PodcastDetailActivity;

import java.io.Serializable;

/**
 * 通知管理工具类
 */
public class NotificationIntents {
    public static Intent createIntent(cn.obvalia.talk.ui.utils.NotificationIntents.ActivityType type,
                                      Bundle bundle) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is built on the application context,
        // which has no task of its own.
        Intent intent = new Intent(BaseApplication.getInstance(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ActivityType", type.getValue());
        if (bundle != null) {
            intent.putExtra("Bundle", bundle);
        }

        return intent;
    }

    /**
     * 创建PendingIntent
     *
     * @param requestCode 请求码
     * @param type        要传递的Activity类型
     * @param bundle      传递的数据
     * @return PendingIntent
     */
    public static PendingIntent createPendingIntent(int requestCode,
                                                    cn.obvalia.talk.ui.utils.NotificationIntents.ActivityType type, Bundle bundle) {
        Intent intent = createIntent(type, bundle);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code and
        // replaces its extras. The newest notification of a kind therefore decides what an older
        // one of that kind opens.
        return PendingIntent.getActivity(BaseApplication.getInstance(),
                requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 创建粉丝通知PendingIntent
     *
     * @param type 要传递的Activity类型
     * @return PendingIntent
     */
    public static PendingIntent createFollowerPendingIntent(ActivityType type) {
        EventReporter.reportEvent(BaseApplication.getInstance(), "favourite", "学生关注通知展示");

        // Extras do not tell PendingIntents apart, so each kind uses its type value as request code
        // to keep a PendingIntent of its own.
        return createPendingIntent(type.getValue(), type, null);
    }

    /**
     * 创建老师上线通知PendingIntent
     *
     * @param type 要传递的Activity类型
     * @param id   老师id
     * @return PendingIntent
     */
    public static PendingIntent createTeacherOnlinePendingIntent(ActivityType type, long id) {
        EventReporter.reportEvent(BaseApplication.getInstance(), "servicer_online", "老师上线通知展示");

        Bundle bundle = new Bundle();
        // Read back under the same key in the kServicerProfileActivity branch of
        // dispatchNotification.
        bundle.putLong("teacher_id", id);
        return createPendingIntent(type.getValue(), type, bundle);
    }

    /**
     * 创建播客通知PendingIntent
     *
     * @param type 要传递的Activity类型
     * @param podcast 播客对象
     * @return PendingIntent
     */
    public static PendingIntent createPodcastPendingIntent(ActivityType type, Podcast podcast) {
        if (BaseApplication.isServicerApp()) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "servicer_online", "播客推送展示");
        } else {
            EventReporter.reportEvent(BaseApplication.getInstance(), "favourite", "播客推送展示");
        }

        Bundle bundle = new Bundle();
        // Read back from the same "podcast" key and cast to Podcast in dispatchNotification.
        bundle.putSerializable("podcast", podcast);

        return createPendingIntent(type.getValue(), type, bundle);
    }

    /**
     * 解析通知意图
     */
    public static void dispatchNotification(MainActivity activity, Intent intent) {
        // A missing extra reads as 0, which matches no constant. fromValue then gives kNone, and
        // the switch falls to default and does nothing.
        ActivityType type = ActivityType.fromValue(intent.getIntExtra("ActivityType", 0));
        Bundle bundle = intent.getBundleExtra("Bundle");
        switch (type) {
            case kCallActivity:
                CallNewActivity.start(BaseApplication.getInstance());
                break;
            case kChatActivity:
                // The message tab is selected even when no ChatEntry arrives under "chat_info";
                // the chat opens only when one does.
                activity.selectMessageTab();
                if (bundle != null) {
                    Serializable serializable = bundle.getSerializable("chat_info");
                    if (serializable instanceof ChatEntry) {
                        ChatActivity.startChatWithShare(BaseApplication.getInstance(), ((ChatEntry) serializable), null);
                    }
                }
                break;
            case kMyFollowerActivity:
                EventReporter.reportEvent(BaseApplication.getInstance(), "favourite", "学生关注通知点击");
                // The followers screen is given the current waiting count from the call bus.
                FollowersActivity.start(BaseApplication.getInstance(), ServiceLocator.getCallBus().getWaitingCount());
                break;
            case kServicerProfileActivity:
                EventReporter.reportEvent(BaseApplication.getInstance(), "servicer_online", "老师上线通知点击");
                if (bundle != null) {
                    // Only the teacher id comes from the bundle; the other GroupMember arguments
                    // are the nulls and 2 passed here.
                    ProfileLauncher.launchProfile(BaseApplication.getInstance(), new GroupMember(bundle.getLong("teacher_id"), null, null,
                            null, 2));
                }
                break;
            case kPodcastDetailActivity:
                // Without a bundle, no click event is reported and nothing opens.
                if (bundle != null) {
                    if (BaseApplication.isServicerApp()) {
                        EventReporter.reportEvent(BaseApplication.getInstance(), "servicer_online", "播客推送点击");
                    } else {
                        EventReporter.reportEvent(BaseApplication.getInstance(), "favourite", "播客推送点击");
                    }
                    PodcastDetailActivity.startWithPodcast(BaseApplication.getInstance(), ((Podcast) bundle.getSerializable("podcast")));
                }
                break;
            default:
                break;
        }
    }

    public enum ActivityType {
        kNone(-1),
        kCallActivity(1),
        kChatActivity(2),
        kMyFollowerActivity(3),
        kServicerProfileActivity(4),
        kPodcastDetailActivity(5);


        private int value;

        ActivityType(int value) {
            this.value = value;
        }

        /**
         * Scans every constant in turn. Any unmatched number, including 0, returns kNone rather
         * than null, so the switch in dispatchNotification always gets a constant.
         */
        public static ActivityType fromValue(int value) {
            for (ActivityType actType : ActivityType.values()) {
                if (actType.getValue() == value) {
                    return actType;
                }
            }
            return kNone;
        }

        public int getValue() {
            return value;
        }
    }
}
