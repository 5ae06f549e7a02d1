/*
 * Represents one row of the chat list: the chat's id and type, a preview of its latest message,
 * unread and @-mention state, and pin and draft settings with their timestamps. A row is built
 * from a group, a member, a group-join request, a message or persisted JSON. fromJson picks the
 * subclass from the stored "type", and toJson writes back the same keys. updateFromMessage
 * refreshes the preview as messages arrive, and getSortTime merges the last-message, pin and draft
 * times, which compareOrder uses to list the newest first. Subclasses supply the title and avatar.
 */
package cn.obvalia.talk.chat.message;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.comment.CommentMessage;
import cn.obvalia.talk.chat.group.GroupApplyMessage;
import cn.obvalia.talk.chat.group.GroupChatItem;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.db.ChatInfoDao;

public abstract class ChatEntry implements ChatEntity, Serializable, Comparable {
    /**
     * Chat ids that isReservedId reports as reserved: 1 and 2 always, and 4 unless
     * BaseApplication.getAppType() returns 3. The list is filled once, when the class loads.
     */
    private static final ArrayList<Long> sharedIds = new ArrayList<>();

    static {
        if (BaseApplication.getAppType() != 3) {
            sharedIds.add(4L);
        }
        sharedIds.add(1L);
        sharedIds.add(2L);
    }

    protected long id;
    protected String content;
    protected ChatType chatType;
    protected int unreadCount;
    protected boolean top;
    private long lastTime;
    private long serverId;
    private String peerName;
    private MessageType messageType = MessageType.kUnknown;
    private boolean atMention = false;
    private boolean remindMe;
    private String draft;
    private long topTime;
    private long draftTime;

    /**
     * Direct constructor; the unread count, times, pin and draft stay at their zero, false or null
     * defaults.
     */
    public ChatEntry(long id, ChatType chatType, MessageType messageType, String content) {
        this.id = id;
        this.chatType = chatType;
        this.content = content;
        this.messageType = messageType;
    }

    /**
     * The group and member constructors set only the type and id; messageType stays kUnknown and
     * content stays null until updateFromMessage runs.
     */
    public ChatEntry(GroupInfo groupInfo) {
        chatType = ChatType.kGroupChat;
        id = groupInfo.getDialogId();
    }

    public ChatEntry(GroupMember user) {
        chatType = ChatType.kSingleChat;
        id = user.getId();
    }

    /**
     * Join-request row keyed by the ask id. Its unread count is the size of the download helper's
     * message list, and its content joins the applicant's remark name, a phrase chosen by locale
     * and the group name.
     */
    public ChatEntry(GroupApplyMessage applyMessage) {
        chatType = ChatType.kGroupApply;
        id = applyMessage.getAskId();
        lastTime = applyMessage.getUpdateTimeMillis();
        unreadCount = ServiceLocator.getDownloadHelper().getMessages().size();
        content = applyMessage.getUser().getRemarkName()
                + (DisplayUtils.isChineseLocale() ? "请求加入" : " is applying to join the group：")
                + applyMessage.getGroup().getName();
    }

    /**
     * Copies the identity and flags, then updateFromMessage fills the preview, times and peer
     * prefix from the same message.
     */
    public ChatEntry(ChatMessage chatMessage) {
        this.chatType = chatMessage.getChatType();
        this.id = chatMessage.getChatId();
        this.messageType = chatMessage.getMessageType();
        this.atMention = chatMessage.isAtMe();
        this.remindMe = chatMessage.hasSound();
        updateFromMessage(chatMessage);
    }

    /**
     * Reads the keys that toJson writes. The chat type comes from the caller because fromJson has
     * already decoded "type". Missing numbers read as 0, missing flags as false and a missing
     * message_type as kUnknown.
     */
    public ChatEntry(ChatType chatType, JSONObject jsonObject) {
        this.chatType = chatType;
        id = jsonObject.optLong("id");
        content = jsonObject.optString("content");
        unreadCount = jsonObject.optInt("umc");
        lastTime = jsonObject.optLong("lt");
        serverId = jsonObject.optLong("si");
        messageType = MessageType.fromValue(jsonObject.optInt("message_type", MessageType.kUnknown.getValue()));
        peerName = jsonObject.optString("peer_name", "");
        atMention = jsonObject.optBoolean("at");
        top = jsonObject.optBoolean("top", false);
        topTime = jsonObject.optLong("top_time");
        draft = jsonObject.optString("draft", "");
        draftTime = jsonObject.optLong("draft_time");
    }

