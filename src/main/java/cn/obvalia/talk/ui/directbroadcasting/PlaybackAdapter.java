/*
 * Binds RoomInfo sessions to list rows with a rounded cover image, an optional status tag, a count
 * line, a title with the search keyword highlighted, a series or featured label, an enrollment
 * marker and a price. setShowStatus and setKeyword only change fields that later binds read, so
 * the list must be refreshed for them to show. A tap opens DirectBroadcastingActivity for a live
 * session owned by the current user, DirectBroadcastingPlayerActivity for someone else's live
 * session, and DirectBroadcastingDetailActivity in every other state.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.DrawableResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.widget.WavingImageView;

public class PlaybackAdapter extends BaseListAdapter<RoomInfo> {

    /**
     * False by default, which hides the status tag and skips all state-based styling.
     */
    private boolean showStatus = false;

    /**
     * Null or empty turns highlighting off.
     */
    private String keyword;

    public PlaybackAdapter(Context context, DataSource<? extends RoomInfo> datasource) {
        super(context, datasource);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        if (view == null) {
            ViewHolder viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(LayoutResources.view_item_direct_broadcasting_playback, null);
            viewHolder.startTime = view.findViewById(IdResources.tvStartTime);
            viewHolder.startTimeLayout = view.findViewById(IdResources.vgStartTime);
            viewHolder.enrollCount = view.findViewById(IdResources.tvEnroll);
            viewHolder.enrolledCount = view.findViewById(IdResources.tvEnrolled);
            viewHolder.title = view.findViewById(IdResources.tvTitle);
            viewHolder.price = view.findViewById(IdResources.tvPrice);
            viewHolder.label = view.findViewById(IdResources.tvLabel);
            viewHolder.picture = view.findViewById(IdResources.pvImage);
            viewHolder.wavingImage = view.findViewById(IdResources.wavingImage);
            viewHolder.rootView = view.findViewById(IdResources.rootView);
            // The shadow does not depend on the item, so it is set once when the row is created.
            viewHolder.enrolledCount.setShadowLayer(1.0f, 0.0f, 2.0f, context.getResources().getColor(ColorResources.black_40));
            view.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        final RoomInfo item = (RoomInfo) getItem(position);
        final String avatar = item.getAvatar();
        // Loading waits for the next pre-draw pass, after the picture has been laid out; each bind
        // adds a new one-shot listener that captures this item's avatar.
        holder.picture.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ServiceLocator.getPushService().displayRounded(avatar, holder.picture,
                        DisplayUtils.dpToPx(4, context));
                holder.picture.getViewTreeObserver().removeOnPreDrawListener(this); // 一定要移除，否则会回调多次
                // Returning true lets the pending draw go ahead.
                return true;
            }
        });
        // Reset before branching because a recycled row may come from a live item; only the live
        // branch shows and starts the animation again.
        holder.wavingImage.setVisibility(View.GONE);
        holder.wavingImage.stopWaving();
        // Checks run in order: processing video, live, stopped or isStShow, then not yet started.
        // An item with isPlayShow true and state kLive therefore shows the processing tag, not the
        // live one.
        if (showStatus) {
            if (item.isPlayShow()) {
                holder.startTimeLayout.setBackgroundResource(DrawableResources.bg_direct_broadcasting_status_gray_small);
                holder.startTime.setTextColor(context.getResources().getColor(ColorResources.color_d0));
                holder.startTime.setText(context.getString(StringRes.direct_broadcasting_video_processing));
                holder.enrollCount.setText(context.getString(StringRes.direct_broadcasting_enroll_count, item.getTotalPlayCount()));
            } else if (item.getState() == RoomInfo.RoomState.kLive) {
                holder.startTimeLayout.setBackgroundResource(DrawableResources.bg_direct_broadcasting_status_orange_small);
                holder.startTime.setTextColor(context.getResources().getColor(ColorResources.white));
                holder.startTime.setText(context.getString(StringRes.direct_broadcasting_live));
                // Live rows show the online count from getLiveCn; every other branch shows the
                // total play count.
                holder.enrollCount.setText(context.getString(StringRes.direct_broadcasting_online, item.getLiveCn()));
                holder.wavingImage.setVisibility(View.VISIBLE);
                holder.wavingImage.startWaving();
            } else if (item.getState() == RoomInfo.RoomState.kStopped || item.isStShow()) {
                // An ended session with a playback gets the blue replay tag; otherwise it gets the
                // gray ended tag.
                if (item.isPlayback()) {
                    holder.startTimeLayout.setBackgroundResource(DrawableResources.bg_corner_rb_rt_blue_20);
                    holder.startTime.setTextColor(context.getResources().getColor(ColorResources.white));
                    holder.startTime.setText(context.getString(StringRes.playback_replay));
                } else {
                    holder.startTimeLayout.setBackgroundResource(DrawableResources.bg_direct_broadcasting_status_gray_small);
                    holder.startTime.setTextColor(context.getResources().getColor(ColorResources.color_d0));
                    holder.startTime.setText(context.getString(StringRes.direct_broadcasting_end_btn));
                }

                holder.enrollCount.setText(context.getString(StringRes.direct_broadcasting_enroll_count, item.getTotalPlayCount()));
            } else {
                // Remaining case is a session not yet started, so the tag shows the begin time in
                // yellow.
                holder.startTimeLayout.setBackgroundResource(DrawableResources.bg_direct_broadcasting_status_white_small);
                holder.startTime.setTextColor(context.getResources().getColor(ColorResources.main_yellow));
                holder.startTime.setText(item.getBeginTimeText());
                holder.enrollCount.setText(context.getString(StringRes.direct_broadcasting_enroll_count, item.getTotalPlayCount()));
            }
        } else {
            holder.startTimeLayout.setVisibility(View.GONE);
            holder.enrollCount.setText(context.getString(StringRes.direct_broadcasting_enroll_count, item.getTotalPlayCount()));
        }
        // Matching ignores case by upper-casing both strings, and the index found in the
        // upper-cased title colors the same span of the original title. For title "Java Basics"
        // and keyword "basics", index 5 and length 6 color "Basics".
        if (!TextUtils.isEmpty(keyword) && item.getTitle().toUpperCase().contains(keyword.toUpperCase())) {
            holder.title.setText(SpanUtils.setColor(item.getTitle().toUpperCase().indexOf(keyword.toUpperCase()), keyword.length(), item.getTitle(), context.getResources().getColor(ColorResources.main_green)));
        } else {
            holder.title.setText(item.getTitle());
        }
        // Set on each bind so the handler always opens the item now shown in this row.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(context, emptyHint, loadingHint);
                if (item.getState() == RoomInfo.RoomState.kLive) {
                    // The owner of a live session goes back to the broadcasting screen; anyone
                    // else goes to the player.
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
        // Visibility is set both ways since a recycled row may still show the marker from an
        // earlier item.
        if (item.isEnroll()) {
            holder.enrolledCount.setVisibility(View.VISIBLE);
        } else {
            holder.enrolledCount.setVisibility(View.GONE);
        }

        // A lesson type of 1 is checked before isGood, so the series label wins when both apply;
        // with neither, the label is hidden.
        if (item.getLessonType() == 1) {
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setBackgroundResource(DrawableResources.bg_multiline_edit_selector_blue);
            holder.label.setTextColor(context.getResources().getColor(ColorResources.main_blue));
            holder.label.setText(StringRes.direct_broadcasting_label_series);
        } else if (item.isGood()) {
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setBackgroundResource(DrawableResources.bg_multiline_edit_selector_yellow);
            holder.label.setTextColor(context.getResources().getColor(ColorResources.main_yellow));
            holder.label.setText(StringRes.direct_broadcasting_label_good);
        } else {
            holder.label.setVisibility(View.GONE);
        }

        if (item.isFree()) {
            holder.price.setText(context.getString(StringRes.free));
            holder.price.setTextColor(context.getResources().getColor(ColorResources.main_green));
        } else {
            // Paid prices are the rmb_unit string followed by getPriceText().
            holder.price.setText(context.getString(StringRes.rmb_unit) + item.getPriceText());
            holder.price.setTextColor(context.getResources().getColor(ColorResources.main_yellow));
        }

        return view;
    }

    private class ViewHolder {

        public TextView startTime;
        public TextView enrollCount;
        public TextView enrolledCount;
        public TextView title;
        public TextView price;
        public PictureView picture;
        public View startTimeLayout;
        public TextView label;
        public WavingImageView wavingImage;
        private View rootView;
    }
}
