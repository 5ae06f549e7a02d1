/*
 * Receives text messages from a live-cast stream, split into the followed peer's messages and
 * those from filter-listed senders.
 */
package cn.obvalia.talk.ui.message.livecast;

import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.net.GroupMember;

public interface LiveCastMessageCallback {
    void onSelfMessage(GroupMember fromUser, ChatMessage chatMessage);
    void onPeerMessage(GroupMember fromUser, ChatMessage chatMessage);
}
