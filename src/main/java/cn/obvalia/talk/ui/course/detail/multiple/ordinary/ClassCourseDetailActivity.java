/*
 * Shows one class-based course to a buyer or to its teacher and runs the purchase and group-buy
 * flow for it. From onCreate, loadDetail fetches the curriculum detail. parseCourse and
 * fillTeacherInfo then copy the JSON into shared fields (course, chosen class, teacher, lesson
 * record, coursewares, group-buy info), and the refresh methods redraw each section from those
 * fields. The class list request feeds the class adapter, whose selection replaces courseClass and
 * redraws the bottom buttons. Purchases and group buys go through CurriculumApi dialogs, and the
 * screens they open report back through onActivityResult by request code.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.core.ServiceLocator;
import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.course.CourseClassListRequest;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.GroupBuyInfo;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.curriculum.query.BuyOneRequest;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.CourseCreateActivity;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.course.CourseGroupBuyShareActivity;
import cn.obvalia.talk.ui.course.CoursePhotoActivity;
import cn.obvalia.talk.ui.course.CourseStudentActivity;
import cn.obvalia.talk.ui.course.OfficialAvatarPagerAdapter;
import cn.obvalia.talk.ui.course.TalkedStudentAdapter;
import cn.obvalia.talk.ui.course.classroom.ClassRoomActivity;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.dialog.BuyCourseDialog;
import cn.obvalia.talk.ui.dialog.CourseClassDetailDialog;
import cn.obvalia.talk.ui.my.account.ModifyEnglishNameActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.rating.RatingDetailForLessonActivity;
import cn.obvalia.talk.ui.rating.RatingListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.ShareHelper.ShareCallback;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.widget.CopyableTextView;
import cn.obvalia.talk.ui.widget.InfiniteLoopViewPager;
import cn.obvalia.talk.ui.widget.StatusView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click handler for the section and buy views, as observer of the class list request
 * (onDataChanged), and as the class adapter's selection listener (onClassSelected).
 */
public class ClassCourseDetailActivity extends BaseActivity implements View.OnClickListener, DataSource.Observer, ClassCourseAdapter.OnClassSelectedListener {

    /**
     * Static, so start can write it before the activity exists. It holds the caller's
     * state.lastUpdateTime and is later sent with the buy and collect requests. Each start call
     * overwrites it for every instance of this screen.
     */
    private static long sourceId = 0;
    private InfiniteLoopViewPager pager;
    private TextView pagePositionText;
    private TextView courseNameText;
    private FrameLayout signLayout;
    private TextView signText;
    private TextView moreText;
    private CopyableTextView courseDescText;

    private View pictureSection;
    private LinearLayout pictureLayout;
    private TextView pictureTitleText;
    private TextView pictureCountText;

    private View dividerView;

    private View studentsSection;
    private GridView studentsGrid;
    private TextView studentCountText;
    /**
     * Created on the first refreshStudents call and reused on later reloads, so the grid adapter
     * keeps the same data source.
     */
    private BuyOneRequest studentRequest;

    private View scoreSection;
    private TextView ratingScoreText;
    private TextView detailText;
    private LinearLayout ratingLayout;
    private LinearLayout allCommentLayout;
    private TextView allCommentText;
    private RatingListAdapter ratingAdapter;
    /**
     * Rebuilt with a new adapter on every refreshRating call that finds a nonzero score count.
     */
    private ReceivedCommentRequest commentRequest;

    private View infoSection;
    private ListView classListView;
    private TextView selectClassText;

    private View priceSection;
    private TextView priceText;
    private TextView sellCountText;
    private TextView actionText;
    private TextView originalPriceText;
    private TextView durationText;

    private PictureView frameView;
    private PictureView avatarView;
    private ImageView flagImage;
    private StatusView statusView;
    private TextView nicknameText;
    private TextView rateText;
    private TextView timeLengthText;
    private TextView ownerSignText;
    private TextView followText;

    private ClassCourseAdapter classAdapter;

    private View enterView;
    private View groupBuyView;
    private View directBuyView;
    private View startGroupBuyView;

    private TextView directPriceText;
    private TextView groupBuyPriceText;
    private TextView groupBuyTipText;

    private TextView promptText;
    private TextView enterText;

    private View scoreAndTimeSection;

    private ShareSheet shareSheet;

    /**
     * Set only after a successful load in the servicer app with a known class. refreshBuyButtons
     * then shows the enter-classroom button, and the enter click opens the classroom without a
     * purchase.
     */
    private boolean servicerView = false;

    /**
     * The class that buy, group-buy and classroom actions apply to. It is filled from classinfo in
     * parseCourse, replaced by onClassSelected, and cleared before the reload that follows a
     * successful edit. onBuyClick and inviteGroupBuy stop with a toast while it is null.
     */
    private CourseClass courseClass;
    /**
     * The price entry behind all price text and purchases. loadDetail picks the ext price whose id
     * matches the class's extend price id; otherwise refreshCourseInfo falls back to the first ext
     * price. It is not cleared between reloads, so an earlier choice stays unless a class match
     * replaces it.
     */
    private Product product;

    private TeacherInfo teacherInfo;
    private CourseClassListRequest classListRequest;
    private Course course;
    private LessonRecord lessonRecord;
    private ArrayList<CourseWare> coursewares;
    private FollowManager followManager;

    /**
     * Set by showSign so the pre-draw listener re-measures both text views on each draw. Expanding
     * clears it, which stops the listener from collapsing the text again.
     */
    private boolean descExpanded;
    /**
     * Result of the last measurement: whether the collapsed text is shorter than the full text by
     * at least one text size. It gates the tap-to-expand on signText.
     */
    private boolean descCanExpand;

    /**
     * Group id from the launching intent, or one found by queryGroupBuy for the class. While
     * nonzero and no group info is known, refreshBuyButtons looks it up with queryGroupBuyDetail.
     * It is reset to 0 once an invite is joined, found invalid, or its lookup fails.
     */
    private long groupBuyId;
    private GroupBuyInfo groupBuyInfo;
    /**
     * Set when an invited group's class is found in the class list and selected. The next
     * onDataChanged clears it.
     */
    private boolean courseClassSelected = false;
    private HomeModuleType channel;

    /**
     * Becomes true once a load returns group info with a nonzero group id; nothing here resets it.
     * While true, picking another class keeps the current group info instead of clearing it.
     */
    private boolean hasGroupBuy = false;

    /**
     * Fills the given course from the detail response and returns the same object. As side effects
     * it sets lessonRecord, coursewares, groupBuyInfo, hasGroupBuy and courseClass on the
     * activity. The response must carry ent and ext objects and an ext.users array, since all
     * three are read without null checks.
     */
    private Course parseCourse(Course course, JSONObject obj) {
        JSONObject entObj = obj.optJSONObject("ent");
        JSONObject extObj = obj.optJSONObject("ext");
        course.parse(entObj.optJSONObject("info"));
        JSONArray userArray = extObj.optJSONArray("users");
        // Keeps the first member seen for each id; later entries with the same id are ignored.
        HashMap<Long, GroupMember> teacherMap = new HashMap<>();
        for (int i = 0; i < userArray.length(); i++) {
            GroupMember member = new GroupMember().fromJson(userArray.optJSONObject(i));
            if (!teacherMap.containsKey(member.getId())) {
                teacherMap.put(member.getId(), member);
            }
        }
        // The teacher is the user whose id equals the course teacher id. With no teacher id, or no
        // matching user, the first user is taken. For example, teacher id 42 with users [7, 42]
        // picks user 42, while teacher id 0 picks user 7.
        if (course.getTeacherId() != 0) {
            if (teacherMap.containsKey(course.getTeacherId())) {
                course.setTeacher(teacherMap.get(course.getTeacherId()));
            } else {
                course.setTeacher(new GroupMember().fromJson(userArray.optJSONObject(0)));
            }
        } else {
            course.setTeacher(new GroupMember().fromJson(userArray.optJSONObject(0)));
        }
        // The category is stored in the shared category manager, not on the course, so other
        // screens read the same entry.
        CourseCategoryManager.getInstance().saveCategory(new CourseCategory().parse(entObj.optJSONObject("category")));
        // The holder order read from buyinfo drives isGroupBuying and the purchase check on the
        // picture section click.
        course.setHolder(new ClassOrder().fromJson(entObj.optJSONObject("buyinfo")));
        course.parseSegmentScores(entObj.optJSONObject("score"));
        course.setOffer(new Course.CourseOffer(entObj.optInt("price")));
        // The collect flag is stored through setPurchased. The nav bar sheet reads it back to
        // label the collect item and to choose the toggle direction.
        course.setPurchased(entObj.optBoolean("collect", false));
        course.setMode(entObj.optInt("teachercount"));
        // lessonRecord and coursewares are read only by the picture section click, to choose which
        // courseware to open first.
        lessonRecord = new LessonRecord().fromJson(extObj.optJSONObject("recordinfo"));
        setCoursewares(extObj.optJSONArray("coursewareinfos"));
        groupBuyInfo = new GroupBuyInfo().fromJson(entObj.optJSONObject("groupbuyinfo"));
        // hasGroupBuy is only ever set to true here, so one load with a group keeps it true for
        // the rest of the screen's life.
        if (groupBuyInfo.getGroupId() != 0) {
            hasGroupBuy = true;
        }

        // courseClass changes only when classinfo is present. A classinfo with class id 0 clears
        // the selection; a missing key keeps whatever class was chosen before.
        if (extObj.has("classinfo")) {
            courseClass = new CourseClass().fromJson(extObj.optJSONObject("classinfo"));

            if (courseClass.getClassId() == 0) {
                courseClass = null;
            } else {
                // The class's teachers are built from its teacher ids, using the whole response
                // for user and score data.
                ArrayList<TeacherInfo> teachers = parseTeachers(courseClass.getTeacherIds(), obj);
                courseClass.setTeachers(teachers);
            }
        }
        // Every user in the response, duplicates included, is written to the shared record store
        // after the course is filled.
        for (int i = 0; i < userArray.length(); i++) {
            ServiceLocator.getRecordStore().updateMember(new GroupMember().fromJson(userArray.optJSONObject(i)));
        }
        return course;
    }

