/*
 * Binds group search results to list rows, reusing each row's child views through a holder stored
 * in the row's tag. For each position it fills the avatar, name, a type icon and a member count,
 * and wires a click that opens GroupApplyActivity for the group's dialog id. The divider shows
 * only under the last row while showDivider is set. setShowDivider only changes a flag read during
 * binding, so it affects rows bound afterwards.
 */
package cn.obvalia.talk.ui.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class SearchGroupAdapter extends BaseListAdapter<GroupInfo> {

    private LayoutInflater inflater;
    /**
     * Defaults to true, so the final row gets a divider unless setShowDivider(false) is called.
     */
    private boolean showDivider = true;

    public SearchGroupAdapter(Context context, DataSource<? extends GroupInfo> dataSource) {
        super(context, dataSource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its child
        // views are cached in a holder set as the tag; later binds then skip findViewById.
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.view_item_group, null);
            holder.groupLayout = convertView.findViewById(R.id.vgGroup);
            holder.avatar = convertView.findViewById(R.id.pvAvatar);
            holder.countView = convertView.findViewById(R.id.tvCount);
            holder.nameView = convertView.findViewById(R.id.tvName);
            holder.divider = convertView.findViewById(R.id.ivDivider);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        final GroupInfo info = (GroupInfo) getItem(position);
        // Only the final position shows the divider; every other row hides it explicitly because a
        // recycled row may still be VISIBLE. With 4 items and showDivider true, only position 3
        // shows it.
        if (showDivider && position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        if (info != null) {
            holder.avatar.setData(info.getAvatarImage());
            holder.nameView.setText(info.getName());
            // The listener is replaced on every bind so it captures this row's info, not the group
            // a recycled view showed before. The event is reported only when the inherited
            // emptyHint is non-empty.
            holder.groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupApplyActivity.start(context, info.getDialogId());
                    if (!TextUtils.isEmpty(emptyHint)) {
                        EventReporter.reportEvent(context, emptyHint, loadingHint);
                    }
                }
            });
            // Groups whose ctype equals the kMutexGroup value get a leading icon; other rows clear
            // it so a recycled row does not keep it.
            if (info.getCtype() == ChatType.kMutexGroup.getValue()) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.check_in_group, 0, 0, 0);
            } else {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The suffix is one fixed string when the display language is Chinese; otherwise it is
            // singular unless the count exceeds 1, so a count of 3 yields " (3members)" with no
            // space before the word.
            holder.countView.setText(" (" + info.getMemberCount() +
                    (DisplayUtils.isChineseLanguage() ? "人" : info.getMemberCount() > 1 ?
                            "members" : "member") + ")");
        }
        return convertView;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public class GroupViewHolder {
        public TextView nameView;
        public TextView countView;
        public PictureView avatar;
        public LinearLayout groupLayout;
        public View divider;
    }
}
