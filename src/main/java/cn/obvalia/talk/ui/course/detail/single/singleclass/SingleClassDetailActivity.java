/*
 * Shows the detail screen of one official course and drives its purchase, booking, free-trial,
 * collecting and sharing flows. The caller passes the course and state flags through start.
 * initData reads them back and builds the header view. onCreate then fetches the full detail,
 * merges it into the same Course object through updateCourseDetail, and refreshes the status
 * views. isPurchased recomputes from the current order on each check, so buying, extending or
 * re-fetching changes at once which views and menu items appear. Child screens are opened with
 * numeric request codes, and onActivityResult handles their results, often re-entering
 * goToBookingFlow or buyCourse; event bus messages about call sessions and course preparation
 * refresh or close the screen.
 */
package cn.obvalia.talk.ui.course.detail.single.singleclass;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.RelativeLayoutFlingOut;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallEvent;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.curriculum.query.CurriculumRequest;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.chat.OnlineServiceRequest;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.appointment.OtherScheduleTableActivity;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.call.CallNewActivity;
import cn.obvalia.talk.ui.call.ShowCoursePictureActivity;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.course.CoursePhotoActivity;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.SelectCourseWareActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseFreeTrialActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseLevelSelectActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseSelectTeacherActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseUploadPhotoActivity;
import cn.obvalia.talk.ui.course.detail.single.official.Refreshable;
import cn.obvalia.talk.ui.dialog.FreeTrialReserveDialog;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.my.account.ModifyPhoneNumberActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleClassDetailActivity extends BaseActivity implements
        View.OnClickListener, DataSource.Observer, Refreshable {

    /**
     * Course passed in the intent; every detail response is parsed into this same instance, so the
     * header view and all status checks read the merged state.
     */
    private Course course;
    /**
     * Header view built in initData; it holds the selected level, teacher and price option, and
     * supplies the buy-again button.
     */
    private SingleClassHeaderView presenter;

    /**
     * Channel read from the intent extra; it is sent with the detail, buy, free-trial and collect
     * requests.
     */
    private HomeModuleType channel;

    /**
     * Static, so all instances share it and each start call replaces it; it receives the state's
     * lastUpdateTime and is passed as an argument to the buy, free-trial and collect requests.
     */
    private static long courseId = 0;

    private QueryListView recommendLessons;
    private CurriculumRequest recommendRequest;
    private View callStatusView;
    private View freeTrialView;
    private TextView promptView;
    private TextView scheduleView;
    private Button bottomButton;

    private ShareSheet shareSheet;

    /**
     * Starts from the is_call_free_trial extra and is overwritten by onCallOrBuy; it decides
     * whether a successful purchase goes straight into booking and whether booking checks the
     * teacher's call status first.
     */
    private boolean callFreeTrial = false;
    /**
     * From the can_upload_photo extra; in the servicer app it switches the nav button between
     * direct sharing and the options sheet.
     */
    private boolean canUploadPhotoFlag = false;
    /**
     * Keeps the buy-again flag across a trip to the recharge screen, so the purchase repeated for
     * request 1008 uses the same flag.
     */
    private boolean pendingBuyAgain = false;

    private View scheduleImage;
    /**
     * Zero means no free trial is offered, which keeps the free-trial view hidden; initData resets
     * it, and each detail response sets it again from auditiontype.
     */
    private int auditionType = 0;

    /**
     * Last lesson record from the detail response; refresh matches its lesson id against the
     * coursewares to preselect one.
     */
    private LessonRecord recordInfo;
    private ArrayList<CourseWare> coursewares;

    /**
     * Used by onCreate when no servicer_profile extra was passed. The status is read from the ent
     * object of the detail response. Example: teacher id 42 with holder user id 42 gives a profile
     * carrying that status, while holder user id 7 gives null.
     */
    private TeacherInfo buildServicerProfile(Course course, JSONObject jsonObject) {
        // A profile with service status exists only when the course teacher holds the order
        TeacherInfo teacher = null;
        if (null != course.getTeacher() && null != course.getHolder()
                && course.getTeacher().getId() == course.getHolder().getUserId()) {
            teacher = new TeacherInfo(course.getTeacher());
            JSONObject serviceInfo = jsonObject.optJSONObject("ent");
            teacher.setStatus(serviceInfo.optInt("status"));
        }
        return teacher;
    }

    /**
     * Reports the page entry and stores the state's lastUpdateTime in the static courseId. It then
     * packs the course and state flags into extras; initData and onCreate read them back under the
     * keys channel, Course, can_upload_photo, is_call_free_trial and servicer_profile.
     * can_upload_photo receives state.isFavorite and is_call_free_trial receives state.isBought.
     */
    public static void start(Context context, Course course, TeacherInfo servicerProfile,
                             CourseDetailState state) {
        EventReporter.reportEvent(context, "official_lesson_detail", "页面进入");
        SingleClassDetailActivity.courseId = state.lastUpdateTime;
        Intent intent = new Intent(context, SingleClassDetailActivity.class);
        intent.putExtra("Course", course);
        intent.putExtra("has_purchased", state.hasRated);
        intent.putExtra("channel", state.courseType.getValue());
        intent.putExtra("servicer_profile", servicerProfile);
        intent.putExtra("can_upload_photo", state.isFavorite);
        intent.putExtra("is_call_free_trial", state.isBought);
        context.startActivity(intent);
    }

    /**
     * Re-fetches the detail for a newly chosen level and rebinds the header; a null level is
     * ignored. The order id is sent only while isPurchased holds and is 0 otherwise, so the price
     * follows the existing order when there is one.
     */
    private void refreshPriceInfo(CourseLevel level) {
        if (level == null) {
            return;
        }
        CurriculumApi.getCurriculumDetail(this, isPurchased() ? course.getHolder().getOrderId() : 0,
                channel, course.getCourseId(),
                level.getLevelId(),
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        presenter.bindCourse(updateCourseDetail(course,
                                task.result.data), isPurchased(), true);
                    }
                });
    }

    /**
     * Null or empty input leaves coursewares null rather than an empty list, and refresh then
     * falls back to the photo gallery.
     */
    private void parseCoursewareList(JSONArray coursewareInfos) {
        if (coursewareInfos == null || coursewareInfos.length() == 0) {
            coursewares = null;
        } else {
            coursewares = new ArrayList<>();
            for (int i = 0; i < coursewareInfos.length(); i++) {
                coursewares.add(new CourseWare().parse(coursewareInfos.optJSONObject(i)));
            }
        }
    }

    /**
     * Joins each recommended lesson with its teacher and its offer. Both are looked up by the
     * lesson's teacher id in maps built from ext.users and ext.durs, and a missing entry leaves
     * null on the lesson. Nothing is done when ext or the lesson list is absent or empty.
     */
    private void parseRecommendLessons(JSONArray lessons, JSONObject extJson) {
        if (null == extJson || null == lessons || lessons.length() == 0) {
            return;
        }

        HashMap<Long, GroupMember> teachers = new HashMap<>();
        HashMap<Long, Course.CourseOffer> offers = new HashMap<>();
        ArrayList<Course> relativeLessons = new ArrayList<>();

        JSONArray userList = extJson.optJSONArray("users");
        Course course;
        if (null != userList && userList.length() > 0) {
            for (int i = 0; i < userList.length(); i++) {
                GroupMember teacher = new GroupMember().fromJson(userList.optJSONObject(i));
                // A later user with the same id replaces an earlier one in the map; offers keyed
                // by user id behave the same way.
                teachers.put(teacher.getId(), teacher);
            }
        }

        JSONArray durArray = extJson.optJSONArray("durs");
        Course.CourseOffer offer;
        if (null != durArray && durArray.length() > 0) {
            for (int i = 0; i < durArray.length(); i++) {
                offer = new Course.CourseOffer().parse(durArray.optJSONObject(i));
                offers.put(offer.getUserId(), offer);
            }
        }

        for (int i = 0; i < lessons.length(); i++) {
            course = new Course().parseWithStatus(lessons.optJSONObject(i));
            course.setTeacher(teachers.get(course.getTeacherId()));
            course.setOffer(offers.get(course.getTeacherId()));
            relativeLessons.add(course);
        }
    }

    /**
     * Handles three cases. With a purchased order it goes to booking. With no active call session
     * it stores the trial flag and opens the buy dialog. While a call session is running it
     * returns to the call screen instead of starting a purchase.
     */
    private void onCallOrBuy(boolean callFreeTrial) {
        if (isPurchased()) {
            EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "点击呼叫");
            goToBookingFlow();
        } else if (null == ServiceLocator.getCallMonitor().getCurrentSession()) {
            this.callFreeTrial = callFreeTrial;
            if (!this.callFreeTrial) {
                EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "点击购买课程");
            }
            buyCourse(callFreeTrial, false);
        } else {
            CallNewActivity.start(SingleClassDetailActivity.this);
        }
    }

    /**
     * Opens the purchase dialog with the header's current level, teacher, price and price option.
     * The option index is its position in the course's ext price list, or -1 when the option is
     * absent. On success it posts a buy event, stores the order returned in ent.info and rebinds
     * the header. Choosing to recharge opens the recharge screen with request 1008, whose result
     * repeats the purchase.
     */
    private void buyCourse(boolean fromPurchase, final boolean buyAgain) {
        // Saved before the dialog opens so that onActivityResult can repeat the purchase with the
        // same flag after recharging.
        pendingBuyAgain = buyAgain;
        CurriculumApi.showBuyCourseDialog(this, channel,
                CourseType.kOfficial,
                fromPurchase, presenter.getLevel(),
                presenter.getTeacher(),
                course.getCourseId(),
                courseId,
                presenter.getPrice(),
                presenter.getCourse(),
                course.getExtPrices().indexOf(presenter.getCourse()),
                null,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventBuyLesson));
                            course.setHolder(new ClassOrder().fromJson(task.result.data.optJSONObject("ent").optJSONObject("info")));
                            presenter.bindCourse(course, isPurchased(), false);
                            // Reads the callFreeTrial field rather than the fromPurchase argument,
                            // so the flag last set by onCallOrBuy or the intent picks the path.
                            if (callFreeTrial) {
                                goToBookingFlow();
                            } else {
                                EventReporter.reportEvent(SingleClassDetailActivity.this,
                                        "official_lesson_detail", "确认购买课程");
                                updateStatusViews();
                                if (buyAgain) {
                                    ToastUtil.showLongToast(getString(AppResources.StringRes.my_lesson_title_purchase_tip));
                                } else if (callFreeTrial) {
                                    ToastUtil.showLongToast(getString(AppResources.StringRes.buy_course_success_prompt));
                                }
                            }
                        } else {
                            ToastUtil.showLongToast(task.result.errorMessage());
                        }
                    }
                }, new CurriculumApi.BuyCallback() {
                    @Override
                    public void onCancel() {
                        EventReporter.reportEvent(SingleClassDetailActivity.this,
                                "official_lesson_detail", "去充值情况下取消按钮点击");
                    }

                    @Override
                    public void onPriceChange(double price) {
                        EventReporter.reportEvent(SingleClassDetailActivity.this,
                                "official_lesson_detail", "去充值按钮点击");
                        RechargeActivity.start(SingleClassDetailActivity.this, price, 1008);
                    }
                });
    }

    /**
     * Merges a detail response into the given course and returns that same object. It reads the
     * ent.info fields, uses the first ext user as teacher, saves the category in the category
     * manager, and takes the order from buyinfo. It also reads the scores, price offer, collect
     * flag, teacher count and recommended lessons, then stores the audition type, lesson record
     * and coursewares in fields. It expects ent, ext and ext.users to be present.
     */
    private Course updateCourseDetail(Course course, JSONObject jsonObject) {
        JSONObject entJson = jsonObject.optJSONObject("ent");
        JSONObject extJson = jsonObject.optJSONObject("ext");

        course.parse(entJson.optJSONObject("info"));
        JSONArray userList = extJson.optJSONArray("users");
        course.setTeacher(new GroupMember().fromJson(userList.optJSONObject(0)));
        CourseCategory category = new CourseCategory().parse(entJson.optJSONObject("category"));
        CourseCategoryManager.getInstance().saveCategory(category);
        course.setHolder(new ClassOrder().fromJson(entJson.optJSONObject("buyinfo")));
        course.parseSegmentScores(entJson.optJSONObject("score"));
        course.setOffer(new Course.CourseOffer(entJson.optInt("price")));
        // The collect flag is stored through setPurchased; the options sheet reads it back with
        // isPurchased to label and toggle collecting.
        course.setPurchased(entJson.optBoolean("collect", false));
        course.setMode(entJson.optInt("teachercount"));
        parseRecommendLessons(entJson.optJSONArray("recinfo"), extJson);
        auditionType = entJson.optInt("auditiontype");

        recordInfo = new LessonRecord().fromJson(extJson.optJSONObject("recordinfo"));
        parseCoursewareList(extJson.optJSONArray("coursewareinfos"));

        // Every returned user, not only the first, is written to the record store.
        for (int i = 0; i < userList.length(); i++) {
            GroupMember member = new GroupMember().fromJson(userList.optJSONObject(i));
            ServiceLocator.getRecordStore().updateMember(member);
        }

        return course;
    }

    /**
     * Purchased means an order exists, is valid and has a left-hours count other than zero.
     * Example: a valid order with 0 hours left counts as not purchased, so the call/buy view shows
     * again and the schedule image turns into the chat entry.
     */
    private boolean isPurchased() {
        return course.getHolder() != null && course.getHolder().isValid()
                && course.getHolder().getLeftHours() != 0;
    }

    /**
     * The buy-again button shows only for a purchased course that is neither full nor shut.
     */
    private boolean isBuyButtonVisible() {
        return null != course && !course.isFull() && !course.isShut() && isPurchased();
    }

    private void updateBuyButton() {
        if (isBuyButtonVisible()) {
            bottomButton.setVisibility(View.VISIBLE);
        } else {
            bottomButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a purchased course whose order has a nonzero expiry and is not in the expired
     * status; it gates the extend-validity item, which relies on the order being present.
     */
    private boolean isValidityActive() {
        if (isPurchased()) {
            ClassOrder orderInfo = course.getHolder();
            return orderInfo.getExpireMillis() != 0 && orderInfo.getOrderStatus()
                    != ClassOrder.OrderStatus.kExpired;
        }

        return false;
    }

    /**
     * In the servicer app this hides the whole button group and stops. Otherwise the free-trial
     * view shows only when the course is not purchased and auditionType is nonzero, and the
     * call/buy view shows only when not purchased. The schedule area is then set by
     * updateScheduleView.
     */
    private void updateStatusViews() {
        if (BaseApplication.isServicerApp()) {
            findViewById(AppResources.IdResources.vgButtons).setVisibility(View.GONE);
            return;
        }

        if (isPurchased() || 0 == auditionType) {
            freeTrialView.setVisibility(View.GONE);
        } else {
            freeTrialView.setVisibility(View.VISIBLE);
        }

        if (isPurchased()) {
            callStatusView.setVisibility(View.GONE);
        } else {
            callStatusView.setVisibility(View.VISIBLE);
        }

        updateScheduleView();
    }

    /**
     * Purchased courses show the schedule text. Otherwise the image serves as a chat entry and
     * shows only while the online service list has at least one member, which onClick needs
     * because it reads item 0 of that list. Also called from onDataChanged whenever that list
     * changes.
     */
    private void updateScheduleView() {
        if (isPurchased()) {
            scheduleImage.setVisibility(View.GONE);
            scheduleView.setVisibility(View.VISIBLE);
        } else {
            scheduleImage.setVisibility(View.VISIBLE);
            scheduleView.setVisibility(View.GONE);
            if (OnlineServiceRequest.getInstance().getCount() > 0) {
                scheduleImage.setBackgroundResource(AppResources.DrawableResources.palfish_service);
            } else {
                scheduleImage.setVisibility(View.GONE);
            }
        }
    }

    private boolean canUploadPhoto() {
        return canUploadPhotoFlag;
    }

    /**
     * Shares the course through the share sheet created in getViews.
     */
    private void shareCourse() {
        EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "点击分享");
        ShareHelper.shareCourse(shareSheet,
                getString(AppResources.StringRes.my_course_share_course), course);
    }

    /**
     * Without a phone number on the HTTP client, the user first sets one with request 10009, and
     * onActivityResult re-enters here once a phone is present. Otherwise this opens the free-trial
     * form with request 1005.
     */
    private void startFreeTrial() {
        EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "人工预约试听按钮点击");
        if (TextUtils.isEmpty(ServiceLocator.getHttpClient().getPhone())) {
            ModifyPhoneNumberActivity.start(SingleClassDetailActivity.this, "", 10009);
        } else {
            OfficialCourseFreeTrialActivity.start(this, 1005, course.getCourseId(),
                    channel.getValue(), courseId);
        }
    }

    /**
     * Walks the booking steps in order, and each child screen returns here through
     * onActivityResult. First a teacher is picked with request 1003. In trial mode the teacher's
     * call status is then checked; otherwise a level is picked with request 1001, and finally the
     * teacher is called.
     */
    private void goToBookingFlow() {
        if (null == presenter.getTeacher()) {
            // select teacher
            OfficialCourseSelectTeacherActivity.startWithFilter(
                    SingleClassDetailActivity.this,
                    presenter.getTeacher(),
                    course.getCourseId(), 1003, true);
        } else if (callFreeTrial) {
            // check teacher service
            LoadingDialog.show(SingleClassDetailActivity.this, true);
            // Every status reported to onStatus opens a dialog offering to pick another teacher;
            // kBusy selects the busy text and any other status selects the offline text.
            CallHelper.checkCallStatus(SingleClassDetailActivity.this,
                    presenter.getTeacher(), 3, course.getHolder(), new CallHelper.CallStatusCallback() {
                        @Override
                        public void onStatus(ServicerStatus status) {
                            LoadingDialog.dismiss(SingleClassDetailActivity.this);
                            SDAlertDlg.ResultListener resultListener = new SDAlertDlg.ResultListener() {
                                @Override
                                public void onResult(boolean confirmed) {
                                    if (confirmed) {
                                        EventReporter.reportEvent(SingleClassDetailActivity.this,
                                                "official_lesson_detail", "确认重新选择按钮点击");
                                        OfficialCourseSelectTeacherActivity.startWithFilter(
                                                SingleClassDetailActivity.this,
                                                presenter.getTeacher(),
                                                course.getCourseId(),
                                                1003, true);
                                    } else {
                                        EventReporter.reportEvent(SingleClassDetailActivity.this,
                                                "official_lesson_detail", "取消重新选择按钮点击");
                                    }
                                }
                            };
                            String prompt = status == ServicerStatus.kBusy ?
                                    getString(AppResources.StringRes.official_course_free_trial_busy) :
                                    getString(AppResources.StringRes.official_course_free_trial_offline);
                            SDAlertDlg.show(prompt, SingleClassDetailActivity.this, resultListener);
                        }

                        @Override
                        public void onError(String promp) {
                            LoadingDialog.dismiss(SingleClassDetailActivity.this);
                            ToastUtil.showLongToast(promp);
                        }
                    });
        } else {
            if (presenter.getLevel() == null) {
                // select level
                OfficialCourseLevelSelectActivity.start(this, presenter.getLevel(),
                        course.getLevels(), 1001);
            } else {
                // call
                CallHelper.callTeacher(SingleClassDetailActivity.this,
                        presenter.getTeacher(), 3, course.getHolder());
            }
        }
    }

    /**
     * Skips when there is no order or its left hours are zero. Otherwise it sends the header's
     * level and teacher to the server for this order, then copies the chosen level id onto the
     * local order. Unlike isPurchased, it does not test order validity.
     */
    private void refreshCourseInfo() {
        if (course.getHolder() == null
                || course.getHolder().getLeftHours() == 0) {
            return;
        }

        ClassOrder orderInfo = course.getHolder();
        CurriculumApi.updatePurchase(course.getCourseId(), orderInfo.getOrderId(),
                orderInfo.getServiceTypeId(),
                course.getCourseType(), presenter.getLevel(), presenter.getTeacher(), null);

        if (presenter.getLevel() != null) {
            orderInfo.setLevelId(presenter.getLevel().getLevelId());
        }
    }

    /**
     * Called through the header's picture listener. With a lesson record and more than one
     * courseware, it opens the courseware picker with the courseware whose lesson id matches the
     * record, or the first one. Example: lesson ids 10, 11, 12 with record 12 select the third,
     * and record 99 selects the first. With one or no courseware it shows the course pictures.
     */
    @Override
    public void refresh() {
        if (null != recordInfo && 0 != recordInfo.getLessonId() && null != coursewares
                && coursewares.size() > 1) {
            CourseWare currentCourseWare = coursewares.get(0);
            for (int i = 1; i < coursewares.size(); i++) {
                if (coursewares.get(i).getLessonId() == recordInfo.getLessonId()) {
                    currentCourseWare = coursewares.get(i);
                    break;
                }
            }

            SelectCourseWareActivity.start(this, coursewares, currentCourseWare, 0, false, false);
        } else {
            CoursePhotoActivity.start(this, course.getPictures());
        }
    }

    /**
     * Observer callback of the online service list, registered in initData outside the servicer
     * app; the list size decides whether the schedule image shows.
     */
    @Override
    public void onDataChanged() {
        updateScheduleView();
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_single_class_detail;
    }

    /**
     * Needs presenter from initData, because the bottom button is taken from the header view.
     */
    @Override
    protected void getViews() {
        shareSheet = new ShareSheet(this);
        recommendLessons = findViewById(AppResources.IdResources.qvRecommendLessons);
        callStatusView = findViewById(AppResources.IdResources.vgCallStatus);
        freeTrialView = findViewById(AppResources.IdResources.vgFreeTrial);
        promptView = findViewById(AppResources.IdResources.tvPrompt);
        scheduleView = findViewById(AppResources.IdResources.tvSchedule);
        scheduleImage = findViewById(AppResources.IdResources.imvSchedule);
        bottomButton = presenter.getBuyAgainButton();
    }

    /**
     * Returns false when there is no intent or no course, which leaves presenter null so that
     * onCreate skips the detail request. It registers with the online service list only outside
     * the servicer app, matching the removal in onDestroy.
     */
    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        if (null == intent) {
            return false;
        }
        auditionType = 0;
        channel = HomeModuleType.fromValue
                (intent.getIntExtra("channel", HomeModuleType.kUnKnown.getValue()));
        course = (Course) intent.getSerializableExtra("Course");
        canUploadPhotoFlag = intent.getBooleanExtra("can_upload_photo", false);
        callFreeTrial = intent.getBooleanExtra("is_call_free_trial", false);
        if (course == null) {
            return false;
        }

        presenter = new SingleClassHeaderView(this, course);
        presenter.setPictureListener(this);

        if (!BaseApplication.isServicerApp()) {
            OnlineServiceRequest.getInstance().addObserver(this);
        }

        return true;
    }

    /**
     * The nav icon follows the same test as onNavBarRightViewClick: the share icon for the
     * servicer app without upload permission, the more icon otherwise. The header view is added to
     * the recommend list before the list is initialised.
     */
    @Override
    protected void initViews() {
        ((RelativeLayoutFlingOut) findViewById(AppResources.IdResources.rootView)).setFlingOutEnable(false);
        if (BaseApplication.isServicerApp() && !canUploadPhoto()) {
            getMNavBar().setRightImageResource(AppResources.ImageResources.img_navbar_share);
        } else {
            getMNavBar().setRightImageResource(AppResources.ImageResources.more);
        }

        promptView.setVisibility(View.GONE);
        recommendLessons.prepare();
        recommendLessons.getRefreshableView()
                .addHeaderView(presenter.getView());
        recommendRequest = new CurriculumRequest("");

        recommendLessons.init(recommendRequest,
                new LessonCourseAdapter(this, recommendRequest,
                        HomeModuleType.kRelativeRecommend));
        updateBuyButton();
    }

    /**
     * Request 10009 is checked before the result code, so returning with a phone set restarts the
     * free trial whatever the result. Other codes need RESULT_OK. 1008 repeats the purchase after
     * recharging, 1007 refreshes calls and opens appointments before closing, and 1005 restarts
     * the buy/call path in trial mode. The level and teacher codes update the header and then
     * reach refreshCourseInfo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10009
                && !TextUtils.isEmpty(ServiceLocator.getHttpClient().getPhone())) {
            startFreeTrial();
        } else if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 1008) {
                buyCourse(false, pendingBuyAgain);
            } else if (requestCode == 1007) {
                ServiceLocator.getCallBus().refresh();
                AppointmentActivity.Companion.start(this, 0);
                finish();
            } else if (requestCode == 1005) {
                onCallOrBuy(true);
            } else {
                // Level change started from the header. For a purchased course, a different level
                // needs confirmation before it is applied and the price re-fetched. The same level
                // returns early and skips refreshCourseInfo. Otherwise the level applies at once.
                // Example: current level 3 and selected 5 open the dialog when purchased and are
                // set directly when not.
                if (requestCode == 1000) {
                    if (null != data && null != presenter) {
                        final CourseLevel selectedLevel = (CourseLevel) data
                                .getSerializableExtra("selected_level");
                        if (isPurchased() && null != presenter.getLevel()
                                && presenter.getLevel().getLevelId() != selectedLevel.getLevelId()) {
                            // The dialog does not block, so refreshCourseInfo below runs as soon
                            // as it opens and sends the level that is still current.
                            SDAlertDlg.show(getString(AppResources.StringRes.official_course_change_level_prompt,
                                    presenter.getLevel().getName(), selectedLevel.getName(),
                                    DisplayUtils.isChineseLocale() ? selectedLevel.getName() : ""),
                                    this,
                                    new SDAlertDlg.ResultListener() {
                                        @Override
                                        public void onResult(boolean confirmed) {
                                            if (confirmed) {
                                                presenter.setLevel((CourseLevel) data
                                                        .getSerializableExtra("selected_level"));
                                                refreshPriceInfo(presenter.getLevel());
                                            }
                                        }
                                    }
                            );
                        } else if (null != presenter.getLevel()
                                && presenter.getLevel().getLevelId() == selectedLevel.getLevelId()) {
                            return;
                        } else {
                            presenter.setLevel(selectedLevel);
                            refreshPriceInfo(presenter.getLevel());
                        }
                    }
                } else if (requestCode == 1001) {
                    // Request 1001 comes from the booking flow, so after setting the level this
                    // re-enters goToBookingFlow, which then proceeds to the call.
                    if (null != data && null != presenter) {
                        presenter.setLevel((CourseLevel) data.getSerializableExtra("selected_level"));
                        refreshPriceInfo(presenter.getLevel());
                        goToBookingFlow();
                    }
                } else if (requestCode == 1002) {
                    if (null != data && null != presenter) {
                        presenter.setTeacher((TeacherInfo) data
                                .getSerializableExtra("selected_teacher"));
                    }
                } else if (requestCode == 1003) {
                    // Request 1003 also comes from the booking flow; the child screen can return a
                    // free-trial choice instead of a teacher.
                    if (null != data && null != presenter) {
                        if (!data.getBooleanExtra("free_trial", false)) {
                            presenter.setTeacher((TeacherInfo) data
                                    .getSerializableExtra("selected_teacher"));
                            goToBookingFlow();
                        } else {
                            startFreeTrial();
                        }
                    }
                } else if (requestCode == 1004 && null != data && null != presenter) {
                    // Request 1004 comes from the schedule image; after a teacher is chosen, the
                    // image is clicked again and now opens that teacher's schedule.
                    if (!data.getBooleanExtra("free_trial", false)) {
                        presenter.setTeacher((TeacherInfo) data
                                .getSerializableExtra("selected_teacher"));
                        scheduleImage.performClick();
                    } else {
                        startFreeTrial();
                    }
                }
                // Runs after every RESULT_OK code not handled above, including unlisted ones, and
                // after each level and teacher code that does not return early.
                refreshCourseInfo();
            }
        }
    }

    /**
     * The reserve dialog gets the back key first; the screen closes only when the dialog does not
     * consume it.
     */
    @Override
    public void onBackPressed() {
        if (!FreeTrialReserveDialog.handleBackPressed(this)) {
            super.onBackPressed();
        }
    }

    /**
     * Handles clicks on the status views, the schedule text and image, and the buy-again button;
     * the schedule text simply forwards to the image.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.vgCallStatus == id) {
            onCallOrBuy(false);
        } else if (AppResources.IdResources.vgFreeTrial == id) {
            startFreeTrial();
        } else if (AppResources.IdResources.imvSchedule == id) {
            // For a purchased course this reserves a lesson, picking a teacher first when none is
            // set. Otherwise it opens a chat with the first online servicer and attaches the
            // course share card when one exists.
            if (isPurchased()) {
                // reserve
                if (null == presenter.getTeacher()) {
                    OfficialCourseSelectTeacherActivity.start(
                            SingleClassDetailActivity.this,
                            presenter.getTeacher(),
                            course.getCourseId(), 1004);
                } else {
                    OtherScheduleTableActivity.startWithCourseType(
                            SingleClassDetailActivity.this,
                            presenter.getTeacher(), course.getCourseId(),
                            course.getCourseType());
                }
            } else {
                // chat with the official servicer
                ShareCard officialCard = course.getShareCard();
                if (officialCard != null) {
                    ChatActivity.startChatWithShareConfirm(SingleClassDetailActivity.this,
                            ServiceLocator.getFileStore()
                                    .getChat((GroupMember) OnlineServiceRequest.getInstance()
                                            .getItem(0)),
                            new ShareItem(MessageType.kShareOfficialCourse,
                                    officialCard.toJsonWithAction().toString()),
                            true);
                } else {
                    ChatActivity.startChatWithMember(SingleClassDetailActivity.this,
                            (GroupMember) OnlineServiceRequest.getInstance().getItem(0));
                }

            }
        } else if (AppResources.IdResources.btnBuyAgain ==
                id) {
            EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "再次购买点击");
            buyCourse(false, true);
        } else if (AppResources.IdResources.tvSchedule == id) {
            scheduleImage.performClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If initData left course or presenter null, no detail is requested.
        if (null == course || null == presenter) {
            return;
        }
        LoadingDialog.show(SingleClassDetailActivity.this, true);
        // The first fetch sends order id 0 together with the header's level id, or 0 when no level
        // is set.
        CurriculumApi.getCurriculumDetail(this, 0, channel, course.getCourseId(),
                presenter.getLevel() == null ? 0 : presenter.getLevel().getLevelId(),
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        LoadingDialog.dismiss(SingleClassDetailActivity.this);
                        if (task.result.success) {
                            presenter.bindCourse(updateCourseDetail(course, task.result.data), isPurchased(), true);
                            // A servicer profile passed in the extras takes precedence and is
                            // pushed to the order through refreshCourseInfo; otherwise the profile
                            // is built from the response.
                            TeacherInfo teacherInfo = (TeacherInfo) getIntent().getSerializableExtra("servicer_profile");
                            if (teacherInfo != null) {
                                presenter.setTeacher(teacherInfo);
                                refreshCourseInfo();
                            } else {
                                presenter.setTeacher(buildServicerProfile(course, task.result.data));
                            }
                            updateStatusViews();
                            // The free trial opens automatically only when its view is visible,
                            // trial mode was requested and the never_free_trial preference is
                            // false. With the default of true, showReserve is set and nothing is
                            // clicked.
                            boolean neverFreeTrial = ServiceLocator.getPrefs().getBoolean("never_free_trial", true);
                            boolean showReserve = (freeTrialView.getVisibility() == View.VISIBLE) && neverFreeTrial;
                            if ((freeTrialView.getVisibility() == View.VISIBLE) && callFreeTrial && !showReserve) {
                                freeTrialView.performClick();
                            }
                            updateBuyButton();
                        } else {
                            // Error code 2 turns the screen into a message page: the nav icon is
                            // cleared and the error appears in the prompt view. Other errors only
                            // show a toast.
                            if (task.result.errorCode == 2) {
                                getMNavBar().setRightImageResource(0);
                                promptView.setVisibility(View.VISIBLE);
                                promptView.setText(task.result.errorMessage());
                            } else {
                                ToastUtil.showToast(task.result.errorMessage());
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!BaseApplication.isServicerApp()) {
            OnlineServiceRequest.getInstance().removeObserver(this);
        }
    }

    /**
     * Session updates refresh the status views. A finished session re-fetches the detail with the
     * app-logic channel so that a changed order shows. A start-prepare event closes the screen.
     */
    @Override
    public void onEventMainThread(EnumHolder holder) {
        super.onEventMainThread(holder);
        if (CallEvent.kSessionUpdate == holder.getEnumValue()) {
            updateStatusViews();
        } else if (CallEvent.kSessionCloseFinish == holder.getEnumValue()) {
            LoadingDialog.show(SingleClassDetailActivity.this, true);
            CurriculumApi.getCurriculumDetail(this, 0, HomeModuleType.kAppLogic, course.getCourseId(),
                    presenter.getLevel() == null ? 0 : presenter.getLevel().getLevelId(),
                    new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            LoadingDialog.dismiss(SingleClassDetailActivity.this);
                            if (task.result.success) {
                                presenter.bindCourse(updateCourseDetail(course, task.result.data), isPurchased(), true);
                                updateStatusViews();
                            } else {
                                if (task.result.errorCode == 2) {
                                    getMNavBar().setRightImageResource(0);
                                    promptView.setVisibility(View.VISIBLE);
                                    promptView.setText(task.result.errorMessage());
                                } else {
                                    ToastUtil.showToast(task.result.errorMessage());
                                }
                            }
                        }
                    });
        } else if (CourseEvent.kEventStartPrepare == holder.getEnumValue()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the same options as the nav button, and the key is still passed on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onNavBarRightViewClick();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The servicer app without upload permission shares directly. Otherwise a sheet lists share,
     * then upload photo for servicers, or collect plus extend validity while active for users. The
     * introduction item is added when the course has intros. A selection is matched by label text,
     * so labels not added never match.
     */
    @Override
    protected void onNavBarRightViewClick() {

        if (BaseApplication.isServicerApp() && !canUploadPhoto()) {
            shareCourse();
        } else {
            final String shareCourse = getString(AppResources.StringRes.my_course_share_course);
            // The collect label toggles: it offers cancelling when the course is already
            // collected.
            final String collect = course.isPurchased()
                    ? getString(AppResources.StringRes.cancel_collect) : getString(AppResources.StringRes.course_collect);
            final String introductionMaterial = getString(AppResources.StringRes.official_course_introduction);


            final String extendValidity = getString(AppResources.StringRes.my_lesson_title_extend_validity);
            final String uploadPhoto = getString(AppResources.StringRes.official_course_upload_photo);

            ArrayList<String> items = new ArrayList<>();
            items.add(shareCourse);

            if (BaseApplication.isServicerApp()) {
                items.add(uploadPhoto);
                if (!course.getIntros().isEmpty()) {
                    items.add(introductionMaterial);
                }
            } else {
                items.add(collect);
                if (!course.getIntros().isEmpty()) {
                    items.add(introductionMaterial);
                }

                if (isValidityActive()) {
                    items.add(extendValidity);
                }
            }

            XCActionSheet.show(this, items, new XCActionSheet.ItemListener() {
                @Override
                public void onItemSelected(String text) {
                    if (text.equals(shareCourse)) {
                        shareCourse();
                    } else if (text.equals(collect)) {
                        // The new state is the opposite of the current flag, and it is written
                        // back to the course only after the request succeeds.
                        final boolean isCollect = !course.isPurchased();
                        if (isCollect) {
                            EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "点击收藏");
                        }
                        CurriculumApi.collectCurriculum(SingleClassDetailActivity.this,
                                course.getCourseId(),
                                isCollect,
                                courseId,
                                channel,
                                new HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            course.setPurchased(isCollect);
                                            ToastUtil.showLongToast(AppResources.StringRes.course_collect_success);
                                        } else {
                                            ToastUtil.showLongToast(task.result.errorMessage());
                                        }
                                    }
                                });
                    } else if (extendValidity.equals(text)) {
                        // Reachable only when isValidityActive held, so the order is present; on
                        // success the returned order replaces it and the header is rebound.
                        CurriculumApi.showExtendValidityDialog(SingleClassDetailActivity.this,
                                course.getHolder().getOrderId(),
                                5, new CurriculumApi.LessonCallback() {
                                    @Override
                                    public void onLoaded(ClassOrder orderInfo) {
                                        course.setHolder(orderInfo);
                                        presenter.bindCourse(course, isPurchased(), false);
                                        ToastUtil.showLongToast(AppResources.StringRes.my_lesson_title_extend_validity_success);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        ToastUtil.showLongToast(error);
                                    }
                                });
                    } else if (uploadPhoto.equals(text)) {
                        OfficialCourseUploadPhotoActivity.start(SingleClassDetailActivity.this, course.getCourseId(), course.getLevels());
                    } else if (introductionMaterial.equals(text)) {
                        ShowCoursePictureActivity.start(SingleClassDetailActivity.this, course.getIntros(), null);
                    }
                }
            });
        }
    }

    @Override
    protected void registerListeners() {
        scheduleImage.setOnClickListener(this);
        freeTrialView.setOnClickListener(this);
        callStatusView.setOnClickListener(this);
        scheduleView.setOnClickListener(this);
        // Level clicks open level selection with request 1000, and teacher clicks open teacher
        // selection with request 1002; onActivityResult handles both results.
        presenter.setLevelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == presenter.getLevel()) {
                    EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "点击选择级别");
                } else {
                    EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "点击更换级别");
                }
                OfficialCourseLevelSelectActivity.start(SingleClassDetailActivity.this, presenter.getLevel(),
                        course.getLevels(), 1000);
            }
        });
        presenter.setTeacherClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == presenter.getTeacher()) {
                    EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "名师团队按钮点击");
                } else {
                    EventReporter.reportEvent(SingleClassDetailActivity.this, "official_lesson_detail", "更换老师按钮点击");
                }
                OfficialCourseSelectTeacherActivity.start(SingleClassDetailActivity.this,
                        presenter.getTeacher(), course.getCourseId(),
                        1002);
            }
        });
        // The buy-again button reaches onClick through its id and repeats the purchase with the
        // buy-again flag.
        bottomButton.setOnClickListener(this);
    }
}
