/*
 * List adapter for group members with name search and a manage mode. allMembers holds the full set
 * and displayedMembers the rows shown. filterMembers narrows displayedMembers from allMembers.
 * reloadMembers reloads from the lesson store and clears allMembers, and the next filter call
 * rebuilds it from whatever is displayed at that moment. In manage mode the group owner sees a
 * delete control on other members' rows; deleting asks the store for fresh members and then
 * reloads.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.GroupApi;

import java.util.ArrayList;

public class GroupMemberListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<GroupMember> allMembers;
    private ArrayList<GroupMember> displayedMembers;
    private GroupInfo groupInfo;
    private boolean manageMode;

    public GroupMemberListAdapter(Context context, GroupInfo groupInfo) {
        this.context = context;
        this.displayedMembers = groupInfo.getMembers();
        // A separate list with the same members, so swapping displayedMembers during filtering
        // leaves the full set intact.
        this.allMembers = new ArrayList<>(displayedMembers);
        this.groupInfo = groupInfo;

        this.manageMode = false;
    }

    // Keeps members whose name, or any word of it, starts with the keyword.
    public void filterMembers(String keyword) {
        // This is reached after reloadMembers, which clears allMembers.
        if (null == allMembers) {
            allMembers = new ArrayList<GroupMember>(displayedMembers);
        }
        // An empty or null keyword restores the full set by pointing displayedMembers at
        // allMembers itself.
        if (TextUtils.isEmpty(keyword)) {
            displayedMembers = allMembers;
        } else {
            // The match ignores case, and a null name counts as empty, which never matches a
            // non-empty keyword. For example, keyword "Li" against "Mary Lin": "mary lin" does not
            // start with "li", but its word "lin" does, so the member is kept.
            keyword = keyword.toLowerCase();
            final int count = allMembers.size();
            ArrayList<GroupMember> model = new ArrayList<GroupMember>();

            for (int i = 0; i < count; i++) {
                final GroupMember member = allMembers.get(i);
                String nickname = member.getName() == null ? "" : member
                        .getName().toLowerCase();
                if (nickname.startsWith(keyword)) {
                    model.add(member);
                } else {
                    String[] parts = nickname.split(" ");
                    for (String part : parts) {
                        if (part.startsWith(keyword)) {
                            model.add(member);
                            // The break ensures a member is added at most once even if several
                            // words match.
                            break;
                        }
                    }
                }
            }

            displayedMembers = model;
        }
        notifyDataSetChanged();
    }

    public void setManageMode(boolean manageMode) {
        this.manageMode = manageMode;
        notifyDataSetChanged();
    }

    public boolean isManageMode() {
        return manageMode;
    }

    /**
     * allMembers is cleared so the next filter call rebuilds it from the reloaded list.
     */
    public void reloadMembers() {
        groupInfo = ServiceLocator.getLessonStore().getGroup(groupInfo.getDialogId());
        this.displayedMembers = groupInfo.getMembers();
        this.allMembers = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == displayedMembers ? 0 : displayedMembers.size();
    }

    @Override
    public Object getItem(int position) {
        return null != displayedMembers ? displayedMembers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ListViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_group_member_list, null);
            viewHolder.avatar = convertView.findViewById(AppResources.IdResources.imvAvatar);
            viewHolder.nameView = convertView.findViewById(AppResources.IdResources.tvName);
            viewHolder.deleteView = convertView
                    .findViewById(AppResources.IdResources.tvDelete);
            viewHolder.rootView = convertView
                    .findViewById(AppResources.IdResources.rootView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListViewHolder) convertView.getTag();
        }

        final GroupMember member = (GroupMember) getItem(position);

        // The avatar URL is loaded through the push service, with the default avatar drawable used
        // as the fallback.
        ServiceLocator.getPushService().displayWithDefault(member.getAvatar(),
                viewHolder.avatar, AppResources.DrawableResources.default_avatar);

        // Only the owner in manage mode may remove members other than himself.
        if (manageMode) {
            if (groupInfo.isMine()
                    && member.getId() != ServiceLocator.getHttpClient()
                    .getUserId()) {
                viewHolder.deleteView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.deleteView.setVisibility(View.GONE);
        }

        viewHolder.nameView.setText(member.getRemarkName().trim());

        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileLauncher.launchProfile(context, member);
            }
        });

        // The listener is set on every row but works only where the delete view is visible. After
        // a successful delete it asks the store to fetch members again, then reloads from whatever
        // group the store holds at that moment.
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupApi.deleteMember(groupInfo.getDialogId(), member.getId(),
                        new GroupApi.DelMemberCallback() {
                            @Override
                            public void onSuccess() {
                                ServiceLocator.getLessonStore().requestMembers(groupInfo.getDialogId());
                                reloadMembers();
                            }

                            @Override
                            public void onFailure(String message) {
                                ToastUtil.showToast(message);
                            }
                        });
            }
        });

        return convertView;
    }

    class ListViewHolder {
        ImageView avatar;
        TextView nameView;
        TextView deleteView;
        View rootView;
    }
}