    /**
     * Builds a TeacherInfo for each id in ids, in the order of ids, from ext.users plus that
     * user's ext.userscore entry. Ids without a user entry are skipped. Every user in ext.users is
     * expected to have a userscore entry, because the score is read from that entry directly.
     */
    private ArrayList<TeacherInfo> parseTeachers(ArrayList<Long> ids, JSONObject obj) {
        ArrayList<TeacherInfo> teachers = new ArrayList<>();
        JSONObject extObj = obj.optJSONObject("ext");
        JSONArray scoreArray = extObj.optJSONArray("userscore");
        JSONArray usersArray = extObj.optJSONArray("users");
        HashMap<Long, JSONObject> scoreMap = new HashMap<>();
        HashMap<Long, TeacherInfo> teacherMap = new HashMap<>();
        for (int i = 0; i < scoreArray.length(); i++) {
            JSONObject scoreObj = scoreArray.optJSONObject(i);
            // Keyed by uid; a later score entry for the same uid replaces an earlier one.
            scoreMap.put(scoreObj.optLong("uid"), scoreObj);
        }

        for (int i = 0; i < usersArray.length(); i++) {
            GroupMember member = new GroupMember().fromJson(usersArray.optJSONObject(i));
            TeacherInfo teacherInfo = new TeacherInfo(member);
            teacherInfo.parseSepScores(scoreMap.get(teacherInfo.getId()));
            teacherInfo.setScore((float) scoreMap.get(teacherInfo.getId()).optDouble("score"));
            teacherMap.put(teacherInfo.getId(), teacherInfo);

        }

        // Output order follows ids rather than the order of ext.users. For example, ids [5, 3]
        // give teacher 5 first even if user 3 is listed earlier.
        for (Long id : ids) {
            TeacherInfo teacher = teacherMap.get(id);
            if (teacher != null ) {
                teachers.add(teacher);
            }
        }

        return teachers;
    }

    /**
     * Puts the same brief into both the full and the collapsed text view and makes both visible so
     * that both get measured. The pre-draw listener then hides the full view and decides whether
     * expansion is offered.
     */
    private void showSign(String sign) {
        // the real height is measured in onPreDraw to decide whether "view all" is needed
        descExpanded = true;
        courseDescText.setVisibility(View.VISIBLE);
        signText.setVisibility(View.VISIBLE);
        courseDescText.setText(sign);
        signText.setText(sign);
    }

    /**
     * A missing or empty array leaves coursewares null rather than empty. The picture click checks
     * for null and for more than one entry.
     */
    private void setCoursewares(JSONArray coursewaresJsonArray) {
        if (coursewaresJsonArray == null || coursewaresJsonArray.length() == 0) {
            coursewares = null;
            return;
        }
        coursewares = new ArrayList<>();
        for (int i = 0; i < coursewaresJsonArray.length(); i++) {
            CourseWare courseWare = new CourseWare().parse(coursewaresJsonArray.optJSONObject(i));
            coursewares.add(courseWare);
        }
    }

