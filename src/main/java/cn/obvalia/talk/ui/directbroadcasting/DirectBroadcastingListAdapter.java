/*
 * Binds each RoomInfo from a paged data source into one reusable card row. getItemView inflates a
 * row only when none is recycled, caches its child views in a ViewHolder kept as the view's tag,
 * and then rebinds everything on each call: status badge, enroll count, title, teacher block,
 * duration and price. Views that are shown or given listeners only in some cases are reset in the
 * other cases, so a recycled row never keeps the last room's state. A row click may first report
 * an event built from the inherited emptyHint and loadingHint values. It then opens the host,
 * player or detail screen, chosen by the room's state and owner.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

import java.util.List;

/**
 * 直播列表
 */
public class DirectBroadcastingListAdapter extends BaseListAdapter<RoomInfo> {

    public DirectBroadcastingListAdapter(Context context, DataSource<? extends RoomInfo> dataSource) {
        super(context, dataSource);
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated, not on
     * each rebind of a recycled row.
     */
    private class ViewHolder {
        public View startTimeContainer;
        public TextView startTimeText;
        public TextView nameText;
        public TextView enrollText;
        public TextView enrolledText;
        public TextView categoryText;
        public TextView timeLengthText;
        public TextView priceText;
        public TextView titleText;
        public PictureView ownerAvatar;
        public PictureView coverImage;
        public PictureView frameImage;
        public ImageView flagImage;
        public View ownerInfoContainer;
        private View rootView;
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_direct_broadcasting, null);
            holder.startTimeContainer = view.findViewById(AppResources.IdResources.vgStartTime);
            holder.startTimeText = view.findViewById(AppResources.IdResources.tvStartTime);
            holder.nameText = view.findViewById(AppResources.IdResources.tvName);
            holder.enrollText = view.findViewById(AppResources.IdResources.tvEnroll);
            holder.enrolledText = view.findViewById(AppResources.IdResources.tvEnrolled);
            holder.categoryText = view.findViewById(AppResources.IdResources.tvCategory);
            holder.timeLengthText = view.findViewById(AppResources.IdResources.tvTimeLength);
            holder.priceText = view.findViewById(AppResources.IdResources.tvPrice);
            holder.titleText = view.findViewById(AppResources.IdResources.tvTitle);
            holder.flagImage = view.findViewById(AppResources.IdResources.imvFlag);
            holder.frameImage = view.findViewById(AppResources.IdResources.imvFrame);
            holder.coverImage = view.findViewById(AppResources.IdResources.pvImage);
            holder.ownerAvatar = view.findViewById(AppResources.IdResources.pvOwnerAvatar);
            holder.ownerInfoContainer = view.findViewById(AppResources.IdResources.vgOwnerInfo);
            holder.rootView = view.findViewById(AppResources.IdResources.rootView);
            // These shadows do not depend on the room, so they are set once per inflated row, not
            // on every bind.
            holder.titleText.setShadowLayer(1, 0, 2, context.getResources().getColor(AppResources.ColorResources.black_40));
            holder.enrollText.setShadowLayer(1, 0, 2, context.getResources().getColor(AppResources.ColorResources.black_40));
            holder.enrolledText.setShadowLayer(1, 0, 2, context.getResources().getColor(AppResources.ColorResources.black_40));
            // The else branch casts the tag back, which relies on every row passed in having been
            // inflated and tagged here.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final RoomInfo roomInfo = (RoomInfo) getItem(position);
        String coverUrl = roomInfo.getAvatar();
        // The cover comes from the room's avatar URL and is loaded through the push service's
        // display call.
        ServiceLocator.getPushService().display(coverUrl, holder.coverImage);
        // The badge is chosen in a fixed order: isPlayShow first, then live, then stopped or
        // isStShow, and otherwise upcoming. For example, a room with isPlayShow true and state
        // kLive gets the gray processing badge and its total play count, not the live online
        // count.
        if (roomInfo.isPlayShow()) {
            holder.startTimeContainer.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_gray);
            holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.color_d0));
            holder.startTimeText.setText(context.getString(AppResources.StringRes.direct_broadcasting_video_processing));
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_enroll_count, roomInfo.getTotalPlayCount()));
        } else if (roomInfo.getState() == RoomInfo.RoomState.kLive) {
            holder.startTimeContainer.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_orange);
            holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.white));
            holder.startTimeText.setText(context.getString(AppResources.StringRes.direct_broadcasting_live));
            // Live rooms show the current online count from getLiveCn; every other branch shows
            // the total play count.
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_online, roomInfo.getLiveCn()));
        } else if (roomInfo.getState() == RoomInfo.RoomState.kStopped || roomInfo.isStShow()){
            // Among ended rooms, those with playback or a lesson recording get the blue replay
            // badge; the rest get the gray ended badge.
            if (roomInfo.isPlayback() || roomInfo.isPlayLession()) {
                holder.startTimeContainer.setBackgroundResource(AppResources.DrawableResources.bg_corner_rb_rt_blue_25);
                holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.white));
                holder.startTimeText.setText(context.getString(AppResources.StringRes.playback_replay));
            } else {
                holder.startTimeContainer.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_gray);
                holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.color_d0));
                holder.startTimeText.setText(context.getString(AppResources.StringRes.direct_broadcasting_end_btn));
            }
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_enroll_count, roomInfo.getTotalPlayCount()));
        } else {
            // This is the remaining case, a room not yet started: a white badge and its formatted
            // begin time.
            holder.startTimeContainer.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_white);
            holder.startTimeText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
            holder.startTimeText.setText(context.getString(AppResources.StringRes.direct_start_at, roomInfo.getBeginTimeText()));
            holder.enrollText.setText(context.getString(AppResources.StringRes.direct_broadcasting_enroll_count, roomInfo.getTotalPlayCount()));
        }

        if (roomInfo.isEnroll()) {
            holder.enrolledText.setVisibility(View.VISIBLE);
        } else {
            holder.enrolledText.setVisibility(View.GONE);
        }

        // The flag and level frame are hidden first and shown below only when a country match or a
        // level is found, so a recycled row cannot keep them.
        holder.flagImage.setVisibility(View.GONE);
        holder.frameImage.setVisibility(View.GONE);

        // For lesson type 1, anyone but the owner sees the lesson title; the owner, and every
        // other lesson type, sees the room title.
        if (roomInfo.getUid() != ServiceLocator.getHttpClient().getUserId() && roomInfo.getLessonType() == 1) {
            holder.titleText.setText(roomInfo.getLessonTitle());
        } else {
            holder.titleText.setText(roomInfo.getTitle());
        }

        if (roomInfo.getTeacher() != null) {
            holder.ownerAvatar.setVisibility(View.VISIBLE);
            holder.ownerAvatar.setData(roomInfo.getTeacher().getAvatarImage());
            holder.nameText.setText(roomInfo.getTeacher().getName());
            if (roomInfo.getTeacher().isVerified()) {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(AppResources.DrawableResources.palfish_teacher, 0, 0, 0);
            } else {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Scans the cached country list for a domain equal to the teacher's country. The first
            // match ends the scan even when it has no image. With no match, the flag stays hidden.
            if (!TextUtils.isEmpty(roomInfo.getTeacher().getCountry())) {
                List<CountryInfo> countryInfos = ServiceLocator.getCacheStore().getCountries();
                for (CountryInfo info : countryInfos) {
                    if (info.getDomain().equals(roomInfo.getTeacher().getCountry())) {
                        if (info.getUri() != null) {
                            holder.flagImage.setVisibility(View.VISIBLE);
                            holder.flagImage.setImageBitmap(info.getUri().getBitmap());
                        }
                        break;
                    }
                }
            }

            // A new listener is made on each bind so that it captures this row's roomInfo and
            // replaces the one left from the room the row showed before.
            holder.ownerInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileLauncher.launchProfile(context, roomInfo.getTeacher());
                }
            });

            if (roomInfo.getTeacher().hasLevel()) {
                holder.frameImage.setVisibility(View.VISIBLE);
                holder.frameImage.setData(roomInfo.getTeacher().getLevelImage());
            }
        } else {
            // INVISIBLE rather than GONE keeps the avatar's space, so the row layout does not
            // shift when there is no teacher.
            holder.ownerAvatar.setVisibility(View.INVISIBLE);
            holder.nameText.setText("");
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Clearing the listener stops a recycled row from opening the profile of the room it
            // showed before.
            holder.ownerInfoContainer.setOnClickListener(null);
        }

        String time;

        // Lesson type 1 shows its lesson count; other rooms show the minutes followed by the unit
        // string, e.g. 45 minutes gives "45" plus the unit.
        if (roomInfo.getLessonType() == 1) {
          time = context.getString(AppResources.StringRes.live_schedule_lesson_count, roomInfo.getLessonCount());
        } else {
            time = roomInfo.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit);
        }

        holder.categoryText.setText(roomInfo.getSCategory());
        // Free rooms show the free string; paid ones show the currency unit string followed by
        // getPriceText().
        holder.priceText.setText(roomInfo.isFree() ? context.getString(AppResources.StringRes.free) : context.getString(AppResources.StringRes.rmb_unit) + roomInfo.getPriceText());
        holder.timeLengthText.setText(time);


        if (roomInfo.isFree()) {
            holder.priceText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_green));
        } else {
            holder.priceText.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_50));
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                // Only live rooms open a streaming screen: the owner, matched against the
                // logged-in user id, gets the broadcasting screen and others get the player. Rooms
                // that are not live open the detail screen.
                if (roomInfo.getState() == RoomInfo.RoomState.kLive) {
                    if (roomInfo.getUid() == ServiceLocator.getHttpClient().getUserId()) {
                        DirectBroadcastingActivity.launch(context, roomInfo);
                    } else {
                        DirectBroadcastingPlayerActivity.launch(context, roomInfo);
                    }
                } else {
                    DirectBroadcastingDetailActivity.startWithInfo(context, roomInfo);
                }
            }
        });
        return view;
    }
}
