/*
 * Shows the user's purchased courses in a paged list backed by the order service, and lets the
 * user act on a course through three adapter callbacks. Each callback stores the tapped course in
 * selectedCourse and opens a teacher or level picker with its own request code. onActivityResult
 * matches the code, stores the pick on the course and sends the change through
 * CurriculumApi.updatePurchase, refreshing the list when that succeeds. It then moves on to a
 * call, the level picker or a schedule. Data-source and EventBus registrations are made in
 * onActivityCreated and undone in onDestroyView, and bus events for session updates or refunds
 * refresh the list.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.ui.widget.refresh.RefreshableView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallEvent;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.BuyListRequest;
import cn.obvalia.talk.ui.appointment.OtherScheduleTableActivity;
import cn.obvalia.talk.ui.course.purchased.MyPurchasedCourseAdapter;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseLevelSelectActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseSelectTeacherActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

public class PurchasedCourseFragment extends android.support.v4.app.Fragment implements DataSource.Observer {
    public static PurchasedCourseFragment newInstance() {
        return new PurchasedCourseFragment();
    }

    private TextView promptView;
    private QueryListView listView;
    private View promptLayout;
    private BuyListRequest purchaseManager;
    private View lessonPromptLayout;
    /**
     * Request codes for the three pickers; onActivityResult tells the results apart by these codes
     * alone.
     */
    private static final int kSelectTeacherForPurchasedCourseKey = 1000;
    private static final int kLevelSelectForPurchasedCourseKey = 1001;
    private static final int kSelectOnlySelectedTeacherForPurchasedCourseKey = 1002;
    /**
     * Set by each adapter callback just before a picker opens, and read when its result arrives.
     * The course is held only in memory, so the result handlers check it for null and do nothing
     * if it is unset.
     */
    private ClassOrder selectedCourse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResources.view_my_course, container, false);
        listView = view.findViewById(IdResources.qvReserve);
        promptView = view.findViewById(IdResources.tvPrompt);
        promptLayout = view.findViewById(IdResources.vgPrompt);
        lessonPromptLayout = view.findViewById(IdResources.vgLessonPrompt);
        // Both prompts start hidden until onDataChanged reports the count.
        lessonPromptLayout.setVisibility(View.GONE);
        promptLayout.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and selectedCourse is left as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == kSelectTeacherForPurchasedCourseKey) {
                if (data != null && selectedCourse != null) {
                    // Teacher chosen after a call tap: the course is updated locally first, then
                    // the server update carries the course's current level and the new teacher.
                    TeacherInfo selectedTeacher = (TeacherInfo) data.getSerializableExtra
                            ("selected_teacher");
                    selectedCourse.setUserInfo(selectedTeacher);
                    {
                        CurriculumApi.updatePurchase(selectedCourse.getCourseId(),
                                selectedCourse.getOrderId(),
                                selectedCourse.getServiceTypeId(), selectedCourse.getCourseType(),
                                new CourseLevel(selectedCourse.getLevelId()), selectedTeacher, new
                                        HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            listView.refresh();
                                        }
                                    }
                                });
                    }
                    // The server update runs in the background and is not awaited. A course that
                    // needs confirming goes to the level picker, whose result places the call; any
                    // other course calls the teacher straight away.
                    if (selectedCourse.needsConfirm()) {
                        OfficialCourseLevelSelectActivity.start(getActivity(), null,
                                selectedCourse.getCourse().getLevels(),
                                kLevelSelectForPurchasedCourseKey);
                    } else {
                        CallHelper.callTeacher(getActivity(), selectedTeacher,
                                3,
                                selectedCourse);
                    }
                }
            } else if (requestCode == kLevelSelectForPurchasedCourseKey) {
                if (data != null && selectedCourse != null) {
                    // Reached from a rebook tap or from the confirm step above. The level is saved
                    // locally and sent together with a teacher rebuilt from the course's current
                    // user info. The call is then placed without waiting for the update.
                    CourseLevel courseLevel = (CourseLevel) data.getSerializableExtra("selected_level");
                    selectedCourse.setLevelId(courseLevel.getLevelId());

                    CurriculumApi.updatePurchase(selectedCourse.getCourseId(),
                            selectedCourse.getOrderId(),
                            selectedCourse.getServiceTypeId(), selectedCourse.getCourseType(),
                            courseLevel, new TeacherInfo(selectedCourse.getUserInfo()),
                            new HttpTask.HttpTaskCallback() {
                                @Override
                                public void onTaskFinish(HttpTask task) {
                                    if (task.result.success) {
                                        listView.refresh();
                                    }
                                }
                            });
                    CallHelper.callTeacher(getActivity(), new TeacherInfo(selectedCourse.getUserInfo()),
                            3, selectedCourse);
                }
            } else if (requestCode == kSelectOnlySelectedTeacherForPurchasedCourseKey) {
                if (data != null && selectedCourse != null) {
                    // Teacher chosen after a schedule tap: the update sends a null level along
                    // with the new teacher, and then the teacher's schedule table opens for this
                    // course and course type.
                    TeacherInfo selectedTeacher = (TeacherInfo) data.getSerializableExtra
                            ("selected_teacher");
                    selectedCourse.setUserInfo(selectedTeacher);
                    {
                        CurriculumApi.updatePurchase(selectedCourse.getCourseId(),
                                selectedCourse.getOrderId(),
                                selectedCourse.getServiceTypeId(), selectedCourse.getCourseType(),
                                null, selectedTeacher, new
                                        HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(HttpTask task) {
                                        if (task.result.success) {
                                            listView.refresh();
                                        }
                                    }
                                });
                    }
                    OtherScheduleTableActivity.startWithCourseType(getActivity(),
                            new TeacherInfo(selectedCourse.getUserInfo()),
                            selectedCourse.getCourseId(), selectedCourse.getCourseType());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the collect list, the observer is added in onActivityCreated and removed in onDestroyView.
        purchaseManager = ServiceLocator.getOrderService();
    }

    @Override
    public void onDataChanged() {
        // Unlike the collect list, an empty order list shows the lesson prompt as well as the
        // general one.
        if (purchaseManager.getCount() > 0) {
            promptLayout.setVisibility(View.GONE);
            lessonPromptLayout.setVisibility(View.GONE);
        } else {
            promptLayout.setVisibility(View.VISIBLE);
            lessonPromptLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs each time onActivityCreated runs; onDestroyView removes the observer again.
        purchaseManager.addObserver(this);

        // The same isRegistered check guards the registration here and the removal in onDestroyView, which keeps the two
        // paired.
        if  (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        promptView.setText(getString(StringRes.lesson_no_purchased_prompt));

        // Pulling down only reports an event in this listener; pulling up does nothing.
        listView.setOnRefreshListener(new RefreshableView.OnRefreshListener<ListView>() {
                                          @Override
                                          public void onPullDown(RefreshableView<ListView> refreshView) {
                                              EventReporter.reportEvent(getActivity(), "my_course_buy", "下拉刷新一次");
                                          }

                                          @Override
                                          public void onPullUp(RefreshableView<ListView> refreshView) {

                                          }
                                      });

        // All three callbacks overwrite selectedCourse, so only the most recently tapped course is
        // handled when a result comes back.
        MyPurchasedCourseAdapter adapter = new MyPurchasedCourseAdapter(getActivity(), HomeModuleType.kPurchased, purchaseManager, new MyPurchasedCourseAdapter.CourseActionListener() {
            @Override
            public void onCallClick(@NotNull ClassOrder course) {
                selectedCourse = course;
                OfficialCourseSelectTeacherActivity.start(getActivity(), null,
                        course.getCourseId(),
                        kSelectTeacherForPurchasedCourseKey);
            }

            @Override
            public void onScheduleClick(@NotNull ClassOrder course) {
                selectedCourse = course;
                OfficialCourseSelectTeacherActivity.start(getActivity(), null, course.getCourseId(), kSelectOnlySelectedTeacherForPurchasedCourseKey);
            }

            @Override
            public void onRebookClick(@NotNull ClassOrder course) {
                selectedCourse = course;
                // Rebooking skips the teacher picker and goes straight to level selection among
                // the course's levels.
                OfficialCourseLevelSelectActivity.start(getActivity(), null
                        , course.getCourse().getLevels(), kLevelSelectForPurchasedCourseKey);
            }
        });
        adapter.setHints("my_course_buy", "点击课程");
        listView.init(purchaseManager, adapter);
        // The list is refreshed each time the activity is created, as well as on bus events;
        // onResume is not overridden here.
        listView.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations from onActivityCreated and releases the list view when only the
        // view goes away.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (purchaseManager != null) {
            purchaseManager.removeObserver(this);
        }
        if (listView != null) {
            listView.release();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EnumHolder holder) {
        if (CallEvent.kSessionUpdate == holder.getEnumValue() || CourseEvent.kEventRefundLesson == holder.getEnumValue()) {
            if (listView != null)
                listView.refresh();
        }
    }
}
