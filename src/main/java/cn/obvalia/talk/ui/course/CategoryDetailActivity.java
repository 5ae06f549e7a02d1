/*
 * Shows the courses of one category as swipeable pages, one per sub-category, with a horizontal
 * tab strip above them. The caller's intent carries the category id, an optional sub-category id
 * and an optional title. initData turns these into the tab list, with a synthetic "all" section in
 * front. getViews wires the tab strip and the pager over that same list and keeps their selection
 * in step in both directions. onCreate may also offer a one-time free trial that leads into a
 * course detail screen.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.classroom.rtc.ClassRoomStatus;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.dialog.FreeTrialDialog;
import cn.obvalia.talk.ui.search.SearchLessonActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

import java.util.ArrayList;

/**
 * Activity for one course category; its page list is built from the category manager's data for
 * the id passed in the intent.
 */
public class CategoryDetailActivity extends BaseActivity {

    /**
     * Category id read from the "Category" extra; -1 when the extra is absent.
     */
    private int categoryId;
    private CourseCategory category;
    private ViewPager viewPager;
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    private RecyclerView subCategoryView;
    private int subCategoryId;
    /**
     * Tabs and pages share this list, so a tab's index is also its pager position; index 0 is
     * always the synthetic "all" section once initData has found the category.
     */
    private ArrayList<CourseSection> subCategories = new ArrayList<>();
    private SubCategoryAdapter categoryAdapter;

    /**
     * A subId of -1 means "no sub-category", so the first ("all") page is shown.
     */
    public static void start(Context context, int categoryId) {
        startWithSubCategory(context, null, categoryId, -1);
    }

