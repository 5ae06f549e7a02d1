/*
 * Binds each Podcast from a paging data source into a recycled list row and wires that row's click
 * handlers for follow, like, profile, voice playback, video playback and comments. A podcast id of
 * 0 gives a refresh placeholder; other rows pick a video, audio or picture layout from the podcast
 * type. Server callbacks from LiveApi and FollowManager update the Podcast model and then call
 * notifyDataSetChanged, so rows rebind from the changed model. The follow-button flag is read when
 * a row is bound, while the listener fields are read only when a tap happens. One likeInProgress
 * flag is shared by every row.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.feed.AbstractEntityList;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.profile.ServicerProfileActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.LiveApi;
import cn.obvalia.talk.ui.utils.picture.PodcastPhotoAdapter;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.voice.VoiceSimpleControlView;

public class MomentsAdapter extends BaseListAdapter<Podcast> {
    /**
     * Set once in the constructor. When true, rows show the avatar, name, tutor badge and label,
     * the time is indented 65dp and the photo adapter gets a left padding of 90; when false, these
     * are hidden and the time uses a 15dp margin.
     */
    private boolean showUserInfo;
    /**
     * Starts false and only enableFollowButton turns it on; it is read during binding, so rows
     * already on screen change only when they are bound again.
     */
    private boolean followEnabled;
    /**
     * Follow state kept per user id; binding writes each podcast's isFollow flag into it, and the
     * follow button's text and colours are then read back from it.
     */
    private FollowManager followManager;
    private OnRefreshListener refreshListener;
    private OnItemClickListener itemClickListener;
    private OnPlayListener playListener;
    /**
     * A single flag for the whole adapter. While any row's like request is pending, taps on every
     * row's like count are ignored; both LiveApi callbacks clear it.
     */
    private boolean likeInProgress = false;

    public MomentsAdapter(Context context, DataSource<? extends Podcast> dataSource, boolean showUserInfo) {
        super(context, dataSource);
        this.showUserInfo = showUserInfo;
        followEnabled = false;
        followManager = ServiceLocator.getSessionStore();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnItemClickListener {
        void onItemClick();
    }

    public interface OnPlayListener {
        void onPlay();
    }

    /**
     * Holds the views found once in an inflated row; it is stored as the row's tag so recycled
     * rows skip the findViewById calls.
     */
    class ViewHolder {
        public ImageView imvFlag;
        public View rootView;
        public View vgAvatar;
        public View vgInfo;
        public View vgRefresh;
        public View vgPodcastInfo;
        public View vgPodcast;
        public View vgAudio;
        public View vgVideo;
        public View vgTime;
        public PictureView pvAvatar;
        public TextView tvName;
        public TextView tvOfficial;
        public TextView tvContent;
        public TextView tvMediaContent;
        public PictureView pvImage;
        public ImageView imvVideoPhoto;
        public View divider;
        public GridView lvPhotos;
        public TextView tvCreateTime;
        public TextView tvReplyCount;
        public TextView tvLikeCount;
        public TextView tvFollow;
        public VoiceSimpleControlView viewVoicePlay;
        public TextView tvLabel;
        public ImageView imvPlay;
    }

    /**
     * Tells the server that the live with this id was played. Callers raise the podcast's local
     * play count before calling. On success every row is rebound so the new count shows; on
     * failure nothing is refreshed and the local increment stays.
     */
    private void reportPlayAndRefresh(final long live_id) {
        LiveApi.playLive(live_id, new LiveApi.LiveCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    protected View getItemView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means a fresh row: inflate it without a parent and look each view up
        // once. Otherwise reuse the holder from the tag. Rows are reused across podcasts, so each
        // branch below must reset the visibility, content and listeners it touches, or an earlier
        // podcast's state would show through.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_moments,
                    null);
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            holder.vgAvatar = convertView.findViewById(AppResources.IdResources.vgAvatar);
            holder.vgPodcast = convertView.findViewById(AppResources.IdResources.vgPodcast);
            holder.vgVideo = convertView.findViewById(AppResources.IdResources.vgVideo);
            holder.vgAudio = convertView.findViewById(AppResources.IdResources.vgAudio);
            holder.vgTime = convertView.findViewById(AppResources.IdResources.vgTime);
            holder.vgInfo = convertView.findViewById(AppResources.IdResources.vgInfo);
            holder.vgRefresh = convertView.findViewById(
                    AppResources.IdResources.vgRefresh);
            holder.vgPodcastInfo = convertView.findViewById(
                    AppResources.IdResources.vgPodcastInfo);
            holder.tvLabel = convertView.findViewById(AppResources.IdResources.tvLabel);
            holder.tvOfficial = convertView.findViewById(AppResources.IdResources.tvOfficial);
            holder.tvName = convertView.findViewById(AppResources.IdResources.tvName);
            holder.tvContent = convertView.findViewById(
                    AppResources.IdResources.tvContent);
            holder.tvMediaContent = convertView.findViewById(
                    AppResources.IdResources.tvMediaContent);
            holder.tvCreateTime = convertView.findViewById(
                    AppResources.IdResources.tvCreateTime);
            holder.tvReplyCount = convertView.findViewById(
                    AppResources.IdResources.tvReplyCount);
            holder.tvFollow = convertView.findViewById(AppResources.IdResources.tvFollow);
            holder.tvLikeCount = convertView.findViewById(
                    AppResources.IdResources.tvLikeCount);
            holder.divider = convertView.findViewById(AppResources.IdResources.divider2);
            holder.pvImage = convertView.findViewById(
                    AppResources.IdResources.pvImage);
            holder.pvAvatar = convertView.findViewById(
                    AppResources.IdResources.pvAvatar);
            holder.lvPhotos = convertView.findViewById(
                    AppResources.IdResources.lvPhotos);
            holder.viewVoicePlay = convertView.findViewById(
                    AppResources.IdResources.viewVoicePlay);
            holder.imvVideoPhoto = convertView.findViewById(
                    AppResources.IdResources.imvVideoPhoto
            );
            holder.imvPlay = convertView.findViewById(
                    AppResources.IdResources.imvPlay
            );
            holder.imvFlag = convertView.findViewById(AppResources.IdResources.imvFlag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Podcast podcast = dataSource.getItem(position);

        // Id 0 marks a placeholder row that shows only the refresh view; tapping it calls
        // refreshListener if one is set. None of the counts, media or item listeners below are
        // bound for it.
        if (podcast.getPodcastId() == 0) {
            holder.vgPodcastInfo.setVisibility(View.GONE);
            holder.vgRefresh.setVisibility(View.VISIBLE);
            holder.vgRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
            });
        } else {
            holder.vgPodcastInfo.setVisibility(View.VISIBLE);
            holder.vgRefresh.setVisibility(View.GONE);
            // Clears the refresh tap, because this row may be a recycled placeholder whose
            // listener is still attached.
            holder.vgRefresh.setOnClickListener(null);

            // These casts assume the divider sits in a RelativeLayout and the time view in a
            // LinearLayout. The params objects are changed in place below and are not set back
            // with setLayoutParams.
            RelativeLayout.LayoutParams dividerLayoutParams =
                    (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
            LinearLayout.LayoutParams timePartLayoutParams =
                    (LinearLayout.LayoutParams) holder.tvCreateTime.getLayoutParams();

            // The follow state is read from followManager at tap time and the opposite is
            // requested. Example: wasFollowed is false, so follow=true is sent; on success the
            // user is marked followed and the podcast's follow flag is set to true.
            if (followEnabled) {
                holder.tvFollow.setVisibility(View.VISIBLE);
                holder.tvFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context instanceof MomentsActivity) {
                            EventReporter.reportEvent(context, "FriendCircle", "推荐的人关注");
                        }
                        final boolean wasFollowed = followManager.isFollowed(podcast.getUser().getId());
                        followManager.sendFollowRequest(!wasFollowed, podcast.getUser().getId(),
                                new FollowManager.FollowCallback() {
                                    @Override
                                    public void onFollowSuccess(long id, boolean follow) {
                                        if (wasFollowed) {
                                            followManager.unmarkFollowed(podcast.getUser().getId());
                                        } else {
                                            followManager.markFollowed(podcast.getUser().getId());
                                        }
                                        // The podcast flag has to change as well, because the bind
                                        // step further down rewrites followManager from
                                        // podcast.isFollow. Without it, notifyDataSetChanged would
                                        // put the button back to its old state.
                                        podcast.setFollow(!wasFollowed);
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFollowFailed(long id, boolean follow, String err_msg) {
                                        ToastUtil.showToast(err_msg);
                                    }
                                });
                    }
                });
            } else {
                holder.tvFollow.setVisibility(View.GONE);
            }

            if (showUserInfo) {
                final GroupMember user = podcast.getUser();

                holder.vgAvatar.setVisibility(View.VISIBLE);

                holder.vgInfo.setVisibility(View.VISIBLE);
                holder.pvAvatar.setData(user.getAvatarImage());
                holder.tvName.setText(user.getRemarkName());

                // A tap on the name is passed to the avatar, so both share one event report and
                // one profile launch.
                holder.tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.pvAvatar.performClick();
                    }
                });

                holder.pvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event category depends on which activity hosts the list; other hosts
                        // report nothing but still open the profile.
                        if (context instanceof MomentsActivity) {
                            EventReporter.reportEvent(context, "FriendCircle", "点击头像");
                        } else if (context instanceof MyPodcastActivity) {
                            EventReporter.reportEvent(context, "MyMoments", "点击头像");
                        }
                        ProfileLauncher.launchProfile(context, user);
                    }
                });

                // The last row's divider spans the full width. Other rows are inset 15dp on the
                // left only, leaving the right edge flush next to the avatar column.
                if (null != dividerLayoutParams) {
                    if (position == getCount() - 1) {
                        dividerLayoutParams.leftMargin = 0;
                        dividerLayoutParams.rightMargin = 0;
                    } else {
                        dividerLayoutParams.rightMargin = 0;
                        dividerLayoutParams.leftMargin = DisplayUtils.dpToPx(
                                15.f, context);
                    }
                }

                if (null != timePartLayoutParams) {
                    // Indents the time 65dp so it lines up beside the avatar rather than under it.
                    timePartLayoutParams.leftMargin = DisplayUtils.dpToPx(65.f, context);
                }
                if (podcast.getUser().isTutor()) {
                    holder.tvOfficial.setVisibility(View.VISIBLE);
                } else {
                    holder.tvOfficial.setVisibility(View.GONE);
                }
                // The label text comes from the list's description for this user id. A null or
                // empty description hides it, and data sources that are not an AbstractEntityList
                // never show it.
                if (dataSource instanceof AbstractEntityList) {
                    String desc =
                            ((AbstractEntityList) dataSource).getDesc(podcast.getUser().getId());
                    if (TextUtils.isEmpty(desc)) {
                        holder.tvLabel.setVisibility(View.GONE);
                    } else {
                        holder.tvLabel.setVisibility(View.VISIBLE);
                        holder.tvLabel.setText(desc);
                    }
                } else {
                    holder.tvLabel.setVisibility(View.GONE);
                }
            } else {
                holder.vgAvatar.setVisibility(View.GONE);

                holder.vgInfo.setVisibility(View.GONE);

                // Without user info, inner rows are inset 15dp on both sides and the last row's
                // divider spans the full width.
                if (null != dividerLayoutParams) {
                    if (position == getCount() - 1) {
                        dividerLayoutParams.leftMargin = 0;
                        dividerLayoutParams.rightMargin = 0;
                    } else {
                        dividerLayoutParams.rightMargin = DisplayUtils.dpToPx(
                                15.f, context);
                        dividerLayoutParams.leftMargin = DisplayUtils.dpToPx(
                                15.f, context);
                    }
                }
                if (null != timePartLayoutParams) {
                    timePartLayoutParams.leftMargin = DisplayUtils.dpToPx(
                            15.f, context);
                }
            }

            // Video rows show the title and a cover; the photo grid and audio views are hidden.
            if (podcast.getType() == Podcast.PodcastType.kVideo) {
                holder.vgPodcast.setVisibility(View.VISIBLE);
                holder.vgVideo.setVisibility(View.VISIBLE);
                holder.vgAudio.setVisibility(View.GONE);
                holder.lvPhotos.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(podcast.getTitle());
                final String coverUrl = podcast.getCoverUrl();
                // The URL is stored as a tag and the old image cleared before the async load. The
                // callback draws only if the tag still matches, so a row recycled for another
                // podcast never shows a late, wrong cover.
                holder.imvVideoPhoto.setTag(coverUrl);
                holder.imvVideoPhoto.setImageDrawable(null);
                ServiceLocator.getPushService()
                        .preload(coverUrl, new ImageLoader.LoadListener() {
                            @Override
                            public void onLoaded(boolean succ, Bitmap src) {
                                if (succ && src != null && coverUrl != null
                                        && coverUrl.equals(holder.imvVideoPhoto.getTag())) {
                                    // fixed height of 150dp, width keeps the cover's aspect ratio
                                    int h = DisplayUtils.dpToPx(150, context);
                                    // Example: at density 2, h = 300px, so a 640x360 cover gives w
                                    // = 640*300/360 = 533 (integer division).
                                    int w = src.getWidth() * h / src.getHeight();
                                    holder.imvVideoPhoto.setLayoutParams(
                                            new FrameLayout.LayoutParams(w, h));
                                    holder.imvVideoPhoto.setImageBitmap(src);
                                }
                            }
                        });
            } else if (podcast.getType() == Podcast.PodcastType.kAudio) {
                holder.vgPodcast.setVisibility(View.VISIBLE);
                holder.vgAudio.setVisibility(View.VISIBLE);
                holder.vgVideo.setVisibility(View.GONE);
                holder.lvPhotos.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(podcast.getTitle());
                holder.tvMediaContent.setText(podcast.getText());

                if (podcast.getPictures() != null && podcast.getPictures().size() > 0) {
                    ServiceLocator.getPushService()
                            .display(podcast.getPictures().get(0).getTinyUrl(),
                                    holder.pvImage);
                } else {
                    holder.pvImage.setImageResource(AppResources.MipmapResources.podcast_default_image);
                }
                holder.pvImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the thumbnail forwards to the voice control, so it starts
                        // playback the same way.
                        holder.viewVoicePlay.performClick();
                    }
                });
            } else {
                holder.vgPodcast.setVisibility(View.VISIBLE);
                holder.lvPhotos.setVisibility(View.VISIBLE);
                holder.vgAudio.setVisibility(View.GONE);
                holder.vgVideo.setVisibility(View.GONE);
                if (TextUtils.isEmpty(podcast.getText())) {
                    holder.tvContent.setVisibility(View.GONE);
                } else {
                    holder.tvContent.setVisibility(View.VISIBLE);
                    holder.tvContent.setText(podcast.getText());
                }

                if (podcast.getPictures() != null && !podcast.getPictures().isEmpty()) {
                    holder.vgPodcast.setVisibility(View.VISIBLE);
                    // Passes a left padding value of 90 when the avatar column is shown and 0
                    // otherwise.
                    int paddingLeft = showUserInfo ? 90 : 0;
                    // Picture-book posts give the adapter the play_picture_book drawable and a
                    // callback that opens the podcast's route, if it is non-empty, through Router.
                    // The host context must then be an Activity for the cast. Other types pass 0
                    // and null.
                    holder.lvPhotos.setAdapter(new PodcastPhotoAdapter(context, podcast.getPictures(),
                            paddingLeft, podcast.getType() == Podcast.PodcastType.kPictureBook ?
                            AppResources.DrawableResources.play_picture_book : 0,
                            podcast.getType() == Podcast.PodcastType.kPictureBook ?
                                    new PodcastPhotoAdapter.ClickCallback() {
                                        @Override
                                        public void onClick2() {
                                            String route = podcast.getRoute();
                                            if (route != null && route.length() > 0) {
                                                Router.getInstance().open((Activity) context, route);
                                            }
                                        }
                                    } : null));
                    // a drag over the photo grid counts as a click on the whole item
                    holder.lvPhotos.setOnTouchListener(new View.OnTouchListener() {
                        // The moved flag belongs to this listener; each bind installs a new one.
                        // It is reset on DOWN and CANCEL and set by any MOVE.
                        boolean moved = false;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                moved = false;
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                moved = true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // After a drag, the UP event is consumed and turned into a root
                                // click that opens the detail screen. A plain tap returns false,
                                // so the grid handles it normally.
                                if (moved) {
                                    holder.rootView.performClick();
                                    return true;
                                } else {
                                    return false;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                moved = false;
                            }
                            return false;
                        }
                    });
                } else {
                    holder.vgPodcast.setVisibility(View.GONE);
                }
            }
            // Shown as a relative time built from the creation timestamp.
            holder.tvCreateTime.setText(DateUtils.formatRelativeTime(
                    podcast.getCreateTimeMillis()));
            // A count of zero shows a localized word instead of "0"; the like count below follows
            // the same rule.
            if (podcast.getReplyCount() > 0) {
                holder.tvReplyCount.setText(podcast.getReplyCount() + "");
            } else {
                holder.tvReplyCount.setText(context.getString(AppResources.StringRes.moment_item_comment));
            }
            if (podcast.getLikeCount() > 0) {
                holder.tvLikeCount.setText(podcast.getLikeCount() + "");
            } else {
                holder.tvLikeCount.setText(context.getString(AppResources.StringRes.moment_item_like));
            }
            // Liked posts get the filled icon and yellow text; the rest get the outline icon and
            // grey text.
            if (podcast.isLike()) {
                holder.tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(
                        AppResources.DrawableResources.moment_like, 0, 0, 0
                );
                holder.tvLikeCount.setTextColor(
                        context.getResources().getColor(AppResources.ColorResources.main_yellow)
                );
            } else {
                holder.tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(
                        AppResources.DrawableResources.moment_unlike, 0, 0, 0
                );
                holder.tvLikeCount.setTextColor(
                        context.getResources().getColor(AppResources.ColorResources.text_color_92)
                );
            }
            // The voice control is shown for any type with a non-empty audio URL, not only for
            // audio posts.
            if (!TextUtils.isEmpty(podcast.getAudioUrl())) {
                holder.viewVoicePlay.setVisibility(View.VISIBLE);
                holder.viewVoicePlay.setData(podcast.getAudioUrl());
            } else {
                holder.viewVoicePlay.setVisibility(View.GONE);
            }

            // The podcast's server flag overwrites the shared follow state for this user on each
            // bind. The button's text, colour and background are then taken from that state.
            if (podcast.isFollow()) {
                followManager.markFollowed(podcast.getUser().getId());
            } else {
                followManager.unmarkFollowed(podcast.getUser().getId());
            }

            if (followManager.isFollowed(podcast.getUser().getId())) {
                holder.tvFollow.setText(context.getString(AppResources.StringRes.already_followed));
                holder.tvFollow.setTextColor(
                        context.getResources().getColor(AppResources.ColorResources.text_color_92)
                );
                holder.tvFollow.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector);
            } else {
                holder.tvFollow.setText(context.getString(AppResources.StringRes.favourite));
                holder.tvFollow.setTextColor(
                        context.getResources().getColor(AppResources.ColorResources.main_yellow)
                );
                holder.tvFollow.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_yellow);
            }

            // Notifies itemClickListener, if set, before opening the detail screen for this
            // podcast.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (itemClickListener != null) {
                        itemClickListener.onItemClick();
                    }

                    PodcastDetailActivity.startWithPodcast(context, podcast);
                }
            });

            holder.viewVoicePlay.setOnVoicePlayerActionListener(new VoiceActionListener() {
                @Override
                public void onVoiceAction(UriTagged uriTagged, PlayAction action) {
                    // On start, the play listener is notified, the play count is raised and
                    // reported, a notification is shown, and a kStartPlay event is posted on
                    // EventBus. That event carries the first picture's tiny URL (or "" without
                    // pictures), a formatted title, the control's URI tag and a default image.
                    // Pause and continue refresh the notification; stop cancels it.
                    if (action == PlayAction.kStart) {
                        if (playListener != null) {
                            playListener.onPlay();
                        }
                        podcast.incPlayCount();
                        reportPlayAndRefresh(podcast.getPodcastId());
                        VoiceNotificationController.getInstance().showNotification(podcast.getTitle(), podcast.getUser().getRemarkName(),
                                holder.viewVoicePlay.getUriTag());
                        EnumHolder eventHolder =
                                new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
                        eventHolder.setValue(new VoicePlayer.VoiceMessage(
                                (podcast.getPictures() != null && podcast.getPictures().size() > 0) ?
                                        podcast.getPictures().get(0).getTinyUrl() : "",
                                context.getString(AppResources.StringRes.voice_close_title_podcast, podcast.getTitle()),
                                holder.viewVoicePlay.getUriTag(),
                                AppResources.MipmapResources.podcast_default_image_roune));
                        de.greenrobot.event.EventBus.getDefault().post(eventHolder);
                    } else if (action == PlayAction.kPause) {
                        VoiceNotificationController.getInstance().showNotification(podcast.getTitle(), podcast.getUser().getRemarkName(),
                                holder.viewVoicePlay.getUriTag());
                    } else if (action == PlayAction.kContinue) {
                        VoiceNotificationController.getInstance().showNotification(podcast.getTitle(), podcast.getUser().getRemarkName(),
                                holder.viewVoicePlay.getUriTag());
                    } else if (action == PlayAction.kStop) {
                        VoiceNotificationController.getInstance().cancelNotification();
                    }
                }
            });

            holder.imvPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The event category depends on the host activity. Every tap then raises and
                    // reports the play count and opens the video player with the post's video URL.
                    if (context instanceof MomentsActivity) {
                        EventReporter.reportEvent(context, "FriendCircle", "视频播放");
                    } else if (context instanceof MyPodcastActivity) {
                        EventReporter.reportEvent(context, "MyMoments", "视频播放");
                    } else if (context instanceof ServicerProfileActivity) {
                        EventReporter.reportEvent(context, "teacher_profile", "点击视频播客播放");
                    }
                    podcast.incPlayCount();
                    reportPlayAndRefresh(podcast.getPodcastId());
                    VideoPlayActivity.start(view.getContext(), podcast.getVideoUrl());
                }
            });

            holder.tvLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests the opposite of the current like. The result sets the flag from the
                    // returned value and changes the count by one. Example: not liked with 3 likes
                    // sends true; onResult(true) gives liked with 4. An error shows a toast and
                    // only clears the guard.
                    if (!likeInProgress) {
                        likeInProgress = true;
                        if (context instanceof MomentsActivity) {
                            EventReporter.reportEvent(context, "FriendCircle", "点赞");
                        }
                        LiveApi.likeLive(podcast.getPodcastId(), !podcast.isLike(), new LiveApi.LikeCallback() {
                            @Override
                            public void onError(String error) {
                                likeInProgress = false;
                                ToastUtil.showLongToast(error);
                            }

                            @Override
                            public void onResult(boolean like) {
                                likeInProgress = false;
                                podcast.setLike(like);
                                if (like) {
                                    podcast.incLikeCount();
                                } else {
                                    podcast.decLikeCount();
                                }
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });

            // An empty listener makes this view clickable, so taps on it are consumed here and not
            // handled as a click by its parents.
            holder.vgTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            holder.tvReplyCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick();
                    }
                    if (context instanceof MomentsActivity) {
                        EventReporter.reportEvent(context, "FriendCircle", "点评论");
                    }
                    // Like the root click, but opens the detail screen through startForCommit with
                    // true.
                    PodcastDetailActivity.startForCommit(context, podcast, true);
                }
            });
            // The flag starts hidden. The cached country list is searched for the first entry
            // whose domain equals the user's country; it is shown only if that entry has a
            // non-null URI. The loop stops at the first match either way.
            holder.imvFlag.setVisibility(View.GONE);
            if (null != podcast.getUser() && !TextUtils.isEmpty(podcast.getUser().getCountry())) {
                for (CountryInfo info : ServiceLocator.getCacheStore().getCountries()) {
                    if (info.getDomain().equals(podcast.getUser().getCountry())) {
                        if (null != info.getUri()) {
                            holder.imvFlag.setVisibility(View.VISIBLE);
                            holder.imvFlag.setImageBitmap(info.getUri().getBitmap());
                        }
                        break;
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Read only when a placeholder row's refresh view is tapped.
     */
    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Called before the detail screen opens, from both a row tap and a reply-count tap.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Called only when voice playback starts, not when a video is played.
     */
    public void setPlayListener(OnPlayListener listener) {
        this.playListener = listener;
    }

    /**
     * The follow button cannot be turned off again; rows pick up the change the next time they are
     * bound, for example after notifyDataSetChanged.
     */
    public void enableFollowButton() {
        followEnabled = true;
    }
}
