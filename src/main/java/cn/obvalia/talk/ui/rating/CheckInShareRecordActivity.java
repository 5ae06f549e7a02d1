/*
 * Shows two tabs in a view pager that is kept in step with a title indicator: a check-in share
 * page and a web page of check-in ratings. A nav bar action buys missed check-ins. That buy flow
 * asks the server how many days can be made up and at what price, asks the user to confirm, and
 * then requests the make-up. When the request is rejected the user can top up, and a successful
 * top-up comes back through onActivityResult to start the flow again.
 */
package cn.obvalia.talk.ui.rating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.SignApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.widget.NavigationBar;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

public class CheckInShareRecordActivity extends BaseActivity {
    /**
     * Fixed at two entries. The strings are filled in initData, but the array's length sets both
     * the fragments array's size and the adapter's count.
     */
    private String[] titles = new String[2];
    private SimpleViewPagerIndicator indicator;
    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Sized from titles at construction, which works only because titles is declared and
     * initialized above it.
     */
    private Fragment[] fragments = new Fragment[titles.length];

    public static void open(Context context) {
        EventReporter.reportEvent(context, "achievement", "页面进入");
        context.startActivity(new Intent(context, CheckInShareRecordActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_share_check_in_record;
    }

    @Override
    protected void getViews() {
        indicator = findViewById(AppResources.IdResources.svpiTitle);
        viewPager = findViewById(AppResources.IdResources.viewPager);
        // Tab 0 reports under the achievement event category; tab 1's URL is formatted with the
        // current user id and the app type.
        fragments[0] = CheckInShareFragment.newInstance("achievement");
        fragments[1] = RatingWebFragment.newInstance(String.format(WebUrlType.kCheckInRating.getUrl(),
                ServiceLocator.getHttpClient().getUserId(), BaseApplication.getAppType()));
    }

    @Override
    protected boolean initData() {
        titles[0] = getString(AppResources.StringRes.my_activity_title);
        titles[1] = getString(AppResources.StringRes.rating_check_in);
        return true;
    }

    @Override
    protected void initViews() {
        NavigationBar navigationBar = getMNavBar();
        if (null != navigationBar) {
            navigationBar.setRightTextColor(getResources().getColor(
                    AppResources.ColorResources.text_color_clickable));
            navigationBar.setRightText(getString(AppResources.StringRes.my_activity_buy_check_in));
        }
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_yellow));

        // The adapter hands back the fragments built in getViews, so every position it asks for
        // must stay below titles.length, which is 2.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return titles.length;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            // 1000 is the request code given to RechargeActivity in the rejected branch below, so
            // a completed top-up re-runs the make-up flow and fetches fresh counts.
            if (requestCode == 1000) {
                onNavBarRightViewClick();
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(this, "achievement", "补打卡按钮点击");
        SignApi.getReplenishInfo(ServiceLocator.getHttpClient().getUserId(), new SignApi.ReplenishInfoCallback() {
            @Override
            public void onInfo(final int count, final int price, int max) {
                // A count of 0 means there is nothing to make up, so only a toast is shown.
                if (0 == count) {
                    ToastUtil.showLongToast(AppResources.StringRes.my_activity_buy_check_in_good);
                } else {
                    // The price is in cents and formatted for display, and count fills the second
                    // placeholder.
                    String prompt1 = getString(AppResources.StringRes.my_activity_buy_check_in_desc,
                            FormatUtils.formatCents(price), count);
                    String orange = Integer.toString(max);
                    String prompt2 = getString(AppResources.StringRes.my_activity_buy_check_in_desc2, orange);
                    String prompt = prompt1 + prompt2;
                    // The coloured span starts where max's text first appears in prompt2, shifted
                    // by prompt1's length. With a 20-character prompt1, a prompt2 of "up to 5
                    // days" and max 5, indexOf gives 6, so the single character at 26 is coloured.
                    SDAlertDlg.show(SpanUtils.setColor(prompt1.length() + prompt2.indexOf(orange),
                            orange.length(), prompt,
                            getResources().getColor(AppResources.ColorResources.main_yellow)),
                            CheckInShareRecordActivity.this, new SDAlertDlg.ResultListener() {
                                @Override
                                public void onResult(boolean confirmed) {
                                    if (confirmed) {
                                        // The same count and price shown in the dialog are sent
                                        // unchanged with the make-up request.
                                        SignApi.replenishSign(ServiceLocator.getHttpClient().getUserId(), count, price,
                                                new SignApi.ReplenishCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        EventReporter.reportEvent(
                                                                CheckInShareRecordActivity.this,
                                                                "achievement", "补打卡成功");
                                                        // Success only reports the event and refreshes the
                                                        // shared call bus; no message is shown here.
                                                        ServiceLocator.getCallBus().refresh();
                                                    }

                                                    @Override
                                                    public void onError(String errmsg) {
                                                        ToastUtil.showLongToast(errmsg);
                                                    }

                                                    @Override
                                                    public void onRejected(String errmsg) {
                                                        // A rejection shows the server's message with a
                                                        // top-up button; confirming opens recharge for the
                                                        // same price with request code 1000.
                                                        SDAlertDlg.show(errmsg, CheckInShareRecordActivity.this,
                                                                new SDAlertDlg.ResultListener() {
                                                                    @Override
                                                                    public void onResult(boolean confirmed) {
                                                                        if (confirmed) {
                                                                            RechargeActivity.open(CheckInShareRecordActivity.this, price, 1000);
                                                                        }
                                                                    }
                                                                }).setConfirmText(getString(AppResources.StringRes.top_up))
                                                                .setConfirmColor(AppResources.ColorResources.main_green);
                                                    }
                                                });
                                    }
                                }
                            }).setConfirmColor(AppResources.ColorResources.main_green);
                }
            }

            @Override
            public void onError(String errmsg) {
                ToastUtil.showLongToast(errmsg);
            }
        });
    }

    @Override
    protected void registerListeners() {
        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Taps on indicator positions at or past the adapter's count are ignored.
                if (pagerAdapter.getCount() > pos) {
                    viewPager.setCurrentItem(pos, true);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only selecting the second tab, the rating page, is reported.
                if (position == 1) {
                    EventReporter.reportEvent(CheckInShareRecordActivity.this, "achievement", "榜单Tab点击");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the swipe offset while the page moves, not just once a
                // page is selected.
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
