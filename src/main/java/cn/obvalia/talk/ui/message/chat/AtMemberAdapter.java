/*
 * Lists group members for picking someone to mention, and narrows that list as a query is typed.
 * The first filter call copies the current members into allMembers, and each later filter searches
 * that copy and swaps members for the matching subset, so one query never narrows the result of
 * another; setMembers replaces both lists. getView reuses row views through a ViewHolder kept in
 * the view tag and chooses which divider each row shows.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.net.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class AtMemberAdapter extends BaseAdapter {

    public AtMemberAdapter(Context context, ArrayList<GroupMember> members) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.members = members;
    }

    /**
     * Snapshot of the unfiltered members that every query is matched against; null until the first
     * filter or setMembers call.
     */
    private ArrayList<GroupMember> allMembers;
    private final Object lock = new Object();
    private Context context;
    private LayoutInflater inflater;
    private List<GroupMember> members;

    /**
     * Matching ignores case and accepts a query that starts either the whole name or any
     * space-separated word in it. Example: query "Li" becomes "li"; "Lily" matches on the whole
     * name, "Amy Li" matches through its second word, and "Ali" does not match. An empty or null
     * query restores the full list, and nothing happens while members is null.
     */
    public void filter(String query) {
        if (members != null) {
            if (allMembers == null) {
                synchronized (lock) {
                    allMembers = new ArrayList<>(members);
                }
            }

            if (TextUtils.isEmpty(query)) {
                members = allMembers;
            } else {
                query = query.toLowerCase();
                int count = allMembers.size();
                ArrayList<GroupMember> filterList = new ArrayList<GroupMember>();
                for (int i = 0; i < count; i++) {
                    GroupMember user = allMembers.get(i);
                    String userName = user.getName();
                    userName = userName.toLowerCase();
                    if (userName.startsWith(query)) {
                        filterList.add(user);
                    } else {
                        // match the start of any word in the name
                        String matchValue = "";
                        String[] matchValues = userName.split(" ");
                        for (String word : matchValues) {
                            matchValue = word;

                            if (matchValue.startsWith(query)) {
                                filterList.add(user);
                                break;
                            }
                        }
                    }
                }

                members = filterList;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * A null list becomes an empty one so getCount and filter keep working. members keeps the
     * caller's list while allMembers gets its own copy; filter later reassigns members rather than
     * changing the list passed in.
     */
    public void setMembers(ArrayList<GroupMember> members) {
        if (null == members) {
            this.members = new ArrayList<>();
        } else {
            this.members = members;
        }

        synchronized (lock) {
            allMembers = new ArrayList<>(this.members);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = inflater.inflate(AppResources.LayoutResources.view_item_at_members, null);
            vh.avatar = convertView.findViewById(AppResources.IdResources.pvAvatar);
            vh.nameView = convertView.findViewById(AppResources.IdResources.tvName);
            vh.dividerView = convertView.findViewById(AppResources.IdResources.viewDivider);
            vh.allDivider = convertView.findViewById(AppResources.IdResources.vgAllDivider);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        GroupMember member = (GroupMember) this.getItem(position);
        vh.avatar.setData(member.getAvatarImage());
        vh.nameView.setText(member.getName());
        // The last row gets dividerView, a member whose id is 0 gets allDivider, and other rows
        // get neither. The last-row test runs first, so a final member with id 0 still shows
        // dividerView. Both views are set on every call because the row may be recycled from
        // another position.
        if (position == getCount() - 1) {
            vh.allDivider.setVisibility(View.GONE);
            vh.dividerView.setVisibility(View.VISIBLE);
        } else if (member.getId() == 0) {
            vh.allDivider.setVisibility(View.VISIBLE);
            vh.dividerView.setVisibility(View.GONE);
        } else {
            vh.allDivider.setVisibility(View.GONE);
            vh.dividerView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        public PictureView avatar;
        public TextView nameView;
        public View dividerView;
        public View allDivider;
    }
}
