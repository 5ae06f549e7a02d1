/*
 * Shows two tabs of album lists in a ViewPager with a title indicator above it. Titles and
 * fragments are paired by index. Index 0 uses the direct_broadcasting_hot title with
 * AlbumFragmentType2, and index 1 uses the direct_broadcasting_new title with AlbumFragmentType1.
 * The indicator follows the pager's scroll, a tap on a title moves the pager, and selecting a page
 * reports an analytics event.
 */
package cn.obvalia.talk.ui.album;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

public class AlbumListActivity extends BaseActivity {

    private ViewPagerFixed viewPager;

    private SimpleViewPagerIndicator titleIndicator;

    private FragmentPagerAdapter pagerAdapter;

    /**
     * Its length (2) sets the size of fragments as well, so adding a tab means growing this array
     * and filling both arrays at the new index.
     */
    private String[] titles = new String[2];

    private android.support.v4.app.Fragment[] fragments = new android.support.v4.app.Fragment[titles.length];

    public static void start(Context context) {
        EventReporter.reportEvent(context, "album", "页面进入");
        context.startActivity(new Intent(context, AlbumListActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_album_list;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(AppResources.IdResources.viewPager);
        titleIndicator = findViewById(AppResources.IdResources.svpiTitle);
        // The fragments are created once in getViews and returned by the adapter, so the pager
        // shows these same instances.
        fragments[0] = AlbumFragmentType2.newInstance();
        fragments[1] = AlbumFragmentType1.newInstance();
    }

    @Override
    protected boolean initData() {
        titles[0] = getString(AppResources.StringRes.direct_broadcasting_hot);
        titles[1] = getString(AppResources.StringRes.direct_broadcasting_new);
        return true;
    }

    @Override
    protected void initViews() {
        // Titles are read from resources in initData, so that step must run before this one or the
        // indicator gets null titles.
        titleIndicator.setTitles(titles);
        titleIndicator.setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_yellow));
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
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
        // Starts on the first tab; setCurrentItem on the current page does not fire
        // onPageSelected, so the opening tab reports no event here.
        viewPager.setCurrentItem(0, true);
    }

    @Override
    protected void registerListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    EventReporter.reportEvent(AlbumListActivity.this, "album", "最热直播列表页面进入");
                } else if (position == 1) {
                    EventReporter.reportEvent(AlbumListActivity.this, "album", "最新直播列表页面进入");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passes the fractional offset so the indicator moves with the swipe; for example,
                // position 0 with offset 0.5 is halfway to the second tab.
                titleIndicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        titleIndicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores taps on any title index the adapter has no page for.
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });
    }
}
