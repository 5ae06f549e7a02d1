/*
 * Builds the header of a program's detail page from one inflated layout and a ProgramInfo. The
 * constructor finds the views, attaches the listeners, sizes the poster and fills the views, and
 * setProgram later swaps the program and refills the same views. Listeners read the program field
 * when they fire, so after setProgram they act on the new program without being attached again.
 * Plays started from the voice control or from the play button both go through onPlayAction, which
 * bumps and reports the count. The sign text shows a short and a long view until a pre-draw pass
 * measures both and decides whether a "more" toggle is offered.
 */
package cn.obvalia.talk.ui.album;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.program.AlbumInfo;
import cn.obvalia.talk.program.ProgramInfo;
import cn.obvalia.talk.program.ProgramInfo.ProgramType;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.UgcProgramApi;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceControlView;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

public class ProgramHeaderView {

    private Context context;
    private View rootView;
    private ProgramInfo program;

    /**
     * Poster size in pixels, computed once in initViews from the screen width at construction
     * time.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    private View videoGroup;
    private View albumGroup;
    private ImageView videoPosterView;
    private ImageView playButton;
    private FrameLayout.LayoutParams posterLayoutParams;
    private ImageView albumImageView;
    private TextView albumNameView;
    private TextView albumPlayCountView;

    private TextView titleView;
    private TextView createTimeView;
    private TextView listenCountView;
    private TextView commentCountView;

    private FrameLayout signGroup;
    private TextView signLongView;
    private TextView signView;
    private TextView moreView;
    /**
     * Set to true by setSignText and cleared when the user opens the long text; while it is true,
     * each pre-draw pass measures both sign views again and collapses to the short one.
     */
    private boolean expanded;
    /**
     * Set by the pre-draw pass when the long text is at least one text size taller than the short
     * text; a tap on the short text opens the long one only while this is true.
     */
    private boolean canExpand;
    private VoiceControlView voiceControlView;

    public ProgramHeaderView(Context context, ProgramInfo program) {
        this.context = context;
        // Inflated with no parent, so the layout root's layout_ attributes are not applied here;
        // the tag lets code that holds only the view get back to this header.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_header_program_detail, null);
        rootView.setTag(this);
        this.program = program;

        // Order matters: bindListeners and updateViews use the views that initViews finds, and
        // setupView applies the poster params that initViews builds.
        initViews();
        bindListeners();

        setupView();
    }

    /**
     * Empty or null text hides the whole group. Otherwise both views are made visible and expanded
     * is set, so the next pre-draw pass can measure both heights before it collapses the text to
     * the short view.
     */
    private void setSignText(String signText) {
        if (TextUtils.isEmpty(signText)) {
            signGroup.setVisibility(View.GONE);
        } else {
            signGroup.setVisibility(View.VISIBLE);

            expanded = true;
            signView.setVisibility(View.VISIBLE);
            signLongView.setVisibility(View.VISIBLE);
            signLongView.setText(signText);
            signView.setText(signText);
        }
    }

    private void initViews() {
        // Width is the screen width less 30dp, and height keeps a 640:480 ratio. Example: a 1080px
        // screen at density 3 gives 1080 - 90 = 990, and 990 * 480 / 640 = 742 after integer
        // division; multiplying first stops 480 / 640 from truncating to zero.
        imageWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dipToPx(30.0f, context);
        imageHeight = imageWidth * 480 / 640;
        posterLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);

        titleView = rootView.findViewById(R.id.tvTitle);
        createTimeView = rootView.findViewById(R.id.tvCreateTime);
        listenCountView = rootView.findViewById(R.id.tvListenCount);
        commentCountView = rootView.findViewById(R.id.tvCommentCount);

        albumNameView = rootView.findViewById(R.id.tvAlbumName);
        albumPlayCountView = rootView.findViewById(R.id.tvAlbumPlayCount);

        signLongView = rootView.findViewById(R.id.tvSignLong);
        signView = rootView.findViewById(R.id.tvSign);
        moreView = rootView.findViewById(R.id.tvMore);
        signGroup = rootView.findViewById(R.id.vgSign);

        voiceControlView = rootView.findViewById(R.id.voiceControlView);

