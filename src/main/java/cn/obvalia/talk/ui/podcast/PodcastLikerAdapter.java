/*
 * List adapter for the podcast likers grid: each row shows one liker's avatar. A liker is a user
 * id that is looked up in the record store; a found member shows their avatar and opens their
 * profile when tapped. Rows are reused through a view holder kept in the view tag.
 */
package cn.obvalia.talk.ui.podcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.feed.LiveUserRef;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

public class PodcastLikerAdapter extends BaseListAdapter<LiveUserRef> {

    /**
     * Kept in the item view tag so a recycled row does not need to look up its image view again.
     */
    private class LikerViewHolder {
        private ImageView avatar;
    }

    /**
     * The data source feeds the rows; the header passes its LiveLikeList, capped at 18 likers.
     */
    public PodcastLikerAdapter(Context context, DataSource<? extends LiveUserRef> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int position, View itemView, ViewGroup parent) {
        if (null == itemView) {
            LikerViewHolder holder = new LikerViewHolder();
            itemView = LayoutInflater.from(context).inflate(R.layout.view_item_podcast_like, null);
            holder.avatar = itemView.findViewById(R.id.imvAvatar);
            itemView.setTag(holder);
        }

        LiveUserRef liker = (LiveUserRef) getItem(position);
        LikerViewHolder holder = (LikerViewHolder) itemView.getTag();

        // A liker missing from the record store shows the default avatar and is not clickable.
        final GroupMember member = ServiceLocator.getRecordStore().getMember(liker.getUserId());
        if (member != null) {
            ServiceLocator.getPushService().displayWithPlaceholder(member.getAvatar(),
                    holder.avatar, R.mipmap.default_avatar);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileLauncher.launchProfile(context, member);
                }
            });
        } else {
            holder.avatar.setImageResource(R.mipmap.default_avatar);
            // Clears the listener a recycled row may still have from an earlier liker, so tapping
            // it cannot open the wrong profile.
            holder.avatar.setOnClickListener(null);
        }

        return itemView;
    }
}
