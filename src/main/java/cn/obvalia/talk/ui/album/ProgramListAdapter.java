/*
 * Adapts a paged data source of programs to list rows, one inflated layout per row with a cached
 * view holder. Each bind sets the row's text, play-count icon and cover for the item's type,
 * resets the voice control and play button, and attaches new listeners that capture that item.
 * Play taps and audio starts bump the item's count at once and report the play; a report that
 * succeeds redraws the list. Row taps open the program's detail page.
 */
package cn.obvalia.talk.ui.album;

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
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.program.ProgramInfo;
import cn.obvalia.talk.program.ProgramInfo.ProgramType;
import cn.obvalia.talk.ui.discover.DiscoverActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.UgcProgramApi;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.voice.VoiceSimpleControlView;

public class ProgramListAdapter extends BaseListAdapter<ProgramInfo> {

    /**
     * When true, only the last row shows its divider; when false, no row does.
     */
    private boolean showLastDivider = false;

    public ProgramListAdapter(Context context, DataSource<? extends ProgramInfo> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is no recycled row: the layout is inflated, every child is
        // looked up once and the holder is kept in the tag. A recycled row reuses its holder.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_program, null);
            holder = new ViewHolder();
            holder.rootView = view.findViewById(R.id.rootView);
            holder.dividerView = view.findViewById(R.id.divider);
            holder.titleView = view.findViewById(R.id.tvTitle);
            holder.albumNameView = view.findViewById(R.id.tvAlbum);
            holder.createTimeView = view.findViewById(R.id.tvCreateTime);
            holder.listenCountView = view.findViewById(R.id.tvListenCount);
            holder.replyCountView = view.findViewById(R.id.tvReplyCount);
            holder.imageView = view.findViewById(R.id.imvImage);
            holder.playButton = view.findViewById(R.id.imvPlay);
            holder.voicePlayView = view.findViewById(R.id.viewVoicePlay);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ProgramInfo item = (ProgramInfo) getItem(position);

        holder.titleView.setText(item.getTitle());

        // An empty subtitle hides the album line; otherwise the line reads as the album label, a
        // bullet and the subtitle.
        if (TextUtils.isEmpty(item.getSubtitle())) {
            holder.albumNameView.setVisibility(View.GONE);
        } else {
            holder.albumNameView.setVisibility(View.VISIBLE);
            holder.albumNameView.setText(context.getString(R.string.album_title) + " • " + item.getSubtitle());
        }

        // Create time is held in seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic.
        holder.createTimeView.setText(TimeFormatter.formatTimeOfDay(item.getCreateTime() * 1000L));
        holder.listenCountView.setText(item.getPlayCountText());
        holder.replyCountView.setText(Integer.toString(item.getReplyCount()));

        String coverImage = item.getShareCover();
        // INVISIBLE keeps the button's space, unlike GONE. Only link and video rows change it to
        // VISIBLE.
        int playVisibility = View.INVISIBLE;

        // Hidden first on every bind, because a recycled row may still show it for an earlier
        // audio item.
        holder.voicePlayView.setVisibility(View.GONE);
        // Link rows get the video icon and a play button. Audio rows get the audio icon and show
        // the voice control only when they have an audio URL. Video rows get the video icon and a
        // play button.
        if (item.getType() == ProgramType.kAudio
                || item.getType() == ProgramType.kLink) {
            if (item.getType() == ProgramType.kLink) {
                playVisibility = View.VISIBLE;
                holder.listenCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_num_podcast_video, 0, 0, 0);
            } else {
                holder.listenCountView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.play_num_podcast, 0, 0, 0);
                if (!TextUtils.isEmpty(item.getAudio())) {
                    holder.voicePlayView.setVisibility(View.VISIBLE);
                    holder.voicePlayView.setData(item.getAudio());
                }
            }
        } else if (item.getType() == ProgramType.kVideo) {
            holder.listenCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_num_podcast_video, 0, 0, 0);
            playVisibility = View.VISIBLE;
        }
        holder.playButton.setVisibility(playVisibility);

        if (TextUtils.isEmpty(coverImage)) {
            holder.imageView.setImageResource(R.mipmap.podcast_default_image);
        } else {
            ServiceLocator.getPushService().display(coverImage, holder.imageView);
        }

        // Image taps go through the play button's listener when the button is shown.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.playButton.getVisibility() == View.VISIBLE) {
                    holder.playButton.performClick();
                }
            }
        });

        // A new listener is set on each bind so it closes over this position's item and holder and
        // not an earlier one. Types other than video and link are counted but open nothing.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local count rises at once. reportPlay reports the play and redraws the
                // list when the report succeeds.
                item.increasePlayCount();
                reportPlay(item.getLid());
                if (item.getType() == ProgramType.kVideo) {
                    VideoPlayActivity.start(context, item.getVideo());
                } else if (item.getType() == ProgramType.kLink) {
                    WebViewActivity.open(context, item.getLink(), false);
                }
            }
        });

        // Start counts and reports the play, shows the notification and posts a start-play message
        // on the default EventBus. Pause and continue show the notification again, and stop
        // cancels it.
        holder.voicePlayView.setOnVoicePlayerActionListener(new VoiceActionListener() {
            @Override
            public void onVoiceAction(UriTagged uriTagged, PlayAction action) {
                if (action == PlayAction.kStart) {
                    item.increasePlayCount();
                    reportPlay(item.getLid());
                    VoiceNotificationController.getInstance().showNotification(item.getTitle(),
                            item.getUser().getName(),
                            holder.voicePlayView.getUriTag());

                    EnumHolder enumHolder = new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
                    // The first picture's tiny URL is used, or an empty string when the item has
                    // no pictures.
                    enumHolder.setValue(new VoicePlayer.VoiceMessage(
                            item.getPictures() != null && item.getPictures().size() > 0 ?
                                    item.getPictures().get(0).getTinyUrl() : "",
                            context.getString(R.string.voice_close_title_program, item.getTitle()),
                            holder.voicePlayView.getUriTag(),
                            R.mipmap.podcast_default_image_roune));

                    de.greenrobot.event.EventBus.getDefault().post(enumHolder);

                } else if (action == PlayAction.kPause) {
                    VoiceNotificationController.getInstance().showNotification(item.getTitle(),
                            item.getUser().getName(),
                            holder.voicePlayView.getUriTag());

                } else if (action == PlayAction.kContinue) {
                    VoiceNotificationController.getInstance().showNotification(item.getTitle(),
                            item.getUser().getName(),
                            holder.voicePlayView.getUriTag());

                } else if (action == PlayAction.kStop) {
                    VoiceNotificationController.getInstance().cancelNotification();
                }

            }
        });

        // Example: with 10 rows, only position 9 shows the divider, and only after
        // setShowLastDivider(true).
        if (position == getCount() - 1 && showLastDivider) {
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The discovery event is logged only when the adapter's context is
                // DiscoverActivity; the detail page opens in every case.
                if (context instanceof DiscoverActivity) {

                    EventReporter.reportEvent(context, "discovery", "点击节目");
                }
                ProgramDetailActivity.start(context, item);
            }
        });

        return view;
    }

    /**
     * On success the callback calls notifyDataSetChanged, which rebinds the rows so the count
     * already bumped locally is shown. On failure nothing happens, and the local count stays
     * bumped.
     */
    private void reportPlay(long programId) {
        UgcProgramApi.playProgram(programId, new UgcProgramApi.ProgramPlayCallback() {
            @Override
            public void onSuccess() {
                notifyDataSetChanged();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Takes effect at the next bind; it does not refresh the rows by itself.
     */
    public void setShowLastDivider(boolean isShow) {
        showLastDivider = isShow;
    }

    /**
     * Kept in each row's tag so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        private View rootView;
        private TextView titleView;
        private TextView albumNameView;
        private TextView createTimeView;
        private TextView listenCountView;
        private TextView replyCountView;
        private ImageView imageView;
        private ImageView playButton;
        private View dividerView;
        private VoiceSimpleControlView voicePlayView;
    }
}
