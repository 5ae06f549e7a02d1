/*
 * Wraps one inflated live-cast message row. Filling the row is delegated to
 * BaseMessageItem.create, which runs in the constructor and again on each bind with the current
 * item, dialog id and filter ids. The item keeps itself as the view's tag, so an adapter can
 * recover it from a recycled view. The context and data source are kept for later binds, while the
 * dialog id and filter ids are passed in each time.
 */
package cn.obvalia.talk.ui.message.livecast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.cydevex.b.paging.DataSource;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.bubble.BaseMessageItem;

import java.util.ArrayList;

public class LiveCastMessageItem {
    private Context context;
    private View itemView;

    private DataSource<? extends ChatMessageList.ChatItem> messageList;

    public LiveCastMessageItem(Context context, ChatMessageList.ChatItem item, long dialogId,
                               ArrayList<Long> filterIds,
                               DataSource<? extends ChatMessageList.ChatItem> messageList
                               ) {
        this.messageList = messageList;
        this.context = context;

        itemView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_direct_broadcasting_message, null);
        itemView.setTag(this);

        BaseMessageItem.create(context, itemView, dialogId, item, filterIds, this.messageList);
    }

    public View getView() {
        return itemView;
    }

    public void bind(ChatMessageList.ChatItem item, long dialogId, ArrayList<Long> filterIds) {
        BaseMessageItem.create(context, itemView, dialogId, item, filterIds, messageList);
    }
}
