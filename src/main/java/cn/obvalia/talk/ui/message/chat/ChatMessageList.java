/*
 * Turns the messages of a ChatMessages manager into display rows: time separators, tips, and sent
 * or received message rows. It observes the manager from construction, rebuilds the whole row list
 * on every change, then notifies its own observers; unregister detaches it. initialLoad decides
 * whether earlier messages are shown and whether tryRefresh may load more.
 */
package cn.obvalia.talk.ui.message.chat;

import android.os.Handler;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.net.JsonCache;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatMessageList extends JsonCache implements DataSource.Observer {

    private final ArrayList<ChatItem> chatItems;
    private long startTime;
    private ChatMessages manager;
    private boolean initialLoad;

    public ChatMessageList(ChatMessages manager, boolean initialLoad) {
        this.chatItems = new ArrayList<>();
        this.manager = manager;
        this.initialLoad = initialLoad;
        startTime = 0;
        manager.addObserver(this);
        rebuildItems();
    }

    public void unregister() {
        manager.removeObserver(this);
    }

    /**
     * Computed once. When initialLoad is false, startTime becomes the creation time of the last
     * message present, or 1 if there are none, so only messages created later are shown. With
     * initialLoad true it stays 0, so every message with a positive creation time passes.
     */
    private void initStartTime() {
        if (!this.initialLoad) {
            if (startTime == 0) {
                if (manager.getCount() > 0) {
                    startTime = manager.getMessage(manager.getCount() - 1).getCreateTime();
                } else {
                    startTime = 1;
                }
            }
        }
    }

    private void rebuildItems() {
        chatItems.clear();
        long time = 0;
        initStartTime();
        for (int idx = 0; idx < manager.getCount(); ++idx) {
            ChatMessage message = manager.getMessage(idx);
            // A separator is added when a shown message is more than 300000 ms from the previous
            // shown one; time starts at 0, so the first shown message gets one. Example: 10:00,
            // 10:03, 10:09 gives separators before 10:00 and 10:09, while 10:00, 10:04, 10:08
            // gives only the first, because gaps are measured between neighbours, not from the
            // last separator.
            if (message.getCreateTime() > startTime) {
                // insert a time row when messages are more than five minutes apart
                if (Math.abs(message.getCreateTime() - time) > 5 * 60 * 1000) {
                    ChatItem timeItem = new ChatItem();
                    timeItem.type = ItemType.kTime;
                    timeItem.text = DateUtils.formatChatTime(message.getCreateTime());
                    chatItems.add(timeItem);
                }
                time = message.getCreateTime();

                ChatItem item = new ChatItem();
                if (message.getMessageType() == MessageType.kTip) {
                    item.type = ItemType.kTip;
                    item.text = message.getDisplayContent();
                } else {
                    item.type = message.isSent() ? ItemType.kMessageSend : ItemType.kMessageReceived;
                    item.message = message;
                }
                chatItems.add(item);
            }
        }
        notifyObservers();
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseChatItem(jsonObject);
    }

    protected ChatItem parseChatItem(JSONObject jsonObject) {
        return null;
    }

    @Override
    protected String getKey() {
        return null;
    }

    @Override
    public int getCount() {
        return chatItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getChatItem(position);
    }

    public ChatItem getChatItem(int idx) {
        return chatItems.get(idx);
    }

    @Override
    public void onDataChanged() {
        rebuildItems();
    }

    /**
     * Queues manager.loadMessages on a Handler bound to the calling thread's Looper, so the load
     * runs after the current call returns; that thread must have a Looper. Returns true only when
     * a load was queued, which needs both more messages to load and initialLoad.
     */
    public boolean tryRefresh() {
        if (manager.canLoadMore() && initialLoad) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.loadMessages();
                }
            });
            return true;
        }

        return false;
    }

    public enum ItemType {
        kTime,
        kTip,
        kMessageSend,
        kMessageReceived,
    }

    public static class ChatItem {
        public ItemType type;
        public String text;
        public ChatMessage message;
    }
}
