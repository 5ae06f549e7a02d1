/*
 * Binds paged Podcast items into list rows, reusing inflated rows through a view holder kept as
 * each row's tag. getItemView fills the text, avatar, picture and divider for the item, then wires
 * the clicks: a row tap opens the detail screen, and an image tap is forwarded to either the video
 * play button or the voice control, depending on the podcast type. Starting voice or video
 * playback raises the item's in-memory play count and reports the play through
 * recordPlayAndRefresh, which redraws the list once the report succeeds. Voice actions also show
 * or cancel the playback notification, and a voice start posts a start-play event on the default
 * EventBus.
 */
package cn.obvalia.talk.ui.podcast;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.LiveApi;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.voice.VoiceSimpleControlView;
import de.greenrobot.event.EventBus;

public class PodcastListAdapter extends BaseListAdapter<Podcast> {
    private boolean showAvatar;
    private boolean showLastDivider;
    private OnPodcastClickListener podcastClickListener;
    private OnVoicePlayStartListener voicePlayStartListener;

    public PodcastListAdapter(Context context, DataSource<? extends Podcast> dataSource,
                              boolean showAvatar) {
        super(context, dataSource);
        this.showAvatar = showAvatar;
        // The last-row divider starts out matching showAvatar; setShowLastDivider can change it
        // later.
        showLastDivider = showAvatar;
    }

    /**
     * Reports one play of the given podcast id. On success notifyDataSetChanged re-binds the
     * visible rows so they show the raised play count. On failure nothing happens, and the local
     * count keeps its increment.
     */
    private void recordPlayAndRefresh(long podcastId){
        LiveApi.playLive(podcastId, new LiveApi.LiveCallback() {
            @Override
            public void onSuccess() {
                notifyDataSetChanged();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup viewGroup) {
        final PodcastViewHolder viewHolder;
        // A null view means there is no recycled row, so the layout is inflated and every child
        // lookup is cached once in a new holder stored as the tag. A recycled row skips the
        // lookups and reuses its holder.
        if (null == view) {
            viewHolder = new PodcastViewHolder();
            view = LayoutInflater.from(context).inflate(AppResources.LayoutResources
                    .view_item_my_podcast, null);
            viewHolder.rootView = view.findViewById(AppResources.IdResources.rootView);
            viewHolder.tvTitle = view.findViewById(AppResources.IdResources.tvTitle);
            viewHolder.tvContent = view.findViewById(AppResources.IdResources.tvContent);
            viewHolder.tvCreateTime = view.findViewById(AppResources.IdResources.tvCreateTime);
            viewHolder.tvReplyCount = view.findViewById(AppResources.IdResources.tvReplyCount);
            viewHolder.tvListenTime = view.findViewById(AppResources.IdResources.tvListenTime);
            viewHolder.divider = view.findViewById(AppResources.IdResources.divider2);
            viewHolder.pvImage = view.findViewById(AppResources.IdResources.pvImage);
            viewHolder.pvAvatar = view.findViewById(AppResources.IdResources.pvAvatar);
            viewHolder.voiceControlView = (VoiceSimpleControlView)view.
                    findViewById(AppResources.IdResources.viewVoicePlay);
            viewHolder.imvPlay = view.findViewById(AppResources.IdResources.imvPlay);
            view.setTag(viewHolder);
        } else {
            viewHolder = (PodcastViewHolder) view.getTag();
        }
        final Podcast podcast = dataSource.getItem(position);

        // Only the final row shows the divider, and only when enabled; with 5 items that is
        // position 4. The else branch matters because a recycled row may still be visible from an
        // earlier binding.
        if (showLastDivider && position == getCount() - 1) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }

        // The avatar listener is set again on every bind, so a recycled row opens the profile of
        // the podcast it now shows.
        if (showAvatar) {
            viewHolder.pvAvatar.setVisibility(View.VISIBLE);
            viewHolder.pvAvatar.setData(podcast.getUser().getAvatarImage());
            viewHolder.pvAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileLauncher.launchProfile(context, podcast.getUser());
                }
            });
        } else {
            viewHolder.pvAvatar.setVisibility(View.GONE);
        }

        viewHolder.tvTitle.setText(podcast.getTitle());
        viewHolder.tvContent.setText(podcast.getText());
        viewHolder.tvCreateTime.setText(DateUtils.formatRelativeTime(podcast.getCreateTimeMillis()));
        // Concatenating with an empty string makes a String, so the text overload of setText is
        // used rather than one taking a number.
        viewHolder.tvReplyCount.setText("" + podcast.getReplyCount());
        viewHolder.tvListenTime.setText("" + podcast.getPlayCount());

