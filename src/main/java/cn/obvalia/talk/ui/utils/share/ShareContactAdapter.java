/*
 * Feeds an AdapterView a list of chat entries, each row showing a cover picture, a title and a
 * radio button, and lets the user filter rows by title and pick several entries. The constructor
 * keeps a full copy of the entries, so filter can rebuild the shown list from it and restore it
 * when the text is cleared. Rows are recycled through ViewHolder, and getView rebinds every row to
 * its current entry and to the shared selectedItems list, which keeps selections across filtering.
 * Each check change updates selectedItems and reports the whole list and the selection mode to the
 * registered listener.
 */
package cn.obvalia.talk.ui.utils.share;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.comment.CommentMessage;

import java.util.ArrayList;

public class ShareContactAdapter extends BaseAdapter {
    /**
     * Rows currently shown. After construction this is the caller's own list; after filtering it
     * is a new list or allItems.
     */
    private ArrayList<ChatEntry> displayedItems = new ArrayList<>();
    /**
     * Unfiltered snapshot copied at construction, so later changes to the caller's list do not
     * reach it.
     */
    private ArrayList<ChatEntry> allItems;
    /**
     * Entries the user has checked, in check order. It is separate from filtering, so entries
     * hidden by a filter stay selected.
     */
    private ArrayList<ChatEntry> selectedItems = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Only decides whether the radio buttons are visible. getView wires the row click to toggle
     * them either way.
     */
    private boolean selectionMode;
    private OnSelectionChangeListener selectionListener;

    public ShareContactAdapter(Context context, ArrayList<ChatEntry> entries) {
        this.context = context;
        displayedItems = entries;
        allItems = new ArrayList<>(entries);
        inflater = LayoutInflater.from(this.context);
        selectionMode = false;
    }

    public void setSelectionListener(OnSelectionChangeListener listener) {
        selectionListener = listener;
    }

    /**
     * Rebuilds displayedItems from allItems, keeping the original order, and a null or empty term
     * shows every entry again. Example: for title "Tom Lee" and term "LE", the lowered name "tom
     * lee" fails the whole-name test, but its word "lee" matches, so the entry is kept once.
     */
    public void filter(String filterTerms) {
        if (allItems == null) {
            allItems = new ArrayList<>(displayedItems);
        }
        if (TextUtils.isEmpty(filterTerms)) {
            displayedItems = allItems;
        } else {
            // An entry matches when its name or any word of it starts with the filter text
            filterTerms = filterTerms.toLowerCase();
            int count = allItems.size();
            ArrayList<ChatEntry> result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ChatEntry chatEntry = allItems.get(i);
                String name = chatEntry.getTitle().toLowerCase();
                if (name.startsWith(filterTerms)) {
                    result.add(chatEntry);
                    // Skips the word scan, so a whole-name match is not added a second time.
                    continue;
                }
                String[] words = name.split(" ");
                for (String word : words) {
                    if (word.startsWith(filterTerms)) {
                        result.add(chatEntry);
                        // Stops at the first matching word, so an entry is added once even when
                        // several words match.
                        break;
                    }
                }
            }
            displayedItems = result;
        }
        this.notifyDataSetChanged();
    }

    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        this.notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns the live list, not a copy, so the caller's changes show up in the checked states on
     * the next rebind.
     */
    public ArrayList<ChatEntry> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getCount() {
        return (null == displayedItems) ? 0 : displayedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entry's chat id rather than its position, so ids follow entries across
        // filtering.
        return displayedItems.get(position).getChatId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(cn.obvalia.talk.AppResources.LayoutResources.view_item_palfish_share_chat_info, null);
            viewHolder.coverView = convertView.findViewById(cn.obvalia.talk.AppResources.IdResources.pvCover);
            viewHolder.nameView = convertView.findViewById(cn.obvalia.talk.AppResources.IdResources.tvName);
            viewHolder.selectionButton = convertView.findViewById(cn.obvalia.talk.AppResources.IdResources.rbSelection);
            viewHolder.rootView = convertView.findViewById(cn.obvalia.talk.AppResources.IdResources.rootView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ChatEntry chatEntry = displayedItems.get(position);

        // Clears data left from the row's previous entry before one of the three branches sets the
        // cover.
        viewHolder.coverView.setData(null);
        if (chatEntry.getChatType() == ChatType.kGroupApply) {
            viewHolder.coverView.setImageResource(cn.obvalia.talk.AppResources.DrawableResources.group_apply_info);
        } else if (chatEntry.getChatType() == ChatType.kComment) {
            // Entries of type kComment must be CommentMessage instances, or this cast throws
            // ClassCastException.
            viewHolder.coverView.setImageResource(((CommentMessage) chatEntry).getPodcastMessageResId());
        } else {
            viewHolder.coverView.setData(chatEntry.getAvatar());
        }
        viewHolder.nameView.setText(chatEntry.getTitle());

        if (selectionMode) {
            viewHolder.selectionButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectionButton.setVisibility(View.GONE);
        }

        // A click anywhere on the row flips the radio button, which in turn fires the check
        // listener set below.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.selectionButton.setChecked(!viewHolder.selectionButton.isChecked());
            }
        });

        // Detached before the checked state is restored. Otherwise setChecked on a recycled row
        // would fire the previous entry's listener and add or remove the wrong entry.
        viewHolder.selectionButton.setOnCheckedChangeListener(null);
        if (selectedItems.contains(chatEntry)) {
            viewHolder.selectionButton.setChecked(true);
        } else {
            viewHolder.selectionButton.setChecked(false);
        }

        viewHolder.selectionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // selectedItems changes only while a listener is registered. Without one, a check
                // flips the button but not the selection.
                if (selectionListener != null) {
                    if (isChecked) {
                        selectedItems.add(chatEntry);
                    } else {
                        selectedItems.remove(chatEntry);
                    }
                    selectionListener.onSelectionChanged(selectedItems, selectionMode);
                }
            }
        });

        return convertView;
    }

    /**
     * Receives the live selectedItems list after every change, together with the current selection
     * mode.
     */
    public interface OnSelectionChangeListener {
        public void onSelectionChanged(ArrayList<ChatEntry> selItems, boolean isSelectionMode);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public RadioButton selectionButton;
        public PictureView coverView;
        public TextView nameView;
        public View rootView;
    }
}
