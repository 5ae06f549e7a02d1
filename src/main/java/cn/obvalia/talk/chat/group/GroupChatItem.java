/*
 * Chat-list entry for a group chat whose title and avatar are read live from the lesson store's
 * group for this entry's id. When that group has dialog id 0, both getters ask the store to fetch
 * its profile quietly and still return what the current object holds.
 */
package cn.obvalia.talk.chat.group;

import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.net.GroupInfo;

public class GroupChatItem extends ChatEntry {

    public GroupChatItem(GroupInfo groupInfo) {
        super(groupInfo);
    }

    public GroupChatItem(ChatMessage message) {
        super(message);
    }

    public GroupChatItem(JSONObject jsonObject) {
        super(ChatType.kGroupChat, jsonObject);
    }

    @Override
    public String getTitle() {
        GroupInfo groupInfo = ServiceLocator.getLessonStore().getGroup(id);
        // A dialog id of 0 marks a group that is not loaded yet; passing false keeps fetch
        // failures silent.
        if (groupInfo.getDialogId() == 0) {
            ServiceLocator.getLessonStore().requestProfile(id, false);
        }

        return groupInfo.getName();
    }

    @Override
    public BitmapTask getAvatar() {
        GroupInfo groupInfo = ServiceLocator.getLessonStore().getGroup(id);
        if (groupInfo.getDialogId() == 0) {
            ServiceLocator.getLessonStore().requestProfile(id, false);
        }

        return groupInfo.getAvatarImage();
    }
}