        videoGroup = rootView.findViewById(R.id.vgVideo);
        albumGroup = rootView.findViewById(R.id.vgAlbum);
        videoPosterView = rootView.findViewById(R.id.imvVideoPoster);
        playButton = rootView.findViewById(R.id.imvPlay);
        albumImageView = rootView.findViewById(R.id.imvAlbum);

    }

    private void bindListeners() {
        // Start counts and reports the play, logs an event, shows the notification and posts a
        // start-play message. Pause and continue only show the notification again. Stop cancels
        // it, and any other action is ignored.
        voiceControlView.setOnVoicePlayerActionListener(new VoiceActionListener() {
            @Override
            public void onVoiceAction(UriTagged uriTagged, PlayAction action) {
                if (action == PlayAction.kStart) {
                    // A start counts as a play: onPlayAction bumps the count, reports it and
                    // shows the new count.
                    ProgramHeaderView.this.onPlayAction();
                    // The event is logged under one of two keys, chosen by
                    // BaseApplication.isServicerApp(); the label is the same for both.
                    if (BaseApplication.isServicerApp()) {
                        EventReporter.reportEvent(context, "podcast_servicer",
                                "点击播放按钮");
                    } else {
                        EventReporter.reportEvent(context, "podcast_customer",
                                "点击播放按钮");
                    }

                    VoiceNotificationController.getInstance().showNotification(program.getTitle(),
                            program.getUser().getName(),
                            voiceControlView.getUriTag());

                    EnumHolder holder = new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
                    // The message carries the first picture's tiny URL, or an empty string when
                    // there are no pictures. It also carries a title formatted from the program
                    // title, the control's URI tag and a fallback image resource, and it is posted
                    // on the default EventBus.
                    holder.setValue(new VoicePlayer.VoiceMessage(
                            program.getPictures() != null && program.getPictures().size() > 0 ?
                                    program.getPictures().get(0).getTinyUrl() : "",
                            context.getString(R.string.voice_close_title_podcast, program.getTitle()),
                            voiceControlView.getUriTag(), R.mipmap.podcast_default_image_roune));

                    de.greenrobot.event.EventBus.getDefault().post(holder);

                } else if (action == PlayAction.kPause) {
                    // The notification is shown again with the same title, author name and URI tag
                    // for the paused or resumed audio.
                    VoiceNotificationController.getInstance().showNotification(program.getTitle(),
                            program.getUser().getName(),
                            voiceControlView.getUriTag());

                } else if (action == PlayAction.kContinue) {
                    VoiceNotificationController.getInstance().showNotification(program.getTitle(),
                            program.getUser().getName(),
                            voiceControlView.getUriTag());

                } else if (action == PlayAction.kStop) {
                    VoiceNotificationController.getInstance()
                            .cancelNotification();
                }
            }
        });

        // Every tap is counted whatever the type. Only video opens the player and only link opens
        // the web view; other types are counted but open nothing.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayAction();
                if (program.getType() == ProgramType.kVideo) {
                    VideoPlayActivity.start(v.getContext(), program.getVideo());
                } else if (program.getType() == ProgramType.kLink) {
                    WebViewActivity.open(context, program.getLink(), false);
                }
            }
        });

        // Show the "more" button only if the full text is at least one line taller than the collapsed text
        signGroup.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener runs on every pre-draw of the group but acts only while expanded is
                // true, so it stops collapsing the text once the user has opened it. Returning
                // true lets the frame draw.
                if (expanded) {
                    int longHeight = signLongView.getMeasuredHeight();
                    int height = signView.getMeasuredHeight();

                    signLongView.setVisibility(View.GONE);
                    signView.setVisibility(View.VISIBLE);

                    // Example: with a 42px text size, a short height of 126 and a long height of
                    // 210 differ by 84, so "more" is shown. A one-line text gives equal heights,
                    // and 0 < 42 hides it.
                    if ((longHeight - height) >= signView.getTextSize()) {
                        moreView.setVisibility(View.VISIBLE);
                        canExpand = true;
                    } else {
                        moreView.setVisibility(View.GONE);
                        canExpand = false;
                    }
                }

                return true;
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing expanded keeps the pre-draw pass from collapsing the long text again.
                expanded = false;
                signLongView.setVisibility(View.VISIBLE);
                signView.setVisibility(View.GONE);
                moreView.setVisibility(View.GONE);
            }
        });

        signView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canExpand) {
                    expanded = false;
                    signView.setVisibility(View.GONE);
                    signLongView.setVisibility(View.VISIBLE);
                    moreView.setVisibility(View.GONE);
                }
            }
        });

        signLongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing leaves expanded false, so no new measurement runs. The long view is
                // opened by a tap only through "more" or through the short text, and both need
                // canExpand, so showing "more" here again agrees with the last measurement.
                signView.setVisibility(View.VISIBLE);
                signLongView.setVisibility(View.GONE);
                moreView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupView() {
        titleView.setClickable(false);
        // Applies the 640:480 poster size from initViews before the first fill.
        videoPosterView.setLayoutParams(posterLayoutParams);

        updateViews();
    }

    /**
     * Does nothing for a null program. Each branch sets every view it affects, because this
     * re-runs on the same views after each setProgram.
     */
    private void updateViews() {
        if (null != program) {
            // A zero reply count hides the comment count instead of showing zero.
            if (0 == program.getReplyCount()) {
                commentCountView.setVisibility(View.GONE);
            } else {
                commentCountView.setVisibility(View.VISIBLE);
                String strNewsCount = context.getString(R.string.my_news_detail_comment_count,
                        program.getReplyCount());
                commentCountView.setText(strNewsCount);
            }
            listenCountView.setText(Integer.toString(program.getPlayCount()));
            // Create time is held in seconds; multiplying by 1000L gives milliseconds in long
            // arithmetic.
            createTimeView.setText(TimeFormatter.formatTimeOfDay(program.getCreateTime() * 1000L));
            titleView.setText(program.getTitle());
            setSignText(program.getText());
            // Audio hides the poster group and uses the audio play-count icon; the voice control
            // appears only when an audio URL exists.
            if (program.getType() == ProgramType.kAudio) {
                videoGroup.setVisibility(View.GONE);
                listenCountView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.play_num_podcast, 0, 0, 0);
                if (TextUtils.isEmpty(program.getAudio())) {
                    voiceControlView.setVisibility(View.GONE);
                } else {
                    voiceControlView.setVisibility(View.VISIBLE);
                    voiceControlView.setData(program.getAudio(), program.getAudioLen());
                }
            } else if (program.getType() == ProgramType.kVideo
                    || program.getType() == ProgramType.kLink) {
                listenCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_num_podcast_video, 0, 0, 0);
                voiceControlView.setVisibility(View.GONE);
                videoGroup.setVisibility(View.VISIBLE);
                // Video and link share the poster group and fall back to a default image when
                // there is no share cover.
                String url = program.getShareCover();
                if (TextUtils.isEmpty(url)) {
                    videoPosterView.setImageResource(R.mipmap.podcast_default_image);
                } else {
                    ServiceLocator.getPushService().display(url, videoPosterView);
                }
            } else {
                // Any other type shows neither the poster nor the voice control.
                listenCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_num_podcast_video, 0, 0, 0);
                voiceControlView.setVisibility(View.GONE);
                videoGroup.setVisibility(View.GONE);
            }

            // With an album, the group opens that album's detail page. Without one, the listener
            // is cleared as well as the group hidden, so a header refilled by setProgram keeps no
            // earlier album's click.
            if (program.getAlbumInfo() != null) {
                final AlbumInfo album = program.getAlbumInfo();
                albumGroup.setVisibility(View.VISIBLE);
                albumNameView.setText(album.getTitle());
                albumPlayCountView.setText(context.getString(R.string.program_count, Integer.toString(album.getProgramCount())));
                ServiceLocator.getPushService().display(album.getAvatar(), albumImageView);
                albumGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlbumDetailActivity.start(context, album);
                    }
                });
            } else {
                albumGroup.setOnClickListener(null);
                albumGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bumps the count locally and reports the play without a callback. It then updates the count
     * view so the new count shows at once.
     */
    private void onPlayAction() {
        program.increasePlayCount();
        UgcProgramApi.playProgram(program.getLid(), null);
        listenCountView.setText(Integer.toString(program.getPlayCount()));
    }

    public View getView() {
        return rootView;
    }

    /**
     * Refills the views in place. setSignText sets expanded again, so the sign text is measured
     * afresh on the next pre-draw.
     */
    public void setProgram(ProgramInfo program) {
        this.program = program;
        updateViews();
    }
}
