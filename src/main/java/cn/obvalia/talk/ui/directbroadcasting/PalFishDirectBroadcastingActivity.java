/*
 * Shows live or replay streams split into category tabs: a horizontal RecyclerView of tab titles
 * sits above a ViewPager with one PlaybackListFragment per tab. Both adapters read the shared
 * categories list. onDataChanged rebuilds that list each time the CategoryListRequest reports
 * data, first adding an "all" tab and, outside replay mode, a hot tab. Tapping a tab moves the
 * pager and swiping the pager moves the tab highlight, which keeps both on the same position. The
 * observer is added in registerListeners and removed in onDestroy.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.cydevex.b.paging.DataSource;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.CategoryListRequest;
import cn.obvalia.talk.broadcast.LiveCategory;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.search.SearchLiveCastActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

/**
 * 直播广场页面
 */
public class PalFishDirectBroadcastingActivity extends BaseActivity implements DataSource.Observer {

    private RecyclerView categoryRecycler;
    private CategoryListRequest liveManager;
    private SubcategoryAdapter tabAdapter;
    /**
     * True in replay mode, read from the "isplayback" extra. It changes the title, skips the
     * right-hand image, drops the hot tab and is passed to every page fragment.
     */
    private boolean isPlayback;
    private ViewPager viewPager;
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    /**
     * Tab data shared by both adapters; entry i is tab i and page i.
     */
    private ArrayList<LiveCategory> categories = new ArrayList<>();

    public static void start(Context context) {
        start(context, false);
    }

    /**
     * 启动
     * @param context     context
     * @param isPlayBack isPlayBack
     */
    public static void start(Context context, boolean isPlayBack) {
        // The page-entry event is reported before the activity is launched.
        EventReporter.reportEvent(context, "s_live_list_page", "页面进入");
        Intent intent = new Intent(context, PalFishDirectBroadcastingActivity.class);
        intent.putExtra("isplayback", isPlayBack);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_direct_broadcasting2;
    }

    @Override
    protected void getViews() {
        categoryRecycler = findViewById(AppResources.IdResources.hlvCategories);
        // Starts with an empty list; the real tabs arrive through onDataChanged.
        tabAdapter = new SubcategoryAdapter(this, new ArrayList<LiveCategory>());
        tabAdapter.setListener(new SubcategoryAdapter.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(int position) {
                EventReporter.reportEvent(PalFishDirectBroadcastingActivity.this,
                        "s_live_list_page", "点击切换TAB");
                viewPager.setCurrentItem(position);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryRecycler.setLayoutManager(layoutManager);
        categoryRecycler.setAdapter(tabAdapter);
        viewPager = findViewById(AppResources.IdResources.viewPager);
        pagerAdapter = new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                // Each page gets the category id of its tab and the isPlayback value as it stands
                // when the page is created.
                return PlaybackListFragment.newInstance(
                        categories.get(position).getCategoryId(), isPlayback);
            }

            @Override
            public int getCount() {
                return categories.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected boolean initData() {
        liveManager = new CategoryListRequest();
        isPlayback = getIntent().getBooleanExtra("isplayback", false);

        return true;
    }

    @Override
    protected void initViews() {
        if (isPlayback) {
            getMNavBar().setLeftText(getString(AppResources.StringRes.direct_broadcasting_replay));
        } else {
            getMNavBar().setLeftText(getString(AppResources.StringRes.direct_broadcasting_square));
            // Only the live square sets this right-hand image; its click opens the search page
            // with an empty query.
            getMNavBar().setRightImageResource(AppResources.DrawableResources.filter_normal);
        }
        liveManager.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        liveManager.removeObserver(this);
    }

    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(this,
                "s_live_list_page", "搜索按钮点击");
        SearchLiveCastActivity.start(this, "");
    }

    @Override
    protected void registerListeners() {
        liveManager.addObserver(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                EventReporter.reportEvent(PalFishDirectBroadcastingActivity.this,
                        "s_live_list_page", "滑动切换TAB");
                // Position 1 is the hot tab only outside replay mode, because onDataChanged
                // inserts that tab only then. In replay mode, position 1 is the first fetched
                // category.
                if (position == 1 && !isPlayback) {
                    EventReporter.reportEvent(PalFishDirectBroadcastingActivity.this,
                            "s_live_list_page", "热门TAB进入");
                }
                tabAdapter.setSelectedPosition(position);
                categoryRecycler.scrollToPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onDataChanged() {
        categories.clear();
        // Id 0 marks the synthetic "all" tab and id -1 the synthetic hot tab; fetched categories
        // follow. With three fetched categories the square shows five tabs (0 all, 1 hot, 2–4
        // fetched), while replay shows four.
        categories.add(new LiveCategory(0, getString(AppResources.StringRes.all)));
        if (!isPlayback) {
            categories.add(new LiveCategory(-1, getString(AppResources.StringRes.hot_podcast)));
        }
        for (int i = 0; i < liveManager.getCount(); i++) {
            categories.add(liveManager.getItem(i));
        }
        if (tabAdapter == null) {
            tabAdapter = new SubcategoryAdapter(this,categories);
        } else {
            tabAdapter.setItems(categories);
        }
        // The pager is told its count changed, then the pager, the tab highlight and the tab
        // strip's scroll are all reset to the first tab.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        tabAdapter.setSelectedPosition(0);
        categoryRecycler.scrollToPosition(0);
    }
}
