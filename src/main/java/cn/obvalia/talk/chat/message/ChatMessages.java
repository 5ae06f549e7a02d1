/*
 * Holds one chat's message list as a paging data source and sends new messages from it. The
 * constructor records the signed-in user as owner and loads the newest local page, and each
 * further loadMessages call prepends an older page of 20. Server history is fetched, with the
 * smallest message id seen as offset, when the stored record says more exists and either the local
 * table is exhausted with nothing shown or the chat type has no table. Outgoing messages are shown
 * at once, then sent one at a time: currentMessage and task mark the send in flight, later ones
 * wait in pendingMessages, and each finish of the in-flight send starts the next. Subclasses build
 * the send request in createSendTask.
 */
package cn.obvalia.talk.chat.message;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpEngine;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.db.ChatMsgDao;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AudioUploadApi;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatMessages extends DataSource implements ChatEntity {
    private final long ownerId;
    /**
     * Shown messages in ascending time order; older pages are inserted at index 0 and new messages
     * are appended.
     */
    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * FIFO of outgoing messages waiting while another is in flight.
     */
    private final ArrayList<ChatMessage> pendingMessages = new ArrayList<>();

    private final long chatId;

    private final ChatType chatType;

    private HttpTask task;

    /**
     * The message currently being uploaded or sent, or null when the send queue is idle; task is
     * its cancellable request.
     */
    private ChatMessage currentMessage;
    private boolean loadEnabled = true;
    private boolean tipEnabled = true;
    /**
     * Smallest server message id seen so far, with 0 meaning none yet; it is sent as the offset
     * for server history.
     */
    private long lastMsgId = 0;
    private WeakReference<CallSession> chatView;

    /**
     * hasHistory means the local table may hold older pages; historyState is the persisted server
     * has-more flag for this chat; historyCursor is the time cursor for the next local page, 0 for
     * the newest.
     */
    private boolean hasHistory;
    private HasMoreStore.HasMoreRecord historyState;
    private long historyCursor;

    public ChatMessages(long chatId, ChatType chatType) {
        this.ownerId = ServiceLocator.getHttpClient().getUserId();
        this.chatId = chatId;
        this.chatType = chatType;
        this.hasHistory = !TextUtils.isEmpty(chatType.getTableName());
        historyState = HasMoreStore.getInstance().getRecord(chatId);
        historyCursor = 0;
        loadMessages();
    }

    /**
     * Keeps the minimum. With lastMsgId 0 and ids 500, 480 and 520 arriving in turn, lastMsgId
     * becomes 500, then 480, and stays 480.
     */
    private long clampMsgId(long msgId) {
        if (0 != lastMsgId) return Math.min(lastMsgId, msgId);
        return msgId;
    }

    /**
     * Builds messages from a server array, tracking the smallest msgid of every object, even ones
     * then dropped. It keeps messages that parse, match this chat type and are not repeats, and
     * reports each kept one to the file store.
     */
    private ArrayList<ChatMessage> parseMessages(JSONArray array) {
        ArrayList<ChatMessage> msgs = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            if (null != object) {
                ChatMessage msg = ChatMessage.parse(object);
                long msgId = object.optLong("msgid");
                lastMsgId = clampMsgId(msgId);
                if (msg != null
                        && msg.getChatType() == getChatType()
                        && !msg.isRepeated()) {
                    ServiceLocator.getFileStore().onNewMessage(msg);
                    msgs.add(msg);
                }
            }
        }
        return msgs;
    }

    /**
     * Merges any users sent in ext into the record store, then parses, sorts, persists and
     * prepends the items, and stores the server's more flag. A failed response only notifies
     * observers, leaving the list and flags unchanged.
     */
    private void onHistoryResponse(HttpEngine.Response response) {
        if (response.success) {
            JSONObject et = response.json.optJSONObject("ent");
            if (null != et) {
                JSONObject ext = response.json.optJSONObject("ext");
                JSONArray users = null != ext ? ext.optJSONArray("users") : null;
                if (null != users) {
                    for (int i = 0; i < users.length(); ++i) {
                        GroupMember user = new GroupMember().fromJson(users.optJSONObject(i));
                        ServiceLocator.getRecordStore().mergeMember(user, true);
                    }
                }

                JSONArray jsonItems = et.optJSONArray("items");
                if (null != jsonItems) {
                    ArrayList<ChatMessage> items = parseMessages(jsonItems);
                    sortMessages(items);
                    saveMessages(items);
                    messages.addAll(0, items);
                    notifyObservers();
                }

                historyState.setHasMore(et.optBoolean("more"));
                HasMoreStore.getInstance().save();
            }
        } else {
            notifyObservers();
        }
    }

    /**
     * Marks the in-flight message as failed, clears the in-flight state and moves the queue on, so
     * one failure does not stall later messages.
     */
    private void onSendFailed(String msg) {
        ToastUtil.showToast(msg);
        currentMessage.setStatus(ChatMessage.SendStatus.kSendFail);
        currentMessage = null;
        task = null;
        sendNextQueued();
    }

    /**
     * Persists all items inside one transaction, committed by marking it successful before ending
     * it.
     */
    private void saveMessages(ArrayList<ChatMessage> items) {
        SQLiteDatabase db = ServiceLocator.getDatabase();
        db.beginTransaction();
        for (ChatMessage item : items) {
            item.persist();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Sorts ascending by create time, with ties broken by message id: (t100, id7), (t100, id5),
     * (t90, id9) sort to id9, id5, id7.
     */
    private void sortMessages(ArrayList<ChatMessage> items) {
        Collections.sort(items, new Comparator<ChatMessage>() {

            @Override
            public int compare(ChatMessage l, ChatMessage r) {
                int result;
                if (l.getCreateTime() == r.getCreateTime()) {
                    if (l.getMsgId() == r.getMsgId()) {
                        result = 0;
                    } else {
                        result = l.getMsgId() < r.getMsgId() ? -1 : 1;
                    }
                } else {
                    result = l.getCreateTime() < r.getCreateTime() ? -1 : 1;
                }
                return result;
            }
        });
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * Held through a WeakReference, which does not keep the view reachable; the reference is
     * replaced only when a different view is passed.
     */
    public void setChatView(CallSession chatView) {
        if (null == this.chatView || this.chatView.get() != chatView) {
            this.chatView = new WeakReference<>(chatView);
        }
    }

    public void addMessage(ChatMessage chatMessage) {
        messages.add(chatMessage);
        notifyObservers();
    }

    public void setLoadEnabled(boolean enabled) {
        loadEnabled = enabled;
    }

    /**
     * Only the user who created this list may add a message. The message's position field receives
     * the length argument, and the uploaded flag applies only to pictures.
     */
    public boolean addTypedMessage(MessageType type, boolean hasUploaded, String content, int length) {
        boolean success = false;
        if (isOwner()) {
            ChatMessage msg = ChatMessage.newMessage(type, this, content);
            msg.position = length;
            if (type == MessageType.kPicture) {
                msg.setUploaded(hasUploaded);
            }

            appendMessage(msg);
            success = true;
        }

        return success;
    }

    /**
     * Plain text goes through addShareMessage with no @-mentioned users.
     */
    public boolean addTextMessage(String content, int length) {
        return addShareMessage(null, content, length);
    }

    /**
     * Despite its name, this builds the message with newVoiceMessage, passing the content and
     * length, and stores type in position.
     */
    public boolean addTextMessageWithType(String content, int length, int type) {
        boolean success = false;
        if (isOwner()) {
            ChatMessage msg = ChatMessage.newVoiceMessage(this, content, length);
            msg.position = type;
            appendMessage(msg);
            success = true;
        }

        return success;
    }

    /**
     * Appends without the owner check the other add methods make, and always returns true.
     */
    public boolean addPictureMessage(String url, boolean hasUploaded, int position) {
        boolean isSucceed = false;
        ChatMessage msg = ChatMessage.newPictureMessage(this, url);
        msg.position = position;
        msg.setUploaded(hasUploaded);
        appendMessage(msg);
        isSucceed = true;
        return isSucceed;
    }

    public boolean addShareMessage(HashMap<Long, GroupMember> atUsers, String content, int position) {
        boolean success = false;
        if (isOwner()) {
            ChatMessage msg = ChatMessage.newTextMessage(atUsers, this, content);
            msg.position = position;
            appendMessage(msg);
            success = true;
        }

        return success;
    }

    /**
     * The list is updated before sending, so observers see the message while its send is still
     * pending.
     */
    private void appendMessage(ChatMessage msg) {
        messages.add(msg);
        notifyObservers();
        sendOrQueue(msg);
    }

    protected abstract HttpTask createSendTask(ChatMessage message, HttpTask.HttpTaskCallback callback);

    /**
     * Queues only when a send is in flight; otherwise the send starts at once.
     */
    private void sendOrQueue(ChatMessage msg) {
        if (currentMessage != null) {
            pendingMessages.add(msg);
        } else {
            startSend(msg);
        }
    }

    /**
     * Local pictures and voice clips not yet uploaded are uploaded first, and their content is
     * replaced with the returned URL before the chat message is sent; anything else is sent
     * directly. A failed upload goes through onSendFailed.
     */
    private void startSend(final ChatMessage message) {
        currentMessage = message;
        if (message.getMessageType() == MessageType.kPicture && !message.isUploaded()) {
            task = PictureUploader.uploadPicture(message.getContent(), new PictureUploader.UploadCallback() {
                @Override
                public void onSuccess(String url) {
                    message.updateContent(url);
                    uploadMessage(message);
                }

                @Override
                public void onFailure(String error) {
                    onSendFailed(error);
                }
            });
        } else if (message.getMessageType() == MessageType.kVoice && !message.isUploaded()) {
            task = AudioUploadApi.uploadOnceAudio(message.getContent(), new AudioUploadApi.UploadCallback() {
                @Override
                public void onSucceed(String url) {
                    message.updateContent(url);
                    uploadMessage(message);
                }

                @Override
                public void onFailed(String errMsg) {
                    onSendFailed(errMsg);
                }
            });
        } else {
            uploadMessage(message);
        }
    }

    private void uploadMessage(final ChatMessage message) {
        task = createSendTask(message, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    JSONObject result = task.response.json;

                    long msgId = result.optLong("msgid");
                    // The server's ct is in seconds and is multiplied by 1000 to match millisecond
                    // create times.
                    long serverTime = 1000 * result.optLong("ct");
                    long displayTime;
                    long localTime = message.getCreateTime();
                    // Server time is used when the local clock is ahead of it or the message is
                    // under 30 s old; otherwise the local time is kept. A message created at
                    // 10:00:00 and confirmed at 10:00:05 takes server time, while a resend of it
                    // confirmed at 10:05 keeps 10:00:00.
                    if (localTime > serverTime || localTime + 30 * 1000 > System.currentTimeMillis()) {
                        displayTime = serverTime;
                    } else {
                        displayTime = localTime;
                    }

                    currentMessage.updateMsgIdAndTime(msgId, displayTime);
                    currentMessage.setStatus(ChatMessage.SendStatus.kNormal);
                    currentMessage = null;
                    ChatMessages.this.task = null;
                    if (message.getAtUsers().size() > 0) {
                        EventReporter.reportEvent(BaseApplication.getInstance(), "message_tab", "成功@某人");
                    }
                    sendNextQueued();
                } else {
                    ChatMessages.this.onSendFailed(task.response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public ChatMessage getMessage(int index) {
        return messages.get(index);
    }

    public void setTipEnabled(boolean tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    /**
     * 消息列表中是否包含此消息
     *
     * @param msg 待检测的消息
     * @return true: 已经存在; false: 不存在
     */
    boolean containsMessage(ChatMessage msg) {
        // Only sent messages with a nonzero local id are checked, matched by local id; all others
        // report false.
        boolean exist = false;
        if (0 != msg.getLocalId() && msg.isSent()) {
            for (ChatMessage item : messages) {
                if (item.getLocalId() == msg.getLocalId()) {
                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    /**
     * Copies the picked image to a timestamp-named cache file and makes a compressed thumbnail
     * beside it. If the thumbnail fails, the message is sent with no thumb path. If the copy
     * fails, nothing is added and false is returned.
     */
    public boolean addPhotoMessage(String filePath, int diff) {
        boolean isSucceed = false;
        if (isOwner()) {
            long time = System.currentTimeMillis();
            File photo = new File(filePath);
            String outPath = ServiceLocator.getAccountStore().getCacheDir() + time;

            File ostreamFile = new File(outPath);
            if (DrawableUtils.copyImage(photo, ostreamFile, DrawableUtils.DEFAULT_OPTION)) {
                isSucceed = true;
                String thumbPath = outPath + "thumb";
                File thumbFile = new File(thumbPath);
                if (!PictureUploader.compressPicture(ostreamFile, thumbFile)) {
                    thumbPath = null;
                }
                ChatMessage msg = ChatMessage.newPictureMessageWithThumb(this, outPath, thumbPath);
                msg.position = diff;
                appendMessage(msg);
            }
        }

        return isSucceed;
    }

    /**
     * True only while the user who created this list is still the signed-in user.
     */
    private boolean isOwner() {
        return ownerId == ServiceLocator.getHttpClient().getUserId();
    }

    /**
     * Takes the oldest queued message; does nothing when the queue is empty.
     */
    private void sendNextQueued() {
        if (!pendingMessages.isEmpty()) {
            startSend(pendingMessages.remove(0));
        }
    }

    /**
     * Loads the next older local page of 20 using historyCursor, then advances the cursor and the
     * has-more flag from the page. Local messages with a nonzero id also lower lastMsgId, so a
     * later server query starts below them.
     */
    public void loadMessages() {
        if (hasHistory) {
            ChatMsgDao.MsgPage page = ChatMsgDao.queryPageByChatId(chatType.getTableName(),
                    chatId, historyCursor, 20);
            hasHistory = page.getHasMore();
            historyCursor = page.getLastTime();

            ArrayList<ChatMessage> items = new ArrayList<>();
            for (ChatMsgDao.MsgEntry entry : page.getEntries()) {
                ChatMessage msg = new ChatMessage(chatType, entry.msgId).fromJson(entry.data);
                if (msg.getMsgId() != 0) {
                    lastMsgId = clampMsgId(entry.data.optLong("msgid"));
                }
                items.add(msg);
            }
            ChatMessages.this.sortMessages(items);
            messages.addAll(0, items);
            notifyObservers();
            // The server is queried here only when the local table turned out to be empty and the
            // stored record says more exists.
            if (!hasHistory && messages.size() == 0 && historyState.isHasMore()) {
                loadHistory();
            }
        } else if (historyState.isHasMore()) {
            loadHistory();
        }
    }

    /**
     * Posts the chat type, the dialog id for groups or the peer id for single chats, and lastMsgId
     * as the offset; other chat types return before any request.
     */
    private void loadHistory() {
        JSONObject argv = new JSONObject();
        try {
            argv.put("ctype", getChatType().getValue());
            if (getChatType() == ChatType.kGroupChat) {
                argv.put("dialogid", getChatId());
            } else if (getChatType() == ChatType.kSingleChat) {
                argv.put("touid", getChatId());
            } else {
                return;
            }
            argv.put("offset", lastMsgId);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }

        ApiClient.post("/im/history/msgs", argv, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                onHistoryResponse(task.response);
            }
        });
    }

    /**
     * Removes the message from the database, the list and the queue, and asks the server to delete
     * it by msgid without a callback. Deleting the in-flight message cancels its task and starts
     * the next queued one.
     */
    public void deleteMessage(ChatMessage message) {
        message.deleteFromDb();
        messages.remove(message);
        notifyObservers();
        ServiceLocator.getFileStore().onChatUpdated(this);
        pendingMessages.remove(message);
        if (currentMessage == message) {
            cancelSending();
            sendNextQueued();
        }
        JSONObject argv = new JSONObject();
        try {
            argv.put("msgid", message.getMsgId());
        } catch (JSONException ignored) {
        }
        ApiClient.postWithTag(this, "/im/del/msg", argv, null);
    }

    /**
     * A message not in this list is only logged, and the one already in flight is ignored; any
     * other is marked sending and sent or queued again.
     */
    public void resendMessage(ChatMessage message) {
        if (!messages.contains(message)) {
            Logger.error("resend message not in chat");
        } else if (message != currentMessage) {
            message.setStatus(ChatMessage.SendStatus.kSending);
            sendOrQueue(message);
        }
    }

    public boolean isLoadEnabled() {
        return loadEnabled;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }

    private void cancelSending() {
        currentMessage = null;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    void release() {
        cancelSending();
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }

    /**
     * True while either the local table or the server may have older messages.
     */
    public boolean canLoadMore() {
        return hasHistory | historyState.isHasMore();
    }

    /**
     * Clears only the in-memory list; stored messages and the send queue are kept.
     */
    public void clearMessages() {
        messages.clear();
        notifyObservers();
    }
}
