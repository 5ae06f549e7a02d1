/*
 * Constants naming unread-total, message-status, @-member and translation update events.
 */
package cn.obvalia.talk.chat.message;

public enum MessageEvent {
    kTotalUnreadMsgCountUpdate,
    kMessageStatusUpdate,
    kMessageAtMember,
    kMessageTranslation
}
