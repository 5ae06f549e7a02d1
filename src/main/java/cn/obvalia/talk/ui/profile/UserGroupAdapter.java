/*
 * Binds each group from a paged data source into a list row showing its avatar, name and member
 * count. The row layout is inflated only when no recycled view is given, and its child views are
 * cached in a ViewHolder stored as the view's tag. Tapping a row opens the group's chat when the
 * group is the user's own, and otherwise opens the page for applying to join it by its dialog id.
 */
package cn.obvalia.talk.ui.profile;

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
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class UserGroupAdapter extends BaseListAdapter<GroupInfo> {
    private LayoutInflater inflater;

    public UserGroupAdapter(Context context, DataSource<? extends GroupInfo> dataSource) {
        super(context, dataSource);

        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View getItemView(int position, View convertView, final ViewGroup parent) {
        ViewHolder vh;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once; recycled rows reuse the holder from their tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = inflater.inflate(AppResources
                    .LayoutResources.view_item_user_group, null);
            vh.groupLayout = convertView.findViewById(
                    AppResources.IdResources.vgGroup);
            vh.avatarView = convertView.findViewById(
                    AppResources.IdResources.pvAvatar);
            vh.nameView = convertView.findViewById(AppResources.IdResources.tvName);
            vh.countView = convertView.findViewById(AppResources.IdResources.tvCount);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final GroupInfo groupInfo = (GroupInfo) getItem(position);
        // A null item leaves the recycled row showing whatever it last held, and its old click
        // listener stays attached.
        if (groupInfo != null) {
            vh.avatarView.setData(groupInfo.getAvatarImage());
            vh.nameView.setText(groupInfo.getName());
            // With a count of 3 this builds " (3人)" in Chinese and " (3members)" otherwise; only a
            // count above 1 takes the plural word.
            vh.countView.setText(" (" + groupInfo.getMemberCount()
                    + (DisplayUtils.isChinese() ? "人" : (groupInfo.getMemberCount() > 1 ? "members" : "member")) + ")");
            vh.groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inherited emptyHint and loadingHint are reused as the event's category
                    // and label, and nothing is reported while emptyHint is empty.
                    if (!TextUtils.isEmpty(emptyHint)) {
                        EventReporter.reportEvent(context, emptyHint, loadingHint);
                    }

                    if (groupInfo.isMine()) {
                        ChatActivity.startChatBySession(context, groupInfo);
                    } else {
                        GroupApplyActivity.start(context, groupInfo.getDialogId());
                    }
                }
            });
        }
        return convertView;
    }

    public class ViewHolder {
        public LinearLayout groupLayout;
        public PictureView avatarView;
        public TextView nameView;
        public TextView countView;
    }
}
