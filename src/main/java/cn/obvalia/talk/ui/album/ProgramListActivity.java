/*
 * Hosts two program-list pages in a swipeable pager with a title indicator above it. getViews
 * finds the pager and indicator and creates both fragments, and initData loads both titles.
 * initViews needs those two hooks to have run first: it hands the titles to the indicator and
 * serves the fragments through a FragmentPagerAdapter. registerListeners keeps indicator and pager
 * in step in both directions and reports an event when either page is selected.
 */
package cn.obvalia.talk.ui.album;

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

public class ProgramListActivity extends BaseActivity {

    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private SimpleViewPagerIndicator titleIndicator;
    private String[] titles = new String[2];
    /**
     * fragments is sized from titles, so both arrays hold two entries and the pager has two pages.
     */
    private Fragment[] fragments = new Fragment[titles.length];

    /**
     * Each call to start reports the page-entry event before launching the activity.
     */
    public static void start(Context context) {
        EventReporter.reportEvent(context, "program", "页面进入");
        context.startActivity(new Intent(context, ProgramListActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_program_list;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(
                AppResources.IdResources.viewPager);
        titleIndicator = findViewById(
                AppResources.IdResources.svpiTitle);
        fragments[0] = ProgramListFragment.newInstance();
        fragments[1] = ProgramTypeListFragment.newInstance();
    }

    @Override
    protected boolean initData() {
        titles[0] = getString(AppResources.StringRes.direct_broadcasting_hot);
        titles[1] = getString(AppResources.StringRes.direct_broadcasting_new);
        return true;
    }

    @Override
    protected void initViews() {
        titleIndicator.setTitles(titles);
        titleIndicator.setIndicatorColor(
                getResources().getColor(AppResources.ColorResources.main_yellow));
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the fragment instances created in getViews; position stays within 0..1
                // because getCount is the array length.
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
    protected void registerListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each of the two pages reports its own entry event when it becomes selected.
                if (position == 0) {
                    EventReporter.reportEvent(ProgramListActivity.this,
                            "program",
                            "最热直播列表页面进入");
                } else if (position == 1) {
                    EventReporter.reportEvent(ProgramListActivity.this,
                            "program",
                            "最新直播列表页面进入");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset is the 0..1 offset from page position toward page position+1, so
                // the indicator follows the finger mid-swipe.
                titleIndicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        titleIndicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Ignores indicator taps on indexes beyond the adapter's pages, e.g. index 2 when
                // the count is 2.
                if (pagerAdapter.getCount() > pos) {
                    viewPager.setCurrentItem(pos, true);
                }
            }
        });
    }
}