    /**
     * The extra keys written here must match those initData and initViews read back. The event is
     * reported only when the manager knows the category, since its title is the event label.
     */
    public static void startWithSubCategory(Context context, String title, int categoryId, int subId) {
        if (CourseCategoryManager.getInstance().getCategory(categoryId) != null) {
            EventReporter.reportEvent(context, "lesson_category_detail", CourseCategoryManager.getInstance().getCategory(categoryId).getTitle());
        }
        Intent intent = new Intent(context, CategoryDetailActivity.class);
        intent.putExtra("Category", categoryId);
        intent.putExtra("subCategory", subId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * -1 is the sentinel that start and a missing extra both produce.
     */
    private boolean hasSubCategory() {
        return subCategoryId != -1;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_course_list;
    }

    /**
     * Builds both views over subCategories and subCategoryId. If those are not filled yet, the
     * pager has no pages and the start index stays 0.
     */
    @Override
    protected void getViews() {
        subCategoryView = findViewById(R.id.hlvSubCategories);
        categoryAdapter = new SubCategoryAdapter(this, subCategories);
        categoryAdapter.setOnCategorySelectListener(new SubCategoryAdapter.OnCategorySelectListener() {
            @Override
            public void onCategorySelected(CourseSection section) {
                EventReporter.reportEvent(CategoryDetailActivity.this, "LessonListPage", "点击切换类目");
                // indexOf finds the tapped section in the shared list, so that page is shown; the
                // pager listener then updates the tab highlight.
                viewPager.setCurrentItem(subCategories.indexOf(section));
            }
        });
        android.support.v7.widget.LinearLayoutManager layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        layoutManager.setOrientation(android.support.v7.widget.LinearLayoutManager.HORIZONTAL);
        subCategoryView.setLayoutManager(layoutManager);
        subCategoryView.setAdapter(categoryAdapter);

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                // Each page is a fragment for this category and the section at the same index,
                // including the "all" section at 0.
                return CategoryDetailFragment.newInstance(categoryId, subCategories.get(position));
            }

            @Override
            public int getCount() {
                return subCategories.size();
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Finds the tab whose section id equals the requested sub-category. For example, with tabs
        // [all(0), A(12), B(15)] and subId 15, the loop stops at i = 2. An id not in the list
        // leaves index 0.
        int itemIndex = 0;
        if (hasSubCategory()) {
            for (int i = 0; i < subCategories.size(); ++i) {
                if (subCategoryId == subCategories.get(i).getSectionId()) {
                    itemIndex = i;
                    break;
                }
            }

        }
        // Pager, tab highlight and strip scroll are all set to the same index so they agree on the
        // first screen.
        viewPager.setCurrentItem(itemIndex);
        categoryAdapter.setSelectedPosition(itemIndex);
        subCategoryView.scrollToPosition(itemIndex);
    }

    /**
     * Returns false when the manager has no category for the id; in that case subCategories stays
     * empty.
     */
    @Override
    protected boolean initData() {
        categoryId = getIntent().getIntExtra("Category", -1);
        subCategoryId = getIntent().getIntExtra("subCategory", -1);
        boolean valid = false;
        category = CourseCategoryManager.getInstance().getCategory(categoryId);
        if (category != null) {
            // Section id 0 with the localized "all" label is put first, ahead of the category's
            // own sub-categories.
            CourseSection courseCategorySection = new CourseSection(0, getString(R.string.all));
            subCategories.add(courseCategorySection);
            subCategories.addAll(category.getSubCategories());
            valid = true;
        }
        return valid;
    }

    /**
     * A non-empty title extra wins over the category's own title in the nav bar.
     */
    @Override
    protected void initViews() {
        CourseCategory courseCategory = CourseCategoryManager.getInstance().getCategory(categoryId);
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            getMNavBar().setLeftText(courseCategory.getTitle());
        } else {
            getMNavBar().setLeftText(title);
        }

    }

    @Override
    protected void registerListeners() {
        // The single-argument callback moves the tab selection to the selected page, so swipes keep
        // the tabs in step; the event is reported on each such change.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                categoryAdapter.setSelectedPosition(position);
                subCategoryView.scrollToPosition(position);
                EventReporter.reportEvent(CategoryDetailActivity.this, "LessonListPage", "二级类目切换");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * Back only leaves the screen when FreeTrialDialog.tryShowDialog returns false; a true return
     * consumes the back press.
     */
    @Override
    public void onBackPressed() {
        if (!FreeTrialDialog.tryShowDialog(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event is reported on each creation of the activity, including recreations.
        super.onCreate(savedInstanceState);
        EventReporter.reportEvent(CategoryDetailActivity.this, "LessonListPage", "页面进入");

        // Once after the first login, a user app opening category 6 may be offered a free trial lesson
        if (ServiceLocator.getPrefs().getBoolean("first_login", false)
                && BaseApplication.getAppType() == 1
                && categoryId == 6) {
            // The flag is cleared inside the callback, whatever status comes back, so the audition
            // check is made only until the first answer arrives.
            CurriculumApi.getAuditionStatus(new CurriculumApi.AuditionStatusCallback() {
                @Override
                public void onLoaded(ClassRoomStatus status) {
                    ServiceLocator.getPrefs().edit().putBoolean("first_login", false).apply();
                    // Only status 0 leads to the trial dialog.
                    if (status.getStatus() == 0) {
                        if (FreeTrialDialog.canShowDialog(CategoryDetailActivity.this)) {
                            FreeTrialDialog.tryShowDialog(CategoryDetailActivity.this);
                        }
                        EventReporter.reportEvent(CategoryDetailActivity.this, "lesson_category_detail", "试听弹框弹出");
                        // The dialog is pre-filled with the phone the HTTP client holds, which may
                        // be empty.
                        FreeTrialDialog.show(ServiceLocator.getHttpClient().getPhone(), CategoryDetailActivity.this,
                                new FreeTrialDialog.FreeTrialCallback() {
                                    @Override
                                    public void onResult(boolean confirm, String mobile) {
                                        // A typed mobile is reported only when no phone was known
                                        // before, meaning the user entered a new one.
                                        if (TextUtils.isEmpty(ServiceLocator.getHttpClient().getPhone())
                                                && !TextUtils.isEmpty(mobile)) {
                                            EventReporter.reportEvent(CategoryDetailActivity.this, "lesson_category_detail", "输入手机号领取");
                                        }
                                        if (confirm) {
                                            EventReporter.reportEvent(CategoryDetailActivity.this, "lesson_category_detail", "点击免费领取");
                                            // The course is opened as already bought, using the
                                            // course id and type returned with the audition
                                            // status.
                                            CourseDetailState state = new CourseDetailState();
                                            state.isBought = true;
                                            CourseDetailActivity.start(CategoryDetailActivity.this, new Course(status.getKid(),
                                                    status.getType()), state);
                                        } else {
                                            EventReporter.reportEvent(CategoryDetailActivity.this, "lesson_category_detail", "关闭弹框");
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * The nav bar's right view opens the lesson search screen.
     */
    @Override
    protected void onNavBarRightViewClick() {
        SearchLessonActivity.start(this, "", "Lesson_Search_Page");
    }
}
