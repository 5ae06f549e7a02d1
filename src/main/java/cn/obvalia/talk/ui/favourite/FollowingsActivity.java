/*
 * Shows two swipeable tabs of followed accounts: page 0 is titled for teachers and page 1 for
 * students, using counts passed in by start. The pager and the title indicator are kept in step
 * both ways: pager scrolling moves the indicator, and tapping an indicator title switches the
 * pager page. Selecting either page reports an analytics event.
 */
package cn.obvalia.talk.ui.favourite;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

public class FollowingsActivity extends BaseActivity {

    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private SimpleViewPagerIndicator indicator;

    /**
     * Both arrays are indexed by page position; fragments is sized from titles so there is exactly
     * one fragment per tab.
     */
    private String[] titles = new String[2];
    private Fragment[] fragments = new Fragment[titles.length];

    public static void start(Context context, int studentsCount, int teachersCount) {
        // The entry event is reported from the caller's context before the activity starts.
        EventReporter.reportEvent(context, "My_Follower", "页面进入");
        Intent intent = new Intent(context, FollowingsActivity.class);
        intent.putExtra("followingstu", studentsCount);
        intent.putExtra("followingtea", teachersCount);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_followings;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(AppResources.IdResources.viewPager);
        indicator = findViewById(AppResources.IdResources.svpiTitle);

        // The fragments are created here, ahead of initViews, whose pager adapter just returns
        // these instances.
        fragments[0] = FollowsFragment2.newInstance();
        fragments[1] = FollowsFragment.newInstance();
    }

    @Override
    protected boolean initData() {
        int teacherCount = getIntent().getIntExtra("followingtea", 0);
        int studentCount = getIntent().getIntExtra("followingstu", 0);

        // The teacher count comes from "followingtea" and labels page 0. For example, 3 gives
        // "(3)" after the title, while 0 leaves the title bare.
        titles[0] = this.getString(AppResources.StringRes.my_favourite_title_teacher)
                + (teacherCount > 0 ? ("(" + teacherCount + ")") : "");
        titles[1] = this.getString(AppResources.StringRes.my_favourite_title_student)
                + (studentCount > 0 ? ("(" + studentCount + ")") : "");

        return true;
    }

    @Override
    protected void initViews() {
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(AppResources
                .ColorResources.main_yellow));
        // getCount follows the fragments array length, so the pager shows exactly two pages.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            // Returns the fragment shown on the given page
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Opens on the first tab, the one titled for teachers.
        viewPager.setCurrentItem(0, true);
    }

    @Override
    protected void registerListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Forwards the page index and fractional offset so the indicator tracks the drag.
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    EventReporter.reportEvent(FollowingsActivity.this, "My_Follower", "老师TAB进入");
                } else if (position == 1) {
                    EventReporter.reportEvent(FollowingsActivity.this, "My_Follower", "学生TAB进入");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Ignores indicator taps whose index has no page.
                if (pagerAdapter.getCount() > index) {
                    viewPager.setCurrentItem(index, true);
                }
            }
        });

    }
}