    /**
     * Chooses the subclass from the stored "type" for single chats, group chats and comments only.
     * Any other type is logged and null is returned, so callers must check for null.
     */
    public static ChatEntry fromJson(JSONObject jsonObject) {
        ChatEntry chatEntry = null;
        ChatType chatType = ChatType.fromValue(jsonObject.optInt("type"));
        switch (chatType) {
            case kSingleChat:
                chatEntry = new SingleChatItem(jsonObject);
                break;
            case kGroupChat:
                chatEntry = new GroupChatItem(jsonObject);
                break;
            case kComment:
                chatEntry = new CommentMessage(jsonObject);
                break;
            default:
                Logger.warn("unhandled chatType: " + chatType);
                break;
        }

        return chatEntry;
    }

    public static boolean isReservedId(long id) {
        return sharedIds.contains(id);
    }

    /**
     * Orders by getSortTime descending, so sorting puts the newest row first. With sort times 2000
     * and 1000, the 2000 row returns -1 and sorts ahead; equal times give 0.
     */
    public int compareOrder(ChatEntry entry) {
        if (this.getSortTime() == entry.getSortTime()) return 0;
        if (this.getSortTime() > entry.getSortTime()) return -1;
        return 1;
    }

    public abstract String getTitle();

    public abstract BitmapTask getAvatar();

    public int getViewType() {
        return 0;
    }

    /**
     * Resets both unread indicators together; updateFromMessage can set atMention but never clears
     * it.
     */
    protected void clearUnread() {
        atMention = false;
        unreadCount = 0;
    }

    /**
     * Refreshes the row from the newest message: server id, last time, type, sound flag and
     * display content. atMention only ever turns on here, and the unread count is left to
     * incrementUnread.
     */
    public void updateFromMessage(ChatMessage chatMessage) {
        serverId = chatMessage.getMsgId();
        lastTime = chatMessage.getCreateTime();
        messageType = chatMessage.getMessageType();
        remindMe = chatMessage.hasSound();
        if (chatMessage.isAtMe()) {
            atMention = true;
        }

        // Non-tip messages get a "name:" prefix: the current user's name for sent messages and the
        // peer's remark name otherwise. Tips get no prefix. getDisplayText puts this prefix before
        // the preview.
        if (chatMessage.getMessageType() != MessageType.kTip) {
            peerName = (chatMessage.isSent() ?
                    ServiceLocator.getHttpClient().getUserName() : chatMessage.getPeer().getRemarkName())
                    + ":";
        } else {
            peerName = "";
        }

        content = chatMessage.getDisplayContent();
        // Other chat types are only logged; the fields above have already been updated.
        if (ChatType.kSingleChat != chatType && ChatType.kGroupChat != chatType && ChatType.kComment != chatType) {
            Logger.error("unhandled chat type when update chat info: " + chatType);
        }
    }

    public void setDraft(String draft, long draftTime) {
        this.draft = draft;
        this.draftTime = draftTime;
    }

    /**
     * topTime is stamped on both pin and unpin. getSortTime reads it only while top is true, so
     * pinning lifts the row to the current time.
     */
    public void setTop(boolean top) {
        this.top = top;
        topTime = System.currentTimeMillis();
    }

