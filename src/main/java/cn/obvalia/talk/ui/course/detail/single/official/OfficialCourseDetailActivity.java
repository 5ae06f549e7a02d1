/*
 * Shows the detail page for an official course and drives purchase, free trial, preview and
 * calling from it. start packs the course and flags into the intent. initData reads them and
 * builds the SingleCourseOfficialHeader, which holds the selected level and teacher. onCreate then
 * fetches the full detail, and parseCourseDetail merges it into the one shared course object.
 * refreshViews derives the bottom buttons from the order in course.getHolder(). Child screens are
 * started with request codes 1000 to 1008, and onActivityResult routes each result into the next
 * step of its flow. Call session events and online-service list changes trigger the same view
 * refresh again.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallEvent;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.chat.OnlineServiceRequest;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.course.AssistantRobot;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.curriculum.query.CurriculumRequest;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.appointment.OfficialCourseScheduleTableActivity;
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
import cn.obvalia.talk.ui.dialog.FreeTrialReserveDialog;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.api.LessonHelper;
import cn.obvalia.talk.ui.utils.api.ReserveApi;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener for its own views, DataSource.Observer for the online-service list,
 * and Refreshable, which initData hands to the header as its picture listener.
 */
public class OfficialCourseDetailActivity extends BaseActivity
        implements View.OnClickListener, DataSource.Observer, Refreshable {
    /**
     * Last lesson record from the detail response; refresh() uses its lesson id to pick which
     * courseware to open first.
     */
    private LessonRecord recordInfo;
    /**
     * Coursewares from the detail response, or null when the response had none; refresh() opens
     * the courseware picker only when more than one is present.
     */
    private ArrayList<CourseWare> courseWares;
    /**
     * parseCourseDetail fills this same instance in place and returns it, so the object from the
     * intent and the one bound to the header stay identical.
     */
    private Course course;
    private ShareSheet shareHelper;
    /**
     * Created in initData; it holds the selected level and teacher and also supplies the buy
     * button and sell count views, so it must exist before getViews runs.
     */
    private SingleCourseOfficialHeader presenter;
    /**
     * Entry channel decoded from the intent; sent with detail, purchase, collect and free-trial
     * requests.
     */
    private HomeModuleType channel;
    private QueryListView recommendList;
    private TextView promptText;
    private TextView callStatusText;
    private TextView freeTrialText;
    private TextView freeTrialPromptText;
    private TextView scheduleText;
    private View scheduleIcon;
    private View leftButtonGroup;
    private View promptGroup;
    private View callStatusGroup;
    private View freeTrialGroup;
    private View prepareGroup;
    private View preparePromptIcon;
    private View prepareArrowIcon;
    /**
     * Query bound to the recommendation list in initViews, created with an empty keyword.
     */
    private CurriculumRequest recommendQuery;
    /**
     * True while a free-trial call flow is under way. It is set from the intent and again by
     * startCall, and read after a successful purchase to decide between continuing into teacher
     * selection and only redrawing.
     */
    private boolean callFreeTrial = false;
    /**
     * Free-trial mode from the detail response: 1 checks reservability first, 2 opens the manual
     * free-trial page, and any other value hides the free-trial button.
     */
    private int auditionType = 0;
    /**
     * Read from the intent; in the servicer app it decides between a plain share button and the
     * full action sheet.
     */
    private boolean canUploadPhoto = false;
    /**
     * Static, so every instance shares it and each start call overwrites it; it is passed to the
     * purchase, collect and free-trial APIs.
     */
    private static long sCourseId = 0;
    /**
     * Preview-lesson assistant from the detail response; the preview button shows only while this
     * is non-null and available.
     */
    private AssistantRobot prepareLesson;

    /**
     * Builds a teacher profile only when the course teacher is also the user holding the order,
     * and copies the online status from ent.status into it. It returns null when either side is
     * missing or the ids differ, which leaves the header without a preselected teacher. data must
     * contain an ent object.
     */
    private TeacherInfo createServicerProfile(Course course, JSONObject data) {
        TeacherInfo teacherInfo = null;
        if (course.getTeacher() != null && course.getHolder() != null && course.getTeacher().getId() == course.getHolder().getUserId()) {
            teacherInfo = new TeacherInfo(course.getTeacher());
            teacherInfo.setStatus(data.optJSONObject("ent").optInt("status"));
        }
        return teacherInfo;
    }

    /**
     * Reports the page entry and stores lastUpdateTime in the static sCourseId. initData reads the
     * channel, Course, can_upload_photo and is_call_free_trial extras. servicer_profile is read
     * only after the detail has loaded.
     */
    public static void start(Context context, Course course, TeacherInfo teacherInfo,
                             CourseDetailState courseDetailState) {
        EventReporter.reportEvent(context, "official_lesson_detail", "页面进入");

        sCourseId = courseDetailState.lastUpdateTime;
        Intent intent = new Intent(context, OfficialCourseDetailActivity.class);
        intent.putExtra("Course", course);
        intent.putExtra("has_purchased", courseDetailState.hasRated);
        intent.putExtra("channel", courseDetailState.courseType.getValue());
        intent.putExtra("servicer_profile", teacherInfo);
        intent.putExtra("can_upload_photo", courseDetailState.isFavorite);
        intent.putExtra("is_call_free_trial", courseDetailState.isBought);
        context.startActivity(intent);
    }

    /**
     * Refetches the course detail for the chosen level and refreshes only the header pictures. The
     * order id is sent only when a call is available, otherwise 0. A null level does nothing.
     */
    private void updateLevel(CourseLevel courseLevel) {
        if (courseLevel != null) {
            CurriculumApi.getCurriculumDetail(this, isCallAvailable() ? course.getHolder().getOrderId() : 0, channel,
                    course.getCourseId(), courseLevel.getLevelId(), new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            // parseCourseDetail writes into this.course and returns it, so the
                            // header pictures are drawn from the shared, updated object.
                            Course course = parseCourseDetail(OfficialCourseDetailActivity.this.course, task.result.json);
                            presenter.setPictures(course, isCallAvailable());
                        }
                    });
        }
    }

    /**
     * Shown after a course was found not reservable. Choosing to call now runs startCall in
     * free-trial mode. Choosing to book opens the schedule table for the given lesson range with
     * code 1007; an OK result there opens the appointment list and closes this page. Dismissing
     * without confirming does nothing.
     */
    private void showFreeTrialDialog(String beginLesson, String endLesson) {
        FreeTrialReserveDialog.show(this, new FreeTrialReserveDialog.ReserveListener() {
            @Override
            public void onResult(boolean confirm, boolean willCall) {
                if (confirm) {
                    if (willCall) {
                        startCall(true);
                        EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "现在开始上课点击");
                    } else {
                        EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "自主预约试听时间按钮点击");
                        OfficialCourseScheduleTableActivity.start(OfficialCourseDetailActivity.this, course, beginLesson, endLesson, 1007);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds courseWares from the array, or sets it to null for a missing or empty array so
     * refresh() falls back to the photo page.
     */
    private void parseCourseWares(JSONArray courseWaresArray) {
        if (courseWaresArray == null
                || courseWaresArray.length() == 0) {
            courseWares = null;
            return;
        }
        courseWares = new ArrayList<>();
        for (int i = 0; i < courseWaresArray.length(); ++i) {
            courseWares.add(new CourseWare().parse(courseWaresArray.optJSONObject(i)));
        }
    }

    private void parseRecommendLessons(JSONArray recommendLessonsArray, JSONObject extData) {
        if (extData == null || recommendLessonsArray == null || recommendLessonsArray.length() == 0) {
            return;
        }
        HashMap<Long, GroupMember> members = new HashMap<>();
        HashMap<Long, Course.CourseOffer> offers = new HashMap<>();
        ArrayList<Course> recommendLessons = new ArrayList<>();
        JSONArray usersArray = extData.optJSONArray("users");
        if (usersArray != null && usersArray.length() > 0) {
            for (int i = 0; i < usersArray.length(); ++i) {
                GroupMember member = new GroupMember().fromJson(usersArray.optJSONObject(i));
                members.put(member.getId(), member);
            }
        }

        JSONArray durArray = extData.optJSONArray("durs");
        if (durArray != null && durArray.length() > 0) {
            for (int i = 0; i < durArray.length(); ++i) {
                Course.CourseOffer durInfo = new Course.CourseOffer().parse(durArray.optJSONObject(i));
                offers.put(durInfo.getUserId(), durInfo);
            }
        }

        for (int i = 0; i < recommendLessonsArray.length(); ++i) {
            Course course = new Course().parseWithStatus(recommendLessonsArray.optJSONObject(i));
            course.setTeacher(members.get(course.getTeacherId()));
            course.setOffer(offers.get(course.getTeacherId()));
            recommendLessons.add(course);
        }
    }

    /**
     * Entry point of the call button. With call time left it continues into teacher or level
     * selection. With no time left and no active session, it starts a purchase and stores
     * freeTrial in callFreeTrial, so the purchase callback knows whether to continue into the call
     * flow. If a session is already running, it reopens the call screen instead.
     */
    private void startCall(boolean freeTrial) {
        if (isCallAvailable()) {
            EventReporter.reportEvent(this, "official_lesson_detail", "点击呼叫");
            selectTeacherOrLevel();
        } else {
            if (ServiceLocator.getCallMonitor().getCurrentSession() == null) {
                callFreeTrial = freeTrial;
                if (!callFreeTrial) {
                    EventReporter.reportEvent(this, "official_lesson_detail", "点击购买课程");
                }
                buyCourse(freeTrial, false);
            } else {
                CallNewActivity.start(this);
            }
        }
    }

    // Remembered so that the purchase can be retried after recharging
    private boolean pendingBuyAgain = false;

    /**
     * Opens the purchase dialog with the current level, teacher, price and selected price option,
     * plus that option's index in the course's price list. buyAgain is stored first so the
     * recharge result (code 1008) can repeat the purchase with the same flag. When the dialog
     * reports a new price, the recharge page opens for that amount.
     */
    private void buyCourse(boolean freeTrial, boolean buyAgain) {
        pendingBuyAgain = buyAgain;
        CurriculumApi.showBuyCourseDialog(this, channel, CourseType.kOfficial, freeTrial, presenter.getLevel(),
                presenter.getTeacher(), course.getCourseId(), sCourseId, presenter.getPriceYuan(), presenter.getSelectedCourse(), course.getExtPrices().indexOf(presenter.getSelectedCourse()), null, new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            // Other screens are notified of the purchase before the local order is
                            // replaced.
                            de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventBuyLesson));
                            // The order from ent.info becomes the course holder, which changes
                            // isCallAvailable and with it how the header and buttons render.
                            course.setHolder(new ClassOrder().fromJson(
                                    task.result.json.optJSONObject("ent").optJSONObject("info")));

                            presenter.bindCourse(course, isCallAvailable(), false);

                            // A free-trial purchase goes straight on to teacher or level
                            // selection. A normal one redraws the buttons and shows the
                            // repeat-purchase toast when buyAgain is set.
                            if (callFreeTrial) {
                                selectTeacherOrLevel();
                            } else {
                                EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "确认购买课程");
                                refreshViews();
                                if (buyAgain) {
                                    ToastUtil.showLongToast(getString(R.string.my_lesson_title_purchase_tip));
                                } else {
                                    if (callFreeTrial) {
                                        ToastUtil.showLongToast(getString(R.string.buy_course_success_prompt));
                                    }
                                }
                            }
                        } else {
                            ToastUtil.showLongToast(task.result.getErrorMessage());
                        }
                    }
                }, new CurriculumApi.BuyCallback() {
                    @Override
                    public void onPriceChange(double priceYuan) {
                        EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "去充值按钮点击");
                        // The recharge page returns with code 1008, where onActivityResult retries
                        // the purchase.
                        RechargeActivity.start(OfficialCourseDetailActivity.this, priceYuan, 1008);
                    }

                    @Override
                    public void onCancel() {
                        EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "去充值情况下取消按钮点击");
                    }
                });
    }

    /**
     * Merges a detail response into the given course and returns that same object. From ent it
     * reads info, category, buyinfo as the order, score, price, the collect flag and teachercount;
     * the teacher is the first entry of ext.users. It also sets auditionType, recordInfo,
     * courseWares and prepareLesson, so every detail fetch refreshes those fields too. It expects
     * ent, ext and a users array to be present.
     */
    private Course parseCourseDetail(Course course, JSONObject json) {
        JSONObject ent = json.optJSONObject("ent");
        JSONObject ext = json.optJSONObject("ext");
        course.parse(ent.optJSONObject("info"));

        JSONArray members = ext.optJSONArray("users");
        GroupMember teacher = new GroupMember().fromJson(members.optJSONObject(0));
        course.setTeacher(teacher);

        CourseCategoryManager.getInstance().saveCategory(new CourseCategory().parse(ent.optJSONObject("category")));
        ClassOrder holder = new ClassOrder().fromJson(ent.optJSONObject("buyinfo"));
        course.setHolder(holder);

        course.parseSegmentScores(ent.optJSONObject("score"));
        // The offer built here carries only the price and replaces any offer set earlier.
        course.setOffer(new Course.CourseOffer(ent.optInt("price")));
        // The collect flag is stored through setPurchased, and the collect item in the menu
        // toggles this same value.
        course.setPurchased(ent.optBoolean("collect", false));
        course.setMode(ent.optInt("teachercount"));

        parseRecommendLessons(ent.optJSONArray("recinfo"), ext);
        auditionType = ent.optInt("auditiontype");

        recordInfo = new LessonRecord().fromJson(ext.optJSONObject("recordinfo"));
        parseCourseWares(ext.optJSONArray("coursewareinfos"));

        // Every user from ext.users is cached in the record store, not only the teacher taken
        // above.
        for (int i = 0; i < members.length(); ++i) {
            ServiceLocator.getRecordStore().updateMember(
                    new GroupMember().fromJson(members.optJSONObject(i)));
        }
        AssistantRobot assistantRobot = new AssistantRobot().fromJson(ext.optJSONObject("preparelesson"));
        prepareLesson = assistantRobot;
        return course;
    }

    /**
     * A call can start only with a valid order that has hours left and service type 0. For
     * example, a valid order with 3 hours and type 0 gives true; the same order with 0 hours, or
     * with type 1, gives false. Most button states, and the order id sent with level refetches,
     * depend on this.
     */
    private boolean isCallAvailable() {
        return course.getHolder() != null && course.getHolder().isValid() &&
                course.getHolder().getLeftHours() != 0
                && course.getHolder().getServiceTypeId() == 0;
    }

    /**
     * && binds tighter than ||, so this reads: valid order and (type 0, or type 1 with fewer than
     * 1 hour left). A valid type 1 order with 0 hours gives true; with 2 hours it gives false. A
     * true result hides the free-trial button in refreshViews.
     */
    private boolean isPurchasable() {
        ClassOrder order = course.getHolder();
        return (order != null && order.isValid()) &&
                (order.getServiceTypeId() == 0 ||
                        order.getServiceTypeId() == 1 && order.getLeftHours() < 1);
    }

    private Button buyButton;
    private TextView buyerCountText;

    /**
     * The repeat-purchase button needs an open course that is not full and an order that still
     * allows calling.
     */
    private boolean shouldShowBuyButton() {
        return course != null
                && !course.isFull()
                && !course.isShut()
                && isCallAvailable();
    }

    /**
     * Shows either the repeat-purchase button or, in its place, the sold count when that is above
     * zero; with a count of 0 both stay hidden. Runs in initViews and again after each successful
     * initial detail load.
     */
    private void updateBuyButtons() {
        if (shouldShowBuyButton()) {
            buyButton.setVisibility(View.VISIBLE);
            buyerCountText.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.GONE);
            if (course.getSellCount() > 0) {
                buyerCountText.setVisibility(View.VISIBLE);
                buyerCountText.setText(getString(R.string.hand_pick_lesson_buyer_count, course.getSellCount()));
            } else {
                buyerCountText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offered only for a callable order that has an expiry time and is not already expired; the
     * menu adds the extend item only when this is true.
     */
    private boolean canExtendValidity() {
        if (isCallAvailable()) {
            ClassOrder order = course.getHolder();
            return order.getExpireMillis() != 0 && order.getOrderStatus() != ClassOrder.OrderStatus.kExpired;
        }

        return false;
    }

    /**
     * Derives the bottom bar from the order, audition type, preview assistant and call session.
     * The servicer app hides the whole bar. Otherwise the free-trial and preview groups are set
     * first, the left group is hidden only when both are gone, and the call text shows hours left,
     * a purchase prompt, or the live call state.
     */
    private void refreshViews() {
        if (BaseApplication.isServicerApp()) {
            findViewById(R.id.vgButtons).setVisibility(View.GONE);
        } else {
            callStatusGroup.setVisibility(View.VISIBLE);
            // The free-trial button needs an unpurchasable order and a non-zero audition type.
            // Only types 1 and 2 have a title, so any other value hides the button again.
            if (!isPurchasable() && auditionType != 0) {
                freeTrialGroup.setVisibility(View.VISIBLE);
                if (auditionType == 2) {
                    freeTrialText.setText(getString(R.string.official_course_free_trial_title2));
                } else if (auditionType == 1) {
                    freeTrialText.setText(getString(R.string.official_course_free_trail));
                } else {
                    freeTrialGroup.setVisibility(View.GONE);
                }
            } else {
                freeTrialGroup.setVisibility(View.GONE);
            }

            if (prepareLesson != null && prepareLesson.isAvailable()) {
                prepareGroup.setVisibility(View.VISIBLE);
                preparePromptIcon.setVisibility(View.VISIBLE);
                prepareArrowIcon.setVisibility(View.VISIBLE);
            } else {
                prepareGroup.setVisibility(View.GONE);
                preparePromptIcon.setVisibility(View.GONE);
                prepareArrowIcon.setVisibility(View.GONE);
            }

            // Reads the visibilities set just above, so it must stay after both groups are
            // updated.
            if (prepareGroup.getVisibility() == View.GONE && freeTrialGroup.getVisibility() == View.GONE) {
                leftButtonGroup.setVisibility(View.GONE);
            } else {
                leftButtonGroup.setVisibility(View.VISIBLE);
            }

            // With no running call, the text offers a call or a purchase. During a call the
            // schedule controls are hidden, and the text shows whether the call is still ringing
            // or already connected.
            CallSession session = ServiceLocator.getCallMonitor().getCurrentSession();
            if (null == session) {
                if (isCallAvailable()) {
                    callStatusText.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.mipmap.icon_start_call), null, null, null);
                    // The hours left fill the call string; an order with 3 hours left shows 3.
                    callStatusText.setText(getString(R.string.course_detail_call, course.getHolder().getLeftHours()));
                } else {
                    callStatusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    callStatusText.setText(getString(R.string.servicer_profile_activity_purchase2));
                }

                updateCallButton();
            } else {
                scheduleIcon.setVisibility(View.GONE);
                scheduleText.setVisibility(View.GONE);
                if (CallState.kSendingCall == session.getCallState() || CallState.kWaitingCallAnswer == session.getCallState()) {
                    callStatusText.setText(getString(R.string.call_session_status_calling));
                } else {
                    callStatusText.setText(getString(R.string.call_session_status_in_call));
                }
            }
        }
    }

    /**
     * With call time left, the schedule text shows. Otherwise the service icon shows only while at
     * least one online service agent is listed, because its click opens a chat with the first one.
     * Also run from onDataChanged when that list changes.
     */
    private void updateCallButton() {
        if (isCallAvailable()) {
            scheduleIcon.setVisibility(View.GONE);
            scheduleText.setVisibility(View.VISIBLE);
        } else {
            scheduleIcon.setVisibility(View.VISIBLE);
            scheduleText.setVisibility(View.GONE);
            if (OnlineServiceRequest.getInstance().getCount() > 0) {
                scheduleIcon.setBackgroundResource(R.drawable.palfish_service);
            } else {
                scheduleIcon.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCanUploadPhoto() {
        return canUploadPhoto;
    }

    /**
     * Shares through the share sheet created in getViews, using the same title as the menu's share
     * item.
     */
    private void shareCourse() {
        EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "点击分享");
        String shareTitle = getString(R.string.my_course_share_course);
        ShareHelper.shareCourse(shareHelper, shareTitle, course);
    }

    /**
     * Opens the manual free-trial page with code 1005; an OK result restarts the call flow in
     * free-trial mode.
     */
    private void openFreeTrial() {
        EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "人工预约试听按钮点击");
        OfficialCourseFreeTrialActivity.start(OfficialCourseDetailActivity.this, 1005, course.getCourseId(), channel.getValue(), sCourseId);
    }

    /**
     * Asks the server whether the course can be reserved. A failed check falls back to a
     * free-trial call; a reservable course opens the appointment list; otherwise the choice dialog
     * offers calling now or booking within the returned lesson range. The loading dialog is
     * dismissed on every path.
     */
    private void reserveFreeTrial() {
        LoadingDialog.show(this);
        ReserveApi.checkReservable(course.getCourseId(), new ReserveApi.CheckCallback() {
            @Override
            public void onFailed(String message) {
                LoadingDialog.dismiss(OfficialCourseDetailActivity.this);
                startCall(true);
            }

            @Override
            public void onChecked(boolean reservable, String beginLesson, String endLesson) {
                LoadingDialog.dismiss(OfficialCourseDetailActivity.this);

                if (reservable) {
                    EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "点击跳转我的预约页面");
                    AppointmentActivity.Companion.start(OfficialCourseDetailActivity.this, 0);
                } else {
                    showFreeTrialDialog(beginLesson, endLesson);
                }
            }
        });
    }

    /**
     * Moves the call flow one step forward and is re-entered from the results of the screens it
     * opens. Without a teacher, it opens filtered teacher selection (code 1003). With a teacher in
     * free-trial mode, it checks the teacher's status. Otherwise it asks for a level (code 1001)
     * when none is set, and calls the teacher once both are set.
     */
    private void selectTeacherOrLevel() {
        if (presenter.getTeacher() == null) {
            OfficialCourseSelectTeacherActivity.startWithFilter(OfficialCourseDetailActivity.this,
                    presenter.getTeacher(), course.getCourseId(), 1003, true);
        } else {
            if (callFreeTrial) {
                LoadingDialog.show(this, true);
                // In free-trial mode every status delivered here ends in a dialog, worded for busy
                // or offline, whose confirm reopens teacher selection; an error only shows its
                // message.
                CallHelper.checkCallStatus(this, presenter.getTeacher(), 3, course.getHolder(), new CallHelper.CallStatusCallback() {
                    @Override
                    public void onStatus(ServicerStatus status) {
                        LoadingDialog.dismiss(OfficialCourseDetailActivity.this);
                        SDAlertDlg.show(status == ServicerStatus.kBusy ? getString(R.string.official_course_free_trial_busy)
                                : getString(R.string.official_course_free_trial_offline), OfficialCourseDetailActivity.this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "确认重新选择按钮点击");
                                    OfficialCourseSelectTeacherActivity.startWithFilter(OfficialCourseDetailActivity.this,
                                            presenter.getTeacher(), course.getCourseId(), 1003, true);
                                } else {
                                    EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "取消重新选择按钮点击");
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        LoadingDialog.dismiss(OfficialCourseDetailActivity.this);
                        ToastUtil.showLongToast(message);
                    }
                });
            } else {
                if (presenter.getLevel() == null) {
                    OfficialCourseLevelSelectActivity.start(OfficialCourseDetailActivity.this,
                            presenter.getLevel(), course.getLevels(), 1001);
                } else {
                    //直接打电话
                    CallHelper.callTeacher(this, presenter.getTeacher(), 3, course.getHolder());
                }
            }
        }
    }

    /**
     * Sends the chosen level and teacher to the server for an order whose hours are not 0, then
     * copies the level id into the local order so later checks see it without a refetch. The
     * callback is null, so nothing waits for the result.
     */
    private void updateLevelInfo() {
        if (course.getHolder() != null && course.getHolder().getLeftHours() != 0) {
            ClassOrder order = course.getHolder();
            CurriculumApi.updatePurchase(course.getCourseId(), order.getOrderId(), order.getServiceTypeId(),
                    course.getCourseType(), presenter.getLevel(), presenter.getTeacher(), null);
            if (presenter.getLevel() != null) {
                order.setLevelId(presenter.getLevel().getLevelId());
            }
        }
    }

    /**
     * Opens the last studied courseware when a lesson record and more than one courseware exist;
     * otherwise it opens the course photos. The search starts at index 1 with index 0 as the
     * default: for lesson ids 10, 20, 30 and a record of 20 it opens index 1, while a record of 40
     * opens index 0.
     */
    @Override
    public void refresh() {
        if (recordInfo != null
                && recordInfo.getLessonId() != 0
                && courseWares != null
                && courseWares.size() > 1) {
            CourseWare targetCourseWare = courseWares.get(0);
            for (int i = 1; i < courseWares.size(); ++i) {
                if (courseWares.get(i).getLessonId() == recordInfo.getLessonId()) {
                    targetCourseWare = courseWares.get(i);
                    break;
                }
            }
            SelectCourseWareActivity.start(this, courseWares, targetCourseWare, 0, false, false);
        } else {
            CoursePhotoActivity.start(this, course.getPictures());
        }
    }

    /**
     * Called by OnlineServiceRequest, which this page observes outside the servicer app; the
     * service icon depends on that list's count.
     */
    @Override
    public void onDataChanged() {
        updateCallButton();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_official_course_detail;
    }

    /**
     * buyButton and buyerCountText come from the header, so presenter must already have been built
     * by initData.
     */
    @Override
    protected void getViews() {
        shareHelper = new ShareSheet(this);
        recommendList = findViewById(R.id.qvRecommendLessons);
        promptGroup = findViewById(R.id.vgPrompt);
        leftButtonGroup = findViewById(R.id.vgLeftButtons);
        callStatusGroup = findViewById(R.id.vgCallStatus);
        freeTrialGroup = findViewById(R.id.vgFreeTrial);
        prepareGroup = findViewById(R.id.vgPrepare);
        prepareArrowIcon = findViewById(R.id.imvPrepareArrow);
        preparePromptIcon = findViewById(R.id.imvPreparePrompt);
        freeTrialText = findViewById(R.id.tvFreeTrial);
        freeTrialPromptText = findViewById(R.id.tvFreeTrialPrompt);
        callStatusText = findViewById(R.id.tvCallStatus);
        promptText = findViewById(R.id.tvPrompt);
        scheduleText = findViewById(R.id.tvSchedule);
        scheduleIcon = findViewById(R.id.imvSchedule);
        buyButton = presenter.getBuyAgainButton();
        buyerCountText = presenter.getSellCountView();
    }

    /**
     * Reads the launch extras and builds the header, returning false when there is no intent or no
     * course. The observer added here is removed in onDestroy under the same servicer-app check.
     */
    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        if (null == intent) {
            return false;
        }

        channel = HomeModuleType.fromValue(intent.getIntExtra("channel", HomeModuleType.kUnKnown.getValue()));
        course = (Course) getIntent().getSerializableExtra("Course");
        canUploadPhoto = intent.getBooleanExtra("can_upload_photo", false);
        callFreeTrial = intent.getBooleanExtra("is_call_free_trial", false);
        // Cleared until parseCourseDetail supplies the real value, which keeps the free-trial
        // button hidden until the detail loads.
        auditionType = 0;
        if (course == null) {
            return false;
        }
        presenter = new SingleCourseOfficialHeader(this, course);
        presenter.setPictureListener(this);

        if (!BaseApplication.isServicerApp()) {
            OnlineServiceRequest.getInstance().addObserver(this);
        }
        return true;
    }

    /**
     * The nav icon chosen here matches the branch taken in onNavBarRightViewClick: share alone, or
     * the full menu.
     */
    @Override
    protected void initViews() {
        RelativeLayoutFlingOut rootView = findViewById(R.id.rootView);
        rootView.setFlingOutEnable(false);

        if (BaseApplication.isServicerApp() && !isCanUploadPhoto()) {
            getMNavBar().setRightImageResource(R.mipmap.img_navbar_share);
        } else {
            getMNavBar().setRightImageResource(R.mipmap.more);
        }
        promptText.setVisibility(View.GONE);

        recommendList.initListView();
        // The course header becomes the list header, so it scrolls together with the
        // recommendations below it.
        recommendList.getRefreshableView().addHeaderView(presenter.getRootView());
        recommendQuery = new CurriculumRequest("");
        LessonCourseAdapter adapter = new LessonCourseAdapter(this, recommendQuery, HomeModuleType.kRelativeRecommend);
        recommendList.bindQuery(recommendQuery, adapter);

        updateBuyButtons();
    }

    /**
     * Routes each request code into its flow and ignores anything but RESULT_OK. 1008 repeats the
     * purchase after recharging, 1007 reloads the call bus and moves to the appointment list, and
     * 1005 starts a free-trial call. Codes 1000 to 1006 update the header's level or teacher, then
     * sync the order through updateLevelInfo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        if (requestCode == 1008) {
            // The retry keeps the buyAgain flag saved in pendingBuyAgain but always runs as a
            // normal, non-free-trial purchase.
            buyCourse(false, pendingBuyAgain);
        } else if (requestCode == 1007) {
            ServiceLocator.getCallBus().reload();
            AppointmentActivity.Companion.start(this, 0);
            finish();
        } else if (requestCode == 1005) {
            startCall(true);
        } else {
            // Level chosen from the header. When a call is available and a different level was
            // already set, the change needs confirmation. Picking the same level returns early,
            // which also skips updateLevelInfo below.
            if (requestCode == 1000) { //课程等级选择
                if (data != null && presenter != null) {
                    final CourseLevel courseLevel = (CourseLevel) data.getSerializableExtra("selected_level");
                    if (isCallAvailable() && presenter.getLevel() != null && presenter.getLevel().getLevelId() != courseLevel.getLevelId()) {
                        SDAlertDlg.show(getString(R.string.official_course_change_level_prompt, presenter.getLevel().getName(), courseLevel.getName(), DisplayUtils.isTablet() ? courseLevel.getName() : ""), this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    // After confirmation the level is read again from the result
                                    // intent captured by the listener.
                                    presenter.setLevel((CourseLevel) data.getSerializableExtra("selected_level"));
                                    updateLevel(presenter.getLevel());
                                }
                            }
                        });
                    } else {
                        if (presenter.getLevel() != null && presenter.getLevel().getLevelId() == courseLevel.getLevelId()) {
                            return;
                        }
                        presenter.setLevel(courseLevel);
                        updateLevel(presenter.getLevel());
                    }
                }
            } else if (requestCode == 1001) { //课程等级选择
                if (data != null && presenter != null) {
                    presenter.setLevel((CourseLevel) data.getSerializableExtra("selected_level"));
                    updateLevel(presenter.getLevel());
                    selectTeacherOrLevel();
                }
            } else if (requestCode == 1002) { //老师选择
                if (data != null && presenter != null) {
                    presenter.setTeacher((TeacherInfo) data.getSerializableExtra("selected_teacher"));
                }
            } else if (requestCode == 1003) { //老师选择
                if (data != null && presenter != null) {
                    if (data.getBooleanExtra("free_trial", false)) {
                        openFreeTrial();
                    } else {
                        presenter.setTeacher((TeacherInfo) data.getSerializableExtra("selected_teacher"));
                        selectTeacherOrLevel();
                    }
                }
            } else if (requestCode == 1004) { //老师选择
                if (data != null && presenter != null) {
                    if (data.getBooleanExtra("free_trial", false)) {
                        openFreeTrial();
                    } else {
                        presenter.setTeacher((TeacherInfo)data.getSerializableExtra("selected_teacher"));
                        scheduleIcon.performClick();
                    }
                }
            } else if (requestCode == 1006 && data != null && presenter != null) { //预习按钮
                presenter.setLevel((CourseLevel) data.getSerializableExtra("selected_level"));
                prepareGroup.performClick();
            }

            // Runs for codes 1000 to 1006 and for any other code except 1005, 1007 and 1008, apart
            // from the early return for an unchanged level.
            updateLevelInfo();
        }
    }

    /**
     * Back first closes an open free-trial dialog and leaves the page only when none was showing.
     */
    @Override
    public void onBackPressed() {
        if (!FreeTrialReserveDialog.dismissIfShowing(this)) {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches clicks from the views registered in registerListeners, including the
     * repeat-purchase button supplied by the header.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.vgCallStatus == id) {
            startCall(false);
        } else if (R.id.vgFreeTrial == id) {
            // Type 2 goes to the manual free-trial page; type 1 checks reservability first.
            if (auditionType == 2) {
                openFreeTrial();
            } else if (auditionType == 1) {
                reserveFreeTrial();
            }
        } else if (R.id.tvFreeTrialPrompt == id) {
            // Clicking the prompt text also dismisses the highlight, through the vgPrompt branch
            // below, before starting the trial.
            promptGroup.performClick();

            if (auditionType == 2) {
                openFreeTrial();
            } else if (auditionType == 1) {
                reserveFreeTrial();
            }
        } else if (R.id.vgPrompt == id) {
            promptGroup.setVisibility(View.GONE);
            // Writing false stops the highlight on later loads, since onCreate reads this key with
            // a default of true.
            ServiceLocator.getPrefs().edit().putBoolean("never_free_trial", false).apply();
        } else if (R.id.imvSchedule == id) {
            // With call time, the icon opens teacher selection (code 1004) or that teacher's
            // schedule. Without it, the icon was visible only while an online service agent
            // exists; it opens a chat with the first agent and shares the course card when the
            // course has one.
            if (isCallAvailable()) {
                if (presenter.getTeacher() == null) {
                    OfficialCourseSelectTeacherActivity.start(OfficialCourseDetailActivity.this,
                            presenter.getTeacher(), course.getCourseId(), 1004);
                } else {
                    OtherScheduleTableActivity.startWithCourseType(this, presenter.getTeacher(),
                            course.getCourseId(), course.getCourseType());
                }
            } else {
                ShareCard card = course.getShareCard();
                if (card != null) {
                    ChatActivity.startChatWithShareConfirm(this, ServiceLocator.getFileStore().
                                    toChatTarget((GroupMember) OnlineServiceRequest.getInstance().getItem(0)),
                            new ShareItem(MessageType.kShareOfficialCourse, card.toJsonWithAction().toString()), true);
                } else {
                    ChatActivity.startChatWithMember(this, (GroupMember) OnlineServiceRequest.getInstance().getItem(0));
                }
            }
        } else if (R.id.vgPrepare == id) {
            if (prepareLesson != null) {
                EventReporter.reportEvent(this, "official_lesson_detail", "预习按钮点击");
                // A course with levels needs one selected first. The level screen returns with
                // code 1006, which clicks this group again.
                if (!course.getLevels().isEmpty() && presenter.getLevel() == null) {
                    ToastUtil.showLongToast(R.string.official_course_select_level);
                    OfficialCourseLevelSelectActivity.start(this, presenter.getLevel(), course.getLevels(), 1006);
                } else {
                    // With the level in place, the preview starts: a free-trial purchase dialog, a
                    // record of the preview lesson (level id 0 when no level is set), and a chat
                    // with the assistant robot.
                    buyCourse(true, false);

                    LessonHelper.addPrepareLesson(course.getCourseId(),
                            presenter.getLevel() == null ? 0 : presenter.getLevel().getLevelId(),
                            CourseType.kOfficial.getValue());
                    ChatActivity.startChatWithMemberAbility(this, prepareLesson.getRobot(),
                            prepareLesson.getAbility(), false);
                    EventReporter.reportEvent(this, "PreviewPage", "页面进入");
                }
            }
        } else if (R.id.btnBuyAgain == id) {
            EventReporter.reportEvent(this, "official_lesson_detail", "再次购买点击");
            buyCourse(false, true);
        } else if (R.id.tvSchedule == id) {
            // The schedule text delegates to the icon so both share one handler.
            scheduleIcon.performClick();
        }
    }

    /**
     * The fetch needs course and presenter, both assigned in initData. On success the header is
     * bound, the teacher is taken from the intent or derived from the response, and the buttons
     * are refreshed. Result code 2 shows the error inside the page and clears the nav icon; other
     * errors only show a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != course && null != presenter) {
            LoadingDialog.show(this, true);
            // Order id 0 here, unlike updateLevel, because the order is not known until this
            // response is parsed.
            CurriculumApi.getCurriculumDetail(this, 0, channel, course.getCourseId(), presenter.getLevel() == null ? 0 : presenter.getLevel().getLevelId(), new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    LoadingDialog.dismiss(OfficialCourseDetailActivity.this);
                    if (task.result.success) {
                        Course course = parseCourseDetail(OfficialCourseDetailActivity.this.course, task.result.json);
                        presenter.bindCourse(course, isCallAvailable(), true);
                        TeacherInfo teacherInfo = (TeacherInfo) getIntent().getSerializableExtra("servicer_profile");
                        if (teacherInfo != null) {
                            presenter.setTeacher(teacherInfo);
                            // A teacher passed in by the caller is synced to the order at once; a
                            // derived teacher is not.
                            updateLevelInfo();
                        } else {
                            presenter.setTeacher(createServicerProfile(course, task.result.json));
                        }
                        refreshViews();

                        //免费试听按钮是否需要高亮
                        boolean neverFreeTrial = ServiceLocator.getPrefs().getBoolean("never_free_trial", true);
                        // The highlight shows when the free-trial button is visible and the prompt
                        // has never been dismissed.
                        boolean highLightFreeTrial = freeTrialGroup.getVisibility() == View.VISIBLE && neverFreeTrial;

                        if (highLightFreeTrial) {
                            promptGroup.setVisibility(View.VISIBLE);
                        } else {
                            promptGroup.setVisibility(View.GONE);
                        }

                        // A caller that asked for a free-trial call gets the button clicked
                        // automatically, but not while the highlight is showing.
                        if (freeTrialGroup.getVisibility() == View.VISIBLE && callFreeTrial && !highLightFreeTrial) {
                            freeTrialGroup.performClick();
                        }
                        updateBuyButtons();
                    } else {
                        if (task.result.code == 2) {
                            getMNavBar().setRightImageResource(0);
                            promptText.setVisibility(View.VISIBLE);
                            promptText.setText(task.result.getErrorMessage());
                        } else {
                            ToastUtil.showToast(task.result.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * A highlight still visible on leaving is dismissed through the same click handler, so it
     * stores the flag and later visits no longer show it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!BaseApplication.isServicerApp()) {
            OnlineServiceRequest.getInstance().removeObserver(this);
            if (promptGroup != null && promptGroup.getVisibility() == View.VISIBLE) {
                promptGroup.performClick();
            }
        }
    }

    /**
     * Session updates redraw the bottom bar. A closed call session triggers a new detail fetch so
     * the hours left and the order are current. Starting a preview closes this page.
     */
    @Override
    public void onEventMainThread(EnumHolder event) {
        super.onEventMainThread(event);
        if (CallEvent.kSessionUpdate == event.getEnumValue()) {
            refreshViews();
        } else if (CallEvent.kSessionCloseFinish == event.getEnumValue()) {
            LoadingDialog.show(this, true);
            // This refetch uses the kAppLogic channel instead of the entry channel, and does not
            // set the teacher again.
            CurriculumApi.getCurriculumDetail(this, 0, HomeModuleType.kAppLogic, course.getCourseId(),
                    presenter.getLevel() == null ? 0 : presenter.getLevel().getLevelId(),
                    new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            LoadingDialog.dismiss(OfficialCourseDetailActivity.this);
                            if (task.result.success) {
                                Course course = parseCourseDetail(OfficialCourseDetailActivity.this.course, task.result.json);
                                presenter.bindCourse(course, isCallAvailable(), true);
                                refreshViews();
                            } else {
                                if (task.result.code == 2) {
                                    getMNavBar().setRightImageResource(0);
                                    promptText.setVisibility(View.VISIBLE);
                                    promptText.setText(task.result.getErrorMessage());
                                } else {
                                    ToastUtil.showToast(task.result.getErrorMessage());
                                }
                            }
                        }
                    });
        } else if (CourseEvent.kEventStartPrepare == event.getEnumValue()) {
            finish();
        }
    }

    /**
     * The menu key opens the same share action or action sheet as the nav icon, and is still
     * passed on to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onNavBarRightViewClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In the servicer app without upload permission, this shares directly. Otherwise an action
     * sheet always starts with share. The servicer app adds upload and the introduction; learners
     * get collect, the introduction and extend validity. The introduction needs non-empty intros,
     * and extension needs canExtendValidity.
     */
    @Override
    protected void onNavBarRightViewClick() {
        if (BaseApplication.isServicerApp() && !isCanUploadPhoto()) {
            shareCourse();
        } else {
            final String shareTitle = getString(R.string.my_course_share_course);
            boolean isCollect = course.isPurchased();
            final String collectTitle =
                    isCollect ? getString(R.string.cancel_collect)
                            : getString(R.string.course_collect);

            final String teacherIntroduction = getString(R.string.official_course_introduction);
            final String extendValidity = getString(R.string.my_lesson_title_extend_validity);
            final String uploadPhoto = getString(R.string.official_course_upload_photo);

            ArrayList<String> actions = new ArrayList<>();
            actions.add(shareTitle);
            if (BaseApplication.isServicerApp()) {
                actions.add(uploadPhoto);
                if (!course.getIntros().isEmpty()) {
                    actions.add(teacherIntroduction);
                }
            } else {
                actions.add(collectTitle);
                if (!course.getIntros().isEmpty()) {
                    actions.add(teacherIntroduction);
                }
                if (canExtendValidity()) {
                    actions.add(extendValidity);
                }
            }

            // Selections are matched by their displayed title, so each branch compares against the
            // same string that was added to the list.
            XCActionSheet.show(this, actions, new XCActionSheet.ItemListener() {
                @Override
                public void onItemSelected(String selectedItem) {
                    if (selectedItem.equals(shareTitle)) {
                        shareCourse();
                    } else if (selectedItem.equals(collectTitle)) {
                        // The request asks for the opposite of the current flag, and the local
                        // value changes only after the server reports success.
                        final boolean collect = !course.isPurchased();
                        if (collect) {
                            EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "点击收藏");
                        }
                        CurriculumApi.collectCurriculum(OfficialCourseDetailActivity.this, course.getCourseId(), collect, sCourseId,
                                channel, new HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            course.setPurchased(collect);
                                            ToastUtil.showLongToast(R.string.course_collect_success);
                                        } else {
                                            ToastUtil.showLongToast(task.result.getErrorMessage());
                                        }
                                    }
                                });
                    } else if (extendValidity.equals(selectedItem)) {
                        CurriculumApi.showExtendValidityDialog(OfficialCourseDetailActivity.this,
                                course.getHolder().getOrderId(), 5, new CurriculumApi.LessonCallback() {
                                    @Override
                                    public void onLoaded(ClassOrder order) {
                                        course.setHolder(order);
                                        presenter.bindCourse(course, isCallAvailable(), false);
                                        ToastUtil.showLongToast(R.string.my_lesson_title_extend_validity_success);
                                    }

                                    @Override
                                    public void onFailure(String prompt) {
                                        ToastUtil.showLongToast(prompt);
                                    }
                                });
                    } else if (uploadPhoto.equals(selectedItem)) {
                        OfficialCourseUploadPhotoActivity.start(OfficialCourseDetailActivity.this, course.getCourseId(), course.getLevels());
                    } else if (teacherIntroduction.equals(selectedItem)) {
                        ShowCoursePictureActivity.start(OfficialCourseDetailActivity.this, course.getIntros(), null);
                    }
                }
            });
        }
    }

    /**
     * Header taps on level and teacher open the selection screens with codes 1000 and 1002; on
     * return both only store the choice, without starting a call.
     */
    @Override
    protected void registerListeners() {
        promptGroup.setOnClickListener(this);
        scheduleIcon.setOnClickListener(this);
        freeTrialGroup.setOnClickListener(this);
        freeTrialPromptText.setOnClickListener(this);
        prepareGroup.setOnClickListener(this);
        callStatusGroup.setOnClickListener(this);
        scheduleText.setOnClickListener(this);
        presenter.setLevelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter.getLevel() == null) {
                    EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "点击选择级别");
                } else {
                    EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "点击更换级别");
                }

                OfficialCourseLevelSelectActivity.start(OfficialCourseDetailActivity.this,
                        presenter.getLevel(), course.getLevels(), 1000);
            }
        });
        presenter.setTeachersClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter.getTeacher() == null) {
                    EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "名师团队按钮点击");
                } else {
                    EventReporter.reportEvent(OfficialCourseDetailActivity.this, "official_lesson_detail", "更换老师按钮点击");
                }
                OfficialCourseSelectTeacherActivity.start(OfficialCourseDetailActivity.this,
                        presenter.getTeacher(), course.getCourseId(), 1002);
            }
        });
        buyButton.setOnClickListener(this);
    }
}
