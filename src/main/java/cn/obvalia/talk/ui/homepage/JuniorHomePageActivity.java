/*
 * Shows the junior home page: a one-page ViewPager holding a JuniorHomeFragment, a search icon,
 * and a floating button that opens a chat with the first online service member. The activity
 * observes the shared online-service list to show that button, and the account cache to pass the
 * level-evaluation value into the fragment. Both registrations happen in registerListeners and are
 * undone in onDestroy. onCreate starts a duration tracker whose pause time lets onResume reload
 * the fragment after more than three minutes away. onCreate also handles one-time prefs flags: a
 * new registration opens the junior info form, and a first login can show a free-trial dialog.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.chat.OnlineServiceRequest;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.classroom.rtc.ClassRoomStatus;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.base.MainActivity;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.dialog.FreeTrialDialog;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.my.account.InputJuniorInfoActivity;
import cn.obvalia.talk.ui.search.SearchCombineActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.PageDurationTracker;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

public class JuniorHomePageActivity extends BaseActivity
        implements DataSource.Observer, AccountSummary.AccountListener {

    private PageDurationTracker durationTracker;
    private long pausedAt = 0;
    private ViewPagerFixed viewPager;
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    private ImageView connectServiceButton;
    /**
     * A one-slot array created in the constructor and filled in getViews. The pager adapter serves
     * pages straight from it, so its length is the page count.
     */
    private android.support.v4.app.Fragment[] fragments;

    public JuniorHomePageActivity() {
        fragments = new android.support.v4.app.Fragment[1];
    }

    /**
     * Refreshes only when this page is the top activity and its slot holds a JuniorHomeFragment;
     * otherwise it is a no-op.
     */
    public static void refreshCurrentFragment() {
        Activity activity = BaseActivity.Companion.getTopActivity();
        if (activity instanceof JuniorHomePageActivity) {
            JuniorHomePageActivity mainActivity = (JuniorHomePageActivity) activity;
            if (mainActivity.fragments[0] != null &&
                    mainActivity.fragments[0] instanceof JuniorHomeFragment) {
                ((JuniorHomeFragment) mainActivity.fragments[0]).refreshContent();
            }

        }
    }

    /**
     * Acts only while the button is hidden and leaves a visible button as it is. With at least one
     * member online it shows the button and sets its click listener; with none it sets the button
     * to GONE.
     */
    private void updateConnectServiceButton() {
        if (connectServiceButton.getVisibility() != View.VISIBLE) {
            int userCount = OnlineServiceRequest.getInstance().getCount();
            if (userCount > 0) {
                connectServiceButton.setVisibility(View.VISIBLE);
                connectServiceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventReporter.reportEvent(JuniorHomePageActivity.this, "Home_Kid_Page", "小耳机点击");
                        // Item 0 is read at click time, not when the listener is set.
                        ChatActivity.startChatWithMember(JuniorHomePageActivity.this,
                                (GroupMember) OnlineServiceRequest.getInstance().getItem(0));
                    }
                });
            } else {
                connectServiceButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the account's level-evaluation value into the fragment's test-entry visibility. It is
     * skipped until getViews has created the fragment.
     */
    private void refreshFragmentData() {
        if (fragments[0] != null &&
                fragments[0] instanceof JuniorHomeFragment) {
            ((JuniorHomeFragment) fragments[0]).setTestEntryVisibility(ServiceLocator.getAccountCache().getLevelEval());
        }
    }

    @Override
    public void onAccountChanged() {
        refreshFragmentData();
    }

    /**
     * Called by the shared online-service list as its data changes, which lets the button appear
     * once members load after the refresh in onCreate.
     */
    @Override
    public void onDataChanged() {
        updateConnectServiceButton();
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_junior_home_page;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(AppResources.IdResources.viewPager);
        connectServiceButton = findViewById(AppResources.IdResources.imvConnectService);
        fragments[0] = JuniorHomeFragment.newInstance();
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        this.getMNavBar().setLeftText(getString(AppResources.StringRes.junior_app_show_name));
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
        updateConnectServiceButton();
        refreshFragmentData();
    }

    @Override
    public void onBackPressed() {
        if (!FreeTrialDialog.dismiss(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventReporter.reportEvent(this, "Picbooks_Daily", "首页进入");
        OnlineServiceRequest.getInstance().refresh();
        durationTracker = new PageDurationTracker(this);
        durationTracker.setCallback(new PageDurationTracker.BadgeCallback() {
            @Override
            public void onInactive() {
                pausedAt = System.currentTimeMillis();
            }

            @Override
            public void onActive() {

            }
        });
        durationTracker.start();

        // The flag is cleared right after the form is launched, so the form opens only once.
        if (ServiceLocator.getPrefs().getBoolean("new_register", false)) {
            InputJuniorInfoActivity.start(JuniorHomePageActivity.this);
            ServiceLocator.getPrefs().edit().putBoolean("new_register", false).apply();
        }

        // first_login is cleared only inside the callback, so the check runs again on a later
        // launch if the status never arrives. The dialog appears only for status 0, and any trial
        // dialog already open is dismissed first so it is not left underneath.
        if (ServiceLocator.getPrefs().getBoolean("first_login", false)) {
            CurriculumApi.getAuditionStatus(new CurriculumApi.AuditionStatusCallback() {
                @Override
                public void onLoaded(final ClassRoomStatus status) {
                    ServiceLocator.getPrefs().edit().putBoolean("first_login", false).apply();
                    if (status.getStatus() == 0) {
                        if (FreeTrialDialog.isShowing(JuniorHomePageActivity.this)) {
                            FreeTrialDialog.dismiss(JuniorHomePageActivity.this);
                        }
                        EventReporter.reportEvent(JuniorHomePageActivity.this, "teacher_tab", "试听弹框弹出");

                        FreeTrialDialog.show(
                                ServiceLocator.getHttpClient().getPhone(),
                                JuniorHomePageActivity.this,
                                new FreeTrialDialog.FreeTrialCallback() {
                                    @Override
                                    public void onResult(boolean confirmed, String phone) {
                                        // Reports phone entry only when no phone was stored and
                                        // the user typed one.
                                        if (TextUtils.isEmpty(ServiceLocator.getHttpClient().getPhone()) && !TextUtils.isEmpty(phone)) {
                                            EventReporter.reportEvent(JuniorHomePageActivity.this, "teacher_tab", "输入手机号领取");
                                        }
                                        // Confirming opens the trial course's detail with isBought
                                        // set, then applies for the audition with the phone
                                        // returned by the dialog.
                                        if (confirmed) {
                                            EventReporter.reportEvent(JuniorHomePageActivity.this, "teacher_tab", "点击免费领取");
                                            CourseDetailState state = new CourseDetailState();
                                            state.isBought = true;
                                            CourseDetailActivity.start(JuniorHomePageActivity.this, new Course(status.getKid(), status.getType()),
                                                    state);
                                            CallHelper.applyAudition(status.getKid(), "86", phone,
                                                    HomeModuleType.kAppLogic, 0, null);
                                        } else {
                                            EventReporter.reportEvent(JuniorHomePageActivity.this, "teacher_tab", "关闭弹框");
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        durationTracker.stop();
        OnlineServiceRequest.getInstance().removeObserver(this);
        ServiceLocator.getAccountCache().removeListener(this);
    }

    @Override
    public void onEventMainThread(EnumHolder e) {
        super.onEventMainThread(e);
        if (e.getEnumValue() == MainActivity.MainEvent.kClickFilterMask) {
            onNavBarRightViewClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload the content when the page was inactive for a while
        if (pausedAt > 0 && DateUtils.minutesBetween(System.currentTimeMillis(), pausedAt) > 3) {
            if (fragments[0] != null &&
                    fragments[0] instanceof JuniorHomeFragment) {
                ((JuniorHomeFragment) fragments[0]).refreshContent();
            }

        }
        pausedAt = 0;
        if (null != viewPager && 0 == viewPager.getCurrentItem()) {
            EventReporter.reportEvent(this, "teacher_tab", "页面进入");
        }

        ServiceLocator.getAccountCache().refresh();
    }

    @Override
    protected void registerListeners() {
        ServiceLocator.getAccountCache().addListener(this);
        OnlineServiceRequest.getInstance().addObserver(this);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (0 == position) {
                    EventReporter.reportEvent(JuniorHomePageActivity.this, "teacher_tab", "页面进入");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        findViewById(AppResources.IdResources.ivSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(JuniorHomePageActivity.this, "Home_Kid_Page", "搜索按钮点击");
                SearchCombineActivity.start(JuniorHomePageActivity.this);
            }
        });
    }
}
