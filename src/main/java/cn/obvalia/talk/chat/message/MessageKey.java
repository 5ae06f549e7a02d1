/*
 * Immutable identity of a chat, a chat id paired with its type, usable wherever a ChatEntity is
 * expected.
 */
package cn.obvalia.talk.chat.message;

import java.io.Serializable;

class MessageKey implements ChatEntity, Serializable {

    private final long chatId;

    private final ChatType chatType;

    public MessageKey(long chatId, ChatType chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    /**
     * Both id and type must match, so a single chat and a group chat with equal ids differ.
     */
    public static boolean isSameChat(ChatEntity l, ChatEntity r) {
        return l.getChatId() == r.getChatId() && l.getChatType() == r.getChatType();
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }
}
