/*
 * Builds one message row: it inflates the right-hand layout for sent messages or the left-hand one
 * for received ones, tags the view with itself so a recycled view leads back here, and lets
 * BaseMessageItem.create fill it.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.message.chat.bubble.BaseMessageItem;

public class ChatMessageItem {
    private View view;
    private Context context;
    private MessageListAdapter.ChatMode mode;

    public ChatMessageItem(Context context, MessageListAdapter.ChatMode mode, ChatMessageList.ChatItem ci) {
        this.context = context;
        this.mode = mode;
        if (ci.message.isSent()) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_chat_message_right, null);
        } else {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_chat_message_left, null);
        }
        view.setTag(this);
        BaseMessageItem.create(context, mode, view, ci);
    }

    public View getView() {
        return view;
    }

    /**
     * Each call builds a fresh BaseMessageItem over the same view, which rebinds listeners and
     * content. The left or right layout stays as chosen at construction, so reuse depends on the
     * adapter keeping sent and received rows in separate view types.
     */
    public void bind(ChatMessageList.ChatItem ci) {
        BaseMessageItem.create(context, mode, view, ci);
    }
}