        // TextUtils.isEmpty treats both null and "" as empty, so the voice control appears only
        // when there is an actual audio URL.
        if (!TextUtils.isEmpty(podcast.getAudioUrl())) {
            viewHolder.voiceControlView.setVisibility(View.VISIBLE);
            viewHolder.voiceControlView.setData(podcast.getAudioUrl());
        } else {
            viewHolder.voiceControlView.setVisibility(View.GONE);
        }
        // The optional listener is told first, then the detail screen opens for this row's
        // podcast.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (podcastClickListener != null) {
                    podcastClickListener.onPodcastClick();
                }
                PodcastDetailActivity.startWithPodcast(context, podcast);
            }
        });

        // Video items get the video-style count icon and their cover image, with a default shown
        // if it cannot load. Tapping the image acts as a tap on the play button.
        if (podcast.getType() ==
                Podcast.PodcastType.kVideo) {
            viewHolder.tvListenTime.setCompoundDrawablesWithIntrinsicBounds(AppResources.DrawableResources
                    .play_num_podcast_video, 0, 0, 0);
            ServiceLocator.getPushService().displayWithDefault(podcast.getCoverUrl()
                    , viewHolder.pvImage,
                    AppResources.ImageResources.podcast_default_image);
            viewHolder.pvImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.imvPlay.performClick();
                }
            });
        } else {
            viewHolder.tvListenTime.setCompoundDrawablesWithIntrinsicBounds(AppResources.ImageResources
                    .play_num_podcast, 0, 0, 0);
            // Non-video items show the tiny version of their first picture, or the default image
            // when the picture list is null or empty.
            if (podcast.getPictures() != null && podcast.getPictures().size() > 0) {

                ServiceLocator.getPushService().display(podcast.getPictures().get(0).getTinyUrl(),
                        viewHolder.pvImage);
            } else {
                viewHolder.pvImage.setImageResource(AppResources.ImageResources.podcast_default_image);
            }
            // For non-video items, tapping the image acts as a tap on the voice control.
            viewHolder.pvImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.voiceControlView.performClick();
                }
            });
        }

        // The voice listener is replaced on each bind, so a recycled control always reports
        // actions for the podcast currently bound to it.
        viewHolder.voiceControlView.setOnVoicePlayerActionListener(new VoiceActionListener() {
            @Override
            public void onVoiceAction(UriTagged uriTagged, PlayAction action) {
                // A start informs the optional listener, bumps and reports the play count, shows
                // the notification, and then posts a start-play event. That event carries the
                // first picture's tiny URL, or "" when there are no pictures, plus the formatted
                // title, the control's URI tag and a fallback image.
                if (action == PlayAction.kStart) {
                    if (voicePlayStartListener != null) {
                        voicePlayStartListener.onVoicePlayStart();
                    }
                    podcast.incPlayCount();
                    recordPlayAndRefresh(podcast.getPodcastId());
                    VoiceNotificationController.getInstance().showNotification(podcast.getTitle(), podcast.getUser().getAvatar(), viewHolder.voiceControlView.getUriTag());
                    EnumHolder event = new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
                    event.setValue(new VoicePlayer.VoiceMessage((podcast.getPictures() != null && podcast.getPictures().size() > 0) ? podcast.getPictures().get(0).getTinyUrl() : "",
                            context.getString(AppResources.StringRes.voice_close_title_podcast, podcast.getTitle()),
                            viewHolder.voiceControlView.getUriTag(),
                            AppResources.ImageResources.podcast_default_image_roune));
                    // broadcast the start-play event on the shared bus
                    EventBus.getDefault().post(event);
                } else if (action == PlayAction.kPause) {
                    // Pause and continue both re-show the notification with the same title, avatar
                    // and URI tag, so its content stays in step with the current podcast.
                    VoiceNotificationController.getInstance().showNotification(podcast.getTitle(), podcast.getUser().getAvatar(), viewHolder.voiceControlView.getUriTag());
                } else if (action == PlayAction.kContinue) {
                    VoiceNotificationController.getInstance().showNotification(podcast.getTitle(), podcast.getUser().getAvatar(), viewHolder.voiceControlView.getUriTag());
                } else if (action == PlayAction.kStop) {
                    // Stopping removes the playback notification.
                    VoiceNotificationController.getInstance().cancelNotification();
                }
            }
        });

        // INVISIBLE rather than GONE keeps the play button's space in the layout for non-video
        // rows.
        if (podcast.getType() ==
                Podcast.PodcastType.kVideo) {
            viewHolder.imvPlay.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imvPlay.setVisibility(View.INVISIBLE);
        }

        // The play button counts and reports a play before launching the video player with this
        // podcast's video URL. It uses the clicked view's context.
        viewHolder.imvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                podcast.incPlayCount();
                recordPlayAndRefresh(podcast.getPodcastId());
                VideoPlayActivity.start(v.getContext(), podcast.getVideoUrl());
            }
        });

        return view;
    }

    public void setOnPodcastClickListener(OnPodcastClickListener podcastClickListener) {
        this.podcastClickListener = podcastClickListener;
    }

    /**
     * Caches one row's child views so findViewById runs only when a row is first inflated.
     */
    class PodcastViewHolder {
        public TextView tvTitle;
        public TextView tvContent;
        public TextView tvCreateTime;
        public TextView tvReplyCount;
        public TextView tvListenTime;
        public PictureView pvImage;
        public PictureView pvAvatar;
        public View rootView;
        public View divider;
        public VoiceSimpleControlView voiceControlView;
        public ImageView imvPlay;
    }

    /**
     * Takes effect on the next bind, for example after notifyDataSetChanged.
     */
    public void setShowLastDivider(boolean showLastDivider) {
        this.showLastDivider = showLastDivider;
    }

    public interface OnPodcastClickListener {
        void onPodcastClick();
    }

    public interface OnVoicePlayStartListener {
        void onVoicePlayStart();
    }
}
