/*
 * Renders one row per LiveUserRef in a member list. Each row shows the avatar and remark name of
 * the GroupMember that the record store holds for the ref's user id. It also sets the divider
 * inset, which depends on whether the row is the last one. Tapping a row opens that member's
 * profile.
 */
package cn.obvalia.talk.ui.favourite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.feed.LiveUserRef;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

public class MemberInfoAdapter extends BaseListAdapter<LiveUserRef> {
    private LayoutInflater inflater;

    /**
     * Cached in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class MemberViewHolder {
        public PictureView avatar;
        public TextView nameView;
        public View divider;
    }

    public MemberInfoAdapter(Context context, DataSource<? extends LiveUserRef>
            dataSource) {
        super(context, dataSource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        MemberViewHolder memberViewHolder;

        if (view == null) {
            memberViewHolder = new MemberViewHolder();
            // The row is inflated without a parent, so its list layout params are set by hand
            // below: full width and 65dp high.
            view = inflater.inflate(R.layout.view_item_member_info, null);
            memberViewHolder.avatar = view.findViewById(R.id.pvAvatar);
            memberViewHolder.nameView = view.findViewById(R.id.tvName);
            memberViewHolder.divider = view.findViewById(R.id.viewDivider);

            view.setTag(memberViewHolder);

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(65, context));
            view.setLayoutParams(layoutParams);
        } else {
            memberViewHolder = (MemberViewHolder) view.getTag();
        }
        final LiveUserRef userRef = dataSource.getItem(position);
        // The data source supplies only the user id; name and avatar come from the record store
        // each time a row is bound.
        GroupMember member = ServiceLocator.getRecordStore().getMember(userRef.getUserId());
        memberViewHolder.avatar.setData(member.getAvatarImage());

        memberViewHolder.nameView.setText(member.getRemarkName());

        // Existing divider params are reused; otherwise new ones are made at full width and 1px
        // high.
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) memberViewHolder.divider.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }

        // Only the last row gets a full-width divider, and the others are inset 15dp on each side.
        // With 5 items, position 4 gets zero margins and positions 0 to 3 are inset.
        if (position == dataSource.getCount() - 1) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(DisplayUtils.dpToPx(15, context), 0,
                    DisplayUtils.dpToPx(15, context), 0);
        }

        memberViewHolder.divider.setLayoutParams(layoutParams);
        // The listener is replaced on every bind, so a recycled row opens the member it currently
        // shows.
        final GroupMember talkingTarget = member;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileLauncher.launchProfile(context, talkingTarget);
            }
        });
        return view;
    }
}
