/*
 * Shows three course tabs in a ViewPager with a title indicator above it: purchased courses, the
 * enroll list and collected courses. getViews creates the three fragments, initData fills the
 * matching titles from string resources, and initViews hands both arrays to the indicator and a
 * pager adapter. registerListeners keeps the indicator in step with swiping, reports an analytics
 * event when a swipe settles on the second or third tab, and lets taps on the indicator switch
 * pages. Index i of titles and index i of fragments always describe the same tab.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.directbroadcasting.EnrollListFragment;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

/**
 * 买到的课程
 */
public class MyConcernedCourseActivity extends BaseActivity {

    private ViewPagerFixed viewPager;
    private SimpleViewPagerIndicator indicator;
    /**
     * The length of titles sets the tab count, and fragments is sized from it so the two arrays
     * stay index-aligned.
     */
    private String titles[] = new String[3];
    private android.support.v4.app.Fragment fragments[] = new android.support.v4.app.Fragment[titles.length];
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;

    /**
     * Reports the page-entry event before launching, so the event is sent even when the caller is
     * not an activity.
     */
    public static void start(Context context) {
        EventReporter.reportEvent(context, "my_course_buy", "页面进入");
        {
            Intent intent = new Intent(context, MyConcernedCourseActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_concerned;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(IdResources.viewPager);
        indicator = findViewById(IdResources.svpiTitle);
        // Each fragment is created once and kept in the array; the adapter's getItem returns these
        // same instances rather than building new ones.
        fragments[0] = PurchasedCourseFragment.newInstance();
        fragments[1] = EnrollListFragment.newInstance();
        fragments[2] = CollectCourseFragment.newInstance();
    }

    @Override
    protected boolean initData() {
        titles[0] = getString(StringRes.lessons);
        titles[1] = getString(StringRes.direct_class2);
        titles[2] = getString(StringRes.my_lesson_title_collect);
        return true;
    }

    @Override
    protected void initViews() {
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(ColorResources.main_yellow));
        // The adapter is backed directly by the fixed fragments array, so getCount is always 3 and
        // getItem needs no null check once getViews has run.
        pagerAdapter = new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchased-course fragment at index 0 receives forwarded results; the enroll and
        // collect tabs never see them.
        if (fragments[0] != null) {
            fragments[0].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void registerListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of exactly 0 means the pager is resting on position, so the event
                // fires when a swipe settles on tab 1 or 2; tab 0 has no event here.
                if(positionOffset == 0) {
                    if (position == 1) {
                        EventReporter.reportEvent(MyConcernedCourseActivity.this, "my_course_buy", "直播TAB进入");
                    } else if (position == 2) {
                        EventReporter.reportEvent(MyConcernedCourseActivity.this, "my_course_buy", "收藏TAB进入");
                    }
                }
                // Called on every scroll step, e.g. position 0 with offset 0.5 places the
                // indicator halfway between the first and second titles.
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores taps on an indicator index with no matching page, e.g. position 3 when
                // the adapter has 3 pages.
                if(pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });
    }
}
