/*
 * Builds and fills one row of a lesson-order list from a LessonOrder and handles every tap inside
 * that row. The constructor inflates the layout, looks up the child views and attaches listeners;
 * setOrder must then be called before any click, because the click handlers and server calls all
 * read the stored order. setOrder picks what to show from the order's fields and from whether
 * BaseApplication reports the servicer app, switching between the recording player, the evaluation
 * report, homework, remark and comment sections. Clicks open other screens, send server requests
 * through ApiClient, or post EnumHolder events on the EventBus for playback and deletion. The
 * remark text uses a pre-draw listener and two text views, one short and one full, to add a "view
 * all" toggle when it runs past one line.
 */
package cn.obvalia.talk.ui.my.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.call.PlayBackActivity;
import cn.obvalia.talk.ui.my.order.kt.OnTagSelectListener;
import cn.obvalia.talk.ui.my.order.kt.ServicerOrderActivity;
import cn.obvalia.talk.ui.mycourse.MyCourseActivity;
import cn.obvalia.talk.ui.rating.AdviceActivity;
import cn.obvalia.talk.ui.rating.RatingActivity;
import cn.obvalia.talk.ui.rating.ReplyActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.CoursewareApi;
import cn.obvalia.talk.ui.utils.api.OrderApi;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.AvatarView;
import cn.obvalia.talk.ui.widget.BadgeStarView;
import cn.obvalia.talk.ui.widget.CopyableTextView;
import cn.obvalia.talk.ui.widget.OrderButtonView;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoiceOrderView;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import com.alvevel.reading.book.model.Book;
import com.alvevel.reading.product.ui.pages.PictureBookPagesActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemView implements View.OnClickListener {
    /**
     * Page name and tag recorded as an analytics event when the commit button is tapped outside
     * MyCourseActivity; nothing is reported if sourcePage is empty.
     */
    protected String sourcePage = "";
    protected String sourceTag = "";
    private View rootView;
    private AvatarView avatarView;
    private TextView officialText;
    private TextView nicknameText;
    private TextView courseNameText;
    private TextView lessonNameText;
    private TextView createTimeText;
    private TextView teacherAdviceText;
    private TextView durationText;
    private BadgeStarView starView;
    private TextView replyToText;
    private TextView replyToCommentText;
    private TextView commentText;
    private BadgeStarView homeworkStarView;
    private TextView commitTitleText;
    private Button commitButton;
    private Button remarkButton;
    private VoiceOrderView voicePlayView;
    private OrderButtonView orderButtonView;
    /**
     * The order most recently passed to setOrder; every click handler and server callback reads
     * it, so it is null until setOrder runs.
     */
    private LessonOrder order;
    private ImageView moreImageView;
    private TextView replyCommentText;
    /**
     * Created only when the context is an Activity; the share menu action returns early while this
     * is null.
     */
    private ShareSheet shareHelper;
    private Context context;
    private OnTagSelectListener itemListener;
    private View dividerView;
    private View mediaContainer;
    private TextView signText;
    private CopyableTextView signLongText;
    private FrameLayout signContainer;
    private TextView moreText;
    /**
     * While true, the pre-draw listener measures the two remark views and collapses the display to
     * the short one; it is set by showSignText and cleared once the user expands the text.
     */
    private boolean signExpanded;
    /**
     * Result of the last measurement: true when the full remark is at least one text size taller
     * than the short view, which makes the short view tappable to expand.
     */
    private boolean signOverflowing;
    private View remarkContainer;
    private View replyContainer;
    private View scoreContainer;
    private View commentContainer;
    private View reporterContainer;
    private TextView reporterTitleText;
    private TextView treatReporterText;
    private View starsContainer;
    //using homework control container
    private View homeworkContainer;
    private View checkHomeworkButton;
    private View doHomeworkButton;
    private View checkHomeworkContainer;
    private CheckBox homeworkTreatCheckBox;
    private View treatReporterContainer;
    private View remarkTextContainer;

    /**
     * Builds the row without binding data; the caller keeps the returned object and passes each
     * order to setOrder.
     */
    public OrderItemView(Context context, String sourcePage, String sourceTag) {
        this.context = context;
        // Inflating with a null parent gives a detached view whose size and position are set by
        // whatever list or container adds it.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_item_order, null);
        // Tagging the root view with this holder lets code that only has the View get the
        // OrderItemView back, for example when a list reuses rows.
        rootView.setTag(this);
        this.sourcePage = sourcePage;
        this.sourceTag = sourceTag;
        // The share helper needs an Activity, so with any other context sharing is not available
        // from this row.
        if (context instanceof Activity) {
            shareHelper = new ShareSheet((Activity) context, ShareSheet.ShareType.kMusic);
        }

        bindViews();

        bindListeners();
        // The order button starts hidden; setOrder makes it visible only for orders that have a
        // recording plus a video or courseware.
        orderButtonView.setVisibility(View.GONE);
    }

    /**
     * Tells the server that the recording of a room was played; the callback is null, so the
     * result is neither checked nor shown.
     */
    private void reportAudioPlay(long roomId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("roomid", roomId);
            jsonObject.put("from", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posting with this object as tag ties the request to this row instance.
        ApiClient.postWithTag(this, "/rtcrecord/audioplay",
                jsonObject, null);
    }

    /**
     * Shows the remark in both text views and raises the measuring flag, so the next pre-draw pass
     * compares their heights and decides whether the "view all" link is needed.
     */
    private void showSignText(String text) {
        signExpanded = true;

        // Both views must be visible so that layout gives each a real measured height before the
        // pre-draw listener reads them.
        signText.setVisibility(View.VISIBLE);
        signLongText.setVisibility(View.VISIBLE);

        signLongText.setText(text);
        signText.setText(text);
    }

    /**
     * Looks up every child view once; the fields are then reused on each setOrder call, so the
     * layout must contain all of these ids.
     */
    private void bindViews() {
        avatarView = rootView.findViewById(R.id.pvAvatar);
        officialText = rootView.findViewById(R.id.tvOfficial);
        courseNameText = rootView.findViewById(R.id.tvCourseName);
        nicknameText = rootView.findViewById(R.id.tvNickname);
        lessonNameText = rootView.findViewById(R.id.tvLessonName);
        createTimeText = rootView.findViewById(R.id.tvCreateTime);
        reporterTitleText = rootView.findViewById(R.id.tvReporterTitle);
        treatReporterText = rootView.findViewById(R.id.tvTreatReporter);
        replyCommentText = rootView.findViewById(R.id.tvReply);
        teacherAdviceText = rootView.findViewById(R.id.tvTeacherAdvice);
        remarkButton = rootView.findViewById(R.id.btnRemark);
        commitButton = rootView.findViewById(R.id.btnCommit);
        remarkTextContainer = rootView.findViewById(R.id.vgRemarkText);

        doHomeworkButton = rootView.findViewById(R.id.btnDoHomework);
        checkHomeworkButton = rootView.findViewById(R.id.btnCheckHomework);
        checkHomeworkContainer = rootView.findViewById(R.id.vgCheckHomeWork);
        reporterContainer = rootView.findViewById(R.id.vgReporter);
        treatReporterContainer = rootView.findViewById(R.id.vgTreatReporter);
        homeworkTreatCheckBox = rootView.findViewById(R.id.cbHomeworkTreat);
        commentContainer = rootView.findViewById(R.id.vgComment);
        homeworkContainer = rootView.findViewById(R.id.vgHomeWork);
        starsContainer = rootView.findViewById(R.id.vgStars);
        replyContainer = rootView.findViewById(R.id.vgReply);
        remarkContainer = rootView.findViewById(R.id.vgRemark);
        scoreContainer = rootView.findViewById(R.id.vgScore);

        commentText = rootView.findViewById(R.id.tvComment);
        commitTitleText = rootView.findViewById(R.id.tvCommitTitle2);
        replyToText = rootView.findViewById(R.id.tvReplyTo);
        replyToCommentText = rootView.findViewById(R.id.tvReplyToComment);
        starView = rootView.findViewById(R.id.vgStarList);
        homeworkStarView = rootView.findViewById(R.id.bsHomeworkStars);

        durationText = rootView.findViewById(R.id.tvDuration);
        voicePlayView = rootView.findViewById(R.id.viewVoicePlay);
        orderButtonView = rootView.findViewById(R.id.viewOrderButton);
        moreImageView = rootView.findViewById(R.id.imvMore);
        dividerView = rootView.findViewById(R.id.viewDivider);
        mediaContainer = rootView.findViewById(R.id.vgMediaContainer);
        signText = rootView.findViewById(R.id.tvSign);
        signLongText = rootView.findViewById(R.id.tvSignLong);
        signContainer = rootView.findViewById(R.id.vgSign);
        moreText = rootView.findViewById(R.id.tvMore);

        // Animation is switched off so stars show their final state at once each time a row is
        // bound.
        starView.setAnimated(false);
        homeworkStarView.setAnimated(false);
        // The homework star view is always set to five stars here and is not changed in setOrder.
        homeworkStarView.setStars(5);
    }

    /**
     * Asks the server to show or hide this order's recording on the teacher's profile and records
     * an analytics event for the choice.
     */
    private void setRecordShown(final boolean shown) {
        if (shown) {
            EventReporter.reportEvent(context, "order_list", "点击\"在老师详情展示\"");
        } else {
            EventReporter.reportEvent(context, "order_list", "点击\"取消在老师详情展示\"");
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order_id", order.getOrderId());
            jsonObject.put("openrecord", shown);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The local flag changes only in the success callback, so on failure the menu label built
        // from isOpenRecord keeps matching the server's state.
        ApiClient.postWithTag(this, "/order/setrecordstatus",
                jsonObject, new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            if (shown) {
                                ToastUtil.showToast(context.getString(R.string.orders_record_show_in_servicer_profile_success));
                            } else {
                                ToastUtil.showToast(context.getString(R.string.orders_record_unshow_in_servicer_profile_success));
                            }
                            // Saving the new state makes the next menu open offer the opposite
                            // action.
                            order.setOpenRecord(shown);
                        } else {
                            ToastUtil.showToast(task.result.errorMsg());
                        }
                    }
                });
    }

    /**
     * Sends the row's buttons to the shared onClick, and wires the remark text views so a long
     * remark can be collapsed and expanded.
     */
    private void bindListeners() {
        moreImageView.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        replyToText.setOnClickListener(this);
        replyToCommentText.setOnClickListener(this);
        orderButtonView.setOnClickListener(this);
        checkHomeworkButton.setOnClickListener(this);
        doHomeworkButton.setOnClickListener(this);

        // Runs before each draw of the remark container, after layout has measured both text
        // views, which is the first point where their heights can be compared.
        signContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Measurement only happens while the flag from showSignText is set; once the user
                // has expanded the remark, this listener leaves the views alone.
                if (signExpanded) {
                    int height = signLongText.getMeasuredHeight();
                    int lineHeight = signText.getMeasuredHeight();

                    // After reading both heights the full view is hidden and the short one shown,
                    // so the collapsed form is the first thing drawn.
                    signLongText.setVisibility(View.GONE);
                    signText.setVisibility(View.VISIBLE);
                    int diff = height - lineHeight;

                    // The full text is treated as overflowing when it is at least one text size
                    // taller than the short view; for example, a short view 40 px high, a full
                    // view 120 px high and a 32 px text size give a difference of 80, which is at
                    // least 32, so "view all" appears.
                    if (diff >= signText.getTextSize()) {
                        moreText.setVisibility(View.VISIBLE);
                        moreText.setText(context.getString(R.string.view_all));
                        signOverflowing = true;
                    } else {
                        moreText.setVisibility(View.GONE);
                        signOverflowing = false;
                    }
                }
                // Returning true lets the current draw go ahead with the visibility just set.
                return true;
            }
        });

        // Expanding clears the measuring flag so the pre-draw listener does not collapse the full
        // text again.
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signExpanded = false;
                signLongText.setVisibility(View.VISIBLE);
                signText.setVisibility(View.GONE);
                moreText.setVisibility(View.GONE);
            }
        });

        // The short text only expands when measurement found overflow; a remark that fits on one
        // line ignores taps.
        signText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same switch as the "view all" link: clear the flag, show the full text and hide
                // the link.
                if (signOverflowing) {
                    signExpanded = false;
                    signText.setVisibility(View.GONE);
                    signLongText.setVisibility(View.VISIBLE);
                    moreText.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the full text collapses it back, but the measuring flag stays cleared, so the
        // pre-draw listener does not undo this.
        signLongText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "view all" link is shown again here without re-checking overflow, because
                // the full text can only be expanded when overflow was found.
                signText.setVisibility(View.VISIBLE);
                signLongText.setVisibility(View.GONE);
                moreText.setVisibility(View.VISIBLE);
                moreText.setText(context.getString(R.string.view_all));
            }
        });
    }

    /**
     * The commit button is offered only in the student app, only while the order has no score
     * (score zero or below), and only for lessons lasting at least 60 seconds; for example, a
     * 45-second lesson never gets it.
     */
    private boolean shouldShowCommitButton() {
        return !(BaseApplication.isServicerApp()) && order.getScore() <= 0
                && order.getDuration() >= 60;
    }

    /**
     * Deletes the order's recording on the server and, on success, posts an EnumHolder with
     * OrderListEvent.kDelete and the order on the EventBus for any subscriber to act on; on
     * failure only a toast is shown.
     */
    private void deleteRecording() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order_id", order.getOrderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postWithTag(this, "/order/audio/del",
                jsonObject, new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            EventReporter.reportEvent(context, "order_list", "删除录音成功");
                            // The order object itself is the event value, so a subscriber can find
                            // it by reference.
                            EnumHolder holder = new EnumHolder(OrderListEvent.kDelete);
                            holder.setValue(order);
                            de.greenrobot.event.EventBus.getDefault().post(holder);
                        } else {
                            ToastUtil.showToast(task.result.errorMsg());
                        }
                    }
                });
    }

    /**
     * Returns the inflated root view that callers add to their list or layout.
     */
    public View getView() {
        return this.rootView;
    }

    /**
     * Copies the order into the views and picks which sections to show; every branch sets the
     * visibility of the parts it controls, so a row reused for another order does not keep the
     * earlier order's state there.
     */
    public void setOrder(LessonOrder order) {
        this.order = order;
        lessonNameText.setText(order.getSectionTitle());
        avatarView.setData(order.getUserInfo());
        nicknameText.setText(order.getUserInfo().getRemarkName());
        // An order with no curriculum title is labelled as a free talk.
        if (TextUtils.isEmpty(order.getCurriculumTitle())) {
            courseNameText.setText(context.getString(R.string.appointment_free_talk));
        } else {
            courseNameText.setText(order.getCurriculumTitle());
        }
        createTimeText.setText(TimeFormatter.formatTimeOfDay(order.getStartTime()));

        // Without an audio address only the formatted duration is shown; with one, the voice
        // player and its media container take its place.
        if (TextUtils.isEmpty(order.getAudio())) {
            durationText.setText(FormatUtils.formatMinutesSeconds(order.getDuration()));
            durationText.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.GONE);
        } else {
            mediaContainer.setVisibility(View.VISIBLE);
            voicePlayView.setVoice(order.getAudio(), order.getDuration());
            durationText.setVisibility(View.GONE);
            // Reacts to this row's voice player so the system notification and the shared player
            // stay in step with play, pause, continue and stop.
            voicePlayView.setOnVoicePlayerActionListener(new VoiceActionListener() {
                @Override
                public void onVoiceAction(UriTagged sender, PlayAction action) {
                    switch (action) {
                        // Starting playback tells the item listener which audio tag is active,
                        // shows the notification, posts kStartPlay with a VoiceMessage on the
                        // EventBus and reports the play to the server with the room id.
                        case kStart: {
                            if (itemListener != null) {
                                // The listener is optional; without one the other steps still run.
                                itemListener.onTagSelected(sender.getUriTag());
                            }

                            VoiceNotificationController.getInstance().showNotification(
                                    context.getString(R.string.voice_nofity_lesson_recording, order.getUserInfo().getName()),
                                    TimeFormatter.formatTimeOfDay(order.getStartTime()),
                                    voicePlayView.getUriTag());

                            // The message carries the student's avatar, a title and this view's
                            // uri tag; the last argument is 0.
                            VoicePlayer.VoiceMessage message = new VoicePlayer.VoiceMessage(order.getUserInfo().getAvatar(),
                                    context.getString(R.string.voice_close_title_recording), voicePlayView.getUriTag(), 0);
                            EnumHolder holder = new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
                            holder.setValue(message);
                            de.greenrobot.event.EventBus.getDefault().post(holder);
                            // Each start, including starting again after a stop, sends a separate
                            // play report.
                            reportAudioPlay(order.getRoomId());
                        }
                        break;
                        // Pause and continue both show the same notification again, so it stays
                        // visible while playback is held.
                        case kPause: {
                            VoiceNotificationController.getInstance().showNotification(
                                    context.getString(R.string.voice_nofity_lesson_recording, order.getUserInfo().getName()),
                                    TimeFormatter.formatTimeOfDay(order.getStartTime()),
                                    voicePlayView.getUriTag());
                        }
                        break;
                        // Stopping removes the notification altogether.
                        case kStop: {
                            VoiceNotificationController.getInstance().cancelNotification();
                        }
                        break;
                        case kContinue: {
                            VoiceNotificationController.getInstance().showNotification(
                                    context.getString(R.string.voice_nofity_lesson_recording, order.getUserInfo().getName()),
                                    TimeFormatter.formatTimeOfDay(order.getStartTime()),
                                    voicePlayView.getUriTag());
                        }
                        break;
                    }
                }
            });

            // The extra button appears only when the order has a video or a nonzero courseware id;
            // courseware takes priority, which matches the choice made in onClick.
            if (!order.hasVideo() && order.getCoursewareId() == 0) {
                orderButtonView.setVisibility(View.GONE);
            } else {
                orderButtonView.setVisibility(View.VISIBLE);
                // Courseware uses a blue style and video playback a green one, so both the label
                // and the tap action follow the same nonzero-courseware test.
                if (order.getCoursewareId() != 0) {
                    orderButtonView.setTitle(context.getString(R.string.order_course_ware));
                    orderButtonView.setIcon(DrawableUtils.getDrawable(context, R.drawable.show_order_courseware));
                    orderButtonView.setContainerBackground(R.drawable.bg_corner_blue10_40);
                } else {
                    orderButtonView.setTitle(context.getString(R.string.order_video_record));
                    orderButtonView.setIcon(DrawableUtils.getDrawable(context, R.drawable.play_order_video));
                    orderButtonView.setContainerBackground(R.drawable.bg_corner_green10_40);
                }

            }
        }
        // Class-type lessons get the blue class tag; otherwise a nonzero curriculum course id gets
        // a yellow tag, and anything else has no tag.
        CourseType type = order.getLessonKind();
        if (type == CourseType.kOfficialClass
                || type == CourseType.kJointClass
                || type == CourseType.kOrdinaryClass) {
            officialText.setVisibility(View.VISIBLE);
            officialText.setBackgroundResource(R.drawable.bg_multiline_edit_selector_blue);
            officialText.setTextColor(context.getResources().getColor(R.color.main_blue));
            officialText.setText(R.string.class_course_title2);
        } else if (order.getCurriculumCourseId() != 0) {
            officialText.setVisibility(View.VISIBLE);
            officialText.setBackgroundResource(R.drawable.bg_multiline_edit_selector_yellow);
            officialText.setTextColor(context.getResources().getColor(R.color.main_yellow));
            // Among non-class lessons with a curriculum course, kOfficial and kSingleClass are
            // labelled official and every other type is labelled one-to-one.
            officialText.setText(context.getString(type == CourseType.kOfficial || type == CourseType.kSingleClass ?
                    R.string.official_course_title2 : R.string.one_vs_one_course));
        } else {
            officialText.setVisibility(View.GONE);
        }


        // Stars are hidden in the servicer app; in the student app they show only when the star
        // count is above zero.
        if (BaseApplication.isServicerApp()) {
            starsContainer.setVisibility(View.GONE);
        } else {
            if (order.getStarCn() > 0) {
                starsContainer.setVisibility(View.VISIBLE);
                starView.setStars(order.getStarCn());
            } else {
                starsContainer.setVisibility(View.GONE);
            }
        }

        // Assessment and free-trial orders show an evaluation report in place of homework and
        // remarks; every other order type takes the homework and remark path below.
        if (order.getOrderType() == LessonOrder.OrderType.kAssessment || order.getOrderType() == LessonOrder.OrderType.kFreeTrial) {
            homeworkContainer.setVisibility(View.GONE);
            remarkContainer.setVisibility(View.GONE);
            reporterContainer.setVisibility(View.VISIBLE);

            // The report is offered to the servicer app whatever the evaluation state, but to
            // students only after the evaluation has finished.
            if (BaseApplication.isServicerApp() || order.isEvalFinished()) {
                // An empty report address hides the section and removes the click listener so a
                // reused row cannot open a stale report.
                if (TextUtils.isEmpty(order.getEvalReport())) {
                    reporterContainer.setVisibility(View.GONE);
                    treatReporterContainer.setOnClickListener(null);
                } else {
                    reporterContainer.setVisibility(View.VISIBLE);
                    if (order.getOrderType() == LessonOrder.OrderType.kFreeTrial) {
                        reporterTitleText.setText(R.string.order_trial_title);
                    } else {
                        reporterTitleText.setText(R.string.order_assessment_title);
                    }

                    // A finished evaluation gets a blue "check report" style; an unfinished one,
                    // which only the servicer app reaches, gets a green "write report" style.
                    if (order.isEvalFinished()) {
                        treatReporterContainer.setBackgroundResource(R.drawable.bg_multiline_edit_selector_blue);
                        treatReporterText.setText(R.string.order_check_reporter);
                        treatReporterText.setTextColor(context.getResources().getColor(R.color.main_blue));
                        treatReporterText.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.icon_check_homework), null, null, null);
                    } else {
                        treatReporterContainer.setBackgroundResource(R.drawable.bn_green_selector);
                        treatReporterText.setText(R.string.order_treat_reporter);
                        treatReporterText.setTextColor(context.getResources().getColor(R.color.white));
                        Drawable drawable = context.getResources().getDrawable(R.mipmap.pen_green);
                        final int color = context.getResources().getColor(R.color.white);

                        // Calling mutate gives this view its own drawable so tinting does not
                        // change other users of the same resource; OR-ing with 0xFF000000 makes
                        // the tint colour fully opaque.
                        treatReporterText.setCompoundDrawablesWithIntrinsicBounds(DrawableUtils.
                                tint(drawable.mutate(), color | 0xFF000000), null, null, null);
                    }

                    // The report address is read from the order when tapped, so the listener
                    // always opens the report of the order bound at that moment.
                    treatReporterContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Inside ServicerOrderActivity the page is opened with that activity's
                            // request code so the activity can get a result back; elsewhere it
                            // opens without one.
                            if (context instanceof ServicerOrderActivity) {
                                WebViewActivity.open(context, "", order.getEvalReport(), null, ServicerOrderActivity.Companion.getRequestCode());
                            } else {
                                WebViewActivity.open(context, order.getEvalReport());
                            }
                        }
                    });
                }

            } else {
                reporterContainer.setVisibility(View.GONE);
                treatReporterContainer.setOnClickListener(null);
            }

        } else {
            // For all other order types the report section is hidden, and homework and remarks are
            // set up according to which app is running.
            reporterContainer.setVisibility(View.GONE);
            if (BaseApplication.isServicerApp()) {
                homeworkTreatCheckBox.setVisibility(View.VISIBLE);
                checkHomeworkContainer.setVisibility(View.VISIBLE);
                doHomeworkButton.setVisibility(View.GONE);

                // Servicers see homework when the order has a product id above zero or a task
                // route, with the "mark done" check box in place of the do-homework button.
                if (order.getProductId() <= 0 && TextUtils.isEmpty(order.getTaskRoute())) {
                    homeworkContainer.setVisibility(View.GONE);
                } else {
                    homeworkContainer.setVisibility(View.VISIBLE);
                }

                // A finished task shows a checked box that cannot be tapped, drawn in the muted
                // grey used for finished items.
                if (order.isTaskFinished()) {
                    // The listener is removed before setChecked so that a listener left from an
                    // earlier order bound to this row cannot fire and send a confirmation.
                    homeworkTreatCheckBox.setOnCheckedChangeListener(null);
                    homeworkTreatCheckBox.setChecked(true);
                    homeworkTreatCheckBox.setClickable(false);
                    homeworkTreatCheckBox.setTextColor(context.getResources().getColor(R.color.text_color_92));
                    homeworkTreatCheckBox.setOnCheckedChangeListener(null);

                } else {
                    // An unfinished task starts unchecked and tappable; the listener is attached
                    // after the state is set, so this reset does not trigger it.
                    homeworkTreatCheckBox.setChecked(false);
                    homeworkTreatCheckBox.setClickable(true);
                    homeworkTreatCheckBox.setTextColor(context.getResources().getColor(R.color.text_color_clickable));
                    // Only checking the box does anything; unchecking is ignored, so the only way
                    // out of the checked state is the failure path resetting it.
                    homeworkTreatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                // Sends the confirmation to the server; the box stays checked only
                                // if the server accepts it.
                                OrderApi.confirmTaskStep(order.getOrderId(), new OrderApi.StepCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // On success the order is marked finished and the box is
                                        // locked the same way as for an order that was already
                                        // finished when bound.
                                        order.markTaskFinished();
                                        homeworkTreatCheckBox.setClickable(false);
                                        homeworkTreatCheckBox.setTextColor(context.getResources().getColor(R.color.text_color_92));
                                        homeworkTreatCheckBox.setOnCheckedChangeListener(null);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        // On failure the box is unchecked again; because isChecked
                                        // is then false, the listener makes no second request, and
                                        // the error is shown in a long toast.
                                        homeworkTreatCheckBox.setChecked(false);
                                        ToastUtil.showLongToast(msg);
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                homeworkTreatCheckBox.setVisibility(View.GONE);
                // Students see homework when there is a picture book id above zero or a task
                // route; a product id above zero then means the homework can be checked, otherwise
                // the do-homework button is shown.
                if (order.getPicBookId() <= 0 && TextUtils.isEmpty(order.getTaskRoute())) {
                    homeworkContainer.setVisibility(View.GONE);
                } else {
                    homeworkContainer.setVisibility(View.VISIBLE);
                    if (order.getProductId() > 0) {
                        checkHomeworkContainer.setVisibility(View.VISIBLE);
                        doHomeworkButton.setVisibility(View.GONE);
                    } else {
                        checkHomeworkContainer.setVisibility(View.GONE);
                        doHomeworkButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // In the servicer app a stored remark is shown as text; class-type lessons without a
            // remark hide the section; other lessons offer an "advise student" button only when
            // they lasted at least 60 seconds.
            if (BaseApplication.isServicerApp()) {
                teacherAdviceText.setText(context.getString(R.string.order_teacher_advice_title2));
                if (!TextUtils.isEmpty(order.getRemark())) {
                    remarkContainer.setVisibility(View.VISIBLE);
                    remarkTextContainer.setVisibility(View.VISIBLE);
                    remarkButton.setVisibility(View.GONE);
                    showSignText(order.getRemark());
                } else if (order.getLessonKind() == CourseType.kOrdinaryClass
                        || order.getLessonKind() == CourseType.kJointClass
                        || order.getLessonKind() == CourseType.kOfficialClass) {
                    // Class-type lessons have no per-student remark button, so the section stays
                    // hidden until a remark exists.
                    remarkContainer.setVisibility(View.GONE);
                } else {
                    remarkContainer.setVisibility(View.VISIBLE);
                    remarkTextContainer.setVisibility(View.GONE);
                    // The same 60-second minimum as the commit button; shorter lessons hide the
                    // remark section completely.
                    if (order.getDuration() >= 60) {
                        remarkButton.setVisibility(View.VISIBLE);
                        remarkButton.setText(context.getString(R.string.order_advice_student));
                    } else {
                        remarkContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                // Students only ever read remarks, so the section shows only when a remark exists.
                teacherAdviceText.setText(context.getString(R.string.order_teacher_advice_title));
                if (TextUtils.isEmpty(order.getRemark())) {
                    remarkContainer.setVisibility(View.GONE);
                } else {
                    remarkContainer.setVisibility(View.VISIBLE);
                    remarkTextContainer.setVisibility(View.VISIBLE);
                    remarkButton.setVisibility(View.GONE);
                    showSignText(order.getRemark());
                }
            }
        }

        // Servicers see the student's comment only when there is one, followed either by the reply
        // already sent or by a button to write one.
        if (BaseApplication.isServicerApp()) {
            if (!TextUtils.isEmpty(order.getComment())) {
                commentContainer.setVisibility(View.VISIBLE);
                replyToText.setVisibility(View.GONE);
                commitButton.setVisibility(View.GONE);
                commitTitleText.setText(context.getString(R.string.order_student_commit));
                commentText.setText(order.getComment());
                replyContainer.setVisibility(View.VISIBLE);

                // An existing reply replaces the reply button, so a comment can only be answered
                // once from this row.
                if (!TextUtils.isEmpty(order.getReplyContent())) {
                    replyCommentText.setVisibility(View.VISIBLE);
                    replyToCommentText.setVisibility(View.GONE);
                    replyCommentText.setText(context.getString(R.string.orders_record_comment_content, order.getReplyContent()));
                } else {
                    replyCommentText.setVisibility(View.GONE);
                    replyToCommentText.setVisibility(View.VISIBLE);
                }

            } else {
                commentContainer.setVisibility(View.GONE);
            }

        } else {
            // The student's comment section is visible by default and then narrowed: the commit
            // button when a rating is due, hidden for lessons under 60 seconds, or the score and
            // comment otherwise.
            commentContainer.setVisibility(View.VISIBLE);
            replyToCommentText.setVisibility(View.GONE);
            commitTitleText.setText(context.getString(R.string.order_my_commit));
            // When the button is shown, the score and reply areas are hidden because there is no
            // rating yet.
            if (shouldShowCommitButton()) {
                commitButton.setVisibility(View.VISIBLE);
                scoreContainer.setVisibility(View.GONE);
                replyContainer.setVisibility(View.GONE);
            } else if (order.getDuration() < 60) {
                commentContainer.setVisibility(View.GONE);
            } else {
                commitButton.setVisibility(View.GONE);
                scoreContainer.setVisibility(View.VISIBLE);
                // The score line is set first; the comment text, if any, is appended to it further
                // down, so this setText must come before the append.
                commentText.setText(context.getString(R.string.order_my_commit_points, order.getScore()));
                if (TextUtils.isEmpty(order.getComment())) {
                    replyContainer.setVisibility(View.GONE);
                    // A rated order with no written comment shows the link to add one through
                    // RatingActivity.
                    replyToText.setVisibility(View.VISIBLE);
                } else {
                    // The comment is added after the score in the muted grey colour, so both
                    // appear in one text view.
                    String comment = order.getComment();
                    replyToText.setVisibility(View.GONE);
                    CharSequence commentString =
                            SpanUtils.setColor(0, comment.length(),
                                    comment,
                                    context.getResources().getColor(R.color.text_color_92));
                    commentText.append(commentString);


                    // The teacher's reply appears only when one exists; otherwise the reply area
                    // is hidden.
                    if (TextUtils.isEmpty(order.getReplyContent())) {
                        replyContainer.setVisibility(View.GONE);
                    } else {
                        replyContainer.setVisibility(View.VISIBLE);
                        replyCommentText.setVisibility(View.VISIBLE);
                        replyCommentText.setText(context.getString(
                                R.string.orders_record_comment_content2, order.getReplyContent()));
                    }
                }
            }
        }
    }

    /**
     * The listener receives the uri tag of this row's audio when playback starts; it may be null.
     */
    public void setItemListener(OnTagSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Lets the list owner hide the divider, for example on the last row.
     */
    public void setDividerVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every registered child view by id; all branches read the current order, so setOrder
     * must have run first.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imvMore == id) {
            EventReporter.reportEvent(context, "order_list", "点击更多按钮");
            ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
            // Share and show-on-profile actions are offered only in the student app; delete is
            // added for both apps, and the item numbers are the ids tested in the callback below.
            if(!(BaseApplication.isServicerApp())){
                items.add(new XCEditSheet.SheetItem(1, context.getString(R.string.orders_share)));
                // The label reflects the current isOpenRecord value, which setRecordShown updates
                // only after the server confirms.
                items.add(new XCEditSheet.SheetItem(2, order.isOpenRecord() ?
                        context.getString(R.string.orders_record_unshow_in_servicer_profile) :
                        context.getString(R.string.orders_record_show_in_servicer_profile)));
            }

            items.add(new XCEditSheet.SheetItem(3, context.getString(R.string.delete)));
            XCEditSheet.EditSheetListener editSheetListener = new XCEditSheet.EditSheetListener() {
                @Override
                public void onEditItemSelected(int itemId) {
                    // Sharing needs both a share helper, which exists only with an Activity
                    // context, and a bound order; otherwise the tap does nothing.
                    if (1 == itemId) {
                        if (shareHelper == null || order == null) {
                            return;
                        }
                        EventReporter.reportEvent(context, "order_list", "点击分享");
                        // The duration is divided by 60 with integer division, so a 150-second
                        // lesson is shared as 2 minutes.
                        String title = context.getString(R.string.order_share_title1, order.getUserInfo().getRemarkName()) +
                                context.getString(R.string.order_share_title2, order.getDuration() / 60);
                        // The share link is built with String.format from the user id and
                        // the order id, so the URL template must have two matching placeholders.
                        shareHelper.setMusicContent(title,
                                context.getString(R.string.order_share_content),
                                order.getAudio(),
                                String.format(ShareUrl.kShareOrderRecordUrl.getUrl(), ServiceLocator.getHttpClient().getUserId(), order.getOrderId()),
                                order.getUserInfo().getAvatarImage().getThumbnail(),
                                order.getUserInfo().getAvatarImage().getUrl());
                        shareHelper.showShareSheet(context.getString(R.string.orders_share), false);
                    } else if (2 == itemId) {
                        // Asks for the opposite of the current state, so one menu item serves both
                        // showing and hiding.
                        setRecordShown(!order.isOpenRecord());
                    } else if (3 == itemId) {
                        String message = context.getString(R.string.order_delete_prompt);
                        // Deletion only starts after the user confirms in the alert dialog; the
                        // cast means this path needs an Activity context.
                        SDAlertDlg.show(message, (Activity) context, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean isOk) {
                                if (isOk) {
                                    deleteRecording();
                                }
                            }
                        });
                    }
                }
            };
            // The action sheet is also shown with the context cast to an Activity.
            XCEditSheet.show((Activity) context, null, items, editSheetListener);
        } else if (R.id.btnRemark == id) {
            AdviceActivity.open(context, order, "页面进入");
        } else if (R.id.btnCommit == id) {
            // Inside MyCourseActivity a fixed schedule-page event is reported; elsewhere the page
            // and tag given to the constructor are used when a page name was supplied.
            if (context instanceof MyCourseActivity) {
                EventReporter.reportEvent(context, "Schedule_Kid_Page", "写评论");
            } else if (!TextUtils.isEmpty(sourcePage)){
                EventReporter.reportEvent(context, sourcePage, sourceTag);
            }

            RatingActivity.start(context, order, "页面进入");
        } else if (R.id.tvReplyTo == id) {
            RatingActivity.start(context, order, "页面进入");
        } else if (R.id.tvReplyToComment == id) {
            EventReporter.reportEvent(context, "order_list", "点击回复学生评论");
            ReplyActivity.start(context, order.getOrderId());
        } else if (R.id.viewOrderButton == id) {
            // Uses the same rule as setOrder: a nonzero courseware id opens courseware pictures,
            // otherwise the video playback screen opens.
            if (order.getCoursewareId() != 0) {
                //查看个人课件
                if (context instanceof MyCourseActivity) {
                    EventReporter.reportEvent(context, "Schedule_Kid_Page", "看课件");
                } else {
                    EventReporter.reportEvent(context, "order_list", "课件按钮点击");
                }
                // The loading dialog needs an Activity, so with another context the request runs
                // without one; each callback dismisses it under the same check.
                if (context instanceof Activity) {
                    LoadingDialog.show((Activity) context);
                }
                CoursewareApi.getBaseCourseware(order.getCoursewareId(), new CoursewareApi.CoursewareListCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        if (context instanceof Activity) {
                            LoadingDialog.dismiss((Activity) context);
                        }
                    }

                    @Override
                    public void onSuccess(ArrayList<MediaInfo> courseMedias) {
                        if (context instanceof Activity) {
                            LoadingDialog.dismiss((Activity) context);
                        }
                        // An empty courseware list just closes the dialog without opening a
                        // viewer.
                        if (!courseMedias.isEmpty()) {
                            ArrayList<PictureSource.LocalPicture> pictures = new ArrayList<>();
                            for (int i = 0; i < courseMedias.size(); i++) {
                                pictures.add(new PictureSource.LocalPicture(courseMedias.get(i).getOriginUrl()));
                            }
                            // The viewer opens at the first picture, with each picture built from
                            // a media item's origin URL.
                            ShowBigPictureActivity.startWithPictures(context, pictures, 0, false, false, null, 0, 0);
                        }
                    }
                });
            } else {
                //播放视频
                if (context instanceof MyCourseActivity) {
                    EventReporter.reportEvent(context, "Schedule_Kid_Page", "看回放");
                } else {
                    EventReporter.reportEvent(context, "order_list", "课程回放按钮点击");
                }

                // Playback gets the whole order and works out the video from it.
                PlayBackActivity.open(context, order);
            }
        } else if (R.id.btnCheckHomework == id) {
            if (context instanceof MyCourseActivity) {
                EventReporter.reportEvent(context, "Schedule_Kid_Page", "查看作业");
            }
            // A task route takes priority and needs an Activity for the router; otherwise a
            // picture book with an id above zero opens its pages using the order's product id.
            Book homeworkBook = order.getPicBookInfo();
            if (!TextUtils.isEmpty(order.getTaskRoute())
                    && context instanceof Activity) {
                Router.getInstance().open((Activity) context, order.getTaskRoute());
            } else if (homeworkBook != null && homeworkBook.getBookId() > 0) {
                PictureBookPagesActivity.open(context, order.getProductId(), homeworkBook.getBookId(), 0);
            }
        } else if (R.id.btnDoHomework == id) {
            if (context instanceof MyCourseActivity) {
                EventReporter.reportEvent(context, "Schedule_Kid_Page", "写作业");
            }
            Book homeworkBook = order.getPicBookInfo();
            // Doing homework opens the picture book using the order's picture book id, and only
            // when the book info has an id above zero.
            if (homeworkBook != null && homeworkBook.getBookId() > 0) {
                PictureBookPagesActivity.open(context, order.getPicBookId(), homeworkBook.getBookId());
            }
        }
    }
}
