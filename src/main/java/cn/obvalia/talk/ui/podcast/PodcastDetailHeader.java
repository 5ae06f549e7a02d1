/*
 * Builds and fills the header view of a podcast detail screen: author row, follow button, like and
 * reply counts, a grid of likers, and a body that differs by podcast type (audio player, video
 * poster, or text with photos). The constructor inflates the layout and wires clicks, then
 * bind(Podcast, String) must be called before any click handler runs, because the handlers read
 * the podcast stored by bind. Each body layout sits in a ViewStub that is inflated on the first
 * bind and then reused. Like and follow actions call the server, update the shared Podcast object,
 * and post an EnumHolder with PodcastEvent.kUpdatePodcastList on EventBus so other lists can pick
 * up the change.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.feed.LiveLikeList;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.favourite.PodcastLikersActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.LiveApi;
import cn.obvalia.talk.ui.utils.picture.PodcastPhotoAdapter;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.widget.CopyableTextView;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceControlView;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

public class PodcastDetailHeader implements View.OnClickListener {

    /**
     * Used for inflating, resources and strings; it is cast to Activity when a picture book route
     * is opened, so it must be an Activity in that case.
     */
    private Context context;
    /**
     * Set by each bind call; the click handlers, play counting and server callbacks all read and
     * change this same instance.
     */
    private Podcast podcast;
    private PictureView avatarView;
    private TextView nicknameView;
    private TextView commentCountView;
    private TextView likeCountView;
    private TextView createTimeView;
    private TextView replyCountView;
    private TextView followView;
    private TextView likerCountView;
    private TextView detailView;
    private TextView officialTag;
    private View headerView;
    /**
     * Blocks a second like request while one is pending; it is cleared in both the result and
     * error callbacks.
     */
    private boolean likeInProgress = false;
    private FollowManager followManager;
    private ImageView flagView;
    private GridView likersGrid;
    /**
     * Created once, on the first bind, together with likerList.
     */
    private PodcastLikerAdapter likerAdapter;
    private View commentDivider;
    private View likersLayout;
    private TextView labelView;
    /**
     * Paged list of likers for the first bound podcast, capped at 18 entries; it is refreshed on
     * every bind and after every successful like or unlike.
     */
    private LiveLikeList likerList;

    private ReplyClickListener replyListener;

    //不同类型共用这几个View
    private CopyableTextView contentView;
    private GridViewInScrollView photosGrid;
    private TextView titleView;

    //audio 才有
    private VoiceControlView voiceControl;

    //video 才有
    private ImageView posterView;
    private TextView listenCountView;
    private ImageView playButton;
    private TextView videoLengthView;
    /**
     * Set when the video stub is inflated: screen width minus 30dp, with a 4:3 height.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Callback for a tap on the reply count, so the owning screen can open its reply input.
     */
    public interface ReplyClickListener {

        void onReplyClick();
    }

    public PodcastDetailHeader(Context context) {
        this.context = context;
        // Inflated with a null parent; the owner is expected to add getView() to a list or
        // container itself.
        headerView = LayoutInflater.from(context).inflate(
                R.layout.view_header_podcast_detail,
                null);
        // Lets code holding only the view get back to this header object.
        headerView.setTag(this);
        followManager = ServiceLocator.getSessionStore();
        findViews();
        bindClicks();
    }

    /**
     * Switches the follow button between the grey followed style and the yellow follow style; the
     * caller passes the state read from followManager.
     */
    private void updateFollowButton(boolean isFollowed) {
        if (isFollowed) {
            followView.setText(context.getString(R.string.already_followed));
            followView.setTextColor(context.getResources().getColor(
                    R.color.text_color_92));
            followView.setBackgroundResource(
                    R.drawable.bg_multiline_edit_selector);
        } else {
            followView.setText(context.getString(R.string.favourite));
            followView.setTextColor(context.getResources().getColor(
                    R.color.main_yellow));
            followView.setBackgroundResource(
                    R.drawable.bg_multiline_edit_selector_yellow);
        }
    }

    private void findViews() {
        avatarView = headerView.findViewById(R.id.pvAvatar);
        labelView = headerView.findViewById(R.id.tvLabel);
        officialTag = headerView.findViewById(R.id.tvOfficial);
        nicknameView = headerView.findViewById(R.id.tvNickname);
        createTimeView = headerView.findViewById(R.id.tvCreateTime);
        likeCountView = headerView.findViewById(R.id.tvLikeCount);
        followView = headerView.findViewById(R.id.tvFollow);
        commentCountView = headerView.findViewById(R.id.tvCommentCount);
        replyCountView = headerView.findViewById(R.id.tvReplyCount);
        likerCountView = headerView.findViewById(R.id.tvLikerCount);
        detailView = headerView.findViewById(R.id.tvDetail);
        likersGrid = headerView.findViewById(R.id.gvLikers);
        commentDivider = headerView.findViewById(R.id.commentDivider);
        likersLayout = headerView.findViewById(R.id.vgLikers);
        flagView = headerView.findViewById(R.id.imvFlag);
    }

    /**
     * Bumps the local play count, tells the server about the play, then binds the same podcast
     * again so the shown play count is updated.
     */
    private void countPlay() {
        podcast.incPlayCount();
        if (podcast != null) {
            LiveApi.playLive(podcast.getPodcastId(), null);
        }
        bind(podcast, null);
    }

    /**
     * All these views route to onClick below, which tells them apart by view id.
     */
    private void bindClicks() {
        nicknameView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        followView.setOnClickListener(this);
        likeCountView.setOnClickListener(this);
        detailView.setOnClickListener(this);
        replyCountView.setOnClickListener(this);
    }


    /**
     * Moment (text and pictures) body; the photo grid starts with an empty adapter and bind gives
     * it a new adapter with the podcast's pictures.
     */
    private void inflateMomentContentStub() {
        if (contentView == null) {
            ViewStub viewStub = headerView.findViewById(R.id.vs_header_podcast_detail_moment);
            viewStub.inflate();
            photosGrid = headerView.findViewById(R.id.lvPhotos);
            contentView = headerView.findViewById(R.id.tvContent);
            photosGrid.setAdapter(new PodcastPhotoAdapter(context, null));
        }
    }

    /**
     * Video body: poster, play button, play count and duration.
     */
    private void inflateVideoContentStub() {
        if (contentView == null) {
            ViewStub viewStub = headerView.findViewById(R.id.vs_header_podcast_detail_video);
            viewStub.inflate();

            contentView = headerView.findViewById(R.id.tvContent);
            titleView = headerView.findViewById(R.id.tvTitle);
            listenCountView = headerView.findViewById(R.id.tvListenCount);
            videoLengthView = headerView.findViewById(R.id.tvVideoLength);

            playButton = headerView.findViewById(R.id.imvPlay);
            posterView = headerView.findViewById(R.id.imvVideoPoster);
            // Example: a 1080px wide screen at density 3 gives 1080 - 90 = 990px width and 990 *
            // 480 / 640 = 742px height (integer division).
            videoWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(30, context);
            videoHeight = videoWidth * 480 / 640;
            posterView.setLayoutParams(new FrameLayout.LayoutParams(videoWidth, videoHeight));

            // A play tap counts the play first and then opens the video player with this podcast's
            // video URL.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countPlay();
                    VideoPlayActivity.start(v.getContext(), podcast.getVideoUrl());
                }
            });
        }
    }

    /**
     * Audio body: voice player control plus title, text and photo grid; the listener below keeps
     * the notification and the global player in step with the control.
     */
    private void inflateAudioContentStub() {
        if (contentView == null) {
            ViewStub viewStub = headerView.findViewById(R.id.vs_header_podcast_detail_audio);
            viewStub.inflate();

            voiceControl = headerView.findViewById(R.id.voiceControlView);
            photosGrid = headerView.findViewById(R.id.lvPhotos);
            contentView = headerView.findViewById(R.id.tvContent);
            titleView = headerView.findViewById(R.id.tvTitle);
            photosGrid.setAdapter(new PodcastPhotoAdapter(context, null));

            voiceControl.setOnVoicePlayerActionListener(new VoiceActionListener() {
                @Override
                public void onVoiceAction(UriTagged uriTagged, PlayAction action) {
                    // Only a fresh start counts a play and posts kStartPlay; pause and continue
                    // just refresh the notification, and stop removes it.
                    if (action == PlayAction.kStart) {
                        countPlay();
                        if (BaseApplication.isServicerApp()) {
                            EventReporter.reportEvent(context, "podcast_servicer", "点击播放按钮");
                        } else {
                            EventReporter.reportEvent(context, "podcast_customer", "点击播放按钮");
                        }
                        VoiceNotificationController.getInstance().showNotification(
                                podcast.getTitle(),
                                podcast.getUser().getRemarkName(),
                                voiceControl.getUriTag());
                        // Posted on EventBus so the player side receives what it shows for this
                        // audio: the first picture's tiny URL (or an empty string when there are
                        // no pictures), a close title built from the podcast title, the control's
                        // URI tag and a default image.
                        EnumHolder holder = new EnumHolder(
                                VoicePlayer.PlayerAction.kStartPlay);
                        holder.setValue(new VoicePlayer.VoiceMessage(
                                podcast.getPictures() == null || podcast.getPictures().size() <= 0 ? "" : podcast.getPictures().get(0).getTinyUrl(),
                                context.getString(R.string.voice_close_title_podcast, podcast.getTitle()),
                                voiceControl.getUriTag(), R.mipmap.podcast_default_image_roune));
                        EventBus.getDefault().post(holder);
                    } else if (action == PlayAction.kPause) {
                        VoiceNotificationController.getInstance().showNotification(
                                podcast.getTitle(),
                                podcast.getUser().getRemarkName(),
                                voiceControl.getUriTag());
                    } else if (action == PlayAction.kContinue) {
                        VoiceNotificationController.getInstance().showNotification(
                                podcast.getTitle(),
                                podcast.getUser().getRemarkName(),
                                voiceControl.getUriTag());
                    } else if (action == PlayAction.kStop) {
                        VoiceNotificationController.getInstance().cancelNotification();
                    }
                }
            });
        }
    }

    /**
     * Redraws everything that depends on the like state and count; it is called at the end of bind
     * and after each like or unlike result.
     */
    private void refreshCounts() {
        if (podcast.getLikeCount() > 0) {
            // A positive count shows the number; zero shows the plain like label.
            likeCountView.setText(podcast.getLikeCount()+"");
        } else {
            likeCountView.setText(context.getString(R.string.moment_item_like));
        }

        if (podcast.isLike()) {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.moment_like, 0,
                    0, 0);
            likeCountView.setTextColor(context.getResources().getColor(
                    R.color.main_yellow));
        } else {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.moment_unlike, 0,
                    0, 0);
            likeCountView.setTextColor(context.getResources().getColor(
                    R.color.text_color_92));
        }

        // The likers section is shown only when someone has liked the podcast.
        if (podcast.getLikeCount() > 0) {
            likersLayout.setVisibility(View.VISIBLE);
            likerCountView.setText(context.getString(R.string.moment_liker_count, podcast.getLikeCount()));
        } else {
            likersLayout.setVisibility(View.GONE);
        }

        // The liker grid holds at most 18 entries (see bind), so the link to the full likers
        // screen appears only above that; for example 19 likes shows 18 avatars plus the link.
        if (podcast.getLikeCount() > 18) {
            detailView.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.GONE);
        }
    }

    /**
     * The header view from the constructor; it is the same object for the life of this header.
     */
    public View getView() {
        return headerView;
    }

    /**
     * Fills every part of the header from the podcast; a null podcast leaves the header as it was.
     * The label, when not empty, is shown in grey at 14dp; otherwise the label view is hidden.
     */
    public void bind(Podcast podcast, String label) {
        if (podcast == null) {
            return;
        }

        // The liker list and its adapter are built once, tied to the first podcast's id; later
        // binds only refresh this list.
        if (likerList == null) {
            likerList = new LiveLikeList(podcast.getPodcastId());
            likerList.setLimit(18);
            likerAdapter = new PodcastLikerAdapter(context, likerList);
            likersGrid.setAdapter(likerAdapter);
        }
        likerList.refresh();

        this.podcast = podcast;

        // No follow button on the current user's own podcast, compared by user id.
        if (podcast.getUser().getId() == ServiceLocator.getHttpClient().getUserId()){
            followView.setVisibility(View.GONE);
        } else {
            followView.setVisibility(View.VISIBLE);
        }

        avatarView.setData(podcast.getUser().getAvatarImage());
        officialTag.setVisibility(podcast.getUser().isTutor() ? View.VISIBLE : View.GONE);

        nicknameView.setText(podcast.getUser().getRemarkName());

        if (!TextUtils.isEmpty(label)) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(
                    SpanUtils.setColorAndSize(
                            0, label.length(), label, context.getResources().
                                    getColor(R.color.text_color_92),
                            DisplayUtils.dpToPx(14f, context)));
        } else {
            labelView.setVisibility(View.GONE);
        }

        createTimeView
                .setText(DateUtils.formatRelativeTime(podcast.getCreateTimeMillis()));
        //根据followManager来更新自己关注了谁，刷新的时候这里也强制再来更新一次，保证和本地一致
        if (podcast.isFollow()) {
            followManager.markFollowed(podcast.getUser().getId());
        } else {
            followManager.unmarkFollowed(podcast.getUser().getId());
        }
        updateFollowButton(followManager.isFollowed(podcast
                .getUser().getId()));

        // Hidden by default; it is shown only when the author's country matches a cached country
        // entry that has an image.
        flagView.setVisibility(View.GONE);
        if (podcast.getUser() != null && !TextUtils
                .isEmpty(podcast.getUser().getCountry())) {
            // Linear scan over the cached countries, matched by domain; the first match ends the
            // search even if it has no image.
            for (CountryInfo countryInfo : ServiceLocator.getCacheStore()
                    .getCountries()) {
                if (countryInfo.getDomain().equals(podcast.getUser()
                        .getCountry())) {
                    if (countryInfo.getUri() != null) {
                        flagView.setVisibility(View.VISIBLE);
                        flagView.setImageBitmap(countryInfo.getUri().getBitmap());
                    }
                    break;
                }
            }
        }

        // Audio and video share the text and title views; every other type, picture books
        // included, uses the moment body.
        if (podcast.getType() == Podcast.PodcastType.kAudio || podcast.getType() == Podcast.PodcastType.kVideo) {

            if (podcast.getType() == Podcast.PodcastType.kAudio) {
                inflateAudioContentStub();
                voiceControl.setAudio(podcast.getAudioUrl(), podcast.getAudioLength());
                voiceControl.setPlayCount(podcast.getPlayCount());
                photosGrid.setAdapter(new PodcastPhotoAdapter(context,
                        podcast.getPictures()));
            } else if (podcast.getType() == Podcast.PodcastType.kVideo) {
                inflateVideoContentStub();
                listenCountView.setText("" + podcast.getPlayCount());
                // A zero or negative length leaves the duration empty instead of showing a
                // formatted zero.
                if (podcast.getVideoLength() > 0) {
                    videoLengthView.setText(FormatUtils.formatMinutesSecondsPadded(podcast.getVideoLength()));
                } else {
                    videoLengthView.setText("");
                }

                ServiceLocator.getPushService().display(podcast.getCoverUrl(),
                        posterView);
            }

            contentView.setText(podcast.getText());
            titleView.setText(podcast.getTitle());
        } else {
            inflateMomentContentStub();

            // The text view of a moment is hidden when there is no text, so an empty block takes
            // no space.
            if (TextUtils.isEmpty(podcast.getText())) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(podcast.getText());
            }

            // Picture books get a play overlay drawable and a click callback that opens the
            // podcast's route; for other types both are 0 and null.
            PodcastPhotoAdapter adapter = new PodcastPhotoAdapter(context,
                    podcast.getPictures(), 0, podcast.getType() == Podcast.PodcastType.kPictureBook ?
                    R.drawable.play_picture_book : 0, podcast.getType()
                    == Podcast.PodcastType.kPictureBook ? new PodcastPhotoAdapter.ClickCallback() {
                @Override
                public void onClick2() {
                    String valueName = "podcast_customer";
                    if (BaseApplication.isServicerApp()) {
                        valueName = "podcast_servicer";
                    }
                    EventReporter.reportEvent(context, valueName, "点击绘本作品");
                    String url = podcast.getRoute();
                    // A null or empty route does nothing, apart from the event already reported.
                    if (url != null && url.length() > 0) {
                        Router.getInstance().open((Activity) PodcastDetailHeader.this.context, url);
                    }
                }
            } : null);

            photosGrid.setAdapter(adapter);
        }

        // The divider is shown when there is at least one reply or like; with zero of both it is
        // hidden.
        if (podcast.getReplyCount() >= 1 || podcast.getLikeCount() >= 1) {
            commentDivider.setVisibility(View.VISIBLE);
        } else {
            commentDivider.setVisibility(View.GONE);
        }

        // With no replies the reply counter shows the generic comment label and the comment count
        // line is hidden; otherwise both show the number.
        if (podcast.getReplyCount() < 1) {
            commentCountView.setVisibility(View.GONE);
            replyCountView
                    .setText(context.getString(R.string.moment_item_comment));
        } else {
            commentCountView
                    .setVisibility(View.VISIBLE);
            commentCountView
                    .setText(context
                            .getString(
                                    R.string.my_news_detail_comment_count,
                                    podcast.getReplyCount()));
            replyCountView.setText(Integer.toString(podcast
                    .getReplyCount()));
        }

        // Runs last so the like views, likers section and detail link match the podcast just
        // bound.
        refreshCounts();
    }

    public void setReplyListener(ReplyClickListener replyListener) {
        this.replyListener = replyListener;
    }

    /**
     * Dispatches on view id for all views registered in bindClicks; the profile branch reads
     * podcast without a null check, so it relies on bind having run.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvReplyCount) {
            if (replyListener != null) {
                replyListener.onReplyClick();
            }
        } else if (id == R.id.tvNickname || id == R.id.pvAvatar) {
            ProfileLauncher.launchProfile(context, podcast.getUser());
        } else if (id == R.id.tvDetail) {
            if (podcast != null) {
                PodcastLikersActivity.start(context, podcast.getPodcastId(),
                        podcast.getLikeCount());
            }
        } else if (id == R.id.tvLikeCount) {
            // A tap while a like request is pending is ignored.
            if (!likeInProgress) {
                likeInProgress = true;
                if (BaseApplication.isServicerApp()) {
                    EventReporter.reportEvent(context, "podcast_servicer", "点赞");
                } else {
                    EventReporter.reportEvent(context, "podcast_customer", "点赞");
                }
                if (podcast != null) {
                    // Requests the opposite of the current like state; the callback takes the
                    // server's result as the new state.
                    LiveApi.likeLive(podcast.getPodcastId(), !podcast.isLike(), new LiveApi.LikeCallback() {
                        @Override
                        public void onResult(boolean like) {
                            // On success the count is adjusted by one in the same direction, the
                            // counts and the liker grid are refreshed, and the updated podcast is
                            // posted so lists showing it can update.
                            likeInProgress = false;
                            podcast.setLike(like);
                            if (like) {
                                podcast.incLikeCount();
                            } else {
                                podcast.decLikeCount();
                            }
                            refreshCounts();
                            likerList.refresh();

                            EnumHolder holder = new EnumHolder(
                                    PodcastEvent.kUpdatePodcastList);
                            holder.setValue(podcast);
                            EventBus.getDefault().post(holder);
                        }

                        @Override
                        public void onError(String message) {
                            // On error the like state and count stay as they were, and the server
                            // message is shown.
                            likeInProgress = false;
                            ToastUtil.showLongToast(message);
                        }
                    });
                }
            }
        } else if (id == R.id.tvFollow) {
            if (podcast != null && podcast.getUser() != null) {
                // Read before the request and captured by the callback, which toggles from this
                // value rather than reading the state again.
                final boolean followed = followManager
                        .isFollowed(podcast.getUser().getId());
                followManager.sendFollowRequest(!followed, podcast
                        .getUser().getId(), new FollowManager.FollowCallback() {

                    @Override
                    public void onFollowFailed(long servicerId,
                                               boolean isFollowed,
                                               String reason) {
                        // On failure nothing local changes; only the reason is shown.
                        ToastUtil.showToast(reason);
                    }

                    @Override
                    public void onFollowSuccess(long servicerId,
                                                boolean isFollowed) {
                        // Flips the follow state in followManager and on the podcast, redraws the
                        // button, shows a toast and reports an event that depends on the
                        // direction, then posts the podcast update.
                        if (followed) {
                            followManager.unmarkFollowed(podcast.getUser()
                                    .getId());
                        } else {
                            followManager.markFollowed(podcast.getUser()
                                    .getId());
                        }
                        podcast.setFollow(!followed);
                        updateFollowButton(followManager.isFollowed(podcast
                                .getUser().getId()));
                        if (!followed) {
                            ToastUtil
                                    .showLongToast(context
                                            .getString(R.string.servicer_follow_success));
                            if (BaseApplication.isServicerApp()) {
                                EventReporter.reportEvent(context,
                                        "podcast_servicer", "关注老师");
                            } else {
                                EventReporter.reportEvent(context,
                                        "podcast_customer", "关注老师");
                            }
                        } else {
                            ToastUtil
                                    .showToast(context
                                            .getString(R.string.servicer_unfollow_success));
                            if (BaseApplication.isServicerApp()) {
                                EventReporter.reportEvent(context,
                                        "podcast_servicer", "取消关注老师");
                            } else {
                                EventReporter.reportEvent(context,
                                        "podcast_customer", "取消关注老师");
                            }
                        }
                        EnumHolder holder = new EnumHolder(
                                PodcastEvent.kUpdatePodcastList);
                        holder.setValue(podcast);
                        EventBus.getDefault().post(holder);
                    }
                });
            }
        }
    }
}
