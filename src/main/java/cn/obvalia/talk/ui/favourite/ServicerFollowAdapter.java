/*
 * Renders member rows with an avatar, remark name, divider and a follow toggle. Follow state comes
 * from the session store's FollowManager, read on every bind and again on each click. A click
 * sends a request for the opposite state behind a loading dialog. On success, the local mark is
 * updated, a toast is shown and the button is redrawn; on failure, the server's reason is shown
 * and the local state is left alone.
 */
package cn.obvalia.talk.ui.favourite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.teacher.FollowManager;

/**
 * 带关注按钮的成员列表适配器
 */
public class ServicerFollowAdapter extends BaseListAdapter<GroupMember> {
    /**
     * Built from the base class's context and reused for every new row.
     */
    private LayoutInflater inflater;

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public PictureView avatarView;
        public TextView nameView;
        public View dividerView;
        public TextView followButton;
    }

    public ServicerFollowAdapter(Activity activity,
                                 DataSource<? extends GroupMember> source) {
        super(activity, source);
        // Kept separately because LoadingDialog is shown and dismissed against an Activity.
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A followed member shows the unfollow background with "already followed" text; otherwise the
     * follow background with the favourite text is shown.
     */
    private void updateFollowButton(boolean isFollowed, TextView followButton) {
        if (isFollowed) {
            followButton.setBackgroundResource(AppResources.DrawableResources.servicer_profile_unfollow);
            followButton.setText(context.getString(AppResources.StringRes.already_followed));
        } else {
            followButton.setBackgroundResource(AppResources.DrawableResources.servicer_profile_follow);
            followButton.setText(context.getString(AppResources.StringRes.favourite));
        }
    }

    private Activity activity;

    @Override
    protected View getItemView(final int position, View convertView,
                               ViewGroup parent) {
        ViewHolder viewHolder;
        // Height and button visibility are set only when a row is first inflated; recycled rows
        // keep them.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with no parent, so the row gets AbsListView layout params explicitly below,
            // with a fixed 65dp height.
            convertView = inflater.inflate(
                    AppResources.LayoutResources.view_item_member_info, null);

            viewHolder.avatarView = convertView.findViewById(AppResources.IdResources.pvAvatar);
            viewHolder.nameView = convertView.findViewById(AppResources.IdResources.tvName);
            viewHolder.dividerView = convertView.findViewById(AppResources.IdResources.viewDivider);
            viewHolder.followButton = convertView.findViewById(AppResources.IdResources.tvFollow);
            convertView.setTag(viewHolder);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(65.0F, context));
            convertView.setLayoutParams(params);
            viewHolder.followButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final GroupMember data = dataSource.getItem(position);

        viewHolder.avatarView.setData(data.getAvatarImage());
        viewHolder.nameView.setText(data.getRemarkName());

        // Only the last row's divider runs full width; the others are inset 15dp on both sides.
        // With 10 items, position 9 gets zero margins. Without existing params, a full-width
        // divider 1px tall is created.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.dividerView
                .getLayoutParams();
        if (null == params) {
            params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }
        if (position == dataSource.getCount() - 1) {
            params.setMargins(0, 0, 0, 0);
        } else {
            params.setMargins(DisplayUtils.dpToPx(15.0F, context), 0,
                    DisplayUtils.dpToPx(15.0F, context), 0);
        }
        viewHolder.dividerView.setLayoutParams(params);

        // State is read on every bind, so recycled rows show the current follow state of their new
        // member.
        final FollowManager followManager = ServiceLocator.getSessionStore();
        updateFollowButton(followManager.isFollowed(data.getId()), viewHolder.followButton);
        // A final copy lets the async callback redraw this row's button.
        final ViewHolder itemHolder = viewHolder;
        viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State is re-read at click time, and the request asks for its opposite.
                final boolean isFollowed = followManager.isFollowed(data.getId());
                LoadingDialog.show(activity, true);
                followManager.sendFollowRequest(!isFollowed, data.getId(),
                        new FollowManager.FollowCallback() {
                            @Override
                            public void onFollowSuccess(long peerId, boolean follow) {
                                LoadingDialog.dismiss(activity);
                                // The choice between unmark and mark uses the state captured
                                // before the click, not the callback's arguments.
                                if (isFollowed) {
                                    followManager.unmarkFollowed(data.getId());
                                    ToastUtil.showToast(context.getString(AppResources.StringRes.servicer_unfollow_success));
                                } else {
                                    followManager.markFollowed(data.getId());
                                    ToastUtil.showLongToast(context.getString(AppResources.StringRes.servicer_follow_success));
                                }
                                 // Redraws from the manager after marking, so the button matches
                                 // the stored state.
                                 updateFollowButton(followManager.isFollowed(data.getId()), itemHolder.followButton);

                            }

                            @Override
                            public void onFollowFailed(long peerId, boolean isFollowed,
                                                       String reason) {
                                // The dialog is dismissed on both paths; here the mark is
                                // untouched, so the button keeps its earlier look.
                                LoadingDialog.dismiss(activity);
                                ToastUtil.showToast(reason);
                            }
                });
            }
        });

        return convertView;
    }
}
