/*
 * Adapter for the live-cast message list. It reads each row from a DataSource and picks the row
 * kind from the item type. Time and tip items use a TimeItemView, sent and received items use a
 * LiveCastMessageItem, and recycled rows recover their item object from the view tag. The
 * view-type count equals the number of ItemType values, so any ordinal is a valid view type.
 */
package cn.obvalia.talk.ui.message.livecast;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ItemType;
import cn.obvalia.talk.ui.message.chat.TimeItemView;

import java.util.ArrayList;

public class LiveCastMessageAdapter extends BaseListAdapter<ChatMessageList.ChatItem> {

    private long dialogId;
    private ArrayList<Long> filterIds;

    public LiveCastMessageAdapter(Activity activity,
                                  DataSource<? extends ChatMessageList.ChatItem> dataSource,
                                  long dialogId, ArrayList<Long> filterIds) {
        super(activity, dataSource);
        this.dialogId = dialogId;
        this.filterIds = filterIds;
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        View itemView = null;

        ChatMessageList.ChatItem item = dataSource.getItem(position);
        // Casting the recycled view's tag relies on getItemViewType, which only hands back a view
        // of the same kind. Tip rows reuse the time view and show the item's text.
        if (ItemType.kTime == item.type || ItemType.kTip == item.type) {
            TimeItemView timeItemView;
            if (view != null) {
                timeItemView = (TimeItemView) view.getTag();
            } else {
                timeItemView = new TimeItemView(context);
            }

            timeItemView.setTime(item.text);
            return timeItemView.getView();
        }

        if (ItemType.kMessageSend == item.type || ItemType.kMessageReceived == item.type) {
            LiveCastMessageItem messageItem;
            if (null != view) {
                messageItem = (LiveCastMessageItem) view.getTag();
            } else {
                // A new item already fills itself in its constructor, and the bind below fills it
                // again with the same item.
                messageItem = new LiveCastMessageItem(context, item, dialogId, filterIds, dataSource);
            }

            messageItem.bind(item, dialogId, filterIds);
            itemView = messageItem.getView();
        }
        // Item types other than time, tip, sent and received produce a null view.
        return itemView;
    }

    /**
     * The new filter ids reach the rows through the redraw this triggers.
     */
    public void setFilterIds(ArrayList<Long> filterIds) {
        this.filterIds = filterIds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return dataSource.getItem(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }
}
