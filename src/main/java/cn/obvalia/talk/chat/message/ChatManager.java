package cn.obvalia.talk.chat.message;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.chat.comment.CommentMessage;
import cn.obvalia.talk.chat.group.GroupApplyMessage;
import cn.obvalia.talk.chat.group.GroupApplyMessageManager;
import cn.obvalia.talk.chat.group.GroupChatItem;
import cn.obvalia.talk.chat.group.GroupChatMessage;
import cn.obvalia.talk.chat.group.GroupNotifyMessage;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.db.ChatInfoDao;
import cn.obvalia.talk.device.NotificationHelper;
import cn.obvalia.talk.message.PushDispatcher;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.NotificationIntents;
import de.greenrobot.event.EventBus;

/**
 * The chat hub: the chat list of the current user (pinned rows first, then the latest first), the
 * message lists of the open chats, and the message sync. Chat push messages start a sync; each
 * synced message goes first to the listeners registered for its chat type. Single and group chat
 * messages are stored and counted as unread; other messages, when no listener took them, go to
 * their live room, their open message list or to MessageNotifier.
 */
public class ChatManager extends DataSource<ChatEntry> implements MessageSyncTask.SyncCallback,
        PushDispatcher.PushListener, GroupApplyMessageManager.TimeListener {

    public interface MessageListener {
        /**
         * Returns true when the listener has handled the message, so nothing else gets it.
         */
        boolean onMessage(ChatMessage message);
    }

    private static final long kMomentsChatId = -10001L;

    private final ArrayList<ChatEntry> entries = new ArrayList<>();
    private final ArrayList<ChatMessages> chats = new ArrayList<>();
    private final HashMap<ChatType, CopyOnWriteArrayList<MessageListener>> listeners = new HashMap<>();
    /**
     * Rows changed while a batch of messages is handled; flushChanges saves them once.
     */
    private final LinkedHashSet<ChatEntry> changedEntries = new LinkedHashSet<>();

    private MessageSyncTask syncTask;
    private long maxMessageId;

    public ChatManager() {
        loadChats();
        PushDispatcher.registerListener(PushDispatcher.PushType.kChatMessage, this, this);
        GroupApplyMessageManager.getInstance().addListener(this);
    }

    /**
     * Reads the current user's chat list and sync position. The moments row is always there,
     * pinned, until a message replaces its default text.
     */
    private void loadChats() {
        entries.clear();
        for (JSONObject json : ChatInfoDao.queryAllChats()) {
            ChatEntry entry = ChatEntry.fromJson(json);
            if (entry != null) {
                entries.add(entry);
            }
        }
        if (findEntry(new MessageKey(kMomentsChatId, ChatType.kComment)) == null) {
            entries.add(new CommentMessage());
        }
        updateGroupApplyEntry();
        maxMessageId = ServiceLocator.getPrefs().getLong(maxMessageIdKey(), 0);
        sortEntries();
    }

    private static String maxMessageIdKey() {
        return "chat_max_msgid_" + ServiceLocator.getHttpClient().getUserId();
    }

    /**
     * The group notice row stands for the newest join request and is there only while requests
     * wait.
     */
    private void updateGroupApplyEntry() {
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (entries.get(i).getChatType() == ChatType.kGroupApply) {
                entries.remove(i);
            }
        }
        GroupApplyMessage latest = null;
        for (GroupApplyMessage message : GroupApplyMessageManager.getInstance().getMessages()) {
            if (latest == null || message.getUpdateTimeMillis() > latest.getUpdateTimeMillis()) {
                latest = message;
            }
        }
        if (latest != null) {
            entries.add(new GroupNotifyMessage(latest));
        }
    }

    private void sortEntries() {
        Collections.sort(entries, new Comparator<ChatEntry>() {
            @Override
            public int compare(ChatEntry l, ChatEntry r) {
                if (l.isTop() != r.isTop()) {
                    return l.isTop() ? -1 : 1;
                }
                return l.compareOrder(r);
            }
        });
    }

    private void sortAndNotify() {
        sortEntries();
        notifyObservers();
    }

    /**
     * The group notice row is rebuilt from the join requests and is not stored.
     */
    private static void saveEntry(ChatEntry entry) {
        if (entry.getChatType() != ChatType.kGroupApply) {
            entry.save();
        }
    }

    private void flushChanges() {
        for (ChatEntry entry : changedEntries) {
            saveEntry(entry);
        }
        changedEntries.clear();
        sortAndNotify();
    }

    /**
     * A new row built from just the chat id and type, through the same path as stored rows.
     */
    private static ChatEntry newEntry(ChatEntity key) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", key.getChatId());
            json.put("type", key.getChatType().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ChatEntry.fromJson(json);
    }

    /**
     * The row of the message's chat, added to the list when missing. Chats without a row of their
     * own (class rooms, live casts, push messages) give null.
     */
    private ChatEntry obtainEntry(ChatMessage message) {
        ChatEntry entry = findEntry(message);
        if (entry == null) {
            switch (message.getChatType()) {
                case kSingleChat:
                    entry = new SingleChatItem(message);
                    break;
                case kGroupChat:
                    entry = new GroupChatItem(message);
                    break;
                case kComment:
                    entry = new CommentMessage(message);
                    break;
                default:
                    return null;
            }
            entries.add(entry);
        }
        return entry;
    }

    private ChatMessages findChat(ChatEntity key) {
        for (ChatMessages chat : chats) {
            if (MessageKey.isSameChat(chat, key)) {
                return chat;
            }
        }
        return null;
    }

    /**
     * Gives each listener of the message's chat type the message until one handles it.
     */
    private boolean dispatchToListeners(ChatMessage message) {
        CopyOnWriteArrayList<MessageListener> typeListeners = listeners.get(message.getChatType());
        if (typeListeners != null) {
            for (MessageListener listener : typeListeners) {
                if (listener.onMessage(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * notify is false for messages the server says were already delivered: they are stored but
     * neither counted as unread nor shown as a notification.
     */
    private void handleMessage(ChatMessage message, boolean notify) {
        if (dispatchToListeners(message)) {
            return;
        }

        ChatMessages chat = findChat(message);
        if (ChatType.isNormalChat(message.getChatType())) {
            // Our own message coming back, or a message stored before, is not added twice.
            if ((chat != null && chat.containsMessage(message)) || message.isRepeated()) {
                return;
            }
            message.checkAtMe(notify);
            message.persist();
            if (chat != null) {
                chat.addMessage(message);
            }
            ChatEntry entry = obtainEntry(message);
            entry.updateFromMessage(message);
            // An open chat turns loading and tips off while it is on screen.
            if (notify && !message.isSent()) {
                if (chat == null || chat.isLoadEnabled()) {
                    entry.incrementUnread();
                }
                if (chat == null || chat.isTipEnabled()) {
                    showNotification(entry, message);
                }
            }
            changedEntries.add(entry);
        } else if (message.getChatType() == ChatType.kDirectBroadcastGroup) {
            // The room puts its text messages into its own list.
            ServiceLocator.getMessageService().handleMessage(message);
        } else if (chat != null) {
            chat.addMessage(message);
        } else {
            MessageNotifier.dispatch(this, message, notify);
        }
    }

    private void showNotification(ChatEntry entry, ChatMessage message) {
        if (!message.hasAlertOrSound()) {
            return;
        }
        String text = TextUtils.isEmpty(message.getAlert()) ? entry.getDisplayText() : message.getAlert();
        Bundle bundle = new Bundle();
        bundle.putSerializable("chat_info", entry);
        int id = (int) entry.getChatId();
        NotificationHelper.show(id, text, NotificationIntents.createPendingIntent(id,
                NotificationIntents.ActivityType.kChatActivity, bundle),
                entry.getTitle(), text, message.hasSound());
    }

    @Override
    public void onMessagesSynced(long lastMsgId, Collection<ChatMessage> messages, long entMsgId) {
        Logger.info("synced " + messages.size() + " messages, last msgid: " + lastMsgId);
        for (ChatMessage message : messages) {
            handleMessage(message, message.getMsgId() > entMsgId);
        }
        if (lastMsgId > maxMessageId) {
            maxMessageId = lastMsgId;
            ServiceLocator.getPrefs().edit().putLong(maxMessageIdKey(), maxMessageId).apply();
        }
        flushChanges();
    }

    @Override
    public void onPush(PushDispatcher.PushType pushType, int msgType, JSONObject data) {
        startSync();
    }

    @Override
    public void onTimeChanged(long time) {
        updateGroupApplyEntry();
        sortAndNotify();
    }

    public void startSync() {
        if (syncTask == null) {
            syncTask = new MessageSyncTask(this);
        }
        syncTask.sync();
    }

    public long getMaxMessageId() {
        return maxMessageId;
    }

    /**
     * Drops everything held for the previous user and loads the current user's chats, then syncs.
     */
    public void clear() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        for (ChatMessages chat : chats) {
            chat.release();
        }
        chats.clear();
        changedEntries.clear();
        loadChats();
        notifyObservers();
        startSync();
    }

    public void addListener(ChatType chatType, MessageListener listener) {
        CopyOnWriteArrayList<MessageListener> typeListeners = listeners.get(chatType);
        if (typeListeners == null) {
            typeListeners = new CopyOnWriteArrayList<>();
            listeners.put(chatType, typeListeners);
        }
        if (!typeListeners.contains(listener)) {
            typeListeners.add(listener);
        }
    }

    public void removeListener(ChatType chatType, MessageListener listener) {
        CopyOnWriteArrayList<MessageListener> typeListeners = listeners.get(chatType);
        if (typeListeners != null) {
            typeListeners.remove(listener);
        }
    }

    /**
     * Passes the message to the listeners of its chat type and returns its chat row (created when
     * missing), which the caller then updates. The row is saved with the current batch.
     */
    public ChatEntry notifyListeners(ChatMessage message) {
        dispatchToListeners(message);
        ChatEntry entry = obtainEntry(message);
        if (entry != null) {
            changedEntries.add(entry);
        }
        return entry;
    }

    /**
     * A message we have just created to send: its chat row shows it at once.
     */
    public void addMessage(ChatMessage message) {
        ChatEntry entry = obtainEntry(message);
        if (entry != null) {
            entry.updateFromMessage(message);
            saveEntry(entry);
            sortAndNotify();
        }
    }

    /**
     * A message loaded from the server's history: the chat row follows it only when it is newer
     * than what the row shows.
     */
    public void onNewMessage(ChatMessage message) {
        ChatEntry entry = obtainEntry(message);
        if (entry != null && message.getCreateTime() >= entry.getLastTime()) {
            entry.updateFromMessage(message);
            saveEntry(entry);
            sortAndNotify();
        }
    }

    /**
     * After a message was removed from the chat, its row shows the chat's last message again.
     */
    public void onChatUpdated(ChatMessages chat) {
        ChatEntry entry = findEntry(chat);
        if (entry != null && chat.getCount() > 0) {
            entry.updateFromMessage(chat.getMessage(chat.getCount() - 1));
            saveEntry(entry);
            sortAndNotify();
        }
    }

    /**
     * Removes the message from storage and returns the open chat it belongs to, or null.
     */
    public ChatMessages deleteMessage(ChatMessage message) {
        message.deleteFromDb();
        return findChat(message);
    }

    /**
     * The message list of a chat, kept open from the first call on. Chats that have no message list
     * (comments, group notices) give null.
     */
    public ChatMessages getChatMessages(ChatEntity key) {
        if (key == null) {
            return null;
        }
        ChatMessages chat = findChat(key);
        if (chat == null) {
            switch (key.getChatType()) {
                case kSingleChat:
                    chat = new SingleChatMessage(key.getChatId());
                    break;
                case kGroupChat:
                    chat = new GroupChatMessage(key.getChatId());
                    break;
                case kMutexGroup:
                case kDirectBroadcastGroup:
                case kClassRoomGroup:
                    chat = new GroupChatMessage(key.getChatId(), key.getChatType());
                    break;
                default:
                    Logger.warn("no message list for chat type: " + key.getChatType());
                    return null;
            }
            chats.add(chat);
        }
        return chat;
    }

    public ChatMessages getChatMessages(long chatId, ChatType chatType) {
        return getChatMessages(new MessageKey(chatId, chatType));
    }

    public ChatMessages getChatOf(ChatMessage message) {
        return getChatMessages(message);
    }

    /**
     * The chat on screen; its unread count is cleared.
     */
    public void setActiveChat(ChatMessages chat) {
        markRead(chat);
    }

    /**
     * Keeps the unsent text of a chat on its row. A row is created for a draft when the chat has
     * none yet.
     */
    public void onChatDraft(ChatMessages chat, String draft) {
        String text = draft == null ? "" : draft;
        ChatEntry entry = findEntry(chat);
        if (entry == null) {
            if (text.length() == 0) {
                return;
            }
            entry = newEntry(chat);
            if (entry == null) {
                return;
            }
            entries.add(entry);
        } else if (text.equals(entry.getDraft() == null ? "" : entry.getDraft())) {
            return;
        }
        entry.setDraft(text, System.currentTimeMillis());
        saveEntry(entry);
        sortAndNotify();
    }

    public ChatEntry findEntry(ChatEntity key) {
        if (key == null) {
            return null;
        }
        for (ChatEntry entry : entries) {
            if (MessageKey.isSameChat(entry, key)) {
                return entry;
            }
        }
        return null;
    }

    public ChatEntry getChatEntry(ChatEntity key) {
        return findEntry(key);
    }

    /**
     * The single chat row of the member: the listed one, or a new row that joins the list with its
     * first message.
     */
    public ChatEntry getChatEntry(GroupMember member) {
        if (member == null) {
            return null;
        }
        ChatEntry entry = findEntry(new MessageKey(member.getId(), ChatType.kSingleChat));
        return entry != null ? entry : new SingleChatItem(member);
    }

    public ChatEntry chatEntryForMember(GroupMember member) {
        return getChatEntry(member);
    }

    public ChatEntry getChat(GroupMember member) {
        return getChatEntry(member);
    }

    public ChatEntry getMember(GroupMember member) {
        return getChatEntry(member);
    }

    public ChatEntry toChatTarget(GroupMember member) {
        return getChatEntry(member);
    }

    public ChatEntry getChatInfo(GroupMember member) {
        return getChatEntry(member);
    }

    public ChatEntry chatEntryForGroup(GroupInfo groupInfo) {
        ChatEntry entry = findEntry(new MessageKey(groupInfo.getDialogId(), ChatType.kGroupChat));
        return entry != null ? entry : new GroupChatItem(groupInfo);
    }

    public void markRead(ChatEntity key) {
        ChatEntry entry = findEntry(key);
        if (entry != null) {
            entry.clearUnread();
            saveEntry(entry);
            notifyObservers();
        }
    }

    public void onChatRead(ChatEntity key) {
        markRead(key);
    }

    public void clearUnread(ChatEntity key) {
        markRead(key);
    }

    /**
     * Clears the unread count of every row.
     */
    public void refreshAll() {
        for (ChatEntry entry : entries) {
            entry.clearUnread();
            saveEntry(entry);
        }
        notifyObservers();
    }

    public void stickOnTop(ChatEntry chat) {
        setTop(chat, true);
    }

    public void cancelTop(ChatEntry chat) {
        setTop(chat, false);
    }

    private void setTop(ChatEntry chat, boolean top) {
        ChatEntry entry = findEntry(chat);
        if (entry != null) {
            entry.setTop(top);
            saveEntry(entry);
            sortAndNotify();
        }
    }

    /**
     * Takes the chat's row off the list and out of storage. Its messages stay stored.
     */
    public void removeChat(ChatEntry chat) {
        ChatEntry entry = findEntry(chat);
        if (entry != null) {
            entries.remove(entry);
            ChatInfoDao.deleteChat(entry.getChatId(), entry.getChatType().getValue());
            notifyObservers();
        }
    }

    public void removeEntry(ChatEntry chat) {
        removeChat(chat);
    }

    public int getTopCount() {
        int count = 0;
        for (ChatEntry entry : entries) {
            if (entry.isTop()) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public ChatEntry getItem(int position) {
        return entries.get(position);
    }

    public ChatEntry getChat(int position) {
        return getItem(position);
    }

    public ChatEntry getEntry(int position) {
        return getItem(position);
    }

    public int getEntryCount() {
        return getCount();
    }

    /**
     * Unread messages over all rows, as the message tab's badge shows them.
     */
    public int getUnreadCount() {
        int count = 0;
        for (ChatEntry entry : entries) {
            count += entry.getUnreadCount();
        }
        return count;
    }

    /**
     * Every change of the rows may change the unread total, so the badge is told each time.
     */
    @Override
    public void notifyObservers() {
        super.notifyObservers();
        EventBus.getDefault().post(new EnumHolder(MessageEvent.kTotalUnreadMsgCountUpdate));
    }
}
