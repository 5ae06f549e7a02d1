/*
 * Builds a combined search-results panel with five sections: teachers by nickname, teachers by
 * sign, students, courses and live casts, each backed by its own data source and adapter. The
 * constructor inflates the layout, creates the data sources and finds the views, attaches the
 * adapters, then binds clicks; the adapters need the data sources, so that order matters.
 * setKeyword passes the keyword to each adapter and starts one combined search. The search
 * callback refills all five sources and decides which sections, dividers and "more" links show. A
 * "more" link opens the full search screen for its category with the current keyword.
 */
package cn.obvalia.talk.ui.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.ui.widget.list.ListViewInScrollView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.SearchRequest;
import cn.obvalia.talk.broadcast.RoomInfoList;
import cn.obvalia.talk.teacher.TeacherListTask;
import cn.obvalia.talk.teacher.TeacherSearchTask;
import cn.obvalia.talk.teacher.TeacherSignSearchTask;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.directbroadcasting.PlaybackAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AccountApi;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as the single click listener for the seven views bound in bindClicks; onClick tells them
 * apart by view id.
 */
public class SearchResultHolder implements View.OnClickListener {

    private Context context;
    private View rootView;
    private RelativeLayout resultContainer;
    private LinearLayout nickNameMore;
    private LinearLayout signMore;
    private LinearLayout courseMore;
    private LinearLayout studentMore;
    private LinearLayout byNameLayout;
    private LinearLayout bySignLayout;
    private LinearLayout courseLayout;
    private LinearLayout studentLayout;
    private ListViewInScrollView nameList;
    private ListViewInScrollView signList;
    private ListViewInScrollView courseList;
    private ListViewInScrollView studentList;
    private View courseDivider;
    private View signDivider;
    private View studentDivider;

    private SearchTeacherAdapter2 signAdapter;
    private SearchTeacherAdapter nameAdapter;
    private LessonCourseAdapter courseAdapter;
    private SearchServicerAdapter studentAdapter;

    private TeacherSearchTask nameData;
    private TeacherSignSearchTask signData;
    private TeacherListTask studentData;
    private SearchRequest courseData;
    /**
     * The last keyword given to setKeyword, which the "more" links forward to category screens; it
     * stays null until setKeyword is first called.
     */
    private String keyword;
    private TextView promptView;
    private TextView rankingTeacher;
    private TextView rankingCourse;
    /**
     * Shown in place of results only when nothing was found for an empty keyword, and before the
     * first search completes.
     */
    private View teacherRankList;

    private LinearLayout liveCastLayout;
    private LinearLayout liveCastMore;
    private PlaybackAdapter liveCastAdapter;
    private GridViewInScrollView liveCastGrid;
    private View liveCastDivider;
    private RoomInfoList liveCastData;

    public SearchResultHolder(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(
                R.layout.view_holder_servicer_search_result, null);
        // Tagging the root view with this holder lets code that has only the view get the holder
        // back through getTag().
        rootView.setTag(this);
        // initViews must run before initAdapters, because the adapters are built on the data
        // sources it creates.
        initViews();
        initAdapters();
        bindClicks();
    }

    private void initViews() {
        // The data sources are created once and kept for the holder's lifetime; loadResults
        // reloads or resets these same objects, so the adapters keep pointing at them.
        courseData = new SearchRequest();
        liveCastData = new RoomInfoList("");
        studentData = new TeacherListTask("");
        nameData = new TeacherSearchTask();
        signData = new TeacherSignSearchTask();
        rankingCourse = rootView.findViewById(R.id.tvRankingCourse);
        rankingTeacher = rootView.findViewById(R.id.tvRankingTeacher);
        promptView = rootView.findViewById(R.id.tvPrompt);
        resultContainer = rootView.findViewById(R.id.svSearchResult);
        nickNameMore = rootView.findViewById(R.id.vgNickNameMore);
        signMore = rootView.findViewById(R.id.vgSignMore);
        courseMore = rootView.findViewById(R.id.vgCourseMore);
        liveCastMore = rootView.findViewById(R.id.vgLiveCastMore);
        studentMore = rootView.findViewById(R.id.vgStudentMore);
        byNameLayout = rootView.findViewById(R.id.vgByName);
        bySignLayout = rootView.findViewById(R.id.vgBySign);
        courseLayout = rootView.findViewById(R.id.vgCourse);
        liveCastLayout = rootView.findViewById(R.id.vgLiveCast);
        studentLayout = rootView.findViewById(R.id.vgStudent);
        nameList = rootView.findViewById(R.id.lvServicerByName);
        signList = rootView.findViewById(R.id.lvServicerBySign);
        courseList = rootView.findViewById(R.id.lvCourse);
        studentList = rootView.findViewById(R.id.lvStudent);
        liveCastGrid = rootView.findViewById(R.id.gvLiveCast);
        courseDivider = rootView.findViewById(R.id.courseDivider);
        signDivider = rootView.findViewById(R.id.signDivider);
        liveCastDivider = rootView.findViewById(R.id.liveCastDivider);
        studentDivider = rootView.findViewById(R.id.studentDivider);
        teacherRankList = rootView.findViewById(R.id.vgTeacherRankList);
    }

