/*
 * Models one chat message, built either locally by the factory methods or from JSON by parse and
 * fromJson, and stores itself in the table for its chat type through persist. The outgoing
 * factories set the type and content, then enqueueSend stamps the message as sent with a local
 * time and a local id, marks it sending, persists it and hands it to the file store. toJson and
 * fromJson share key names, so a stored row reads back through fromJson, which also accepts the
 * older "ct" and "peerid" keys. A status change posts an event on the default EventBus.
 */
package cn.obvalia.talk.chat.message;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.EnumHolder;
import cn.cydevex.account.AccountManager;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.db.ChatMsgDao;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.media.MediaInfo;
import cn.obvalia.talk.ui.utils.picture.PictureContent;

/**
 * 聊天消息
 */
public class ChatMessage implements ChatEntity, Serializable {
  public int position;
  private final ChatType chatType;
  private long rowId;
  private long chatId;
  private int messageType;
  private long msgId;
  private long peerId;
  private boolean sent;
  private long createTime;
  private long localId;
  private boolean uploaded;
  private boolean signGroup;
  private String content;
  private String unsupportedContent;
  /**
   * Starts as kNormal. enqueueSend moves it to kSending, and fromJson sets kSendFail when msgid is
   * 0.
   */
  private SendStatus status = SendStatus.kNormal;
  /**
   * Keyed by member id. It stays null until it is set, getAtUsers creates it lazily, and toJson
   * writes "at" only when it is non-null.
   */
  private HashMap<Long, GroupMember> atUsers;
  private String alert;
  private String sound;
  private boolean atMe;
  private String extra;
  private boolean readVoice = false;
  private boolean inNotes = false;
  /**
   * Sent with the message as "scene"; 0 unless a caller sets it.
   */
  public int scene;

  /**
   * A positive rowId makes persist replace that row instead of inserting a new one.
   */
  public ChatMessage(ChatType chatType, long rowId) {
    this.chatType = chatType;
    this.rowId = rowId;
  }

  /**
   * Takes the type and id from the chat. In a single chat the peer is the chat itself, so peerId
   * equals chatId.
   */
  public ChatMessage(ChatMessages chatMessages) {
    this.chatType = chatMessages.getChatType();
    this.chatId = chatMessages.getChatId();
    if (ChatType.kSingleChat == this.chatType) {
      this.peerId = chatId;
    }
  }

  public ChatMessage(ChatType chatType) {
    this.chatType = chatType;
    this.readVoice = false;
  }

  public ChatMessage(ChatType chatType, int messageType) {
    this.chatType = chatType;
    this.messageType = messageType;
    this.readVoice = false;
  }

  /**
   * Content holds the raw picture path, whereas newPictureMessageWithThumb stores a JSON object.
   */
  public static ChatMessage newPictureMessage(ChatMessages chatMessages, String picPath) {
    ChatMessage entry = new ChatMessage(chatMessages);
    entry.messageType = MessageType.kPicture.getValue();
    entry.content = picPath;
    enqueueSend(entry);
    return entry;
  }

  /**
   * setReadVoice and persist run before enqueueSend. If the first persist inserts a row and gets a
   * positive rowId, the persist inside enqueueSend replaces that same row instead of adding a
   * second one.
   */
  public static ChatMessage newVoiceMessage(ChatMessages chatMessages, String url, int duration) {
    ChatMessage entry = new ChatMessage(chatMessages);
    entry.messageType = MessageType.kVoice.getValue();
    entry.content = new MediaInfo(url, duration).toJson().toString();
    entry.setReadVoice();
    entry.persist();
    enqueueSend(entry);
    return entry;
  }

  public static ChatMessage newPictureMessageWithThumb(ChatMessages chatMessages,
                                                       String imagePath, String thumbPath) {
    ChatMessage entry = new ChatMessage(chatMessages);
    entry.messageType = MessageType.kPicture.getValue();
    entry.content = new PictureContent(imagePath, thumbPath).toJson().toString();
    enqueueSend(entry);
    return entry;
  }

  public static ChatMessage newMessage(MessageType messageType, ChatMessages chatMessages, String content) {
    ChatMessage entry = new ChatMessage(chatMessages);
    entry.messageType = messageType.getValue();
    entry.content = content;
    enqueueSend(entry);
    return entry;
  }

