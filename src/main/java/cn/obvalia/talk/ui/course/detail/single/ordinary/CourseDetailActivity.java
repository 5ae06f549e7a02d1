/*
 * Shows the detail screen of an ordinary single course and lets the viewer buy, call, schedule,
 * collect, share, refund or manage it. The static start methods pick the right detail screen by
 * course type, and only ordinary courses open this one. On create, initData reads the course from
 * the intent, getViews and initViews build the header and related-lesson list, and then one detail
 * request fills the course, teacher, lesson list, coursewares and refund flag. updateCallStatus,
 * updateScheduleVisibility and updateBuyerInfo redraw the bottom bar and header from that shared
 * state. Call events, activity results and action-sheet choices change the state and then call
 * these update methods again.
 */
package cn.obvalia.talk.ui.course.detail.single.ordinary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.DrawableResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallEvent;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.curriculum.query.CurriculumRequest;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.chat.OnlineServiceRequest;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.appointment.OtherScheduleTableActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.call.CallNewActivity;
import cn.obvalia.talk.ui.course.CourseCreateActivity;
import cn.obvalia.talk.ui.course.CourseDrawbackActivity;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.course.CoursePhotoActivity;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.multiple.official.OfficialClassDetailActivity;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.ClassCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.SelectCourseWareActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.official.Refreshable;
import cn.obvalia.talk.ui.course.detail.single.singleclass.SingleClassDetailActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the schedule image, schedule text, call bar and buy-again button.
 * It observes the online service list so the schedule image can appear or hide. As the header's
 * picture listener, it handles picture taps through refresh.
 */