    public boolean isRemindMe() {
        return remindMe;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public boolean isAtMention() {
        return atMention;
    }

    @Override
    public int compareTo(Object o) {
        return compareOrder(((ChatEntry) o));
    }

    /**
     * A null peerName is normalised to an empty string first, so the result never starts with
     * "null".
     */
    public String getDisplayText() {
        if (peerName == null) peerName = "";
        return peerName + getPreviewText();
    }

    /**
     * Turns the message type into list-preview text. Most share, media and command types map to a
     * fixed localized string, some wrapped in brackets. Plain and unlisted types, and a null type,
     * show the raw content.
     */
    public String getPreviewText() {
        String result;
        if (getMessageType() != null) {
            switch (getMessageType()) {
                case kShareGroup:
                case kShareCheckInGroup:
                    result = "[" + BaseApplication.getInstance().getString(R.string.im_group_invite) + "]";
                    break;
                case kVoice:
                    result = BaseApplication.getInstance().getString(R.string.chat_message_voice_prompt);
                    break;
                case kFlashCard:
                case kPicture:
                    result = BaseApplication.getInstance().getString(R.string.chat_message_picture_prompt);
                    break;
                case kCheckInMessage:
                    result = BaseApplication.getInstance().getString(R.string.chat_message_check_in_prompt);
                    break;
                case kShareTeacher:
                    result = BaseApplication.getInstance().getString(R.string.chet_message_share_teacher);
                    break;
                case kCheckInShare:
                    result = BaseApplication.getInstance().getString(R.string.chat_message_check_in_prompt);
                    break;
                case kShareBanner:
                case kPalFishLink:
                    result = BaseApplication.getInstance().getString(R.string.chet_message_palfish_link);
                    break;
                case kSharePodcast:
                    result = BaseApplication.getInstance().getString(R.string.chet_message_podcast_share);
                    break;
                // Card content is JSON. The title is taken in Chinese or English depending on the
                // locale, and malformed JSON falls back to the generic link text.
                case kPalFishCard:
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (DisplayUtils.isChineseLocale()) {
                            result = jsonObject.optString("title");
                        } else {
                            result = jsonObject.optString("title_en");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = BaseApplication.getInstance().getString(R.string.chet_message_palfish_link);
                    }
                    break;
                case kShareNote:
                    result = BaseApplication.getInstance().getString(R.string.chet_message_note_share);
                    break;
                case kShareOfficialCourse:
                    result = "[" + BaseApplication.getInstance().getString(R.string.official_course_title) + "]";
                    break;
                case kShareCourseClass:
                    result = "[" + BaseApplication.getInstance().getString(R.string.class_course_title) + "]";
                    break;
                case kShareCourse:
                case kShareCourseOld:
                case kShareCourseCategory:
                case kShareCourseSpecial:
                    result = BaseApplication.getInstance().getString(R.string.chet_message_course_share);
                    break;
                case kDirectBroadcastingShare:
                    result = "[" + BaseApplication.getInstance()
                            .getString(R.string.chet_message_direct_broadcasting_share) + "]";
                    break;
                case kTransfer:
                    result = "[" + BaseApplication.getInstance().getString
                            (R.string.activity_transfer_title) + "]";
                    break;
                // Recommended podcasts follow the same pattern: the description is read through
                // ShareMessage by locale, with the podcast share text as the fallback.
                case kRecommendPodcast:
                    try {
                        ShareMessage shareMessage = new ShareMessage().fromJson(new JSONObject(content));
                        if (DisplayUtils.isChineseLocale()) {
                            result = shareMessage.getDescription();
                        } else {
                            result = shareMessage.getDescriptionLocalized();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = BaseApplication.getInstance().getString(R.string.chet_message_podcast_share);
                    }
                    break;
                case kShareAlbum:
                    result = "[" + BaseApplication.getInstance().getString(R.string.album_share_title) + "]";
                    break;
                case kShareProgram:
                    result = "[" + BaseApplication.getInstance().getString(R.string.program_share_title) + "]";
                    break;
                case kPrepareLessonCommand:
                    result = BaseApplication.getInstance().getString(R.string.chat_message_prepare_finish_prompt);
                    break;
                case kReadingProductNew:
                case kReadingProductShare:
                    result = BaseApplication.getInstance().getString(R.string.product_share_title);
                    break;
                case kReadingInviteFriends:
                    result = BaseApplication.getInstance().getString(R.string.invite_msg_title);
                    break;
                default:
                    result = content;
                    break;
            }
        } else {
            result = content;
        }

        return result;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public long getChatId() {
        return id;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * Returns the latest of three times: the last-message time, the pin time while pinned, and the
     * draft time while a draft exists. Example: lastTime 1000, topTime 3000 and draftTime 2000
     * give 3000 when pinned and 2000 when not.
     */
    public long getSortTime() {
        long ts = lastTime;
        if (top) {
            ts = Math.max(lastTime, topTime);
        }
        if (hasDraft()) {
            ts = Math.max(draftTime, ts);
        }
        return ts;
    }

    public long getServerId() {
        return serverId;
    }

    /**
     * Writes the keys the JSON constructor reads, plus "type" for fromJson. message_type is left
     * out when null, so a reload reads it as kUnknown.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("type", chatType.getValue());
        obj.put("content", content);
        obj.put("umc", unreadCount);
        obj.put("lt", lastTime);
        obj.put("si", serverId);
        if (messageType != null) {
            obj.put("message_type", messageType.getValue());
        }
        obj.put("peer_name", peerName);
        obj.put("at", atMention);
        obj.put("top", top);
        obj.put("top_time", topTime);
        obj.put("draft", draft);
        obj.put("draft_time", draftTime);
        return obj;
    }

    /**
     * Counts one more unread message, except for tip messages in group chats, judged by the row's
     * current message type.
     */
    void incrementUnread() {
        if (!(getChatType() == ChatType.kGroupChat && getMessageType() == MessageType.kTip)) {
            ++unreadCount;
        }
    }

    public boolean isTop() {
        return top;
    }

    public String getDraft() {
        return draft;
    }

    /**
     * Null and empty drafts both count as no draft, which also drops draftTime from getSortTime.
     */
    public boolean hasDraft() {
        return (draft != null && draft.length() > 0);
    }

    public long getDraftTime() {
        return draftTime;
    }

    /**
     * Stores the row through ChatInfoDao with its current sort time beside the JSON; on a JSON
     * error the error is printed and nothing is saved.
     */
    public void save() {
        try {
            ChatInfoDao.saveChat(id, getSortTime(), toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
