/*
 * Shows a two-tab podcast browser: index 0 holds hot podcasts and index 1 the latest ones, sharing
 * the moments screen's layout. The pager and the title indicator follow each other: scrolling
 * moves the indicator and tapping a title changes the page. Each tab selection and each entry to
 * the screen is reported as an analytics event.
 */
package cn.obvalia.talk.ui.podcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

public class PalFishPodcastActivity extends BaseActivity {

    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private SimpleViewPagerIndicator indicator;
    /**
     * Both arrays have two slots, indexed by tab: 0 is hot and 1 is latest.
     */
    private String[] titles = new String[2];
    private Fragment[] fragments = new Fragment[titles.length];

    public static void start(Context context) {
        context.startActivity(new Intent(context, PalFishPodcastActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_palfish_podcast;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.svpiTitle);
        // Fragments are created here and titles are set in initData, so both arrays are full
        // before initViews gives them to the adapter and indicator.
        fragments[1] = LatestPodcastFragment.newInstance();
        fragments[0] = HotPodcastFragment.newInstance();
    }

    @Override
    protected boolean initData() {
        titles[1] = getString(R.string.new_podcast);
        titles[0] = getString(R.string.hot_podcast);
        return true;
    }

    @Override
    protected void initViews() {
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(R.color.main_yellow));
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            // fragment shown at the given position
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
        // Opens on the hot tab.
        viewPager.setCurrentItem(0, true);
    }

    @Override
    protected void registerListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // page scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passes the page position and fraction so the indicator moves with the drag, not
                // only at page changes.
                indicator.scroll(position, positionOffset);
            }

            // page selected
            @Override
            public void onPageSelected(int position) {
                // Reports one event per tab, for hot at 0 and latest at 1.
                if (position == 0) {
                    EventReporter.reportEvent(PalFishPodcastActivity.this, "pal_fish_podcast", "最热直播列表页面进入");
                } else if (position == 1) {
                    EventReporter.reportEvent(PalFishPodcastActivity.this, "pal_fish_podcast", "最新直播列表页面进入");
                }
            }

            // scroll state changed
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores indicator clicks beyond the number of pages.
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry event is reported after super.onCreate, using the application instance as
        // context.
        EventReporter.reportEvent(BaseApplication.getInstance(), "pal_fish_podcast", "页面进入");
    }
}
