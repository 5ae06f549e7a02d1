/*
 * Feeds ChatMessageList rows to a list view: time and tip rows use TimeItemView, message rows use
 * ChatMessageItem, and a recycled view is reused through the helper stored in its tag. View types
 * are the ItemType ordinals, so a recycled view always comes from the same kind of row. After each
 * data change during an active call, a received text in the last row is posted as an event when
 * the adapter is in call mode.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.MessageType;

public class MessageListAdapter extends BaseListAdapter<ChatMessageList.ChatItem> {

    private ChatMode mode;
    private View.OnTouchListener touchListener;

    public MessageListAdapter(final Context context, DataSource<? extends ChatMessageList.ChatItem> dataSource, ChatMode mode) {
        super(context, dataSource);
        this.mode = mode;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        ChatMessageList.ChatItem item = dataSource.getItem(position);
        View itemView = null;

        // Tip rows reuse the time layout and show their text in it.
        if (ChatMessageList.ItemType.kTime == item.type || ChatMessageList.ItemType.kTip == item.type) {
            TimeItemView messageItem;
            if (convertView != null) {
                messageItem = (TimeItemView) convertView.getTag();
            } else {
                messageItem = new TimeItemView(context);
            }

            messageItem.setTime(item.text);
            itemView = messageItem.getView();
        } else if (ChatMessageList.ItemType.kMessageSend == item.type
                || ChatMessageList.ItemType.kMessageReceived == item.type) {
            ChatMessageItem messageItem;
            if (null != convertView) {
                messageItem = (ChatMessageItem) convertView.getTag();
            } else {
                messageItem = new ChatMessageItem(context, mode, item);
                // The touch listener is attached only when a row view is first created, so
                // setTouchListener must run before rows are built to reach all of them.
                messageItem.getView().setOnTouchListener(touchListener);
            }

            messageItem.bind(item);
            itemView = messageItem.getView();
        }

        return itemView;
    }

    public void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public enum ChatMode {
        kInChat,
        kInCall,
    }

    public enum NotifyEvent {
        kRecvNewTextMessageInCall
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // Only the last row is checked, so this posts on any change while a received text message
        // is last, carrying that message's content as the event value.
        if (ServiceLocator.getCallMonitor().getCurrentSession() != null && getCount() > 0) {
            ChatMessageList.ChatItem lastItem = (ChatMessageList.ChatItem)getItem(getCount() - 1);
            if (lastItem.type == ChatMessageList.ItemType.kMessageReceived
                    && lastItem.message.getMessageType() == MessageType.kText) {

                if (mode == ChatMode.kInCall) {
                    EnumHolder holder = new EnumHolder(NotifyEvent.kRecvNewTextMessageInCall);
                    holder.setValue(lastItem.message.getContent());
                    de.greenrobot.event.EventBus.getDefault().post(holder);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals run from 0 to 3, matching the four types reported by getViewTypeCount.
        return dataSource.getItem(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ChatMessageList.ItemType.values().length;
    }
}
