/*
 * Keeps a live window over a ChatMessages store. The constructor registers as an observer and
 * loads at once, and each store change rebuilds the window from scratch. A rebuild takes at most
 * the newest 500 messages, skips repeated ids, keeps only text, picture and live-cast alert
 * messages, and reports to the callback the kept text messages whose ids were absent from the
 * previous rebuild. A callback set after construction misses the messages from that first load.
 */
package cn.obvalia.talk.ui.message.livecast;

import cn.cydevex.b.paging.DataSource;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ItemType;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class LiveCastMessageList extends JsonCache
        implements DataSource.Observer {

    protected long peerId;
    private ArrayList<Long> filterIds;

    private ChatMessages messageStore;

    private final ArrayList<ChatMessageList.ChatItem> chatItems = new ArrayList<>();
    private HashSet<Long> seenIds = new HashSet<>();
    /**
     * Ids seen in the previous rebuild, used to tell which messages are new this time.
     */
    private HashSet<Long> previousIds;

    private LiveCastMessageCallback callback;

    public LiveCastMessageList(ChatMessages messageStore, long peerId, ArrayList<Long> filterIds) {
        this.messageStore = messageStore;
        this.filterIds = filterIds;
        this.peerId = peerId;
        messageStore.addObserver(this);
        reload();
    }

    private boolean containsFilterId(long userId) {
        return null != filterIds && filterIds.indexOf(userId) >= 0;
    }

    private boolean isFiltered(ChatMessage m) {
        long userId = m.isSent() ? ServiceLocator.getHttpClient().getUserId()
                : m.getPeer().getId();
        return containsFilterId(userId);
    }

    private void dispatchTextMessages(ArrayList<ChatMessage> changedItems) {
        if (null != callback) {
            for (ChatMessage m : changedItems) {
                if (m.getMessageType() == MessageType.kText) {
                    GroupMember me = ServiceLocator.getRecordStore()
                            .getMember(ServiceLocator.getHttpClient().getUserId());

                    // && binds tighter than ||. Peer messages, or sent ones when the peer is the
                    // current user, go to onSelfMessage. Otherwise only filter-listed senders
                    // reach onPeerMessage.
                    if (m.isSent() && peerId == ServiceLocator.getHttpClient().getUserId() ||
                            m.getPeer().getId() == peerId) {
                        callback.onSelfMessage(m.isSent() ? me : m.getPeer(), m);
                    } else {
                        if (isFiltered(m)) {
                            callback.onPeerMessage(m.isSent() ? me : m.getPeer(), m);
                        }
                    }
                }
            }
        }
    }

    private void reload() {
        // The old ids are copied before clearing, since clearing seenIds would otherwise erase the
        // comparison set.
        previousIds = new HashSet<>(seenIds);
        chatItems.clear();
        seenIds.clear();

        int startIndex = 0;
        final int maxLength = 500;
        // With 600 messages, startIndex is 600 - 500 = 100, so indices 100 to 599 are kept,
        // which is 500 messages.
        if (messageStore.getCount() > maxLength) {
            startIndex = messageStore.getCount() - maxLength;
        }

        ArrayList<ChatMessage> changedItems = new ArrayList<>();
        for (int i = startIndex; i < messageStore.getCount(); i++) {
            ChatMessage m = messageStore.getMessage(i);
            // Sent messages are identified by their local id and received ones by their server id.
            long msgId = m.isSent() ? m.getLocalId() : m.getMsgId();

            // An id of 0 is never treated as a repeat, though 0 is still recorded in seenIds.
            if (msgId != 0 && seenIds.contains(msgId)) {
                continue;
            }

            seenIds.add(msgId);

            // Messages of other types are recorded as seen but get no row and are never reported.
            if (m.getMessageType() == MessageType.kText
                    || m.getMessageType() == MessageType.kPicture
                    || m.getMessageType() == MessageType.kLiveCastAlert) {
                // Only ids missing from the previous rebuild are passed on, and
                // dispatchTextMessages then keeps only the text ones among them.
                if (!previousIds.contains(msgId)) {
                    changedItems.add(m);
                }
                ChatMessageList.ChatItem item = new ChatMessageList.ChatItem();
                item.type = m.isSent() ? ItemType.kMessageSend : ItemType.kMessageReceived;
                item.message = m;
                chatItems.add(item);
            }
        }
        // The callback hears new messages before observers are told the list changed.
        dispatchTextMessages(changedItems);
        notifyObservers();
    }

    public void setCallback(LiveCastMessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public void setFilterIds(ArrayList<Long> filterIds) {
        // The new ids apply from the next rebuild on. Nothing is reloaded or notified here.
        this.filterIds = filterIds;
    }

    @Override
    public int getCount() {
        return chatItems.size();
    }

    public ChatMessageList.ChatItem getItemAt(int i) {
        return chatItems.get(i);
    }

    @Override
    public void onDataChanged() {
        reload();
    }

    @Override
    protected String getKey() {
        return null;
    }

    @Override
    protected Object parseItem(JSONObject json) {
        return parseMessage(json);
    }

    protected ChatMessageList.ChatItem parseMessage(JSONObject json) {
        return null;
    }

}
