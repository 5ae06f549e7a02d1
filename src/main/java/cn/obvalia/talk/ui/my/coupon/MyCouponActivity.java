/*
 * Shows the user's coupons on three pager pages (available, overdue and used), with a title
 * indicator synced in both directions. Fragments are built in getViews and titles are filled in
 * initData; initViews hands both arrays to the indicator and a FragmentPagerAdapter, so it relies
 * on those two running first. Page scrolls move the indicator, page selections report analytics,
 * and indicator taps switch pages. The navigation bar's right view opens the coupon rules web
 * page.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

public class MyCouponActivity extends BaseActivity {

  private ViewPagerFixed viewPager;
  private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
  private SimpleViewPagerIndicator indicator;
  /**
   * Titles and fragments share one index order: 0 available, 1 overdue, 2 used. The fragments
   * array takes its length from titles.
   */
  private String[] titles = new String[3];
  private android.support.v4.app.Fragment[] fragments = new android.support.v4.app.Fragment[titles.length];

  public static void start(Context context) {
    Intent intent = new Intent(context, MyCouponActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_my_coupon;
  }

  @Override
  protected void getViews() {
    viewPager = findViewById(R.id.viewPager);
    indicator = findViewById(R.id.svpiTitle);
    // This order must match the titles and the analytics branches in onPageSelected.
    fragments[0] = AvailableCouponFragment.newInstance();
    fragments[1] = OverdueCouponFragment.newInstance();
    fragments[2] = UsedCouponFragment.newInstance();
  }

  @Override
  protected boolean initData() {
    titles[0] = getString(R.string.my_coupon_available);
    titles[1] = getString(R.string.my_coupon_overdue);
    titles[2] = getString(R.string.my_coupon_used);
    return true;
  }

  @Override
  protected void initViews() {
    indicator.setTitles(titles);
    indicator.setIndicatorColor(getResources().getColor(R.color.main_yellow));
    // The adapter returns the fragments built ahead of time, and its count is the array length,
    // three.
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
  protected void onNavBarRightViewClick() {
    EventReporter.reportEvent(this, "MyCouponsPage", "优惠券使用规则按钮点击");
    WebViewActivity.open(MyCouponActivity.this, WebUrlType.kCouponUrl.getUrl());
  }

  @Override
  protected void registerListeners() {
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float offset, int offsetPixels) {
        // The indicator follows the fractional scroll. For example, position 0 with offset 0.5
        // places it halfway between the first and second titles.
        indicator.scroll(position, offset);
      }

      @Override
      public void onPageSelected(int position) {
        if (position == 0) {
          EventReporter.reportEvent(MyCouponActivity.this, "MyCouponsPage", "可用优惠券页面进入");
        } else if (position == 1) {
          EventReporter.reportEvent(MyCouponActivity.this, "MyCouponsPage", "过期优惠券页面进入");
        } else if (position == 2) {
          EventReporter.reportEvent(MyCouponActivity.this, "MyCouponsPage", "已用优惠券页面进入");
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
      @Override
      public void onItemClick(int index) {
        // The check ignores taps on an index the adapter has no page for.
        if (pagerAdapter.getCount() > index) {
          viewPager.setCurrentItem(index, true);
        }
      }
    });
  }
}
