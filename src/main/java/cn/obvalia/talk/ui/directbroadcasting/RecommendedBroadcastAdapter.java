/*
 * Binds a list of RoomInfo entries to cards with a rounded cover, a title, a status badge and a
 * count, and opens the matching screen when a card is tapped. getView inflates a card and caches
 * its views in a ViewHolder on first use. On every bind it resets the waving animation, picks the
 * badge from the room's flags and state, and sets a click listener that reports tracking events
 * and routes by room state and owner. setItems swaps the list, and setTrackingParams adds an
 * optional event that is sent on each tap.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.homepage.JuniorHomePageActivity;
import cn.obvalia.talk.ui.profile.ServicerProfileActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.WavingImageView;

import java.util.ArrayList;

public class RecommendedBroadcastAdapter extends BaseAdapter {

    private class ViewHolder {
        public PictureView pictureView;
        public WavingImageView wavingImage;
        public TextView startTimeText;
        public TextView titleText;
        public TextView enrollText;
        public View statusBackground;
        private View rootView;
    }

    private Context context;

    private ArrayList<RoomInfo> items;

    /**
     * An empty string means no custom event; onClick checks this with TextUtils.isEmpty before
     * reporting.
     */
    private String trackingEvent = "";
    private String trackingLabel = "";

    public RecommendedBroadcastAdapter(Context context, ArrayList<RoomInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setTrackingParams(String event, String label) {
        trackingEvent = event;
        trackingLabel = label;
    }

    /**
     * Keeps the given list by reference and redraws; a null list shows no rows because getCount
     * returns 0.
     */
    public void setItems(ArrayList<RoomInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).
                    inflate(AppResources.LayoutResources.view_item_recommend_direct_broadcasting, null);
            viewHolder.statusBackground = convertView.findViewById(AppResources.IdResources.vgStartTime);
            viewHolder.startTimeText = convertView.findViewById(AppResources.IdResources.tvStartTime);
            viewHolder.enrollText = convertView.findViewById(AppResources.IdResources.tvEnroll);
            viewHolder.titleText = convertView.findViewById(AppResources.IdResources.tvTitle);
            viewHolder.pictureView = convertView.findViewById(AppResources.IdResources.pvImage);
            viewHolder.wavingImage = convertView.findViewById(AppResources.IdResources.wavingImage);
            viewHolder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            // The shadow is set only when the card is inflated, because recycled cards keep it.
            viewHolder.enrollText.setShadowLayer(1, 0, 2, context.getResources().getColor(AppResources.ColorResources.black_40));
            convertView.setTag(viewHolder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final RoomInfo item = (RoomInfo) getItem(position);
        final String avatar = item.getAvatar();
        // Loading the rounded avatar waits for the view's next pre-draw pass, when it has been
        // laid out, and uses a 4dp corner radius. The listener removes itself after its first run
        // and returns true so that this draw goes ahead.
        holder.pictureView
                .getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){

                    @Override
                    public boolean onPreDraw() {
                        ServiceLocator.getPushService().displayRounded(avatar,
                                holder.pictureView, DisplayUtils.dpToPx(4, context));
                        holder.pictureView
                                .getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        return true;
                    }
                });

        // A recycled card may have come from a live room, so the waving image is hidden and
        // stopped first; only the live branch turns it back on.
        holder.wavingImage.setVisibility(View.GONE);
        holder.wavingImage.stopWaving();
        // The checks run in order: processing video first, then stopped or isStShow, then idle,
        // and anything else counts as live. So a stopped room whose video is still processing
        // shows the processing badge.
        if (item.isPlayShow()) {
            holder.statusBackground.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_gray_small);
            holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.color_d0));
            holder.startTimeText.setText(context.getString(AppResources.StringRes.direct_broadcasting_video_processing));
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_enroll_count, item.getTotalPlayCount()));
        } else if (item.getState() == RoomInfo.RoomState.kStopped || item.isStShow()) {
            // Among ended rooms, those with a playback get a blue replay badge and the rest a gray
            // ended badge; both show the total play count.
            if (item.isPlayback()) {
                holder.statusBackground.setBackgroundResource(AppResources.DrawableResources.bg_corner_rb_rt_blue_20);
                holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.white));
                holder.startTimeText.setText(context.getString(AppResources.StringRes.playback_replay));
            } else {
                holder.statusBackground.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_gray_small);
                holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.color_d0));
                holder.startTimeText.setText(context.getString(AppResources.StringRes.direct_broadcasting_end_btn));
            }
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_enroll_count, item.getTotalPlayCount()));
        } else if (item.getState() == RoomInfo.RoomState.kIdle) {
            holder.statusBackground.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_white_small);
            holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
            holder.startTimeText.setText(
                    context.getString(AppResources.StringRes.direct_broadcasting_will));
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_enroll_count, item.getTotalPlayCount()));
        } else {
            holder.statusBackground.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_orange_small);
            holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.white));
            holder.startTimeText.setText(context.getString(AppResources.StringRes.direct_broadcasting_live));
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_online, item.getLiveCn()));
            holder.wavingImage.setVisibility(View.VISIBLE);
            holder.wavingImage.startWaving();
        }
        holder.titleText.setText(item.getTitle());
        // The listener is set again on every bind so the captured item matches the card's current
        // position.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom tracking event is sent first; after it, a fixed event is sent if the
                // hosting context is one of the two Activity types checked.
                if (!TextUtils.isEmpty(trackingEvent)) {
                    EventReporter.reportEvent(context, trackingEvent, trackingLabel);
                }
                if (context instanceof JuniorHomePageActivity) {
                    EventReporter.reportEvent(context, "teacher_tab", "点击直播");
                } else if(context instanceof ServicerProfileActivity) {
                    EventReporter.reportEvent(context, "teacher_profile", "点击直播");
                }
                // A live room opens the broadcasting screen when item.getUid() equals
                // the signed-in user's id, and the player otherwise; any room that is not live opens
                // its detail page.
                if (item.getState() == RoomInfo.RoomState.kLive) {
                    if (item.getUid() == ServiceLocator.getHttpClient().getUserId()) {
                        DirectBroadcastingActivity.launch(context, item);
                    } else {
                        DirectBroadcastingPlayerActivity.launch(context, item);
                    }
                } else {
                    DirectBroadcastingDetailActivity.startWithInfo(context, item);
                }
            }
        });
        return convertView;
    }
}