    /**
     * Must run after parseCourse, because the first call builds teacherInfo from the teacher that
     * parseCourse set on the course. Later calls update the existing object instead of rebuilding
     * it. It adds online status from ent.status, the score of the matching userscore entry, and
     * the teacher's duration from ext.durs.
     */
    private void fillTeacherInfo(Course course, JSONObject jsonObject) {

        if (teacherInfo == null) {
            teacherInfo = new TeacherInfo(course.getTeacher());
        }

        teacherInfo.setStatus(jsonObject.optJSONObject("ent").optInt("status"));

        JSONArray jsonArray = jsonObject.optJSONObject("ext").optJSONArray("userscore");
        // Stops at the first userscore entry whose uid equals the teacher id. With no match, the
        // score and separate scores keep their earlier values.
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item.optLong("uid") == teacherInfo.getId()) {
                teacherInfo.setScore((float) item.optDouble("score"));
                teacherInfo.parseSepScores(item);
                break;
            }
        }

        // durs entries are keyed by user id, so a later entry for the same user wins. Only the
        // teacher's entry is used; without one, the duration keeps its earlier value.
        HashMap<Long, Course.CourseOffer> listing = new HashMap<>();
        JSONArray durs = jsonObject.optJSONObject("ext").optJSONArray("durs");
        if (durs != null && durs.length() > 0) {
            for (int i = 0; i < durs.length(); i++) {
                Course.CourseOffer offer = new Course.CourseOffer().parse(durs.optJSONObject(i));
                listing.put(offer.getUserId(), offer);
            }
        }

        Course.CourseOffer offer = listing.get(teacherInfo.getId());
        if (offer != null) {
            teacherInfo.setDuration(offer.getDuration());
        }
    }

    /**
     * Shows a blocking loading dialog and requests the detail, passing the current class's level
     * id or 0 when no class is chosen. On success it parses into the shared fields and redraws
     * every section. On failure it shows the error either inline or as a toast. It runs on create,
     * after a purchase, and after a successful edit.
     */
    private void loadDetail() {
        LoadingDialog.show(this, true);
        // The second argument is always 0 here; the channel comes from the launching intent.
        CurriculumApi.getCurriculumDetail(this, 0, channel, course.getCourseId(),
                courseClass == null ? 0 : courseClass.getLevelId(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(ClassCourseDetailActivity.this);
                if (task.result.success) {
                    promptText.setVisibility(View.GONE);
                    // parseCourse must come before fillTeacherInfo and before the product match
                    // below, since both read courseClass and the course teacher it sets.
                    parseCourse(course, task.result.data);
                    fillTeacherInfo(course, task.result.data);

                    if (courseClass != null) {
                        // Picks the ext price whose id equals the class's extend price id. With no
                        // match, product keeps its earlier value, or refreshCourseInfo falls back
                        // to the first ext price.
                        for (Product product : course.getExtPrices()) {
                            if (product.getPriceId() == courseClass.getExtendPriceId()) {
                                ClassCourseDetailActivity.this.product = product;
                                break;
                            }
                        }

                        if (!BaseApplication.isServicerApp()) {
                            classAdapter.setCourseId(courseClass.getClassId());
                        }

                        if (BaseApplication.isServicerApp()) {
                            servicerView = true;
                        }
                    }

                    // Copies the server's follow state into the shared follow manager, so
                    // refreshFollowButton below shows the state from this response.
                    if (course.isFollowed()) {
                        followManager.markFollowed(course.getTeacherId());
                    } else {
                        followManager.unmarkFollowed(course.getTeacherId());
                    }

                    // Order matters: refreshCourseInfo may choose product, which refreshBuyButtons
                    // reads right after, and refreshRating and refreshStudents set the visibility
                    // of the sections the divider check below reads.
                    refreshCourseInfo();
                    refreshBuyButtons();
                    refreshRating();
                    showSign(course.getBrief());
                    refreshPictures();
                    refreshStudents();
                    refreshFollowButton();
                    // The divider is shown when either the score or the students section is
                    // visible, and hidden when both are gone.
                    if (scoreSection.getVisibility() == View.VISIBLE || studentsSection.getVisibility() == View.VISIBLE) {
                        dividerView.setVisibility(View.VISIBLE);
                    } else {
                        dividerView.setVisibility(View.GONE);
                    }
                } else {
                    // For error code 2 the message replaces the page inline and the nav bar right
                    // icon is removed (resource 0), so the menu cannot act on an unloaded course.
                    // Other errors only show a toast.
                    if (task.result.errorCode == 2) {
                        getMNavBar().setRightImageResource(0);
                        promptText.setVisibility(View.VISIBLE);
                        promptText.setText(task.result.errorMsg());
                    } else {
                        promptText.setVisibility(View.GONE);
                        ToastUtil.showToast(task.result.errorMsg());
                    }
                }
            }
        });
    }

    /**
     * Maps CourseDetailState fields onto intent extras under these names: lastUpdateTime into the
     * static sourceId, hasRated as has_purchased, courseType's value as channel, and expireTime as
     * group_buy_id. initData reads back Course, channel and group_buy_id.
     */
    public static void start(Context context, Course course, CourseDetailState state) {
        sourceId = state.lastUpdateTime;
        Intent intent = new Intent(context, ClassCourseDetailActivity.class);
        intent.putExtra("Course", course);
        intent.putExtra("has_purchased", state.hasRated);
        intent.putExtra("channel", state.courseType.getValue());
        intent.putExtra("group_buy_id", state.expireTime);
        context.startActivity(intent);
    }

    /**
     * Fills the share sheet with the course and the current group id (0 without group info), then
     * attaches a callback that reports a second event only when sharing succeeds.
     */
    private void shareCourse() {
        EventReporter.reportEvent(this, "Mini_Class", "右上角点击分享");
        ShareHelper.shareCourseWithGroup(shareSheet, getString(R.string.my_course_share_course),
            course, groupBuyInfo == null ? 0 : groupBuyInfo.getGroupId());
        shareSheet.setShareCallback(new ShareCallback() {
            @Override
            public void onShareReturn(boolean shareSuccess) {
                if (shareSuccess) {
                    EventReporter.reportEvent(ClassCourseDetailActivity.this,
                            "Mini_Class", "右上角分享成功");
                }
            }
        });
    }

    /**
     * Reads the follow state from the shared follow manager rather than from the course, so it
     * reflects both the last load and any follow click since then.
     */
    private void refreshFollowButton() {
        if (followManager.isFollowed(course.getTeacherId())) {
            followText.setText(getString(R.string.already_followed));
            followText.setTextColor(getResources().getColor(R.color.text_color_92));
            followText.setBackgroundResource(R.drawable.bg_multiline_edit_selector);
        } else {
            followText.setText(getString(R.string.favourite));
            followText.setTextColor(getResources().getColor(R.color.main_yellow));
            followText.setBackgroundResource(R.drawable.bg_multiline_edit_selector_yellow);
        }
    }

    /**
     * True only when the holder order is valid, still unclosed, and has a nonzero section count.
     * refreshBuyButtons and the enter click treat this as owning the course.
     */
    private boolean isGroupBuying() {
        return course.getHolder() != null &&
                course.getHolder().isValid()
                && course.getHolder().getOrderStatus() == ClassOrder.OrderStatus.kUnclosed
                && course.getHolder().getSectionCount() != 0;
    }

    /**
     * Sets the title and the cover pager, chooses product if none is set yet, fills or hides the
     * price section, and finally redraws the teacher block.
     */
    private void refreshCourseInfo() {
        courseNameText.setText(course.getTitle());

        // Falls back to the cover when the course has no avatars, so the pager always has at least
        // one page.
        final ArrayList<MediaInfo> avatars = new ArrayList<>();
        if (course.getAvatars().isEmpty()) {
            avatars.add(course.getCover());
        } else {
            avatars.addAll(course.getAvatars());
        }

        pager.setAdapter(new OfficialAvatarPagerAdapter(this, avatars));
        // Updates the position text only when a page is selected. For example, the third of five
        // pages shows "3 / 5".
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!avatars.isEmpty()) {
                    pagePositionText.setText((position + 1) + " / " + avatars.size());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Falls back to the first ext price when no class match chose one. Its price id is also
        // given to the class list request.
        if (product == null) {
            if (!course.getExtPrices().isEmpty()) {
                product = course.getExtPrices().get(0);
                classListRequest.setPriceId(product.getPriceId());
            }
        }

        // Without any product the whole price section is hidden, and the text below that reads
        // product is skipped.
        if (product == null) {
            priceSection.setVisibility(View.GONE);
        } else {
            priceSection.setVisibility(View.VISIBLE);
            // actionText appears only when a normal price above zero exists.
            if (product.getNormalPrice() > 0) {
                actionText.setVisibility(View.VISIBLE);
            } else {
                actionText.setVisibility(View.GONE);
            }

            // The struck-through original price shows the formatted normal price, or the product
            // description when that price is not above zero. It is blank when the product is not
            // buyable.
            if (product.isBuyable()) {
                if (product.getNormalPrice() > 0) {
                    originalPriceText.setText(getString(R.string.rmb_unit) +
                            FormatUtils.formatCents(product.getNormalPrice()));
                } else {
                    originalPriceText.setText(getString(R.string.rmb_unit) + product.getDesc());
                }
            } else {
                originalPriceText.setText("");
            }

            // The arguments are the lesson count, the course minutes, and a suffix. The suffix is
            // "es" only when the locale is not Chinese and there are at least two lessons: 3
            // lessons in English give "es", while 1 lesson, or any count in Chinese, gives "".
            durationText.setText(getString(R.string.course_class_duration, course.getLessonDescJsonArray()
                    .length(), course.getDurationMinutes(), (DisplayUtils.isChinese() || (course.getLessonDescJsonArray().length() < 2)) ? "" : "es"));
            priceText.setText(getString(R.string.rmb_unit) + FormatUtils.formatCents(product.getPrice()));

            // The buyer count line shows only for a positive sell count.
            if (course.getSellCount() > 0) {
                sellCountText.setVisibility(View.VISIBLE);
                sellCountText.setText(getString(R.string.hand_pick_lesson_buyer_count,
                        course.getSellCount()));
            } else {
                sellCountText.setVisibility(View.GONE);
            }

            // Sets the price id on the class list request for whichever product is current,
            // including one chosen earlier in loadDetail.
            classListRequest.setPriceId(product.getPriceId());
        }

        refreshTeacher();
    }

    /**
     * Shows the score ratio when it is positive, and shows the score section with up to three
     * recent comments when the score count is nonzero.
     */
    private void refreshRating() {
        if (course.getScoreRatio() > 0) {
            // The format result gets a literal ")" appended after the ratio text.
            ratingScoreText.setText(getString(R.string.
                    servicer_profile_format_rating_point2, Float.toString(course.getScoreRatio())) + ")");
            ratingScoreText.setVisibility(View.VISIBLE);
        } else {
            ratingScoreText.setVisibility(View.GONE);
        }

        if (course.getScoreCn() == 0) {
            scoreSection.setVisibility(View.GONE);
        } else {
            scoreSection.setVisibility(View.VISIBLE);
            allCommentText.setText(getString(R.string.servicer_profile_all_comment2));
            // A new request and adapter are built on every call, so a reload replaces the earlier
            // comment source instead of adding to it.
            if (course != null) {
                commentRequest = new ReceivedCommentRequest(0);
                commentRequest.setKid(course.getCourseId());
                commentRequest.setLimit(3);
                ratingAdapter = new RatingListAdapter(this, commentRequest);
                ratingAdapter.setHints("Mini_Class", "评价详情点击");
                // On each data change, the view-all row shows only when more comments exist beyond
                // the three loaded. The rows are rebuilt from scratch through the adapter's
                // getView, without view recycling.
                commentRequest.addObserver(new DataSource.Observer() {
                    @Override
                    public void onDataChanged() {
                        if (commentRequest.hasMore()) {
                            allCommentLayout.setVisibility(View.VISIBLE);
                        } else {
                            allCommentLayout.setVisibility(View.GONE);
                        }
                        ratingLayout.removeAllViews();
                        for (int i = 0; i < ratingAdapter.getCount(); i++) {
                            ratingLayout.addView(ratingAdapter.getView(i, null, null));
                        }
                    }
                });
                commentRequest.refresh();
            }
        }
    }

    /**
     * Shows the total picture count but at most three thumbnails. For example, five pictures show
     * "5" with the first three as thumbnails; with none, the section is hidden.
     */
    private void refreshPictures() {
        if (course.getPictures().size() > 0) {
            pictureTitleText.setText(getString(R.string.course_pic_title));
            pictureSection.setVisibility(View.VISIBLE);
            pictureCountText.setText("" + course.getPictures().size());
            // Old thumbnails are cleared first, so a reload does not append a second set.
            pictureLayout.removeAllViews();
            for (int i = 0; i < Math.min(course.getPictures().size(), 3); ++i) {
                addPictureItem(course.getPictures().get(i), i);
            }
        } else {
            pictureSection.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for seven buyers, matching the seven grid columns set in initViews. The section is
     * hidden when the course has no sales.
     */
    private void refreshStudents() {
        if (studentRequest == null) {
            studentRequest = new BuyOneRequest(course.getCourseId());
            studentRequest.setLimit(7);
            studentsGrid.setAdapter(new TalkedStudentAdapter(this, studentRequest));
        }

        if (course.getSellCount() == 0) {
            this.studentsSection.setVisibility(View.GONE);
        } else {
            studentsSection.setVisibility(View.VISIBLE);
            studentCountText.setText(getString(R.string.my_favourite_title_student) + "(" + course.getSellCount() + ")");
            studentRequest.refresh();
        }
    }

    /**
     * Opens the group-buy dialog for the chosen class: an id of 0 starts a new group, a positive
     * id joins that group. The price passed is product.getPrice() / 100, so 4900 becomes 49.0. On
     * success the new group is read from ent.info and the share screen opens with request code
     * 1003. In every case groupBuyId returns to 0 and the buttons are redrawn.
     */
    private void inviteGroupBuy(long groupBuyId) {
        if (courseClass == null) {
            ToastUtil.showLongToast(R.string.class_course_select_class_tip);
            return;
        }
        // The join event is reported only for a positive group id, meaning an existing group
        // rather than a new one.
        if (groupBuyId > 0) {
            EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "有效邀请下的参团点击");
        }
        CurriculumApi.showGroupBuyDialog(this, groupBuyId, course.getCourseId(),
                (float) product.getPrice() / 100f,
                null,
                product,
                0,
                courseClass == null ? 0 : courseClass.getClassId(),
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            EventReporter.reportEvent(ClassCourseDetailActivity.this,
                                    "Mini_Class", "有效邀请下的参团成功");

                            JSONObject entObj = task.result.data.optJSONObject("ent");
                            groupBuyInfo = new GroupBuyInfo().fromJson(entObj.optJSONObject("info"));
                            CourseGroupBuyShareActivity.start(ClassCourseDetailActivity.this, course, groupBuyInfo, 1003);

                        } else {
                            ToastUtil.showLongToast(task.result.errorMsg());
                        }
                        ClassCourseDetailActivity.this.groupBuyId = 0;
                        refreshBuyButtons();
                    }
                },
                new CurriculumApi.BuyCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onPriceChange(double orderPrice) {
                        RechargeActivity.start(ClassCourseDetailActivity.this, orderPrice, 1004);
                    }
                }
        );
    }

    /**
     * Adds one 60dp square thumbnail inside a wrapper whose 1-pixel padding over a colored
     * background draws a thin border. Every thumbnail after the first gets an 8dp left margin.
     */
    private void addPictureItem(MediaInfo picture, final int index) {
        LinearLayout wrapper = new LinearLayout(this);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.setBackgroundResource(R.color.text_color_e5);
        wrapper.setPadding(1, 1, 1, 1);
        if (index == 0) {
            wrapperParams.setMargins(0, 0, 0, 0);
        } else {
            wrapperParams.setMargins(DisplayUtils.dpToPx(8, this), 0, 0, 0);
        }
        wrapper.setLayoutParams(wrapperParams);

        PictureView wrappedView = new PictureView(this);
        wrappedView.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.dpToPx(60, this),
                DisplayUtils.dpToPx(60, this)));
        wrappedView.setData(picture.getTinyImage());
        // A tap opens the first three full-size images starting at this thumbnail's index. For
        // example, tapping the second thumbnail opens at index 1.
        wrappedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class",
                        "点击课程图片（老师小班课）");
                ArrayList<BitmapTask> photos = new ArrayList<>();
                for (int i = 0;i < Math.min(3, course.getPictures().size());++i) {
                    photos.add(course.getPictures().get(i).getOriginImage());
                }
                ShowBigPictureActivity.start(ClassCourseDetailActivity.this, photos, index);
            }
        });
        wrapper.addView(wrappedView);

        pictureLayout.addView(wrapper);
    }

    /**
     * Decides the bottom bar. Owning the course or the servicer view shows the enter button. The
     * servicer app, or a full class, hides both bars. A normal price above zero shows the
     * direct-or-group panel. Otherwise a single purchase button is shown. product must be set by
     * the time the third case is reached.
     */
    private void refreshBuyButtons() {
        if (servicerView || isGroupBuying()) {
            // teacher view or already purchased: enter the classroom
            enterView.setVisibility(View.VISIBLE);
            groupBuyView.setVisibility(View.INVISIBLE);
            enterText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.enter_classsroom_white, 0, 0, 0);
            enterText.setText(getString(R.string.go_in_class_room2));
        } else {
            // Neither bar shows in the servicer app without the servicer view, or when the chosen
            // class is full.
            if (BaseApplication.isServicerApp() || (courseClass != null && courseClass.isFull())) {
                enterView.setVisibility(View.INVISIBLE);
                groupBuyView.setVisibility(View.INVISIBLE);
            } else {
                if (product.getNormalPrice() > 0) {
                    // group buying is offered next to the direct purchase
                    groupBuyView.setVisibility(View.VISIBLE);
                    enterView.setVisibility(View.INVISIBLE);
                    // Without known group info, a pending invite id is looked up first. With no
                    // invite, the class's own group is looked up, which fills the prices when the
                    // lookup ends.
                    if (groupBuyInfo == null || groupBuyInfo.getGroupId() <= 0) {
                        if (groupBuyId > 0) {
                            queryGroupBuyDetail();
                        } else {
                            queryGroupBuy();
                        }
                    } else {
                        // already in a group: only allow inviting others
                        groupBuyId = 0;
                        // Inside a group, direct buying is hidden and class selection is locked,
                        // so the group cannot be moved to another class.
                        directBuyView.setVisibility(View.GONE);
                        classAdapter.setSelectable(false);
                        startGroupBuyView.setBackgroundResource(R.drawable.bg_green_selector);
                        groupBuyPriceText.setVisibility(View.GONE);
                        // Shows how many members are still missing when that count is positive,
                        // and a general invite text when it is not.
                        if (groupBuyInfo.getGroupLeftCount() > 0) {
                            groupBuyTipText.setText(getString(R.string.course_group_invite_button,
                                    groupBuyInfo.getGroupLeftCount()));
                        } else {
                            groupBuyTipText.setText(getString(R.string.course_group_invite_button2));
                        }
                    }
                } else {
                    // Without a normal price there is no group option; the enter button is reused
                    // as the purchase button, without the classroom icon.
                    enterView.setVisibility(View.VISIBLE);
                    groupBuyView.setVisibility(View.INVISIBLE);
                    enterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    enterText.setText(getString(R.string.servicer_profile_activity_purchase2));
                }
            }
        }
    }

    /**
     * Looks up a group for the current course and class. Finding one stores its id and info and
     * shows its prices; finding none, or failing, shows the product's own direct and group prices.
     * courseClass is read directly here.
     */
    private void queryGroupBuy() {
        CurriculumApi.getGroupClassInfo(course.getCourseId(), courseClass.getClassId(), new CurriculumApi.GroupInfoCallback() {
            @Override
            public void onLoaded(GroupBuyInfo groupBuyInfo) {
                if (groupBuyInfo == null || groupBuyInfo.getGroupId() == 0) {
                    showGroupBuyPrice();
                } else {
                    ClassCourseDetailActivity.this.groupBuyId = groupBuyInfo.getGroupId();
                    ClassCourseDetailActivity.this.groupBuyInfo = groupBuyInfo;
                    showGroupBuyInfo();
                }
            }

            @Override
            public void onFailure(String msg) {
                showGroupBuyPrice();
            }
        });
    }

    /**
     * Shows the direct price from the normal price and the group price from the price. In each
     * string only the first character, the currency sign, is sized to 12dp by the span.
     */
    private void showGroupBuyPrice() {
        String guiPrice = "\uffe5" + FormatUtils.formatCents(product.getNormalPrice());
        directPriceText.setText(SpanUtils.setSize(0, 1, guiPrice, DisplayUtils.dpToPx(12, this)));

        String groupPrice = "\uffe5" + FormatUtils.formatCents(product.getPrice());
        groupBuyPriceText.setText(SpanUtils.setSize(0, 1, groupPrice, DisplayUtils.dpToPx(12, this)));
        // The tip states the group size when the product gives one above zero, and a general text
        // otherwise.
        if (product.getGroupCount() > 0) {
            groupBuyTipText.setText(getString(R.string.course_group_buy_text,
                    product.getGroupCount()));
        } else {
            groupBuyTipText.setText(getString(R.string.course_group_buy_text2));
        }
    }

    /**
     * Resolves an invite id. If the group's class is among the classes already loaded in the class
     * list request, that class is selected and the group's prices are shown. Otherwise the invite
     * counts as invalid, groupBuyId is cleared, and the class's own group is queried. A failed
     * lookup clears the id, shows base prices, and toasts the message.
     */
    private void queryGroupBuyDetail() {
        LoadingDialog.show(this);
        CurriculumApi.getGroupInfo(groupBuyId, new CurriculumApi.GroupInfoCallback() {
            @Override
            public void onLoaded(GroupBuyInfo groupBuyInfo) {
                LoadingDialog.dismiss(ClassCourseDetailActivity.this);
                if (groupBuyInfo != null) {
                    // Only the items the class list request has loaded so far are searched, so the
                    // result depends on that list having arrived.
                    for (int i = 0; i < classListRequest.getCount(); ++i) {
                        CourseClass item = (CourseClass) classListRequest.getItem(i);
                        if (item.getClassId() == groupBuyInfo.getClassId()) {
                            ClassCourseDetailActivity.this.groupBuyInfo = groupBuyInfo;
                            courseClassSelected = true;

                            classListRequest.setCourseClass(item);
                            showGroupBuyInfo();

                            EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "有效邀请下的页面进入");
                            return;
                        }
                    }
                    EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "无效邀请下的页面进入");
                    groupBuyId = 0;
                    queryGroupBuy();
                } else {
                    groupBuyId = 0;
                    queryGroupBuy();
                    EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "无效邀请下的页面进入");
                }
            }

            @Override
            public void onFailure(String msg) {
                LoadingDialog.dismiss(ClassCourseDetailActivity.this);
                groupBuyId = 0;
                showGroupBuyPrice();
                ToastUtil.showLongToast(msg);
            }
        });
    }

    /**
     * Uses the group's own direct and group prices rather than the product's, and the number of
     * members still missing for the tip.
     */
    private void showGroupBuyInfo() {
        String guiPrice = "\uffe5" + FormatUtils.formatCents(groupBuyInfo.getDirectPrice());
        directPriceText.setText(SpanUtils.setSize(0, 1, guiPrice, DisplayUtils.dpToPx(12, this)));

        String groupPrice = "\uffe5" + FormatUtils.formatCents(groupBuyInfo.getPrice());
        groupBuyPriceText.setText(SpanUtils.setSize(0, 1, groupPrice, DisplayUtils.dpToPx(12, this)));
        if (groupBuyInfo.getGroupLeftCount() > 0) {
            groupBuyTipText.setText(getString(R.string.course_group_buy_text,
                    groupBuyInfo.getGroupLeftCount()));
        } else {
            groupBuyTipText.setText(getString(R.string.course_group_buy_text2));
        }
    }

    @Override
    public void onClassSelected(CourseClass courseClass) {
        this.courseClass = courseClass;
        EventReporter.reportEvent(this, "Mini_Class",
                "点击选择班级（老师小班课）");
        if (!hasGroupBuy) {
            groupBuyInfo = null;
        }
        refreshBuyButtons();
    }

    /**
     * Requires a chosen class. The class start time is in seconds, so it is multiplied by 1000
     * before comparing with the current milliseconds. A class that started, for example 60 seconds
     * ago, asks for confirmation first; a future class goes straight to buyCourse.
     */
    private void onBuyClick() {
        if (courseClass == null) {
            ToastUtil.showLongToast(R.string.class_course_select_class_tip);
            return;
        }

        if (this.courseClass.getStartTime() * 1000L < System.currentTimeMillis()) {
            SDAlertDlg.show(getString(R.string.class_course_buy_course_dialog_message), this, new SDAlertDlg.ResultListener() {
                @Override
                public void onResult(boolean confirm) {
                    if (confirm) {
                        buyCourse();
                    }
                }
            });
        } else {
            buyCourse();
        }
    }

    /**
     * Opens the buy dialog for the chosen class. The price is the normal price when above zero,
     * else the price, divided by 100, so 9900 becomes 99.0. On success it posts a buy-lesson event
     * on the default EventBus, reloads the detail, and asks for an English name when the account
     * has none.
     */
    private void buyCourse() {
        EventReporter.reportEvent(this, "Mini_Class", "点击购买按钮（老师小班课）");
        CurriculumApi.showBuyCourseDialog(this, channel, CourseType.kOrdinaryClass,
                false,
                new CourseLevel(courseClass.getLevelId()), null,
                course.getCourseId(),
                sourceId,
                product.getNormalPrice() > 0 ? ((float) product.getNormalPrice() / 100f) : ((float) product.getPrice() / 100f),
                product,
                0, courseClass,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            if (product.getNormalPrice() > 0) {
                                EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "原价购买成功");
                            } else {
                                EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "购买成功（老师小班课）");
                            }
                            de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventBuyLesson));
                            loadDetail();
                            if (TextUtils.isEmpty(ServiceLocator.getHttpClient().getEnglishName())) {
                                SDAlertDlg.show(getString(R.string.class_course_buy_course_english_name_tip),
                                        ClassCourseDetailActivity.this, new SDAlertDlg.ResultListener() {
                                            @Override
                                            public void onResult(boolean confirm) {
                                                if (confirm) {
                                                    ModifyEnglishNameActivity.start(ClassCourseDetailActivity.this,
                                                            "", 0);
                                                }
                                            }
                                        });
                            }


                        } else {
                            ToastUtil.showLongToast(task.result.errorMsg());
                        }
                    }
                },
                new CurriculumApi.BuyCallback() {
                    @Override
                    public void onCancel() {
                        EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "去充值情况下取消按钮点击（老师小班课）");
                    }

                    @Override
                    public void onPriceChange(double newPrice) {
                        EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "去充值按钮点击（老师小班课）");
                        RechargeActivity.start(ClassCourseDetailActivity.this, newPrice, 1001);
                    }
                });
    }

    /**
     * Passes the teacher's status straight to the status view; refreshTeacher calls it last.
     */
    public void updateStatus(ServicerStatus status) {
        statusView.setData(status);
    }

    /**
     * Fills the teacher block from teacherInfo and does nothing until fillTeacherInfo has created
     * it. The score line appears only for a score above 0.001. The flag appears only for a known
     * country code that has an image.
     */
    public void refreshTeacher() {
        if (teacherInfo != null) {
            if (!TextUtils.isEmpty(teacherInfo.getSignOrDefault())) {
                ownerSignText.setText(teacherInfo.getSignOrDefault());
            } else {
                ownerSignText.setText(teacherInfo.getSignOrDefault());
            }

            if (teacherInfo.getScore() > 0.001) {
                scoreAndTimeSection.setVisibility(View.VISIBLE);
                rateText.setText(getString(R.string.good_rating_rate2,
                        Math.round(teacherInfo.getScore() * 1000.0F) / 100.0F + "%"));
                timeLengthText.setText(getString(R.string.servicer_search_item_time2, teacherInfo.getDurationHours()));
            } else {
                scoreAndTimeSection.setVisibility(View.GONE);
            }

            ServiceLocator.getPushService().displayWithPlaceholder(teacherInfo.getAvatar(), avatarView, R.mipmap.default_avatar);
            // The click reads the teacherInfo field when tapped, so it opens whichever teacher
            // object is current at that time.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class",
                            "点击老师头像（老师小班课）");
                    ProfileLauncher.launchProfile(ClassCourseDetailActivity.this, teacherInfo);
                }
            });

            if (teacherInfo.hasLevel()) {
                frameView.setVisibility(View.VISIBLE);
                frameView.setData(teacherInfo.getLevelImage());
            } else {
                frameView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(teacherInfo.getCountry())) {
                // Looks up the teacher's country code in the cached country list and stops at the
                // first match. Without a match, or without an image, the flag's visibility is left
                // as it was.
                for (CountryInfo countryInfo : ServiceLocator.getCacheStore().getCountries()) {
                    if (countryInfo.getCode().equals(teacherInfo.getCountry())) {
                        if (countryInfo.getUri() != null) {
                            flagImage.setVisibility(View.VISIBLE);
                            flagImage.setImageBitmap(countryInfo.getUri().getBitmap());
                        }
                        break;
                    }
                }
            }

            nicknameText.setText(teacherInfo.getName());
            // The verified badge is read from the course's teacher member, not from teacherInfo.
            if (course.getTeacher().isVerified()) {
                nicknameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.palfish_teacher, 0, 0, 0);
            } else {
                nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            updateStatus(teacherInfo.getStatus());
        }

    }

    @Override
    public void onDataChanged() {
        if (classListRequest.getCount() == 0) {
            classListView.setVisibility(View.GONE);
            selectClassText.setText(getString(R.string.course_class_no_class_available));
            selectClassText.setPadding(0, 0, 0, DisplayUtils.dpToPx(15, this));
        } else {
            classListView.setVisibility(View.VISIBLE);
            selectClassText.setText(getString(R.string.class_course_select_class_title)
                    + getString(R.string.course_class_student_total));
            selectClassText.setPadding(0, 0, 0, 0);
        }

        if (courseClassSelected) {
            courseClassSelected = false;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_course_detail;
    }

    @Override
    protected void getViews() {
        shareSheet = new ShareSheet(this);

        enterView = findViewById(R.id.vgEnter);
        groupBuyView = findViewById(R.id.vgGroupBuy);
        directBuyView = findViewById(R.id.vgDirectBuy);
        startGroupBuyView = findViewById(R.id.vgStartGroupBuy);
        directPriceText = findViewById(R.id.tvDirectPrice);
        groupBuyPriceText = findViewById(R.id.tvGroupBuyPrice);
        groupBuyTipText = findViewById(R.id.tvGroupBuyPriceTip);
        promptText = findViewById(R.id.tvPrompt);
        enterText = findViewById(R.id.tvEnter);

        pager = findViewById(R.id.viewPager);
        // The cover pager turns pages on its own every 8 seconds. Its height is two thirds of the
        // screen width, for example 720px on a 1080px-wide screen.
        pager.setAutoPlay(true);
        pager.setIntervalMillSeconds(8 * 1000);
        pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScreenWidth(this) * 2 / 3));
        pagePositionText = findViewById(R.id.tvPagePosition);

        courseNameText = findViewById(R.id.tvCourseName);
        signLayout = findViewById(R.id.vgSign);
        signText = findViewById(R.id.tvSign);
        moreText = findViewById(R.id.tvMore);
        courseDescText = findViewById(R.id.tvSignLong);

        pictureSection = findViewById(R.id.vgPicture);
        pictureLayout = findViewById(R.id.vgPictures);
        pictureTitleText = findViewById(R.id.tvPictureTitle);
        pictureCountText = findViewById(R.id.tvPictureCount);

        dividerView = findViewById(R.id.vgDivider3);
        studentsSection = findViewById(R.id.vgStudents);
        studentsGrid = findViewById(R.id.gvTalkedStudents);
        studentCountText = findViewById(R.id.tvStudentCount);

        scoreSection = findViewById(R.id.vgScore);
        ratingScoreText = findViewById(R.id.tvReviewsScore);
        detailText = findViewById(R.id.tvDetail);
        allCommentText = findViewById(R.id.tvAllComment);
        ratingLayout = findViewById(R.id.lisRating);
        allCommentLayout = findViewById(R.id.vgAllComment);

        priceSection = findViewById(R.id.vgPrice);
        priceText = findViewById(R.id.tvPrice);
        sellCountText = findViewById(R.id.tvSellCount);
        actionText = findViewById(R.id.tvAction);
        originalPriceText = findViewById(R.id.tvOriginalPrice);
        // The strike-through flag marks the original price as replaced by the current price shown
        // next to it.
        originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceText.getPaint().setAntiAlias(true);
        durationText = findViewById(R.id.tvDuration);

        classListView = findViewById(R.id.lvCourseClass);

        infoSection = findViewById(R.id.vgInfo);
        frameView = findViewById(R.id.imvFrame);
        avatarView = findViewById(R.id.pvAvatar);
        flagImage = findViewById(R.id.imvFlag);
        statusView = findViewById(R.id.vStatus);
        nicknameText = findViewById(R.id.tvNickname);
        rateText = findViewById(R.id.tvScore);
        timeLengthText = findViewById(R.id.tvTimeLength);
        ownerSignText = findViewById(R.id.tvOwnerSign);
        followText = findViewById(R.id.tvFollow);
        selectClassText = findViewById(R.id.tvSelectClass);
        scoreAndTimeSection = findViewById(R.id.vgScoreAndTimeLength);
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        channel = HomeModuleType.fromValue(intent.getIntExtra("channel", HomeModuleType.kUnKnown.getValue()));
        course = (Course) getIntent().getSerializableExtra("Course");
        if (null == course) {
            return false;
        } else {
            groupBuyId = getIntent().getLongExtra("group_buy_id", 0);
            classListRequest = new CourseClassListRequest("/ugc/curriculum/class/list",
                    course.getCourseId(), 0, 0);
            classListRequest.setLimit(0);
            followManager = ServiceLocator.getSessionStore();

            return true;
        }
    }

    @Override
    protected void initViews() {
        studentsGrid.setNumColumns(7);
        enterView.setVisibility(View.INVISIBLE);
        groupBuyView.setVisibility(View.INVISIBLE);

        // In the servicer app only the course's own teacher gets the more icon and a share icon is
        // shown otherwise. Outside it, the more icon is always used. onNavBarRightViewClick makes
        // the same three-way split.
        if (BaseApplication.isServicerApp()) {
            if (course.getTeacherId() == ServiceLocator.getHttpClient().getUserId()) {
                getMNavBar().setRightImageResource(R.mipmap.more);
            } else {
                getMNavBar().setRightImageResource(R.mipmap.img_navbar_share);
            }
        } else {
            getMNavBar().setRightImageResource(R.mipmap.more);
        }

        // The adapter shares classListRequest with this activity's onDataChanged, and reports
        // picks back through onClassSelected.
        classAdapter = new ClassCourseAdapter(this, classListRequest);
        classAdapter.setListener(this);
        classListView.setAdapter(classAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1003) {
            if (TextUtils.isEmpty(ServiceLocator.getHttpClient().getEnglishName())) {
                SDAlertDlg.show(getString(R.string.class_course_buy_course_english_name_tip),
                        ClassCourseDetailActivity.this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    ModifyEnglishNameActivity.start(ClassCourseDetailActivity.this,
                                            "", 0);
                                }
                            }
                        });
            }
        } else if (requestCode == 1002 && Activity.RESULT_OK == resultCode) {
            courseClass = null;
            loadDetail();
        } else if (requestCode == 1004 && Activity.RESULT_OK == resultCode) {
            inviteGroupBuy(groupBuyInfo == null ? 0 : groupBuyInfo.getGroupId());
        }
    }

    @Override
    public void onBackPressed() {
        if (!SDAlertDlg.dismissExisting(this)) {
            if (!BuyCourseDialog.dismissExisting(this)) {
                if (!CourseClassDetailDialog.handleBackPressed(this)) {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tvAllComment == id
                || R.id.tvDetail == id) {
            EventReporter.reportEvent(this, "Mini_Class", "查看全部评价点击");
            RatingDetailForLessonActivity.start(this, course,
                    getString(R.string.rating_lesson_detail_title));
        } else if (R.id.vgPicture == id) {
            // Outside the servicer app the pictures stay locked until the holder order has a
            // nonzero section count, showing a buy prompt instead.
            if (!BaseApplication.isServicerApp()
                    && (course.getHolder() == null || course.getHolder().getSectionCount() == 0)) {
                ToastUtil.showLongToast(getString(R.string.buy_course_prompt));
                return;
            }
            EventReporter.reportEvent(this, "Mini_Class", "点击课程图片更多（老师小班课）");
            // With a lesson record and more than one courseware, the selection screen opens at the
            // courseware of the recorded lesson, falling back to the first. For example, lessons
            // [11, 12, 13] with record 12 open at the second entry. Otherwise the plain photo list
            // opens.
            if (lessonRecord != null && lessonRecord.getLessonId() != 0
                    && coursewares != null && coursewares.size() > 1) {
                CourseWare selectedCourseWare = coursewares.get(0);
                for (int i = 1; i < coursewares.size(); ++i) {
                    if (coursewares.get(i).getLessonId() == lessonRecord.getLessonId()) {
                        selectedCourseWare = coursewares.get(i);
                        break;
                    }
                }
                SelectCourseWareActivity.start(this, coursewares, selectedCourseWare, 0, false, false);
            } else {
                CoursePhotoActivity.start(this, course.getPictures());
            }
        } else if (R.id.tvStudentMore == id) {
            CourseStudentActivity.start(this, course);
        } else if (R.id.vgInfo == id) {
            if (teacherInfo != null) {
                ProfileLauncher.launchProfile(this, teacherInfo);
            }
        } else if (R.id.vgEnter == id) {
            // The classroom opens only for an owner or the servicer view with a known class; any
            // other tap on this button starts the purchase.
            if ((isGroupBuying() || servicerView) && courseClass != null) {
                EventReporter.reportEvent(this, "Mini_Class", "进入教室点击");
                ClassRoomActivity.start(this, courseClass.getClassId());
            } else {
                onBuyClick();
            }
        } else if (R.id.vgDirectBuy == id) {
            EventReporter.reportEvent(this, "Mini_Class", "原价购买点击");
            onBuyClick();
        } else if (R.id.vgStartGroupBuy == id) {
            // With no group, or with an invite still pending, this opens the group-buy dialog
            // (joining the invite's group if known). With an established group and no pending
            // invite, it opens the share screen to invite others.
            if (groupBuyInfo == null || groupBuyInfo.getGroupId() == 0 || groupBuyId != 0) {
                inviteGroupBuy(groupBuyInfo == null ? 0 : groupBuyInfo.getGroupId());
            } else {
                EventReporter.reportEvent(this, "Mini_Class", "底部按钮点击分享");
                CourseGroupBuyShareActivity.start(this, course, groupBuyInfo, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The detail is requested only when a course is present after the base setup, so a missing
        // course never reaches loadDetail.
        super.onCreate(savedInstanceState);
        if (course != null) {
            loadDetail();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the class list request it observed since registerListeners.
        super.onDestroy();
        if (classListRequest != null) {
            classListRequest.removeObserver(this);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        if (BaseApplication.isServicerApp()) {
            if (course.getTeacherId() == ServiceLocator.getHttpClient().getUserId()) {
                final String shareCourse = getString(R.string.my_course_share_course);
                final String collect;
                if (course.isPurchased()) {
                    collect = getString(R.string.cancel_collect);
                } else {
                    collect = getString(R.string.course_collect);
                }
                final String update = getString(R.string.my_course_update_course);
                final String delete = getString(R.string.my_course_delete_course);

                ArrayList<String> items = new ArrayList<>();
                items.add(shareCourse);
                // Always true inside this branch, so this sheet holds share, update, top (only
                // when the course is neither topped nor shut) and delete.
                if (BaseApplication.isServicerApp()) {
                    items.add(update);
                    final String settop = getString(R.string.top);
                    if (!course.isTop() && !course.isShut()) {
                        items.add(settop);
                    }
                    items.add(delete);
                } else {
                    items.add(collect);
                }

                // The label is copied into a final local so the listener can compare the chosen
                // item with the label the sheet was built with.
                final String collectAction = collect;
                XCActionSheet.show(this, items, new XCActionSheet.ItemListener() {
                    @Override
                    public void onItemSelected(String item) {
                        if (item.equals(shareCourse)) {
                            shareCourse();
                        } else if (item.equals(collectAction)) {
                            // The new collect value is the opposite of the stored flag, and it is
                            // saved only after the server confirms it.
                            final boolean collect = !course.isPurchased();
                            CurriculumApi.collectCurriculum(ClassCourseDetailActivity.this, course.getCourseId(), collect,
                                    sourceId, channel,
                                    new HttpTask.HttpTaskCallback() {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            if (task.result.success) {
                                                course.setPurchased(collect);
                                                ToastUtil.showLongToast(R.string.course_collect_success);
                                            } else {
                                                ToastUtil.showLongToast(task.result.errorMsg());
                                            }
                                        }
                                    }
                            );
                        } else if (update.equals(item)) {
                            // Editing returns with request code 1002; an OK result clears the
                            // class and reloads.
                            CourseCreateActivity.start(ClassCourseDetailActivity.this, course,
                                    CourseCreateActivity.CreateType.kClassCourse,
                                    1002);
                        } else if (delete.equals(item)) {
                            // Deleting needs confirmation. On success the course is removed from
                            // the sync service, the servicer account is refreshed, and the screen
                            // closes.
                            SDAlertDlg.show(getString(R.string.my_course_update_action_delete_prompt),
                                    ClassCourseDetailActivity.this, new SDAlertDlg.ResultListener() {
                                        @Override
                                        public void onResult(boolean confirm) {
                                            if (confirm) {
                                                LoadingDialog.show(ClassCourseDetailActivity.this, true);
                                                CurriculumApi.deleteCurriculum(ClassCourseDetailActivity.this, course.getCourseId(),
                                                        new HttpTask.HttpTaskCallback() {
                                                            @Override
                                                            public void onTaskFinish(HttpTask task) {
                                                                LoadingDialog.dismiss(ClassCourseDetailActivity.this);
                                                                if (task.result.success) {
                                                                    ServiceLocator.getSyncService().removeCourse(course.getCourseId());
                                                                    ServiceLocator.getServicerAccount().refresh();
                                                                    finish();
                                                                } else {
                                                                    ToastUtil.showToast(task.result.errorMsg());
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        } else if (item.equals(getString(R.string.top))) {
                            // Topping the course refreshes the sync service on success; the local
                            // course object is not changed here.
                            CurriculumApi.topCurriculum(ClassCourseDetailActivity.this, course,
                                    new HttpTask.HttpTaskCallback() {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            if (task.result.success) {
                                                EventReporter.reportEvent(ClassCourseDetailActivity.this,
                                                        "lesson_detail", "点击_置顶");
                                                ServiceLocator.getSyncService().refresh();
                                                ToastUtil.showLongToast(
                                                        BaseApplication.getInstance().getString(
                                                                R.string.topped_successfully));
                                            } else {
                                                ToastUtil.showLongToast(task.result.errorMsg());
                                            }
                                        }
                                    }
                            );
                        } else if (item.equals(getString(R.string.my_course_shut))) {
                            // Shutting sets the local flag and pushes the updated course to the
                            // sync service before the toast.
                            CurriculumApi.setCurriculumShut(ClassCourseDetailActivity.this, course.getCourseId(), true,
                                    new HttpTask.HttpTaskCallback() {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            if (task.result.success) {
                                                course.setShut(true);
                                                EventReporter.reportEvent(ClassCourseDetailActivity.this, "lesson_detail", "暂停售卖");
                                                ServiceLocator.getSyncService().updateCourse(course);
                                                ToastUtil.showLongToast(DisplayUtils.isChinese() ?
                                                        "已暂停售卖，学生不能购买" :
                                                        "Stopped selling, students can\u2018t purchase anymore");
                                            } else {
                                                ToastUtil.showLongToast(task.result.errorMsg());
                                            }
                                        }
                                    }
                            );
                        } else if (item.equals(getString(R.string.my_course_unshut))) {
                            // Reopening sale clears the local shut flag and pushes the updated
                            // course to the sync service.
                            CurriculumApi.setCurriculumShut(ClassCourseDetailActivity.this, course.getCourseId(), false,
                                    new HttpTask.HttpTaskCallback() {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            if (task.result.success) {
                                                course.setShut(false);
                                                EventReporter.reportEvent(ClassCourseDetailActivity.this, "lesson_detail", "开始售卖");
                                                ServiceLocator.getSyncService().updateCourse(course);
                                                ToastUtil.showLongToast(DisplayUtils.isChinese() ?
                                                        "已开始售卖，学生可以购买了" :
                                                        "Started to sell, student can purchase now");
                                            } else {
                                                ToastUtil.showLongToast(task.result.errorMsg());
                                            }
                                        }
                                    }
                            );
                        }
                    }
                });
            } else {
                shareCourse();
            }
        } else {
            // Reached outside the servicer app, so the servicer check below fails and this sheet
            // holds only share and collect. The handlers mirror the teacher's sheet above.
            final String shareCourse = getString(R.string.my_course_share_course);
            final String collect;
            if (course.isPurchased()) {
                collect = getString(R.string.cancel_collect);
            } else {
                collect = getString(R.string.course_collect);
            }
            final String update = getString(R.string.my_course_update_course);
            final String delete = getString(R.string.my_course_delete_course);

            ArrayList<String> items = new ArrayList<>();
            items.add(shareCourse);
            if (BaseApplication.isServicerApp()) {
                items.add(update);
                final String settop = getString(R.string.top);
                if (!course.isTop() && !course.isShut()) {
                    items.add(settop);
                }
                items.add(delete);
            } else {
                items.add(collect);
            }

            final String collectAction = collect;
            XCActionSheet.show(this, items, new XCActionSheet.ItemListener() {
                @Override
                public void onItemSelected(String item) {
                    if (item.equals(shareCourse)) {
                        shareCourse();
                    } else if (item.equals(collectAction)) {
                        final boolean collect = !course.isPurchased();
                        // Same toggle as in the teacher's sheet: the flag flips only after the
                        // server confirms.
                        CurriculumApi.collectCurriculum(ClassCourseDetailActivity.this, course.getCourseId(), collect,
                                sourceId, channel,
                                new HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            course.setPurchased(collect);
                                            ToastUtil.showLongToast(R.string.course_collect_success);
                                        } else {
                                            ToastUtil.showLongToast(task.result.errorMsg());
                                        }
                                    }
                                }
                        );
                    } else if (update.equals(item)) {
                        CourseCreateActivity.start(ClassCourseDetailActivity.this, course,
                                CourseCreateActivity.CreateType.kClassCourse, 1002);
                    } else if (delete.equals(item)) {
                        SDAlertDlg.show(getString(R.string.my_course_update_action_delete_prompt),
                                ClassCourseDetailActivity.this, new SDAlertDlg.ResultListener() {
                                    @Override
                                    public void onResult(boolean confirm) {
                                        if (confirm) {
                                            LoadingDialog.show(ClassCourseDetailActivity.this, true);
                                            CurriculumApi.deleteCurriculum(ClassCourseDetailActivity.this, course.getCourseId(),
                                                    new HttpTask.HttpTaskCallback() {
                                                        @Override
                                                        public void onTaskFinish(HttpTask task) {
                                                            LoadingDialog.dismiss(ClassCourseDetailActivity.this);
                                                            if (task.result.success) {
                                                                ServiceLocator.getSyncService().removeCourse(course.getCourseId());
                                                                ServiceLocator.getServicerAccount().refresh();
                                                                finish();
                                                            } else {
                                                                ToastUtil.showToast(task.result.errorMsg());
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });
                    } else if (item.equals(getString(R.string.top))) {
                        CurriculumApi.topCurriculum(ClassCourseDetailActivity.this, course,
                                new HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            EventReporter.reportEvent(ClassCourseDetailActivity.this,
                                                    "lesson_detail", "点击_置顶");
                                            ServiceLocator.getSyncService().refresh();
                                            ToastUtil.showLongToast(
                                                    BaseApplication.getInstance().getString(
                                                            R.string.topped_successfully));
                                        } else {
                                            ToastUtil.showLongToast(task.result.errorMsg());
                                        }
                                    }
                                }
                        );
                    } else if (item.equals(getString(R.string.my_course_shut))) {
                        CurriculumApi.setCurriculumShut(ClassCourseDetailActivity.this, course.getCourseId(), true,
                                new HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            course.setShut(true);
                                            EventReporter.reportEvent(ClassCourseDetailActivity.this, "lesson_detail", "暂停售卖");
                                            ServiceLocator.getSyncService().updateCourse(course);
                                            ToastUtil.showLongToast(DisplayUtils.isChinese() ?
                                                    "已暂停售卖，学生不能购买" :
                                                    "Stopped selling, students can\u2018t purchase anymore");
                                        } else {
                                            ToastUtil.showLongToast(task.result.errorMsg());
                                        }
                                    }
                                }
                        );
                    } else if (item.equals(getString(R.string.my_course_unshut))) {
                        CurriculumApi.setCurriculumShut(ClassCourseDetailActivity.this, course.getCourseId(), false,
                                new HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            course.setShut(false);
                                            EventReporter.reportEvent(ClassCourseDetailActivity.this, "lesson_detail", "开始售卖");
                                            ServiceLocator.getSyncService().updateCourse(course);
                                            ToastUtil.showLongToast(DisplayUtils.isChinese() ?
                                                    "已开始售卖，学生可以购买了" :
                                                    "Started to sell, student can purchase now");
                                        } else {
                                            ToastUtil.showLongToast(task.result.errorMsg());
                                        }
                                    }
                                }
                        );
                    }
                }
            });
        }
    }

    @Override
    protected void registerListeners() {
        classListRequest.addObserver(this);
        detailText.setOnClickListener(this);
        allCommentText.setOnClickListener(this);
        pictureSection.setOnClickListener(this);
        infoSection.setOnClickListener(this);
        findViewById(R.id.tvStudentMore).setOnClickListener(this);
        enterView.setOnClickListener(this);
        directBuyView.setOnClickListener(this);
        startGroupBuyView.setOnClickListener(this);

        // Runs before every draw of the sign layout, but only acts while descExpanded is set.
        // Returning true lets the frame draw.
        signLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (descExpanded) {
                    // compare the full and the collapsed text height to decide on "view all"
                    int signHeight = courseDescText.getMeasuredHeight();
                    int collapseSignHeight = signText.getMeasuredHeight();
                    courseDescText.setVisibility(View.GONE);
                    signText.setVisibility(View.VISIBLE);
                    // Expansion is offered when the hidden part is at least one text size tall.
                    // For example, full 300px, collapsed 120px and text size 42px give 180 ≥ 42,
                    // so "view all" shows.
                    if (signHeight - collapseSignHeight >= signText.getTextSize()) {
                        moreText.setVisibility(View.VISIBLE);
                        moreText.setText(getString(R.string.view_all));
                        descCanExpand = true;
                    } else {
                        moreText.setVisibility(View.GONE);
                        descCanExpand = false;
                    }
                }

                return true;
            }
        });
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "课程简介展开");
                // Clearing descExpanded stops the pre-draw listener from collapsing the text again
                // on the next frame.
                descExpanded = false;
                courseDescText.setVisibility(View.VISIBLE);
                signText.setVisibility(View.GONE);
                moreText.setVisibility(View.GONE);
            }
        });
        signText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The collapsed text expands on tap only when the last measurement found hidden
                // lines.
                if (descCanExpand) {
                    EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class", "课程简介展开");
                    descExpanded = false;
                    signText.setVisibility(View.GONE);
                    courseDescText.setVisibility(View.VISIBLE);
                    moreText.setVisibility(View.GONE);
                }
            }
        });
        // Tapping the full text collapses it again and always shows "view all", without
        // re-measuring.
        courseDescText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signText.setVisibility(View.VISIBLE);
                courseDescText.setVisibility(View.GONE);
                moreText.setVisibility(View.VISIBLE);
                moreText.setText(getString(R.string.view_all));
            }
        });

        followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(ClassCourseDetailActivity.this, "Mini_Class",
                        "点击关注（老师小班课）");
                // The state is read before the request. On success the mark is flipped from that
                // earlier value, not from the callback arguments, and then the button is redrawn.
                // On failure the mark is left unchanged.
                final boolean followed = followManager.isFollowed(course.getTeacherId());
                LoadingDialog.show(ClassCourseDetailActivity.this);
                followManager.sendFollowRequest(!followed, course.getTeacherId(), new FollowManager.FollowCallback() {
                    @Override
                    public void onFollowSuccess(long followedId, boolean follow) {
                        LoadingDialog.dismiss(ClassCourseDetailActivity.this);
                        if (followed) {
                            followManager.unmarkFollowed(course.getTeacherId());
                        } else {
                            followManager.markFollowed(course.getTeacherId());
                        }
                        refreshFollowButton();
                    }

                    @Override
                    public void onFollowFailed(long followedId, boolean follow, String msg) {
                        LoadingDialog.dismiss(ClassCourseDetailActivity.this);
                        ToastUtil.showToast(msg);
                    }
                });
            }
        });
    }
}
