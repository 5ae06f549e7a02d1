/*
 * Chat-list entry for a one-to-one chat whose title, avatar and view type come live from the
 * record store's member for this entry's id. Profile updates therefore show without rebuilding the
 * entry.
 */
package cn.obvalia.talk.chat.message;

import java.io.Serializable;

import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;

public class SingleChatItem extends ChatEntry implements Serializable {

    public SingleChatItem(GroupMember member) {
        super(member);
    }

    @Override
    public String getTitle() {
        GroupMember member = ServiceLocator.getRecordStore().getMember(id);
        return member.getRemarkName();
    }

    @Override
    public BitmapTask getAvatar() {
        GroupMember member = ServiceLocator.getRecordStore().getMember(id);
        return member.getAvatarImage();
    }

    @Override
    public int getViewType() {
        GroupMember member = ServiceLocator.getRecordStore().getMember(id);
        // The view type is the member's gov value, returned unchanged.
        return member.getGov();
    }

    public SingleChatItem(ChatMessage message) {
        super(message);
    }

    public SingleChatItem(JSONObject jsonObject) {
        super(ChatType.kSingleChat, jsonObject);
    }
}
