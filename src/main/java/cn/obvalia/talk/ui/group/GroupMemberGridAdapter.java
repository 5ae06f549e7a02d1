/*
 * Grid adapter that shows a group's members, optionally capped to the first maxCount entries. Each
 * cell shows the avatar and trimmed remark name, marks position 0, and opens that member's profile
 * on tap. reloadMembers re-reads the group from the lesson store by dialog id and redraws.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

import java.util.ArrayList;

public class GroupMemberGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<GroupMember> members;
    private GroupInfo groupInfo;
    /**
     * 0 means no cap; for example, 12 members with maxCount 8 show 8 cells, and with 0 show all
     * 12.
     */
    private int maxCount;

    public GroupMemberGridAdapter(Context context,
                                  GroupInfo groupInfo) {
        this.context = context;
        this.members = groupInfo.getMembers();
        this.groupInfo = groupInfo;
        this.maxCount = 0;
    }

    /**
     * The group is looked up again by dialog id, so the list comes from the store rather than from
     * the object passed to the constructor.
     */
    public void reloadMembers() {
        groupInfo = ServiceLocator.getLessonStore().getGroup(groupInfo.getDialogId());
        this.members = groupInfo.getMembers();
        notifyDataSetChanged();
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public int getCount() {
        if (null == members) {
            return 0;
        } else {
            if (maxCount > 0) {
                return Math.min(members.size(), maxCount);
            } else {
                return members.size();
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return null != members ? members.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GridViewHolder viewHolder;
        // A new row inflates the layout and stores its holder in the tag; a recycled row reuses
        // that holder.
        if (null == convertView) {
            viewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_group_member, null);
            viewHolder.avatar = convertView.findViewById(AppResources.IdResources.pvAvatar);
            viewHolder.nameView = convertView.findViewById(AppResources.IdResources.tvName);
            viewHolder.ownerView = convertView.findViewById(AppResources.IdResources.tvGroupOwner);
            viewHolder.memberLayout = convertView
                    .findViewById(AppResources.IdResources.vgMember);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridViewHolder) convertView.getTag();
        }

        final GroupMember member = (GroupMember) getItem(position);
        // The first member is the group owner.
        if (position == 0) {
            viewHolder.ownerView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ownerView.setVisibility(View.GONE);
        }

        viewHolder.avatar.setData(member.getAvatarImage());
        viewHolder.nameView.setText(member.getRemarkName().trim());

        // The listener is rebound on every bind so that a recycled cell opens the profile of the
        // member it now shows.
        viewHolder.memberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileLauncher.launchProfile(context, member);
            }
        });

        return convertView;
    }

    class GridViewHolder {
        PictureView avatar;
        TextView nameView;
        TextView ownerView;
        LinearLayout memberLayout;
    }
}