  /**
   * The at map is copied, so later changes by the caller do not reach the message. A null map
   * leaves atUsers null, and toJson then omits "at".
   */
  public static ChatMessage newTextMessage(HashMap<Long, GroupMember> at,
                                           ChatMessages chatMessages, String text) {
    ChatMessage entry = new ChatMessage(chatMessages);
    entry.messageType = MessageType.kText.getValue();
    entry.content = text;

    if (at != null) {
      entry.setAtUsers(new HashMap<>(at));
    }

    enqueueSend(entry);
    return entry;
  }

  /**
   * Only the six listed chat types are parsed. Any other ctype, including a missing one (optInt
   * gives 0, which fromValue maps to kUnknown), is logged and yields null.
   */
  public static ChatMessage parse(JSONObject object) {
    ChatType chatType = ChatType.fromValue(object.optInt("ctype"));
    ChatMessage entry = null;
    switch (chatType) {
      case kGroupChat:
      case kSingleChat:
      case kGroupControl:
      case kDependablePushMessage:
      case kClassRoomGroup:
      case kDirectBroadcastGroup:
          entry = new ChatMessage(chatType).fromJson(object);
          break;
      default:
        Logger.warn("parse ChatMessage failed, object: " + object.toString());
        return null;
    }
    return entry;
  }

  /**
   * The fields are stamped before persist so the stored row carries createTime and sent. setStatus
   * posts a status event because the status changes from kNormal. The file store gets the message
   * only after persist has run.
   */
  private static void enqueueSend(ChatMessage entry) {
    entry.sent = true;
    entry.createTime = System.currentTimeMillis();
    entry.localId = IdGenerator.getInstance().nextId();
    entry.setStatus(SendStatus.kSending);
    entry.persist();
    ServiceLocator.getFileStore().addMessage(entry);
  }

  public boolean isSignGroup() {
    return signGroup;
  }

  public HashMap<Long, GroupMember> getAtUsers() {
    if (atUsers == null) {
      atUsers = new HashMap<>();
    }

    return atUsers;
  }

  public boolean isAtMe() {
    return atMe;
  }

  /**
   * The four listed types are never reported as repeats. For any other type, the DAO is asked
   * whether that type's table already holds this server msgId.
   */
  public boolean isRepeated() {
    boolean repeated = false;
    if (getChatType() != ChatType.kGroupControl
        && getChatType() != ChatType.kDependablePushMessage
        && getChatType() != ChatType.kDirectBroadcastGroup
        && getChatType() != ChatType.kClassRoomGroup
        && ChatMsgDao.hasMsgForSid(getChatType().getTableName(),
        getMsgId())) {
      Logger.info("received repeat message with serverMsgId: " + this.getMsgId());
      repeated = true;
    }

    return repeated;
  }

  /**
   * Copies every field except the final chatType and the scene field. atUsers is shared, not
   * cloned, so both messages see later edits to the map.
   */
  public ChatMessage copyFrom(ChatMessage entry) {
    this.position = entry.position;
    this.rowId = entry.rowId;
    this.chatId = entry.chatId;
    this.messageType = entry.messageType;
    this.msgId = entry.msgId;
    this.peerId = entry.peerId;
    this.sent = entry.sent;
    this.createTime = entry.createTime;
    this.localId = entry.localId;
    this.uploaded = entry.uploaded;
    this.signGroup = entry.signGroup;
    this.content = entry.content;
    this.unsupportedContent = entry.unsupportedContent;
    this.status = entry.status;
    this.atUsers = entry.atUsers;
    this.alert = entry.alert;
    this.sound = entry.sound;
    this.atMe = entry.atMe;
    this.extra = entry.extra;
    this.readVoice = entry.readVoice;
    this.inNotes = entry.inNotes;
    return this;
  }

