/*
 * Lets the user pick a teacher from three pager tabs: all teachers, Chinese teachers and foreign
 * teachers. Each tab is a SelectTeacherFragment built with its tab index, the online-only flag,
 * the servicer profile and the course id from the launching intent. A SimpleViewPagerIndicator
 * shows the titles, follows swipe offsets and switches pages when a title is tapped. Selecting the
 * second or third tab reports an analytics event. Callers launch it through start or
 * startWithFilter, which differ only in the online filter.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

public class OfficialCourseSelectTeacherActivity extends BaseActivity {

    private TeacherInfo servicerProfile;
    private boolean onlineOnly;

    private FragmentPagerAdapter pagerAdapter;
    private ViewPagerFixed viewPager;
    private SimpleViewPagerIndicator indicator;

    /**
     * The fragment array is sized from titles, so both arrays stay parallel and the adapter count
     * equals the number of titles.
     */
    private String[] titles = new String[3];
    private Fragment[] fragments = new Fragment[titles.length];

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_official_course_select_teacher;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.svpiTitle);
        long courseId = getIntent().getLongExtra("course_id", 0);
        // Indexes 0, 1 and 2 match the title order set in initData; each fragment gets onlineOnly
        // and servicerProfile as the fields hold them at this point.
        fragments[0] = SelectTeacherFragment.newInstance(0, onlineOnly, servicerProfile, courseId);
        fragments[1] = SelectTeacherFragment.newInstance(1, onlineOnly, servicerProfile, courseId);
        fragments[2] = SelectTeacherFragment.newInstance(2, onlineOnly, servicerProfile, courseId);
    }

    @Override
    protected boolean initData() {
        servicerProfile = (TeacherInfo) getIntent().getSerializableExtra("servicer_profile");
        onlineOnly = getIntent().getBooleanExtra("online_only", false);
        // This order is the tab order; changing it without changing the fragment indexes
        // mismatches titles and lists.
        titles[0] = getString(R.string.all);
        titles[1] = getString(R.string.free_trial_schedule_chinese_teacher2);
        titles[2] = getString(R.string.free_trial_schedule_foreign_teacher2);
        return true;
    }

    @Override
    protected void initViews() {
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(R.color.main_yellow));
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Returns the instance built in getViews; FragmentPagerAdapter asks only when it
                // has no fragment for that position yet.
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Opens on the "all teachers" tab.
        viewPager.setCurrentItem(0, true);
    }

    @Override
    protected void registerListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passing the fractional offset lets the indicator slide continuously, e.g.
                // position 0 with offset 0.5 places it halfway between the first two titles.
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // The first tab sends no event; only the second and third tabs are reported.
                if (1 == position) {
                    EventReporter.reportEvent(OfficialCourseSelectTeacherActivity.this, "official_lesson_detail", "中教Tab进入");
                } else if (2 == position) {
                    EventReporter.reportEvent(OfficialCourseSelectTeacherActivity.this, "official_lesson_detail", "外教Tab进入");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores indexes at or beyond the page count, so a tap the indicator reports past
                // the last page does nothing.
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });
    }

    public static void start(Activity activity, TeacherInfo servicerProfile, long courseId, int requestCode) {
        // Plain start is the unfiltered case, with onlineOnly false.
        startWithFilter(activity, servicerProfile, courseId, requestCode, false);
    }

    public static void startWithFilter(Activity activity, TeacherInfo servicerProfile, long courseId, int requestCode, boolean onlineOnly) {
        Intent intent = new Intent(activity, OfficialCourseSelectTeacherActivity.class);
        intent.putExtra("servicer_profile", servicerProfile);
        intent.putExtra("course_id", courseId);
        intent.putExtra("online_only", onlineOnly);
        activity.startActivityForResult(intent, requestCode);
    }
}
