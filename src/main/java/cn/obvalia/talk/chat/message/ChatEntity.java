/*
 * Read-only contract for any chat item: it exposes its chat id and chat type.
 */
package cn.obvalia.talk.chat.message;

/**
 * 聊天条目
 */
public interface ChatEntity {
  long getChatId();

  ChatType getChatType();
}
