/*
 * Adapts the chat list to rows built by ChatInfoItem, marking the boundary after pinned chats.
 * When the data source is a ChatManager, the adapter registers itself as its observer; release2
 * must be called to unregister it.
 */
package cn.obvalia.talk.ui.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatManager;

public class ContactAdapter extends BaseListAdapter<ChatEntry> {

    private ChatManager manager;

    public ContactAdapter(Context context, DataSource<? extends ChatEntry> data) {
        super(context, data);
        // The manager is kept only when the data is a ChatManager, and getItemView reads its
        // counts, so this adapter expects that type of source.
        if (data instanceof ChatManager) {
            this.manager = (ChatManager) data;
            manager.addObserver(this);
        }

    }

    @Override
    protected View getItemView(final int position, View convertView, ViewGroup parent) {

        ChatInfoItem chatInfoItem = null;
        if (convertView != null) {
            chatInfoItem = (ChatInfoItem) convertView.getTag();
        } else {
            chatInfoItem = new ChatInfoItem(context, emptyHint, loadingHint);
        }

        // the last pinned chat shows the top tag unless it is the last chat overall
        boolean showTopTag = position == manager.getTopCount() - 1 &&
                position != manager.getCount() - 1;
        chatInfoItem.bind((ChatEntry) getItem(position), showTopTag);


        return chatInfoItem.getView();
    }

    /**
     * Unregisters from the manager; safe to call when no manager was kept.
     */
    public void release2() {
        if (manager != null) {
            manager.removeObserver(this);
        }
    }
}
