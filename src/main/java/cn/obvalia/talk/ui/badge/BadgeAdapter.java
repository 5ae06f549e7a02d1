/*
 * Shows a list of BadgeHolder items as grid cells, each with an image and an optional count. A
 * cell shows the gray image when getCn() is 0, the normal image when it is 1, and the normal image
 * plus an "xN" label when it is above 1. Inflated cells are recycled through a ViewHolder kept in
 * the view's tag. A tap on a cell's inner root view goes to the optional OnBadgeClickListener. The
 * list may be null, which reads as empty, and setBadges replaces it and redraws.
 */
package cn.obvalia.talk.ui.badge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.badge.BadgeHolder;

import java.util.ArrayList;

public class BadgeAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list, kept by reference; null is allowed and makes getCount report zero.
     */
    private ArrayList<BadgeHolder> badges;
    /**
     * Optional; taps are ignored while null. It is read at tap time, so setting it after cells
     * exist still works.
     */
    private OnBadgeClickListener listener;

    public interface OnBadgeClickListener {
        void onBadgeClick(BadgeHolder badge);
    }

    /**
     * Caches one inflated cell's child views so a recycled cell skips findViewById.
     */
    private class ViewHolder {
        private View rootView;
        private PictureView picture;
        private TextView countText;
    }

    public BadgeAdapter(Context context, ArrayList<BadgeHolder> badges) {
        this.context = context;
        this.badges = badges;
    }

    public void setOnBadgeClickListener(OnBadgeClickListener listener) {
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged makes the grid ask again for count and cells, so every visible cell is
     * rebound to the new list.
     */
    public void setBadges(ArrayList<BadgeHolder> badges) {
        this.badges = badges;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return badges == null ? 0 : badges.size();
    }

    @Override
    public Object getItem(int position) {
        // Valid only while badges is non-null, which is the only case in which getCount reports
        // any positions.
        return badges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the grid supplies the root's layout params instead
            // of the layout file's root attributes.
            convertView = LayoutInflater.from(context).inflate(LayoutResources.view_badge, null);
            holder.rootView = convertView.findViewById(IdResources.innerRootView);
            holder.countText = convertView.findViewById(IdResources.tvCount);
            holder.picture = convertView.findViewById(IdResources.pvBadge);
            // Storing the holder as the tag is what lets the else branch recover it when the grid
            // hands back a recycled view.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BadgeHolder badge = (BadgeHolder) getItem(position);
        // Each branch sets the count label's visibility, because a recycled cell may still show
        // the previous badge's label; e.g. getCn 3 shows "x3", and getCn 0 then hides it and shows
        // the gray image.
        if (badge.getCn() == 0) {
            holder.countText.setVisibility(View.GONE);
            holder.picture.setData(badge.grayAvatarUri());
        } else if (badge.getCn() == 1) {
            holder.countText.setVisibility(View.GONE);
            holder.picture.setData(badge.avatarUri());
        } else {
            holder.countText.setVisibility(View.VISIBLE);
            holder.picture.setData(badge.avatarUri());
            holder.countText.setText("x" + badge.getCn());
        }

        // A fresh listener is set on every bind so a tap reports the badge now at this position,
        // not the one the recycled view first showed.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBadgeClick(badge);
                }
            }
        });

        return convertView;
    }
}
