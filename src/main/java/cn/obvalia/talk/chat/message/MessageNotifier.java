/*
 * Routes an incoming message by type to the side effect it needs, using only static methods and no
 * state of its own. Comment and followed-podcast messages reach the chat manager as copies typed
 * kComment. Badge and coupon messages are parsed from their JSON content into their managers, and
 * a group-apply message requests the ask list. A level update posts an EventBus event, and other
 * types do nothing here.
 */
package cn.obvalia.talk.chat.message;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.EnumHolder;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.NotificationHelper;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.model.coupon.CouponManager;
import cn.obvalia.talk.badge.BadgeHolder;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.utils.NotificationIntents;

public class MessageNotifier {
  /**
   * The same ctype is passed to NotificationHelper.show and to the pending intent. The app name
   * and the alert are passed as text, and the sound flag comes from message.hasSound().
   */
  private static void showNotification(int ctype, ChatMessage message, String alert) {
    NotificationHelper.show(ctype, alert, NotificationIntents.createPendingIntent(ctype,
        NotificationIntents.ActivityType.kNone, null),
        BaseApplication.getInstance().getString(R.string.app_name), alert, message.hasSound());
  }

  /**
   * entry is set for comment and followed-podcast messages, so those update their chat entry and,
   * when notify is true, raise its unread count. Badge, coupon and level-update messages act only
   * when notify is true.
   */
  public static void dispatch(ChatManager chatManager, ChatMessage message, boolean notify) {
    ChatEntry entry = null;
    if (MessageType.isCommentType(message.getMessageType())) {
      // A copy is needed because chatType is final. copyFrom keeps the original chatId and all
      // other fields, while the type becomes kComment.
      ChatMessage entryCopy = new ChatMessage(ChatType.kComment).copyFrom(message);
      entry = chatManager.notifyListeners(entryCopy);
      // 提示
      if (notify && !TextUtils.isEmpty(entryCopy.getAlert())) {
        // The notification shows only when the kickout helper accepts the copy, and -10002 is
        // passed as its ctype.
        if (ServiceLocator.getKickoutHelper().addMessage(entryCopy, notify)) {
          showNotification(-10002, entryCopy, entryCopy.getAlert());
        }
      }
    } else if (message.getMessageType() == MessageType.kFollowedPodcastMessage) {
      // The preference flag is set before the listeners are told. This path never shows a
      // notification, whatever notify is.
      ServiceLocator.getPrefs().edit().putBoolean("has_concerned_moments", true).apply();
      ChatMessage entryCopy = new ChatMessage(ChatType.kComment).copyFrom(message);
      entry = chatManager.notifyListeners(entryCopy);

    } else if (message.getMessageType() == MessageType.kBadgeGainMessage) {
      if (notify) {
        try {
          // Malformed content is printed and dropped, with no retry.
          BadgeHolder holder = new BadgeHolder().parse(new JSONObject(message.getContent()));
          BadgeManager.getInstance().addBadge(holder);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else if (message.getMessageType() == MessageType.kCouponGainMessage) {
      if (notify) {
        try {
          JSONArray array = new JSONArray(message.getContent());
          if (array == null) {
            return;
          }
          // Each array element becomes one coupon handed to CouponManager.
          for (int i = 0; i < array.length(); ++i) {
            CouponManager.getInstance().addCoupon(new Coupon().parse(array.optJSONObject(i)));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else if (message.getMessageType() == MessageType.kGroupApplyMessage) {
      // Runs whether or not notify is set.
      ServiceLocator.getDownloadHelper().requestAskList();
    } else if (message.getMessageType() == MessageType.kOfficialCourseLevelUpdate) {
      if (notify) {
        de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventLevelUpdate));
      }
    }

    // The chat entry is updated from the original message, not the kComment copy.
    if (entry != null) {
      entry.updateFromMessage(message);
      if (notify) {
        entry.incrementUnread();
      }
    }
  }
}
