/*
 * Lists conversations to pick from when sharing, with a text filter over their titles. The adapter
 * keeps a full copy of the entries and a current list that filter() replaces. Tapping a row opens
 * that chat and finishes the hosting Activity.
 */
package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import java.util.ArrayList;

public class ShareConversationAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChatEntry> allConversations;
    /**
     * This is the list being displayed. After construction it is the caller's own list, until
     * filter() replaces it.
     */
    private ArrayList<ChatEntry> conversations = new ArrayList<>();
    private LayoutInflater inflater;

    public ShareConversationAdapter(Context context, ArrayList<ChatEntry> items) {
        this.context = context;
        this.conversations = items;
        // This copy made at construction is what every filter works from.
        allConversations = new ArrayList<>(items);
        inflater = LayoutInflater.from(context);
    }

    public void filter(String query) {
        if (null == allConversations) {
            allConversations = new ArrayList<>(conversations);
        }

        if (TextUtils.isEmpty(query)) {
            // An empty query shows the full copy again, not the caller's original list.
            conversations = allConversations;
        } else {
            query = query.toLowerCase();
            int length = allConversations.size();
            ArrayList<ChatEntry> matches = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                ChatEntry conversation = allConversations.get(i);
                // A null title is compared as an empty string, so it never matches a non-empty
                // query.
                String compareValue =
                        conversation.getTitle() == null ? "" : conversation.getTitle().toLowerCase();
                // A row matches if the whole lowercased title, or any space-separated word of it,
                // starts with the query. For "Study Group" and query "gr", the whole title fails
                // and the word "group" matches. The break keeps a title from being added twice.
                if (compareValue.startsWith(query)) {
                    matches.add(conversation);
                } else {
                    String[] wordArray = compareValue.split(" ");
                    for (String word : wordArray) {
                        if (word.startsWith(query)) {
                            matches.add(conversation);
                            break;
                        }
                    }
                }
            }
            conversations = matches;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations == null ? 0 : conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the chat ids of the entries.
        return conversations.get(position).getChatId();
    }

    @Override
    public View getView(int position, View view, final ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // New rows cache their child views in a ViewHolder kept as the tag. Recycled rows reuse
        // that holder.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(AppResources.LayoutResources.view_item_share_info, null);
            viewHolder.coverView =
                    view.findViewById(AppResources.IdResources.pvCover);
            viewHolder.nameView = view.findViewById(AppResources.IdResources.tvName);
            viewHolder.rootView = view.findViewById(AppResources.IdResources.rootView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final ChatEntry conversation = conversations.get(position);
        viewHolder.coverView.setData(conversation.getAvatar());
        viewHolder.nameView.setText(conversation.getTitle());
        // The listener is set again on every call so it captures the entry for this position, not
        // one from an earlier use of the view.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context must be an Activity, because the picker finishes itself right after
                // opening the chat.
                ChatActivity.startChatWithShare(context, conversation, (ShareItem)null);
                ((Activity)context).finish();
            }
        });

        return view;
    }

    public class ViewHolder {
        public View rootView;
        public PictureView coverView;
        public TextView nameView;
    }

}