    /**
     * Sends one combined search for the keyword; the callback receives one JSON object per
     * category, and any of them may be null.
     */
    private void loadResults(final String keyword) {
        AccountApi.searchCombine(keyword, new AccountApi.SearchCallback() {
            @Override
            public void onSuccess(JSONObject jsonCourse, JSONObject jsonTeacherByName, JSONObject jsonTeacherBySign, JSONObject jsonLiveCasts, JSONObject jsonTeachers) {
                // Each category is handled the same way: a non-null object reloads its source and
                // a null one resets it.
                if (null != jsonCourse) {
                    courseData.resetWith(jsonCourse);
                } else {
                    courseData.reset();
                }

                if (null != jsonTeacherByName) {
                    nameData.reload(jsonTeacherByName);
                } else {
                    nameData.reset();
                }

                if (null != jsonTeacherBySign) {
                    signData.reload(jsonTeacherBySign);
                } else {
                    signData.reset();
                }

                if (null != jsonLiveCasts) {
                    liveCastData.reload(jsonLiveCasts);
                } else {
                    liveCastData.reset();
                }

                if (null != jsonTeachers) {
                    studentData.reload(jsonTeachers);
                } else {
                    studentData.reset();
                }

                // When all five sources are empty the whole result area is hidden. A non-empty
                // keyword means the search found nothing, so the prompt shows; an empty keyword
                // shows the teacher ranking list instead.
                if (courseData.getCount() <= 0 && nameData.getCount() <= 0
                        && signData.getCount() <= 0 && liveCastData.getCount() <= 0
                        && studentData.getCount() <= 0) {
                    resultContainer.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(keyword)) {
                        promptView.setVisibility(View.VISIBLE);
                        teacherRankList.setVisibility(View.GONE);
                    } else {
                        promptView.setVisibility(View.GONE);
                        teacherRankList.setVisibility(View.VISIBLE);
                    }
                } else {
                    // At least one source has items here. Sections run in the order nickname,
                    // sign, student, course, live cast; a section shows only when it has items,
                    // and its "more" link only when its source reports more.
                    resultContainer.setVisibility(View.VISIBLE);
                    promptView.setVisibility(View.GONE);
                    teacherRankList.setVisibility(View.GONE);
                    // The nickname section has no divider check because it comes first.
                    if (nameData.getCount() == 0) {
                        byNameLayout.setVisibility(View.GONE);
                    } else {
                        byNameLayout.setVisibility(View.VISIBLE);
                        if (nameData.hasMore()) {
                            nickNameMore.setVisibility(View.VISIBLE);
                        } else {
                            nickNameMore.setVisibility(View.GONE);
                        }
                    }
                    if (signData.getCount() == 0) {
                        bySignLayout.setVisibility(View.GONE);
                    } else {
                        bySignLayout.setVisibility(View.VISIBLE);
                        // A divider shows only when some section above it has items, so the first
                        // visible section never gets a leading divider. For example, with nickname
                        // 0, sign 3 and student 2 items, the sign divider is hidden and the
                        // student divider shown.
                        if (nameData.getCount() > 0) {
                            signDivider.setVisibility(View.VISIBLE);
                        } else {
                            signDivider.setVisibility(View.GONE);
                        }
                        if (signData.hasMore()) {
                            signMore.setVisibility(View.VISIBLE);
                        } else {
                            signMore.setVisibility(View.GONE);
                        }
                    }
                    if (studentData.getCount() == 0) {
                        studentLayout.setVisibility(View.GONE);
                    } else {
                        studentLayout.setVisibility(View.VISIBLE);
                        if (nameData.getCount() > 0 || signData.getCount() > 0) {
                            studentDivider.setVisibility(View.VISIBLE);
                        } else {
                            studentDivider.setVisibility(View.GONE);
                        }

                        if (studentData.hasMore()) {
                            studentMore.setVisibility(View.VISIBLE);
                        } else {
                            studentMore.setVisibility(View.GONE);
                        }
                    }
                    if (courseData.getCount() == 0) {
                        courseLayout.setVisibility(View.GONE);
                    } else {
                        courseLayout.setVisibility(View.VISIBLE);
                        if (nameData.getCount() > 0 || signData.getCount() > 0
                                || studentData.getCount() > 0) {
                            courseDivider.setVisibility(View.VISIBLE);
                        } else {
                            courseDivider.setVisibility(View.GONE);
                        }
                        if (courseData.hasMore()) {
                            courseMore.setVisibility(View.VISIBLE);
                        } else {
                            courseMore.setVisibility(View.GONE);
                        }
                    }

                    if (liveCastData.getCount() == 0) {
                        liveCastLayout.setVisibility(View.GONE);
                    } else {
                        liveCastLayout.setVisibility(View.VISIBLE);
                        // Live casts come last, so all four earlier sections are checked.
                        if (nameData.getCount() > 0 || signData.getCount() > 0
                                || studentData.getCount() > 0 || courseData.getCount() > 0) {
                            liveCastDivider.setVisibility(View.VISIBLE);
                        } else {
                            liveCastDivider.setVisibility(View.GONE);
                        }
                        if (liveCastData.hasMore()) {
                            liveCastMore.setVisibility(View.VISIBLE);
                        } else {
                            liveCastMore.setVisibility(View.GONE);
                        }
                    }

                }
            }

            @Override
            public void onError(String error) {
                // Any error shows its message as a long toast and switches to the prompt, hiding
                // results and the ranking list whatever the keyword was.
                ToastUtil.showLongToast(error);
                resultContainer.setVisibility(View.GONE);
                promptView.setVisibility(View.VISIBLE);
                teacherRankList.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Sets the starting state: the ranking list is visible and the prompt and results are hidden
     * until the first search callback. Each adapter gets the same first hint value plus its own
     * label for its section.
     */
    private void initAdapters() {
        promptView.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
        teacherRankList.setVisibility(View.VISIBLE);
        courseAdapter = new LessonCourseAdapter(context, courseData, HomeModuleType.kSearch);
        courseAdapter.disableDivider();
        courseAdapter.setHints("search_filter", "点击搜索课程结果");
        courseList.setAdapter(courseAdapter);
        // The nickname adapter is built with showDivider false, so it draws no divider under its
        // last row; the holder's own divider views separate the sections.
        nameAdapter = new SearchTeacherAdapter(context, nameData, false);
        nameAdapter.setHints("search_filter", "点击搜索昵称结果");
        nameList.setAdapter(nameAdapter);
        signAdapter = new SearchTeacherAdapter2(context, signData, false);
        signAdapter.setHints("search_filter", "点击搜索简介结果");
        signList.setAdapter(signAdapter);
        liveCastAdapter = new PlaybackAdapter(context, liveCastData);
        liveCastAdapter.setHints("search_filter", "点击直播");
        liveCastGrid.setAdapter(liveCastAdapter);
        studentAdapter = new SearchServicerAdapter(context, studentData, false);
        studentAdapter.setHints("search_filter", "点击学生");
        studentList.setAdapter(studentAdapter);
    }

    private void bindClicks() {
        courseMore.setOnClickListener(this);
        signMore.setOnClickListener(this);
        nickNameMore.setOnClickListener(this);
        rankingTeacher.setOnClickListener(this);
        rankingCourse.setOnClickListener(this);
        liveCastMore.setOnClickListener(this);
        studentMore.setOnClickListener(this);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Adapters get the keyword before the search starts, so rows bound from the new results
     * already use it. The nickname adapter takes it through setFilter, which drives the
     * case-insensitive highlight of the matched part of each name.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if (null != signAdapter) {
            signAdapter.setKeyword(keyword);
        }
        if (null != nameAdapter) {
            nameAdapter.setFilter(keyword);
        }
        if (null != courseAdapter) {
            courseAdapter.setKeyword(keyword);
        }
        if (null != liveCastAdapter) {
            liveCastAdapter.setKeyword(keyword);
        }
        if (null != studentAdapter) {
            studentAdapter.setKeyword(keyword);
        }
        // Every call starts a new search, including one for an empty keyword.
        loadResults(keyword);
    }

    @Override
    public void onClick(View v) {
        // Each "more" link opens its category's full search screen with the stored keyword; the
        // course screen also gets an empty second argument.
        if (R.id.vgNickNameMore == v.getId()) {
            SearchTeacherByNameActivity.start(context, keyword);
        } else if (R.id.vgSignMore == v.getId()) {
            SearchTeacherBySignActivity.start(context, keyword);
        } else if (R.id.vgCourseMore == v.getId()) {
            SearchLessonActivity.start(context, keyword, "");
        } else if (R.id.tvRankingTeacher == v.getId()) {
            EventReporter.reportEvent(context, "teacher_tab", "点击老师排行榜");
            WebViewActivity.open(context,
                    String.format(WebUrlType.kRankingList.getUrl(), BaseApplication.getAppType(),
                            BaseApplication.getRoleType(), ServiceLocator.getHttpClient().getUserId(),
                            Locale.getDefault().getLanguage(), 2),
                    new WebViewActivity.RightTopCornerClickData(R.drawable.icon_know_ranking,
                            WebUrlType.kKnowRankingList.getUrl()));
        } else if (R.id.vgLiveCastMore == v.getId()) {
            SearchLiveCastActivity.start(context, keyword);
        } else if (R.id.vgStudentMore == v.getId()) {
            SearchStudentActivity.start(context, keyword);
        } else if (R.id.tvRankingCourse == v.getId()) {
            EventReporter.reportEvent(context, "teacher_tab", "点击课程排行榜");
            // Unlike the teacher ranking, the course ranking URL is opened as it is, with no
            // formatted values and no corner action.
            WebViewActivity.open(context, WebUrlType.kCourseRankingList.getUrl());
        }
    }
}
