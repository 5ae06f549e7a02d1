/*
 * Adapts a ChatMessages source into a list of sent and received chat items for display during a
 * call. The constructor binds the source to the session, registers as its observer and builds the
 * items at once. Every onDataChanged rebuilds the list and notifies this list's own observers.
 * parseItem yields null and getKey returns null, so items come only from the source, never from
 * parsed JSON. release unregisters from the source, and scheduleFlush asks the source to load more
 * messages.
 */
package cn.obvalia.talk.call;

import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONObject;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;

public class MessageList extends JsonCache
        implements DataSource.Observer {
    private ChatMessages messageSource;

    private long startTime;

    private final ArrayList<ChatMessageList.ChatItem> chatItems = new ArrayList<>();

    public MessageList(ChatMessages messageSource, CallSession session) {
        super();
        this.messageSource = messageSource;
        this.messageSource.setChatView(session);
        startTime = 0;

        messageSource.addObserver(this);
        refreshItems();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return createItem(jsonItem);
    }

    @Override
    public int getCount() {
        return chatItems.size();
    }

    /**
     * Reads the list directly, so a position outside 0 to getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public ChatMessageList.ChatItem getItemAt(int position) {
        return chatItems.get(position);
    }

    @Override
    public void onDataChanged() {
        refreshItems();
    }

    /**
     * Rebuilds from scratch on every change so chatItems always mirrors the source. With startTime 0,
     * every text or picture message passes the time check.
     */
    private void refreshItems() {
        chatItems.clear();
        for (int i = 0; i < messageSource.getCount(); i++) {
            ChatMessage message = messageSource.getMessage(i);

            // Only picture and text messages are kept, so getCount can be below the source's
            // count. For example, 5 source messages with 2 of another type give 3 items.
            if ((message.getMessageType() == MessageType.kPicture
                    || message.getMessageType() == MessageType.kText)
                    && message.getCreateTime() >= startTime) {
                ChatMessageList.ChatItem chatItem = new ChatMessageList.ChatItem();
                // Direction comes from isSent: sent messages become kMessageSend and every other
                // message becomes kMessageReceived.
                chatItem.type = message.isSent() ? ChatMessageList.ItemType.kMessageSend : ChatMessageList.ItemType.kMessageReceived;
                chatItem.message = message;
                chatItems.add(chatItem);
            }
        }

        Logger.info("mItems.size(): " + chatItems.size());
        notifyObservers();
    }

    protected ChatMessageList.ChatItem createItem(JSONObject jsonItem) {
        return null;
    }

    public void release() {
        messageSource.removeObserver(this);
    }

    @Override
    protected String getKey() {
        return null;
    }

    /**
     * Returns whether the source can load more. The load itself is posted to a new Handler, so it
     * runs later on the calling thread's looper rather than inside this call. A thread without a
     * Looper throws here.
     */
    public boolean scheduleFlush() {
        boolean willLoadMore = messageSource.canLoadMore();
        if (willLoadMore) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    messageSource.loadMessages();
                }
            });
        }
        return willLoadMore;
    }
}
