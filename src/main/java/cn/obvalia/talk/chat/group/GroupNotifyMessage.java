/*
 * Chat-list entry for group notifications, built from one join request, with top set. Its title is
 * fixed and chosen by display language, and its avatar is the requested group's avatar.
 */
package cn.obvalia.talk.chat.group;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;

public class GroupNotifyMessage extends ChatEntry {

    private GroupApplyMessage groupApply;

    public GroupNotifyMessage(GroupApplyMessage groupApply) {
        super(groupApply);
        this.groupApply = groupApply;
        top = true;
    }

    @Override
    public void clearUnread() {
        // Resets only the local counter; the base clearUnread is not called.
        unreadCount = 0;
    }

    @Override
    public String getTitle() {
        return DisplayUtils.isChinese() ? "群通知" : "Group Notifications";
    }

    @Override
    public BitmapTask getAvatar() {
        return groupApply.getGroup().getAvatarImage();
    }
}
