/*
 * Chat-list entry that stands for comment and followed-podcast activity, wrapping the latest
 * ChatMessage it was given. The no-argument constructor builds a placeholder with fixed id -10001,
 * default content and top set. updateFromMessage then swaps in the new message, rewrites content
 * as "remark name:text" and saves. Title, avatar and drawable all branch on the wrapped message's
 * type, while unread counting and clearing for comment types go through the kickout helper instead
 * of the base entry. toJson nests the wrapped message under "message", which the JSON constructor
 * reads back.
 */
package cn.obvalia.talk.chat.comment;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;

public class CommentMessage extends ChatEntry {

    /**
     * Latest message shown by this entry; the getters dereference it without null checks, so every
     * constructor sets it.
     */
    private ChatMessage message;

    public CommentMessage() {
        super(-10001L, ChatType.kComment, MessageType.kFollowedPodcastMessage,
                BaseApplication.getInstance().getResources().getString(AppResources.StringRes.moments_message_default_content));
        top = true;
        message = new ChatMessage(ChatType.kComment, MessageType.kFollowedPodcastMessage.getValue());
    }

    /**
     * Copies the base fields from the message, then forces the chat type to kComment whatever type
     * the message carried.
     */
    public CommentMessage(ChatMessage message) {
        super(message);
        this.chatType = ChatType.kComment;
        this.message = message;
    }

    public CommentMessage(JSONObject jsonObject) {
        super(ChatType.kComment, jsonObject);
        // Restores the wrapped message from the nested "message" object that toJson writes.
        message = new ChatMessage(getChatType()).fromJson(jsonObject.optJSONObject("message"));
    }

    /**
     * Peer avatar only while something is unread: null when the message or its peer is missing, or
     * when getUnreadCount() is zero or less.
     */
    private BitmapTask getPeerAvatar() {
        return (message == null ||
                message.getPeer() == null
                || getUnreadCount() <= 0 ) ? null
                : message.getPeer().getAvatarImage();
    }

    @Override
    public void updateFromMessage(ChatMessage message) {
        this.message = message;
        super.updateFromMessage(message);

        // Comment types take the "content" field of the JSON body and followed-podcast messages
        // take its "title"; e.g. remark name R and body {"content":"nice"} give "R:nice". If the
        // body is not valid JSON, the previous content is kept.
        if (MessageType.isCommentType(message.getMessageType())) {
            try {
                this.content = this.message.getPeer().getRemarkName() + ":" + new JSONObject(this.message.getContent()).optString("content");
            } catch (JSONException e) {
            }
        } else if (message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            try {
                this.content = this.message.getPeer().getRemarkName() + ":" + new JSONObject(this.message.getContent()).optString("title");
            } catch (JSONException e) {
            }
        }

        // Runs whichever branch ran, including for message types that left content untouched.
        save();
    }

    @Override
    public int getUnreadCount() {
        // For comment types the count lives in the kickout helper, not in the entry, which is why
        // clearUnread resets it there too.
        return MessageType.isCommentType(getMessageType()) ? ServiceLocator.getKickoutHelper().getUnreadCount() : super.getUnreadCount();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("message", message.toJson());
        return json;
    }

    @Override
    protected void clearUnread() {
        if (MessageType.isCommentType(getMessageType())) {
            ServiceLocator.getKickoutHelper().resetUnreadCount();
        } else {
            super.clearUnread();
        }
    }

    @Override
    public String getTitle() {
        // Followed-podcast and comment types get fixed localized titles; any other type falls back
        // to the peer's remark name.
        if (message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            return BaseApplication.getInstance().getString(AppResources.StringRes.moments_message_title);
        }
        return MessageType.isCommentType(message.getMessageType()) ? BaseApplication.getInstance().getString(AppResources.StringRes.podcast_comment_name) : message.getPeer().getRemarkName();
    }

    @Override
    public BitmapTask getAvatar() {
        // Only followed-podcast messages show an avatar, and only while unread (see
        // getPeerAvatar).
        return message.getMessageType() == MessageType.kFollowedPodcastMessage ? getPeerAvatar() : null;
    }

    /**
     * Picks the row drawable: one for followed-podcast messages, another for every other type.
     */
    public int getPodcastMessageResId() {
        return (message.getMessageType() == MessageType.kFollowedPodcastMessage)
                ? AppResources.DrawableResources.podcast_create_messge : AppResources.DrawableResources.podcast_comment_message;
    }
}
