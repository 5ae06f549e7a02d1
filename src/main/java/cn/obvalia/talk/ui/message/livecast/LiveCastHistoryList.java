/*
 * Replays a live-cast room's message history against a moving playback time. Pages come from the
 * server through JsonCache, and each one becomes a sent or received item. getCount exposes only
 * the items created at or before endTime. Each notifyObservers call recomputes that visible count,
 * hands newly visible text messages to the callback, notifies observers, and pages in more history
 * once the loaded messages end within a minute of endTime. setEndTime advances playback and drives
 * this cycle.
 */
package cn.obvalia.talk.ui.message.livecast;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ItemType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveCastHistoryList extends JsonCache<ChatMessageList.ChatItem> {
    /**
     * Playback position in milliseconds. Only messages created at or before it count as visible.
     */
    private long endTime;
    private long dialogId;
    private long lessonId;
    protected long peerId;
    private int visibleCount;
    /**
     * The endTime at the last dispatch that found messages. Messages created at or before it are
     * not dispatched again.
     */
    private long lastNotifiedTime;

    private ArrayList<Long> filterIds;

    private LiveCastMessageCallback callback;

    public LiveCastHistoryList(long roomid, long liveid, long peerId, ArrayList<Long> filterIds) {
        dialogId = roomid;
        lessonId = liveid;
        this.filterIds = filterIds;
        this.peerId = peerId;
        // visibleCount starts at 0, and updateVisibleCount skips a time of 0, so nothing is
        // visible until setEndTime moves forward.
        endTime = 0L;
    }

    /**
     * Assumes items are sorted by create time in ascending order. It returns the last index in
     * [from, end] created at or before endTime, or from - 1 if even the first is later. For times
     * 10, 20, 30, 40 and endTime 25, the search narrows to (1,3), then (1,2), and returns 1,
     * giving a count of 2.
     */
    private int findVisibleIndex(int from, int end, long endTime) {

        // binary search for the last item created at or before endTime
        int index = end;
        if (items.get(from).message.getCreateTime() > endTime) {
            index = from - 1;
        } else if (items.get(end).message.getCreateTime() > endTime) {
            int middleIndex = (int) Math.floor((from + end) / 2);
            if (middleIndex == from) {
                index = middleIndex;
            } else if (items.get(middleIndex).message.getCreateTime() > endTime) {
                index = findVisibleIndex(from, middleIndex, endTime);
            } else if (items.get(middleIndex).message.getCreateTime() < endTime) {
                index = findVisibleIndex(middleIndex, end, endTime);
            } else {
                // On an exact time match, scanning forward includes every following message with
                // the same timestamp.
                index = middleIndex;
                for (int i = middleIndex + 1; i <= end; i++) {
                    if (items.get(i).message.getCreateTime() > endTime) {
                        index = i - 1;
                        break;
                    }
                }
            }
        }
        return index;
    }

    private boolean containsFilterId(long userId) {
        // A null filter list matches nobody.
        return null != filterIds && filterIds.indexOf(userId) >= 0;
    }

    private boolean isFiltered(ChatMessage m) {
        // Sent messages are attributed to the current user and received ones to their peer.
        long userId = m.isSent() ? ServiceLocator.getHttpClient().getUserId() : m.getPeer().getId();
        return containsFilterId(userId);
    }

    private boolean needsMoreData() {
        // More data is wanted when nothing is loaded yet or the newest loaded message is under 60
        // seconds past endTime. For example, endTime 100000 and newest 150000 gives 150000 <
        // 160000, so it is true.
        return items.isEmpty()
                || items.get(items.size() - 1).message.getCreateTime()
                < endTime + 60 * 1000;
    }

    private void dispatchPending() {
        ArrayList<ChatMessage> pendingDispatchItems = new ArrayList<>();

        // Walks back from the newest visible item and stops at the first one already dispatched or
        // past endTime. The batch is therefore in newest-first order.
        for (int i = visibleCount - 1; i >= 0; i--) {
            long createTime = items.get(i).message.getCreateTime();
            if (createTime <= lastNotifiedTime || createTime > endTime) {
                break;
            }
            pendingDispatchItems.add(items.get(i).message);
        }

        if (!pendingDispatchItems.isEmpty()) {
            // The mark advances even when no callback is set, so those messages are not offered
            // again later.
            lastNotifiedTime = endTime;
        }

        if (null == callback)
            return;

        for (ChatMessage m : pendingDispatchItems) {
            if (m.getMessageType() == MessageType.kText) {
                GroupMember me = ServiceLocator.getRecordStore()
                        .getMember(ServiceLocator.getHttpClient().getUserId());

                // && binds tighter than ||. Text from the followed peer, or sent text when the
                // peer is the current user, goes to onSelfMessage. Other text goes to
                // onPeerMessage only if its sender is filter-listed, and the rest is dropped.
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

    @Override
    protected ChatMessageList.ChatItem parseItem(JSONObject json) {
        return parseMessage(json);
    }

    @Override
    public void notifyObservers() {
        // The count is refreshed before dispatch, because dispatchPending reads visibleCount.
        // Observers are notified afterwards, so they see the new count.
        updateVisibleCount(endTime);
        dispatchPending();
        super.notifyObservers();

        if (needsMoreData() && hasMore()) {
            loadMore();
        }
    }

    public void setCallback(LiveCastMessageCallback callback) {
        this.callback = callback;
    }

    public boolean updateVisibleCount(long now) {
        boolean bNeedNotifySelf = false;
        // Times that are exact multiples of 2000 leave the count unchanged and return false. For
        // example, 4000 is skipped while 4001 is searched. Otherwise it returns true only when the
        // count changed.
        if (now % 2000 != 0) {
            int count;
            if (items.size() == 0) {
                count = 0;
            } else {
                count = findVisibleIndex(0, items.size() - 1, now) + 1;
            }
            if (count != visibleCount) {
                visibleCount = count;
                bNeedNotifySelf = true;
            }
        }
        return bNeedNotifySelf;
    }

    @Override
    public int getCount() {
        // Only messages up to the playback time are reported, so observers see a growing prefix of
        // the loaded history.
        return visibleCount;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        notifyObservers();
    }

    @Override
    protected void putOffset(JSONObject json) {
        try {
            super.putOffset(json);
            json.put("dialogid", dialogId);
            if (lessonId != 0) {
                // The lesson id is sent only when it is non-zero.
                json.put("lessionid", lessonId);
            }
        } catch (Throwable thrown) {
            // A checked exception from the JSON puts is rethrown unchanged, with no wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void parseExt(JSONObject json) {
        JSONArray jsonArray = json.optJSONArray("users");
        if (null != jsonArray && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Users in the response are saved to the record store, where the member lookups in
                // dispatchPending look up the current user's member record.
                GroupMember member = new GroupMember().fromJson(jsonArray.optJSONObject(i));

                ServiceLocator.getRecordStore().updateMember(member);
            }
        }
    }

    @Override
    protected String getKey() {
        return "/im/livecast/history/msgs";
    }

    protected ChatMessageList.ChatItem parseMessage(JSONObject json) {
        ChatMessage message = ChatMessage.parse(json);
        ChatMessageList.ChatItem item = new ChatMessageList.ChatItem();
        item.type = message.isSent() ? ItemType.kMessageSend : ItemType.kMessageReceived;
        item.message = message;
        return item;
    }

    // rethrows any throwable unchanged, including checked ones
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as-is. The
        // RuntimeException return type is never produced and only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

}
