/*
 * Binds one rating to a reusable list row. The constructor inflates the row, stores this holder as
 * its tag and wires the click handlers once. bind then fills the row for each rating and sets
 * ratingData, which every handler reads. The reply is shown through a short view and a full view:
 * showSign makes both visible, and a pre-draw listener compares their heights to decide whether a
 * "view all" link appears. A recording, when present, drives a play count, a small playback
 * controller, a notification, a server play report and an EventBus start event.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.Comment;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.ClassCourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;
import cn.obvalia.talk.ui.widget.AvatarView;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.voice.VoicePlayView;
import cn.obvalia.talk.ui.widget.voice.VoicePlayViewSmallController;
import cn.cydevex.EnumHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价列表的holder
 */
public class RatingItemHolder {
    private AvatarView avatarView;
    private TextView nicknameView;
    private TextView callInfoView;
    private TextView createTimeView;

    private View teacherLayout;
    private TextView teacherNameView;
    private TextView commentView;

    private VoicePlayView voicePlayView;
    private VoicePlayViewSmallController voicePlaySmallController;
    private RelativeLayout signLayout;
    private TextView signView;
    private TextView signLongView;
    private TextView moreView;
    /**
     * True from showSign until the reply is expanded; while true, each pre-draw pass collapses the
     * reply to its short view.
     */
    private boolean signExpanded;
    /**
     * Set by the pre-draw pass when the full reply is at least one text size taller than the short
     * one; tapping the short view expands it only when this is true.
     */
    private boolean canExpand;

    private View itemView;
    private Context context;
    private Comment ratingData;

    /**
     * Category and label sent with reply-expand events; each bind replaces them.
     */
    private String trackCategory = "";
    private String trackLabel = "";

    public RatingItemHolder(Context context) {
        this.context = context;
        itemView = LayoutInflater.from(context).inflate(R.layout.view_item_rating, null);
        itemView.setTag(this);
        initViews();
        bindListeners();
    }

    /**
     * 上报录音播放
     *
     * @param id 房间 id
     */
    private void playRecordAudio(long id) {
        // Sends the room id and a fixed from value to the play-report endpoint. The request is
        // tagged with this holder and has no callback, so its reply is not read here.
        JSONObject data = new JSONObject();
        try {
            data.put("roomid", id);
            data.put("from", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(this, "/rtcrecord/audioplay", data, null);
    }

    private void showSign(String text) {
        // Setting the flag and showing both views lets the next pre-draw pass measure both texts
        // before the full one is hidden.
        signExpanded = true;
        signView.setVisibility(View.VISIBLE);
        signLongView.setVisibility(View.VISIBLE);
        signLongView.setText(text);
        signView.setText(text);
    }

    private void initViews() {
        avatarView = itemView.findViewById(R.id.pvAvatar);
        nicknameView = itemView.findViewById(R.id.tvNickname);
        callInfoView = itemView.findViewById(R.id.tvCallInfo);
        createTimeView = itemView.findViewById(R.id.tvCreateTime);
        teacherNameView = itemView.findViewById(R.id.tvTeacher);
        teacherLayout = itemView.findViewById(R.id.vgTeacher);
        commentView = itemView.findViewById(R.id.tvComment);
        voicePlayView = itemView.findViewById(R.id.viewVoicePlay);
        voicePlaySmallController = itemView.findViewById(R.id.voiceVoicePlayViewController);
        signView = itemView.findViewById(R.id.tvSign);
        signLongView = itemView.findViewById(R.id.tvSignLong);
        signLayout = itemView.findViewById(R.id.vgSign);
        moreView = itemView.findViewById(R.id.tvMore);
    }

    private void bindListeners() {
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handlers read ratingData, so bind must run before the row can be tapped.
                ProfileLauncher.launchProfile(context, ratingData.getPoster());
            }
        });
        teacherNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged only when the row is hosted by the class course detail
                // screen.
                if (context instanceof ClassCourseDetailActivity) {
                    EventReporter.reportEvent(context, "Mini_Class", "评价中上课老师点击");
                }