  /**
   * createTime is always written as "ct_mills" in milliseconds. alert, sound, localid, extra,
   * status and scene are not written, so they do not survive persist followed by fromJson.
   * "uploaded" appears only when true, and a missing key reads back as false.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject object = new JSONObject();
    object.put("mtype", messageType);
    object.put("msgid", msgId);
    object.put("ct_mills", createTime);
    object.put("content", content);
    object.put("unsup", unsupportedContent);
    object.put("send", this.sent);
    object.put("chat_id", this.chatId);
    object.put("peer_id", this.peerId);
    object.put("read_voice", readVoice);
    object.put("in_notes", this.inNotes);
    if (atUsers != null) {
      JSONArray array = new JSONArray();
      for (GroupMember entry : atUsers.values()) {
        array.put(entry.toJson());
      }
      object.put("at", array);
    }
    if (this.uploaded) {
      object.put("uploaded", this.uploaded);
    }
    object.put("sign_group", signGroup);
    return object;
  }

  /**
   * Replaces msgId and createTime and writes them to the stored row.
   */
  void updateMsgIdAndTime(long msgId, long ct) {
    this.msgId = msgId;
    this.createTime = ct;
    persist();
  }

  /**
   * Posts kMessageStatusUpdate only on an actual change, so setting the same status twice fires a
   * single event.
   */
  void setStatus(SendStatus status) {
    if (this.status != status) {
      this.status = status;
      EnumHolder holder = new EnumHolder(MessageEvent.kMessageStatusUpdate);
      de.greenrobot.event.EventBus.getDefault().post(holder);
    }
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public void setAtUsers(HashMap<Long, GroupMember> atUsers) {
    this.atUsers = atUsers;
  }

  public void setUploaded(boolean uploaded) {
    this.uploaded = uploaded;
  }

  /**
   * Reads every key with the opt* methods, so missing keys become 0, false or an empty string
   * instead of throwing.
   */
  public ChatMessage fromJson(JSONObject object) {
    messageType = object.optInt("mtype");
    msgId = object.optLong("msgid");
    // Example: {"ct": 5} gives createTime 5000, and {"ct_mills": 5000} gives the same 5000.
    if (object.has("ct")) {
      // 使用了旧字段，秒
      createTime = object.optLong("ct") * 1000;
    } else {
      // 使用了新字段，毫秒
      createTime = object.optLong("ct_mills");
    }
    alert = object.optString("alert");
    sound = object.optString("sound");
    localId = object.optLong("localid");
    content = object.optString("content");
    unsupportedContent = object.optString("unsup");
    uploaded = object.optBoolean("uploaded");
    signGroup = object.optBoolean("sign_group", false);
    // For a duplicate member id, the first entry is kept. atUsers stays null when "at" is absent
    // or empty.
    JSONArray atArray = object.optJSONArray("at");
    if (null != atArray) {
      for (int i = 0; i < atArray.length(); i++) {
        GroupMember atMember = new GroupMember().fromJson(atArray.optJSONObject(i));
        if (atUsers == null) {
          atUsers = new HashMap<>();
        }


        if (!atUsers.containsKey(atMember.getId())) {
          atUsers.put(atMember.getId(), atMember);
        }
      }
    }
    // When both keys are present, peer_id takes priority over peerid.
    if (object.has("peer_id")) {
      // 使用新字段
      peerId = object.optLong("peer_id");
    } else if (object.has("peerid")) {
      // 使用原字段
      peerId = object.optLong("peerid");
    }
    readVoice = object.optBoolean("read_voice", false);
    // Without "send", the message counts as sent when its "uid" equals the current user id from
    // the HTTP client.
    if (object.has("send")) {
      sent = object.optBoolean("send");
    } else {
      sent = object.optLong("uid") == ServiceLocator.getHttpClient().getUserId();
    }

    // When chat_id is present, a single chat forces peerId to chatId. A group chat rereads
    // peer_id, which gives 0 if absent and overrides any value taken from peerid above.
    if (object.has("chat_id")) {
      chatId = object.optLong("chat_id");
      if (this.chatType == ChatType.kSingleChat) {
        peerId = chatId;
      } else if (this.chatType == ChatType.kGroupChat) {
        peerId = object.optLong("peer_id");
      }
    } else {
      // Without chat_id, a single chat takes its id from the peer, and other types use "dialogid".
      // Example: mtype 10010 maps to kFollowedPodcastMessage, so chatId becomes -10001. A comment
      // type gives -10002.
      if (this.chatType == ChatType.kSingleChat) {
        chatId = peerId;
      } else {
        chatId = object.optLong("dialogid");
        MessageType innerMessageType = MessageType.fromValue(messageType);

        if (innerMessageType == MessageType.kFollowedPodcastMessage) {
          chatId = -10001;
        } else if (MessageType.isCommentType(innerMessageType)) {
          chatId = -10002;
        }
      }
    }

    // This sets the field directly instead of calling setStatus, so no status event is posted.
    if (0 == msgId) {
      status = SendStatus.kSendFail;
    }

    inNotes = object.optBoolean("in_notes", false);

    return this;
  }

  public String getAlert() {
    return alert;
  }

  /**
   * Marks the message uploaded and persists it, so the stored JSON gains "uploaded": true.
   */
  public void updateContent(String content) {
    this.content = content;
    this.uploaded = true;
    this.persist();
  }


  /**
   * Sets atMe only when notifyEvery is true and the at map holds the current user's id, or holds
   * id 0 on a message this user did not send. It never clears atMe.
   */
  public void checkAtMe(boolean notifyEvery) {
    if (notifyEvery && atUsers != null) {
      AccountManager accountManager = ServiceLocator.getHttpClient();
      for (GroupMember member : atUsers.values()) {
        if (member.getId() == accountManager.getUserId() ||
            (0 == member.getId() && !isSent())) {
          atMe = true;
        }
      }
    }
  }

  public boolean hasSound() {
    return !TextUtils.isEmpty(sound);
  }

  public boolean hasAlertOrSound() {
    return !TextUtils.isEmpty(alert) || !TextUtils.isEmpty(sound);
  }

  public String getExtra() {
    return extra;
  }

  public boolean isInNotes() {
    return inNotes;
  }

  @Override
  public long getChatId() {
    return chatId;
  }

  @Override
  public ChatType getChatType() {
    return chatType;
  }

  public void setInNotes() {
    inNotes = true;
  }

  public MessageType getMessageType() {
    return MessageType.fromValue(messageType);
  }

  public long getMsgId() {
    return msgId;
  }

  public long getCreateTime() {
    return createTime;
  }

  public long getLocalId() {
    return localId;
  }

  public void setReadVoice() {
    this.readVoice = true;
  }

  public boolean isReadVoice() {
    return readVoice;
  }

  /**
   * Unknown types fall back to the text read from "unsup".
   */
  public String getDisplayContent() {
    MessageType type = MessageType.fromValue(messageType);
    if (type != MessageType.kUnknown) {
      return content;
    }

    return unsupportedContent;
  }

  public boolean isSent() {
    return sent;
  }

  public GroupMember getPeer() {
    return ServiceLocator.getRecordStore().getMember(peerId);
  }

  public SendStatus getStatus() {
    return status;
  }

  public String getContent() {
    return content;
  }

  /**
   * Returns null when content is null or is not a JSON object, as with plain text content.
   */
  public JSONObject getContentJson() {
    JSONObject object = null;
    if (this.content != null) {
      try {
        object = new JSONObject(this.content);
      } catch (JSONException e) {
        // not a json object
      }
    }

    return object;
  }

  public boolean isUploaded() {
    return uploaded;
  }

  /**
   * On a JSONException nothing is stored. An empty table name skips storage. Otherwise the row at
   * rowId is replaced if rowId > 0; if not, a row is inserted and the returned rowId is kept, so a
   * second call replaces rather than duplicates.
   */
  public void persist() {
    JSONObject json;
    try {
      json = toJson();
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    String tableName = this.chatType.getTableName();
    if (!TextUtils.isEmpty(tableName)) {
      if (rowId > 0) {
        ChatMsgDao.replaceMsg(tableName, rowId, msgId, getChatId(), createTime, json);
      } else {
        rowId = ChatMsgDao.insertMsg(tableName, msgId, getChatId(), createTime, json);
      }
    }
  }

  /**
   * Uses rowId as set by persist or the constructor. A message that was never stored still has
   * rowId 0.
   */
  public void deleteFromDb() {
    String tableName = this.chatType.getTableName();
    ChatMsgDao.deleteMsg(tableName, rowId);
  }

  public enum SendStatus {
    kNormal,
    kSending,
    kSendFail
  }
}