public class CourseDetailActivity extends BaseActivity implements View.OnClickListener,
        DataSource.Observer, Refreshable {

    /**
     * Built lazily from the course teacher by whichever of applyLessonList or applyTeacherInfo
     * runs first, then reused so that duration, status and scores merge into one object.
     */
    private TeacherInfo mTeacher;
    private Course course;

    /**
     * Static, so it is shared by every instance: each kOrdinary start overwrites it with
     * state.lastUpdateTime. The collect and buy requests then send whichever value the latest
     * start stored.
     */
    private static long sCourseId = 0;

    private OrdinaryCourseDetailHeader header;

    private QueryListView mListView;

    private CurriculumRequest curriculumRequest;

    private View mCallStatusView;
    private TextView callStatusText;
    private TextView mPromptText;

    private TextView mScheduleText;
    private ShareSheet shareSheet;
    private HomeModuleType mChannel;
    private View scheduleImage;

    /**
     * Taken from the detail response's ext.canrefund, false when absent; it decides whether the
     * action sheet offers a refund.
     */
    private boolean canRefund;

    private Button mBuyAgainButton;

    private TextView mBuyerCountText;

    /**
     * Last-lesson record from the detail response; refresh uses its lesson id to choose which
     * courseware to open first.
     */
    private LessonRecord mRecordInfo;

    /**
     * Null when the response has no coursewares, otherwise one entry per item in response order.
     */
    private ArrayList<CourseWare> mCoursewares;

    /**
     * Chooses the success toast after a purchase: the buy-again paths set it to true, and a
     * purchase from the call bar sets it to false.
     */
    private boolean mBuyAgain = false;

    /**
     * Fills the passed course in place from result.ent and result.ext and returns the same object.
     * The teacher is the first element of ext.users, and ent.price becomes the offer. As side
     * effects, the method replaces the lesson list and overwrites mRecordInfo, mCoursewares and
     * canRefund. ent and ext must both be present, because neither is null-checked before use.
     */
    private Course applyCourseDetail(Course course, JSONObject result) {
        JSONObject ent = result.optJSONObject("ent");
        JSONObject ext = result.optJSONObject("ext");
        course.parse(ent.optJSONObject("info"));
        course.setTeacher(new GroupMember().fromJson(ext.optJSONArray("users").optJSONObject(0)));
        CourseCategoryManager.getInstance().saveCategory(new CourseCategory().parse((ent.optJSONObject("category"))));
        course.setHolder(new ClassOrder().fromJson(ent.optJSONObject("buyinfo")));
        course.parseSegmentScores(ent.optJSONObject("score"));
        course.setOffer(new Course.CourseOffer(ent.optInt("price")));
        course.setPurchased(ent.optBoolean("collect", false));

        // Writes into curriculumRequest, so this must run after initViews has created it; both
        // callers run inside request callbacks started from initViews or later.
        applyLessonList(course, ent.optJSONArray("recinfo"), ext);

        mRecordInfo = new LessonRecord().fromJson(ext.optJSONObject("recordinfo"));
        parseCourseWares(ext.optJSONArray("coursewareinfos"));

        canRefund = ext.optBoolean("canrefund", false);

        return course;
    }

    /**
     * Wraps the channel and rated flag into a fresh CourseDetailState and dispatches through the
     * state-based overload.
     */
    public static void start(Context context,
                             Course course, final HomeModuleType channel, boolean hasRated) {
        CourseDetailState state = new CourseDetailState();
        state.courseType = channel;
        state.hasRated = hasRated;
        start(context, course, state);
    }

    /**
     * Routes by course type: four types go to their own activities, and only kOrdinary starts this
     * activity, with the course, the state's hasRated flag and the channel's int value as extras.
     * Any other type shows a toast and launches nothing.
     */
    public static void start(Context context,
                             Course course, CourseDetailState state) {
        if (course.getCourseType() == CourseType.kOfficial) {
            OfficialCourseDetailActivity.start(context, course, null, state);
        } else if (course.getCourseType() == CourseType.kOrdinaryClass) {
            ClassCourseDetailActivity.start(context, course, state);
        } else if (course.getCourseType() == CourseType.kOfficialClass) {
            OfficialClassDetailActivity.launch(context, course, state);
        } else if (course.getCourseType() == CourseType.kOrdinary) {
            // Stored statically before launch, because the new instance has no other way to get
            // this value; the intent does not carry it.
            sCourseId = state.lastUpdateTime;
            Intent intent = new Intent(context, CourseDetailActivity.class);
            intent.putExtra("Course", course);
            intent.putExtra("has_purchased", state.hasRated);
            intent.putExtra("channel", state.courseType.getValue());
            context.startActivity(intent);
        } else if (course.getCourseType() == CourseType.kSingleClass) {
            SingleClassDetailActivity.start(context, course, null, state);
        } else {
            ToastUtil.showLongToast(StringRes.course_type_not_support);
        }
    }

    /**
     * Builds the related-lesson list. Users from ext.users and offers from ext.durs are indexed by
     * user id, and each lesson gets the member and offer matching its teacher id. A lesson whose
     * teacher is not in the maps gets null for both. With duplicate ids the later entry wins. If
     * ext or the lesson array is null or empty, the method returns early and the adapter keeps its
     * previous items.
     */
    private void applyLessonList(Course course, JSONArray lessonList, JSONObject ext) {
        if (ext == null || lessonList == null || lessonList.length() == 0) {
            return;
        }

        HashMap<Long, GroupMember> membersMap = new HashMap<>();
        HashMap<Long, Course.CourseOffer> offersMap = new HashMap<>();
        ArrayList<Course> courses = new ArrayList<>();

        JSONArray users = ext.optJSONArray("users");
        if (users != null && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                GroupMember member = new GroupMember().fromJson(users.optJSONObject(i));
                membersMap.put(member.getId(), member);
            }
        }

        JSONArray durs = ext.optJSONArray("durs");
        if (durs != null && durs.length() > 0) {
            for (int i = 0; i < durs.length(); i++) {
                Course.CourseOffer offer = new Course.CourseOffer().parse(durs.optJSONObject(i));
                offersMap.put(offer.getUserId(), offer);
            }
        }

        // Creates the shared teacher here if the detail callback has not created it yet, so the
        // duration below has somewhere to go.
        if (mTeacher == null) {
            mTeacher = new TeacherInfo(course.getTeacher());
        }

        // Only the offer whose user id equals the teacher's id sets the teacher's duration; with
        // no match, the duration stays as it was.
        Course.CourseOffer teacherOffer = offersMap.get(mTeacher.getId());
        if (teacherOffer != null) {
            mTeacher.setDuration(teacherOffer.getDuration());
        }

        for (int i = 0; i < lessonList.length(); i++) {
            Course lesson = new Course().parseWithStatus(lessonList.optJSONObject(i));
            lesson.setTeacher(membersMap.get(lesson.getTeacherId()));
            lesson.setOffer(offersMap.get(lesson.getTeacherId()));
            courses.add(lesson);
        }

        // Replaces the items that the LessonCourseAdapter shows under the header.
        curriculumRequest.setItems(courses);
    }

    /**
     * Rebuilds the courseware list from scratch; a null or empty array clears it to null, which
     * refresh treats the same as having one courseware or fewer.
     */
    private void parseCourseWares(JSONArray coursewareinfos) {
        if (coursewareinfos == null || coursewareinfos.length() == 0) {
            mCoursewares = null;
        } else {
            mCoursewares = new ArrayList<>();
            for (int i = 0; i < coursewareinfos.length(); i++) {
                mCoursewares.add(new CourseWare().parse(coursewareinfos.optJSONObject(i)));
            }
        }
    }

    /**
     * Merges ent.status and the score entry whose uid matches the teacher into the shared mTeacher
     * and returns it. The first matching entry wins and stops the scan; with no match, the score
     * and split scores stay unchanged. ext.userscore must be present, because its length is read
     * without a null check.
     */
    private TeacherInfo applyTeacherInfo(Course course, JSONObject result) {
        JSONObject ent = result.optJSONObject("ent");
        if (mTeacher == null) {
            mTeacher = new TeacherInfo(course.getTeacher());
        }

        mTeacher.setStatus(ent.optInt("status"));

        JSONArray scoreArray = result.optJSONObject("ext").optJSONArray("userscore");
        for (int j = 0; j < scoreArray.length(); j++) {
            JSONObject scoreInfo = scoreArray.optJSONObject(j);
            if (scoreInfo.optLong("uid") == mTeacher.getId()) {
                mTeacher.setScore((float) scoreInfo.optDouble("score"));
                mTeacher.parseSepScores(scoreInfo);
                break;
            }
        }
        return mTeacher;
    }

    /**
     * True only when the course and its teacher exist and the teacher id equals the logged-in user
     * id from the HTTP client.
     */
    private boolean isOwnCourse() {
        return course != null
                && course.getTeacher() != null
                && (course.getTeacher().getId() == ServiceLocator.getHttpClient().getUserId());
    }

    /**
     * Any nonzero left-hours value counts, so the test is != 0 rather than > 0. A course with no
     * holder order has no hours.
     */
    private boolean hasRemainingHours() {
        return course.getHolder() != null
                && course.getHolder().getLeftHours() != 0;
    }

    /**
     * Never runs in the servicer app. With no call session and hours left, the header status comes
     * from both the order status and the teacher status: online only when neither is busy or
     * offline, otherwise busy takes precedence over offline. For example, order offline and
     * teacher busy gives busy. With no hours, the bar becomes a purchase button, or a greyed shut
     * label when the course cannot be bought.
     */
    private void updateCallStatus() {
        if (BaseApplication.isServicerApp()) {
            return;
        }
        CallSession currentSession = ServiceLocator.getCallMonitor().getCurrentSession();

        mCallStatusView.setVisibility(View.VISIBLE);
        if (currentSession == null) {
            if (hasRemainingHours()) {
                if (course.getOrderStatus() != (ServicerStatus.kBusy.getValue())
                        && course.getOrderStatus() != (ServicerStatus.kOffline.getValue())
                        && mTeacher.getStatus() != ServicerStatus.kOffline
                        && mTeacher.getStatus() != ServicerStatus.kBusy) {
                    header.setStatus(ServicerStatus.kOnline);
                } else if (course.getOrderStatus() == (ServicerStatus.kBusy.getValue())
                        || mTeacher.getStatus() == ServicerStatus.kBusy) {
                    header.setStatus(ServicerStatus.kBusy);
                } else if (course.getOrderStatus() == (ServicerStatus.kOffline.getValue())
                        || mTeacher.getStatus() == ServicerStatus.kOffline) {
                    header.setStatus(ServicerStatus.kOffline);
                }

                // With hours left, the bar shows the call icon and a label formatted with the
                // remaining hours.
                callStatusText.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(ImageResources.icon_start_call), null, null, null);
                callStatusText.setText(getString(StringRes.course_detail_call, course.getHolder().getLeftHours()));
            } else {
                // Clears the call icon, because without hours the bar is a purchase or shut label.
                callStatusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (isPurchasable()) {
                    mCallStatusView.setBackgroundResource(DrawableResources.bg_green_selector);
                    callStatusText.setText(getString(StringRes.servicer_profile_activity_purchase2));
                } else {
                    mCallStatusView.setBackgroundResource(ColorResources.color_d0);
                    callStatusText.setText(getString(StringRes.my_course_shut));
                }

            }

            // Schedule controls are recomputed only when idle; during a session they stay hidden.
            updateScheduleVisibility();
        } else {
            // During a call the schedule entries are hidden. The label is "calling" while sending
            // or waiting for an answer and "in call" otherwise, and only the in-call case forces
            // the header to busy.
            scheduleImage.setVisibility(View.GONE);
            mScheduleText.setVisibility(View.GONE);
            if (CallState.kSendingCall == currentSession.getCallState()
                    || CallState.kWaitingCallAnswer == currentSession.getCallState()) {
                callStatusText.setText(getString(StringRes.call_session_status_calling));
            } else {
                callStatusText.setText(getString(StringRes.call_session_status_in_call));
                header.setStatus(ServicerStatus.kBusy);
            }
        }
    }

    /**
     * With hours left, the text entry to the schedule table is shown. Without hours, the image
     * entry to the online service chat is shown only while the service list has at least one item.
     * onClick relies on this when it reads item 0.
     */
    private void updateScheduleVisibility() {
        if (hasRemainingHours()) {
            mScheduleText.setVisibility(View.VISIBLE);
            scheduleImage.setVisibility(View.GONE);
        } else {
            mScheduleText.setVisibility(View.GONE);
            scheduleImage.setVisibility(View.VISIBLE);

            if (OnlineServiceRequest.getInstance().getCount() > 0) {
                scheduleImage.setBackgroundResource(DrawableResources.palfish_service);
            } else {
                scheduleImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A course can be bought only when it exists and is neither full nor shut.
     */
    private boolean isPurchasable() {
        return course != null && !course.isFull() && !course.isShut();
    }

    /**
     * Buying again needs both a purchasable course and an existing order with hours left.
     */
    private boolean canBuyAgain() {
        return isPurchasable() ? hasRemainingHours() : false;
    }

    /**
     * Extending validity needs hours left, a nonzero expiry time and an order whose status is not
     * expired.
     */
    private boolean canExtendValidity() {
        if (!hasRemainingHours()) {
            return false;
        } else {
            ClassOrder order = course.getHolder();
            return order.getExpireMillis() != 0 && order.getOrderStatus() != ClassOrder.OrderStatus.kExpired;
        }
    }

    /**
     * The buy-again button and the buyer count never show together: the count shows only when
     * buying again is not possible and the sell count is positive.
     */
    private void updateBuyerInfo() {
        if (canBuyAgain()) {
            mBuyAgainButton.setVisibility(View.VISIBLE);
            mBuyerCountText.setVisibility(View.GONE);
        } else {
            mBuyAgainButton.setVisibility(View.GONE);
            if (course.getSellCount() > 0) {
                mBuyerCountText.setVisibility(View.VISIBLE);
                mBuyerCountText.setText(getString(StringRes.hand_pick_lesson_buyer_count,
                        course.getSellCount()));
            } else {
                mBuyerCountText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Toggles the collect state, which this class keeps in the course's purchased flag (filled
     * from ent.collect). The local flag flips only after the server reports success, so a failed
     * request leaves the menu label unchanged.
     */
    private void collectCourse() {
        final boolean toCollect = !course.isPurchased();
        if (toCollect) {
            EventReporter.reportEvent(this, "lesson_detail", "点击收藏");
        }

        CurriculumApi.collectCurriculum(this, course.getCourseId(), toCollect, sCourseId, mChannel,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            course.setPurchased(toCollect);
                            ToastUtil.showLongToast(StringRes.course_collect_success);
                        } else {
                            ToastUtil.showLongToast(task.result.errorMessage());
                        }
                    }
                });
    }

    /**
     * Reports the event and hands the course to the shared share sheet created in getViews.
     */
    private void shareCourse() {
        EventReporter.reportEvent(this, "lesson_detail", "点击分享");
        ShareHelper.shareCourse(shareSheet, getString(StringRes.my_course_share_course), course);
    }

    /**
     * Opens the buy dialog with the header's selected price and course; the index passed is that
     * course's position in the course's ext prices, or -1 if it is not there. On success, the new
     * order from ent.info becomes the holder, the header and call bar redraw, and the schedule
     * table opens so the buyer can book. The recharge path comes back through onActivityResult
     * with request 1002.
     */
    private void buyCourse() {
        if (mChannel == HomeModuleType.kJuniorFeatured) {
            EventReporter.reportEvent(this, "feature_course", "进入后购买");
        } else if (mChannel == HomeModuleType.kJuniorHomepageRecommend) {
            EventReporter.reportEvent(this, "teacher_tab", "进入课程后购买");
        }

        CurriculumApi.showBuyCourseDialog(this, mChannel, CourseType.kOrdinary, false, null,
                new TeacherInfo(course.getTeacher()), course.getCourseId(), sCourseId,
                header.getSelectedPrice(),
                header.getSelectedCourse(), course.getExtPrices().indexOf(header.getSelectedCourse()),
                null, new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            // Posted on the default bus so other screens that listen for purchases
                            // can react.
                            EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventBuyLesson));
                            course.setHolder(new ClassOrder().fromJson(
                                    task.result.data.optJSONObject("ent").optJSONObject("info")));
                            header.setCourse(course, false);
                            updateCallStatus();
                            OtherScheduleTableActivity.startWithCourseType(CourseDetailActivity.this,
                                    mTeacher, course.getCourseId(), course.getCourseType());
                            if (mBuyAgain) {
                                ToastUtil.showLongToast(getString(StringRes.my_lesson_title_purchase_tip));
                            } else {
                                ToastUtil.showLongToast(getString(StringRes.buy_course_success_prompt));
                            }
                        } else {
                            ToastUtil.showLongToast(task.result.errorMessage());
                        }
                    }
                }, new CurriculumApi.BuyCallback() {
                    @Override
                    public void onCancel() {
                        EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "去充值情况下取消按钮点击");
                    }

                    @Override
                    public void onPriceChange(double price) {
                        EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "去充值按钮点击");
                        // Uses request code 1002 so that a successful recharge reopens this buy
                        // flow from onActivityResult.
                        RechargeActivity.start(CourseDetailActivity.this, price, 1002);
                    }
                }
        );
    }

    /**
     * Runs when a header picture is tapped. Non-owners without hours get a toast and nothing
     * opens. If a last-lesson id is recorded and there are two or more coursewares, the courseware
     * chooser opens on the one with that lesson id, searching from index 1, or else on the first.
     * For example, wares with lesson ids 7, 9 and 12 and record 12 open on the third; record 5
     * opens on the first. Otherwise the photo viewer opens.
     */
    @Override
    public void refresh() {
        if (!isOwnCourse()
                && (course.getHolder() == null
                || course.getHolder().getLeftHours() == 0)
                && !hasRemainingHours()) {
            ToastUtil.showLongToast(getString(StringRes.buy_course_prompt));
            return;
        }

        if (mRecordInfo != null && mRecordInfo.getLessonId() != 0) {
            if (mCoursewares != null && mCoursewares.size() > 1) {
                CourseWare defaultWare = mCoursewares.get(0);
                for (int i = 1; i < mCoursewares.size(); i++) {
                    if (mCoursewares.get(i).getLessonId() == mRecordInfo.getLessonId()) {
                        defaultWare = mCoursewares.get(i);
                        break;
                    }
                }
                SelectCourseWareActivity.start(this, mCoursewares, defaultWare, 0, false, false);
            } else {
                CoursePhotoActivity.start(this, course.getPictures());
            }
            return;
        }

        CoursePhotoActivity.start(CourseDetailActivity.this, course.getPictures());
    }

    /**
     * The online service list changed, so the schedule image may now need to appear or hide.
     */
    @Override
    public void onDataChanged() {
        updateScheduleVisibility();
    }


    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_course_detail;
    }

    /**
     * Reads the buy-again button and sell-count view from header, so initData must already have
     * created header before this runs.
     */
    @Override
    protected void getViews() {
        shareSheet = new ShareSheet(this);
        mListView = findViewById(IdResources.qvRecommendLessons);
        mCallStatusView = findViewById(IdResources.vgCallStatus);
        callStatusText = findViewById(IdResources.tvCallStatus);
        mPromptText = findViewById(IdResources.tvPrompt);
        mScheduleText = findViewById(IdResources.tvSchedule);
        scheduleImage = findViewById(IdResources.imvSchedule);
        mBuyAgainButton = header.getBuyAgainButton();
        mBuyerCountText = header.getSellCountView();
    }

    /**
     * Returns false when the intent carries no course. An unknown or missing channel falls back to
     * kUnKnown.
     */
    @Override
    protected boolean initData() {
        mChannel = HomeModuleType.fromValue(
                getIntent().getIntExtra("channel", HomeModuleType.kUnKnown.getValue()));
        course = (Course) getIntent().getSerializableExtra("Course");
        if (course == null) {
            return false;
        }

        header = new OrdinaryCourseDetailHeader(this, course, mChannel);
        header.setPictureListener(this);

        // Registers only outside the servicer app; onDestroy removes it under the same condition,
        // so registration and removal stay paired.
        if (!BaseApplication.isServicerApp()) {
            OnlineServiceRequest.getInstance().addObserver(CourseDetailActivity.this);
        }

        return true;
    }

    /**
     * The list cannot be pulled to refresh, and the header scrolls as its first row.
     */
    @Override
    protected void initViews() {
        mPromptText.setVisibility(View.GONE);
        mListView.disableRefresh();
        mListView.getRefreshableView().addHeaderView(header.getView());

        // Starts with an empty query; items arrive only through setItems in applyLessonList.
        curriculumRequest = new CurriculumRequest("");
        LessonCourseAdapter adapter = new LessonCourseAdapter(this, curriculumRequest, HomeModuleType.kRelativeRecommend);
        adapter.setHints("lesson_detail", "点击相关推荐课程列表");
        mListView.setLoaderAdapter(curriculumRequest, adapter);

        // 课程详情
        LoadingDialog.show(this, true);
        // The course details are applied before the teacher info, so course.getTeacher() already
        // holds ext.users[0] when applyTeacherInfo builds mTeacher from it. The loading dialog is
        // dismissed on both outcomes.
        CurriculumApi.getCurriculumDetail(this, 0, mChannel, course.getCourseId(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(CourseDetailActivity.this);
                if (task.result.success) {
                    header.setCourse(applyCourseDetail(course, task.result.data), true);
                    header.setTeacher(applyTeacherInfo(course, task.result.data));
                    // Owners and the servicer app hide the call bar and both schedule entries.
                    // Owners get the more menu, the servicer app gets a share button, and students
                    // get the more menu.
                    if (isOwnCourse()) { // 自己
                        getMNavBar().setRightImageResource(ImageResources.more);
                        mCallStatusView.setVisibility(View.GONE);
                        mScheduleText.setVisibility(View.GONE);
                        scheduleImage.setVisibility(View.GONE);
                    } else if (BaseApplication.isServicerApp()) {
                        getMNavBar().setRightImageResource(ImageResources.img_navbar_share);
                        mCallStatusView.setVisibility(View.GONE);
                        mScheduleText.setVisibility(View.GONE);
                        scheduleImage.setVisibility(View.GONE);
                    } else { //学生
                        getMNavBar().setRightImageResource(ImageResources.more);
                    }
                    updateCallStatus();
                    updateBuyerInfo();
                } else {
                    // Error code 2 is shown inline in the prompt text and removes the nav-bar
                    // button; any other error is only toasted.
                    if (task.result.errorCode == 2) {
                        getMNavBar().setRightImageResource(0);
                        mPromptText.setVisibility(View.VISIBLE);
                        mPromptText.setText(task.result.errorMessage());
                    } else {
                        ToastUtil.showToast(task.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * Request 1000 returns from editing the course: in the servicer app, the synced copy with the
     * same id replaces the local course before the header redraws. Request 1002 returns from
     * recharge and retries the purchase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && requestCode == 1000) {
            if (header != null) {
                if (BaseApplication.isServicerApp()) {
                    for (int i = 0; i < ServiceLocator.getSyncService().getCount(); i++) {
                        if (course.getCourseId() == ServiceLocator.getSyncService().getItem(i).getCourseId()) {
                            course = ServiceLocator.getSyncService().getItem(i);
                            break;
                        }
                    }
                }

                header.setCourse(course, true);
            }
        } else if (Activity.RESULT_OK == resultCode && requestCode == 1002) {
            buyCourse();
        }
    }

    /**
     * The call bar calls the teacher when hours remain. Otherwise it either reopens the active
     * call or starts a purchase, and it does nothing for a course that cannot be bought.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (IdResources.vgCallStatus == vId) {
            if (hasRemainingHours()) {
                EventReporter.reportEvent(this, "lesson_detail", "点击呼叫");
                CallHelper.callTeacher(this, mTeacher, 3, course.getHolder());
            } else {
                // The purchase branch is taken only with no active session; during a call the tap
                // returns to the call screen.
                if (ServiceLocator.getCallMonitor().getCurrentSession() == null) {
                    if (isPurchasable()) {
                        mBuyAgain = false;
                        buyCourse();
                    }
                } else {
                    CallNewActivity.start(this);
                }
            }

        } else if (IdResources.imvSchedule == vId) {
            if (hasRemainingHours()) {
                OtherScheduleTableActivity.startWithCourseType(this,
                        mTeacher, course.getCourseId(), course.getCourseType());
            } else {
                // Reached only when the image is visible, which updateScheduleVisibility allows
                // only while the service list has at least one item, so getItem(0) exists. When the
                // course has a share link, the chat opens with that link ready to send.
                ShareMessage shareMessage = course.getShareLink();
                if (shareMessage != null) {
                    ChatActivity.startChatWithShareConfirm(this,
                            ServiceLocator.getFileStore().getChat((GroupMember) OnlineServiceRequest.getInstance().getItem(0)),
                            new ShareItem(MessageType.kShareCourse, shareMessage.toJsonWithAction().toString()), true);
                } else {
                    ChatActivity.startChatWithMember(this, (GroupMember) OnlineServiceRequest.getInstance().getItem(0));
                }
            }
        } else if (IdResources.tvSchedule == vId) {
            OtherScheduleTableActivity.startWithCourseType(this,
                    mTeacher, course.getCourseId(), course.getCourseType());
        } else if (IdResources.btnBuyAgain == vId) {
            EventReporter.reportEvent(this, "lesson_detail", "再次购买点击");
            // Marks this as a repeat purchase so the success toast differs.
            mBuyAgain = true;
            buyCourse();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventReporter.reportEvent(this, "lesson_detail", "页面进入");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!BaseApplication.isServicerApp()) {
            OnlineServiceRequest.getInstance().removeObserver(CourseDetailActivity.this);
        }
    }

    /**
     * A session update redraws the bar, and once no session remains the header is reset to online
     * whatever the earlier status was. When a session has finished closing, the detail is reloaded
     * with the kAppLogic channel to pick up the new hours; teacher info is not reapplied on this
     * path.
     */
    @Override
    public void onEventMainThread(EnumHolder eventHolder) {
        super.onEventMainThread(eventHolder);
        if (CallEvent.kSessionUpdate == eventHolder.getEnumValue()) {
            updateCallStatus();
            if (ServiceLocator.getCallMonitor().getCurrentSession() == null) {
                header.setStatus(ServicerStatus.kOnline);
            }
        } else if (CallEvent.kSessionCloseFinish == eventHolder.getEnumValue()) {
            LoadingDialog.show(this, true);
            CurriculumApi.getCurriculumDetail(this, 0, HomeModuleType.kAppLogic, course.getCourseId(), new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    LoadingDialog.dismiss(CourseDetailActivity.this);
                    if (task.result.success) {
                        header.setCourse(applyCourseDetail(course, task.result.data), true);
                        updateCallStatus();
                        updateBuyerInfo();
                    } else {
                        if (task.result.errorCode == 2) {
                            getMNavBar().setRightImageResource(0);
                            mPromptText.setVisibility(View.VISIBLE);
                            mPromptText.setText(task.result.errorMessage());
                        } else {
                            ToastUtil.showToast(task.result.errorMessage());
                        }
                    }
                }
            });
        } else if (CourseEvent.kEventChangeExtendPrice == eventHolder.getEnumValue()) {
            // A change of extension price only needs the call bar redrawn.
            updateCallStatus();
        }
    }

    /**
     * The menu key opens the same sheet as the nav-bar button, and the key is still passed to the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onNavBarRightViewClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The schedule image, schedule text, call bar and buy-again button all route to onClick; the
     * buy-again button comes from the header.
     */
    @Override
    protected void registerListeners() {
        scheduleImage.setOnClickListener(this);
        mScheduleText.setOnClickListener(this);
        mCallStatusView.setOnClickListener(this);
        mBuyAgainButton.setOnClickListener(this);
    }

    /**
     * Builds the sheet from the viewer's role. Owners get edit, share, pin (only while selling),
     * shut or unshut, and delete. In the servicer app a non-owner skips the sheet and shares at
     * once. Students get share, collect and, when allowed, refund, buy-again and extend. Choices
     * are matched by their displayed text.
     */
    @Override
    protected void onNavBarRightViewClick() {
        ArrayList<String> itemList = new ArrayList<>();
        String strCollect;
        if (course.isPurchased()) {
            strCollect = getString(StringRes.cancel_collect);
        } else {
            strCollect = getString(StringRes.course_collect);
        }

        String strBuyAgain = getString(StringRes.my_lesson_title_purchase_again);
        String strExtendValidity = getString(StringRes.my_lesson_title_extend_validity);
        String strDrawback = getString(StringRes.my_lesson_title_drawback);
        if (isOwnCourse()) {
            itemList.add(getString(StringRes.my_course_update_course));
            itemList.add(getString(StringRes.my_course_share_course));
            if (!course.isShut() && !course.isFull()) {
                itemList.add(getString(StringRes.top));
            }
            if (course.isShut()) {
                itemList.add(getString(StringRes.my_course_unshut));
            } else {
                itemList.add(getString(StringRes.my_course_shut));
            }
            itemList.add(getString(StringRes.my_course_delete_course));
        } else {
            if (BaseApplication.isServicerApp()) {
                shareCourse();
                return;
            }

            itemList.add(getString(StringRes.my_course_share_course));
            itemList.add(strCollect);
            if (canRefund) {
                itemList.add(strDrawback);
            }
            if (canBuyAgain()) {
                itemList.add(strBuyAgain);
            }
            if (canExtendValidity()) {
                itemList.add(strExtendValidity);
            }
        }

        // Copied into a final local so the anonymous listener can compare against the label
        // actually shown.
        final String strCourseCollect = strCollect;

        XCActionSheet.show(this, itemList, new XCActionSheet.ItemListener() {
            @Override
            public void onItemSelected(String selectedText) {
                if (selectedText.equals(getString(StringRes.my_course_update_course))) {
                    EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "点击编辑课程");
                    CourseCreateActivity.start(CourseDetailActivity.this, course, CourseCreateActivity.CreateType.kOrdinaryCourse, 1000);
                } else if (selectedText.equals(getString(StringRes.my_course_share_course))) {
                    shareCourse();
                } else if (selectedText.equals(getString(StringRes.my_course_delete_course))) {
                    EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "点击删除微课");
                    SDAlertDlg.show(getString(StringRes.my_course_update_action_delete_prompt),
                            CourseDetailActivity.this, new SDAlertDlg.ResultListener() {
                                @Override
                                public void onResult(boolean confirmed) {
                                    if (confirmed) {
                                        LoadingDialog.show(CourseDetailActivity.this, true);
                                        // On success, the course is removed from the synced list
                                        // and the servicer account is refreshed before the screen
                                        // closes.
                                        CurriculumApi.deleteCurriculum(CourseDetailActivity.this, course.getCourseId(), new HttpTask.HttpTaskCallback() {
                                            @Override
                                            public void onTaskFinish(HttpTask task) {
                                                LoadingDialog.dismiss(CourseDetailActivity.this);
                                                if (task.result.success) {
                                                    ServiceLocator.getSyncService().removeCourse(course.getCourseId());
                                                    ServiceLocator.getServicerAccount().refresh();
                                                    finish();
                                                } else {
                                                    ToastUtil.showToast(task.result.errorMessage());
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                } else if (selectedText.equals(getString(StringRes.top))) {
                    // Pinning refreshes the whole synced list instead of updating this course
                    // alone.
                    CurriculumApi.topCurriculum(CourseDetailActivity.this, course, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.result.success) {
                                EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "点击_置顶");
                                ServiceLocator.getSyncService().refresh();
                                ToastUtil.showLongToast(BaseApplication.getInstance().getString(StringRes.topped_successfully));
                            } else {
                                ToastUtil.showLongToast(task.result.errorMessage());
                            }
                        }
                    });
                } else if (selectedText.equals(getString(StringRes.my_course_shut))) {
                    // On success, the local shut flag changes and the synced course list gets the
                    // updated copy; no redraw of the header or call bar is made here.
                    CurriculumApi.setCurriculumShut(CourseDetailActivity.this,
                            course.getCourseId(), true, new HttpTask.HttpTaskCallback() {
                                @Override
                                public void onTaskFinish(HttpTask task) {
                                    if (task.result.success) {
                                        course.setShut(true);
                                        EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "暂停售卖");
                                        ServiceLocator.getSyncService().updateCourse(course);
                                        ToastUtil.showLongToast(DisplayUtils.isChinese()
                                                ? "已暂停售卖，学生不能购买"
                                                : "Stopped selling, students can‘t purchase anymore");
                                    } else {
                                        ToastUtil.showLongToast(task.result.errorMessage());
                                    }
                                }
                            });
                } else if (selectedText.equals(getString(StringRes.my_course_unshut))) {
                    // Same as shutting, with the shut flag cleared.
                    CurriculumApi.setCurriculumShut(CourseDetailActivity.this,
                            course.getCourseId(), false, new HttpTask.HttpTaskCallback() {
                                @Override
                                public void onTaskFinish(HttpTask task) {
                                    if (task.result.success) {
                                        course.setShut(false);
                                        EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "开始售卖");
                                        ServiceLocator.getSyncService().updateCourse(course);
                                        ToastUtil.showLongToast(DisplayUtils.isChinese()
                                                ? "已开始售卖，学生可以购买了"
                                                : "Started to sell, student can purchase now");
                                    } else {
                                        ToastUtil.showLongToast(task.result.errorMessage());
                                    }
                                }
                            });
                } else if (strCourseCollect.equals(selectedText)) {
                    collectCourse();
                } else if (strBuyAgain.equals(selectedText)) {
                    // Goes through onClick so that mBuyAgain is set and the event is reported
                    // exactly as for a direct tap.
                    mBuyAgainButton.performClick();
                } else if (strExtendValidity.equals(selectedText)) {
                    EventReporter.reportEvent(CourseDetailActivity.this, "lesson_detail", "续有效期按钮点击");
                    // Reads the holder's order id directly; the item is offered only when
                    // canExtendValidity holds, which needs a holder. On success the returned order
                    // replaces the holder and the header redraws.
                    CurriculumApi.showExtendValidityDialog(CourseDetailActivity.this, course.getHolder().getOrderId(),
                            5, new CurriculumApi.LessonCallback() {
                                @Override
                                public void onLoaded(ClassOrder order) {
                                    course.setHolder(order);
                                    header.setCourse(course, false);
                                    ToastUtil.showLongToast(StringRes.my_lesson_title_extend_validity_success);
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    ToastUtil.showLongToast(errorMessage);
                                }
                            });
                } else if (strDrawback.equals(selectedText)) {
                    // The order id is 0 when no hours remain, and then nothing happens. More than
                    // 5 remaining hours opens the refund form; 5 or fewer requests the refund at
                    // once with an empty reason. For example, 6 hours opens the form and 3 refunds
                    // directly.
                    long orderId = hasRemainingHours() ? course.getHolder().getOrderId() : 0;
                    int remaining = orderId == 0 ? 0 : course.getHolder().getLeftHours();
                    if (orderId != 0) {
                        if (remaining > 5) {
                            CourseDrawbackActivity.start(CourseDetailActivity.this, orderId);
                        } else {
                            DisplayUtils.hideSoftInput(CourseDetailActivity.this);
                            CurriculumApi.applyRefund(orderId, "", new CurriculumApi.RefundCallback() {
                                @Override
                                public void onAmount(int amount, int pointsAmount) {
                                    String amountStr = getString(StringRes.money_unit, FormatUtils.formatCents(amount));

                                    String hint = getString(StringRes.cancel_lesson_success_tip, amountStr);
                                    // Colors only the formatted amount, located by its first index
                                    // inside the hint string.
                                    SpannableString builder = SpanUtils.setColor(hint.indexOf(amountStr), amountStr.length(), hint,
                                            getResources().getColor(ColorResources.main_yellow));
                                    // Confirming the dialog posts the refund event and closes this
                                    // screen.
                                    SDAlertDlg dlg = SDAlertDlg.show(builder, CourseDetailActivity.this, new SDAlertDlg.ResultListener() {
                                        @Override
                                        public void onResult(boolean confirmed) {
                                            EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventRefundLesson));
                                            finish();
                                        }
                                    });
                                    // Only the confirm button is left, so the dialog always ends
                                    // in that confirm path.
                                    dlg.setCancelVisible(false).setConfirmColor(ColorResources.main_green);
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    ToastUtil.showLongToast(errorMessage);
                                }
                            });
                        }
                    }
                }
            }
        });
    }
}