                ProfileLauncher.launchProfileAsServicer(context, ratingData.getReceiver());
            }
        });

        // Runs before drawing and returns true, so drawing always goes ahead. For example, a short
        // view of 60 px, a full view of 120 px and a text size of 40 px give a difference of 60,
        // which is at least 40, so the link is shown.
        signLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (signExpanded) {
                    int measureLongSign = signLongView.getMeasuredHeight();
                    int measureSign = signView.getMeasuredHeight();
                    signLongView.setVisibility(View.GONE);
                    signView.setVisibility(View.VISIBLE);
                    if (measureLongSign - measureSign >= signView.getTextSize()) {
                        moreView.setVisibility(View.VISIBLE);
                        moreView.setText(context.getString(R.string.view_all));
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
                // Clearing the flag stops the pre-draw pass from collapsing the reply again.
                signExpanded = false;
                signLongView.setVisibility(View.VISIBLE);
                signView.setVisibility(View.GONE);
                moreView.setVisibility(View.GONE);
                EventReporter.reportEvent(context, trackCategory, trackLabel);
            }
        });

        signView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canExpand) {
                    signExpanded = false;
                    signView.setVisibility(View.GONE);
                    signLongView.setVisibility(View.VISIBLE);
                    moreView.setVisibility(View.GONE);
                    EventReporter.reportEvent(context, trackCategory, trackLabel);
                }
            }
        });

        signLongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses back to the short view with the link. The flag stays false, so the
                // pre-draw pass does not recompute this state.
                signView.setVisibility(View.VISIBLE);
                signLongView.setVisibility(View.GONE);
                moreView.setVisibility(View.VISIBLE);
                moreView.setText(context.getString(R.string.view_all));
            }
        });
    }

    public View getView() {
        return itemView;
    }

    public void bind(Comment item, boolean showTeacherInfo, String trackCategory, String trackLabel) {
        ratingData = item;
        this.trackCategory = trackCategory;
        this.trackLabel = trackLabel;

        // Held in a final local so the play listener can use the receiver.
        final GroupMember subject = ratingData.getReceiver();

        avatarView.setData(item.getPoster());
        nicknameView.setText(item.getPoster().getRemarkName());

        // Rows are reused, so the icon is explicitly removed for non-sign-group ratings.
        if (item.isSignGroup()) {
            nicknameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip, 0);
        } else {
            nicknameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // A non-empty unused text takes the place of the formatted call duration.
        if (TextUtils.isEmpty(item.getUnusedText())) {
            callInfoView.setText(FormatUtils.formatMinutesSeconds(item.getCallDuration()));
        } else {
            callInfoView.setText(item.getUnusedText());
        }
        createTimeView.setText(TimeFormatter.formatTimeOfDay(item.getTime()));
        if (!TextUtils.isEmpty(item.getText())) {
            commentView.setVisibility(View.VISIBLE);
            commentView.setText(item.getText());
        } else {
            // The text is cleared as well as hidden, so a reused row keeps no earlier comment.
            commentView.setVisibility(View.GONE);
            commentView.setText("");
        }

        if (!TextUtils.isEmpty(item.getReplyContent())) {
            signLayout.setVisibility(View.VISIBLE);
            // The reply wording differs when the receiver's id equals the logged-in user id.
            if (item.getReceiver().getId() == ServiceLocator.getHttpClient().getUserId()) {
                showSign(context.getString(R.string.orders_record_comment_content, item.getReplyContent()));
            } else {
                showSign(context.getString(R.string.orders_record_comment_content2, item.getReplyContent()));
            }
        } else {
            signLayout.setVisibility(View.GONE);
            // An empty reply still goes through showSign, so both texts are emptied and the
            // pre-draw pass runs again.
            showSign("");
        }

        // Hidden first for reuse; it reappears only on a start action or when this view is already
        // playing.
        voicePlaySmallController.setVisibility(View.GONE);
        if (TextUtils.isEmpty(item.getAudio())) {
            voicePlayView.setVisibility(View.GONE);
        } else {
            // The recording label follows the system language.
            voicePlayView.setVoice(item.getAudio(), DisplayUtils.isChinese() ? "上课录音" : "Recording");
            voicePlayView.setVisibility(View.VISIBLE);
            voicePlayView.setPlayTimes(ratingData.getCnPlay());
            voicePlayView.setOnVoicePlayerActionListener(new VoiceActionListener() {
                @Override
                public void onVoiceAction(UriTagged uriTagged, PlayAction action) {
                    // A start action logs the event, shows the small controller and sends the play
                    // report. It also shows the notification and posts a start-play message
                    // carrying the receiver's avatar, a title and the voice tag.
                    if (action == PlayAction.kStart) {
                        Logger.info("评价列表上报友盟事件 + start");
                        EventReporter.reportEvent(context, "teacher_profile", "点击_陪练录音节选");

                        // The play count is raised and redrawn here at once.
                        ratingData.incrementCnPlay();
                        voicePlayView.setPlayTimes(ratingData.getCnPlay());

                        voicePlaySmallController.setVisibility(View.VISIBLE);
                        voicePlaySmallController.setData(uriTagged.getUriTag());

                        playRecordAudio(ratingData.getRoomId());

                        VoiceNotificationController.getInstance().showNotification(
                                context.getString(R.string.voice_notify_teacher_record),
                                subject.getRemarkName(), voicePlayView.getUriTag());

                        EnumHolder playEvent = new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
                        playEvent.setValue(new VoicePlayer.VoiceMessage(
                                        subject.getAvatar(),
                                        context.getString(R.string.voice_close_title_teacher, subject.getName()),
                                        voicePlayView.getUriTag(),
                                        0)
                        );

                        de.greenrobot.event.EventBus.getDefault().post(playEvent);
                    } else if (action == PlayAction.kPause) {
                        VoiceNotificationController.getInstance().showNotification(
                                context.getString(R.string.voice_notify_teacher_record),
                                subject.getRemarkName(), voicePlayView.getUriTag());
                    } else if (action == PlayAction.kContinue) {
                        VoiceNotificationController.getInstance().showNotification(
                                context.getString(R.string.voice_notify_teacher_record),
                                subject.getRemarkName(), voicePlayView.getUriTag());
                    } else if (action == PlayAction.kStop) {
                        // Stopping hides the small controller and removes the notification.
                        voicePlaySmallController.setVisibility(View.GONE);
                        VoiceNotificationController.getInstance().cancelNotification();
                    }
                }
            });

            // 解决 item Holder 循环使用后 SmallView 错位情况
            if (voicePlayView.isPlaying()) {
                voicePlaySmallController.setVisibility(View.VISIBLE);
                voicePlaySmallController.setData(item.getAudio());
            }
        }
        // The teacher row shows the receiver's remark name only when the caller asks for it.
        if (showTeacherInfo) {
            teacherLayout.setVisibility(View.VISIBLE);
            teacherNameView.setText(ratingData.getReceiver().getRemarkName());
        } else {
            teacherLayout.setVisibility(View.GONE);
        }
    }
}
