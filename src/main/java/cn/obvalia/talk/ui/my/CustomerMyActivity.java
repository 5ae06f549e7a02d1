/*
 * Builds the customer's personal page. It shows the avatar, nickname, wallet balance and a set of
 * counts, and it routes each tapped entry to a matching screen or web page. initData takes the
 * account manager and the cached account statistics from the service locator. updateUserInfo and
 * updateStatistics copy those values into the views. Both run again when the manager reports a
 * logout or the cache reports a change, through listeners that registerListeners adds and
 * onDestroy removes. Event-bus messages refresh either the settings badge or the action label.
 * When the app type is 3, alternate icons, the star entry and the level-test entry are enabled.
 */
package cn.obvalia.talk.ui.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.account.AccountManager;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.Account;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.chat.OnlineServiceRequest;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.NotifyManager;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.MyConcernedCourseActivity;
import cn.obvalia.talk.ui.favourite.FollowingsActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.my.account.AccountInfoActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.my.coupon.MyCouponActivity;
import cn.obvalia.talk.ui.my.invite.JuniorInviteActivity;
import cn.obvalia.talk.ui.my.order.OrdersActivity;
import cn.obvalia.talk.ui.my.wallet.MyWalletActivity;
import cn.obvalia.talk.ui.note.MyNoteListActivity;
import cn.obvalia.talk.ui.podcast.MyPodcastActivity;
import cn.obvalia.talk.ui.rating.CheckInShareRecordActivity;
import cn.obvalia.talk.ui.utils.AppUpdateManager;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class CustomerMyActivity extends BaseActivity implements View.OnClickListener,
    AccountManager.OnLogoutListener, AccountSummary.AccountListener {

  private ImageView avatarView;
  private TextView nicknameView;
  private TextView balanceView;
  private TextView myNoteView;
  private TextView inviteView;
  private TextView actionView;
  private TextView myPodcastView;
  private TextView startCountView;
  private ImageView notifyInviteView;
  private ImageView notifyBadgeView;
  private AccountManager accountManager;
  private Account userStats;
  private View starView;
  private TextView couponCountView;
  private TextView useStandardView;
  private TextView trainingRecordView;
  private TextView unfinishedLessonView;
  private TextView lessonView;
  private TextView appointmentCountView;
  private View testView;
  private TextView testResultView;

  /**
   * Picks the label from the guest state of the HTTP client: a logged-in user gets the profile
   * text and a guest gets the set-avatar text. It runs on every resume and for every bus event
   * except the app-update status.
   */
  private void updateActionText() {
    if (!ServiceLocator.getHttpClient().isGuest()) {
      actionView.setText(getString(R.string.account_info_profile));
    } else {
      actionView.setText(getString(R.string.my_activity_set_avatar));
    }
  }

  /**
   * Needs accountManager from initData. A guest gets the bundled no-login bitmap and a login
   * prompt in place of the nickname. A logged-in user's avatar is loaded from its URL, with
   * default_avatar as the placeholder.
   */
  private void updateUserInfo() {
    if (accountManager.isGuest()) {
      avatarView.setImageResource(0);
      avatarView.setImageBitmap(ServiceLocator.getStudyService()
          .loadResource(R.mipmap.avatar_no_login));
      nicknameView.setText(getString(R.string.my_activity_to_login));
    } else {
      ServiceLocator.getPushService()
          .displayWithDefault(accountManager.getAvatarUrl(), avatarView, R.mipmap.default_avatar);
      nicknameView.setText(accountManager.getUserName());

      // Only the logged-in branch sets this colour, so a guest keeps whatever colour the nickname
      // view already has.
      nicknameView.setTextColor(getResources().getColor(R.color.text_color_22));
    }
  }

  /**
   * Reads every figure from userStats, so initData must have run first. Example: if getBalance
   * returns 12.5, the text becomes the balance label followed by "￥12.5".
   */
  private void updateStatistics() {
    balanceView
        .setText(getString(R.string.my_wallet_balance) + "￥"
            + userStats.getBalance());
    couponCountView.setText(getString(R.string.my_activity_my_coupon_count,
        userStats.getCouponCount()));

    trainingRecordView.setText(userStats.getOrderCount() + "");
    lessonView.setText(Integer.toString(userStats.getCurriculumBuyCount()));
    unfinishedLessonView.setText(getString(R.string.buy_course_unfinished,
        userStats.getUnfinishedCurriculumCount()));
    appointmentCountView.setText(Integer.toString(userStats.getReservingCount()));
    myNoteView.setText(userStats.getNoteCount() + "");
    myPodcastView.setText(userStats.getPhotoCount() + "");
    startCountView.setText(Integer.toString(userStats.getStarCount()));
    // The level-test text exists only for app type 3. A level eval of 0 shows the enter-test
    // string, and any other value shows the result string.
    if (BaseApplication.getAppType() == 3) {
      testResultView.setText(userStats.getLevelEval() == 0
          ? getString(R.string.english_level_test_enter)
          : getString(R.string.english_level_test_result));
    }
  }

  /**
   * Returns false and opens the login screen for a guest. Callers then skip their navigation but
   * still report their click event.
   */
  private boolean ensureLoggedIn() {
    if (ServiceLocator.getHttpClient().isGuest()) {
      LoginActivity.start(this);
      return false;
    }
    return true;
  }

  /**
   * Makes the same guest check through accountManager, sending a guest to login and anyone else to
   * account info.
   */
  private void openAccountInfo() {
    if (accountManager.isGuest()) {
      LoginActivity.start(this);
    } else {
      AccountInfoActivity.start(this);
    }
  }

  /**
   * Copies the update manager's badge flag onto the nav bar's right badge. The flag is read again
   * on each app-update status event and cleared in onNavBarRightViewClick.
   */
  private void updateNavBadge() {
    boolean showBadge = AppUpdateManager.getInstance().isBadgeShown();
    getMNavBar().setRightBadgeVisible(showBadge);
  }

  /**
   * Called by the account manager after logout. Only the avatar and name are redrawn; the counts
   * wait for onAccountChanged.
   */
  @Override
  public void onLogout() {
    updateUserInfo();
  }

  /**
   * Called by the statistics cache when its values change, including after the refresh requested
   * in onResume.
   */
  @Override
  public void onAccountChanged() {
    updateStatistics();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_my;
  }

  /**
   * Every ID must exist in activity_my. Otherwise the field stays null and the later setText or
   * listener calls on it fail.
   */
  @Override
  protected void getViews() {
    avatarView = findViewById(R.id.pvAvatar);
    nicknameView = findViewById(R.id.tvNickname);
    balanceView = findViewById(R.id.tvBalance);
    myNoteView = findViewById(R.id.tvMyNote);
    myPodcastView = findViewById(R.id.tvMyPodcast);
    actionView = findViewById(R.id.tvAction);
    inviteView = findViewById(R.id.tvInvite);
    starView = findViewById(R.id.vgStar);
    useStandardView = findViewById(R.id.tvUseStandard);
    trainingRecordView = findViewById(R.id.tvTrainingRecord);
    startCountView = findViewById(R.id.tvStartCount);
    lessonView = findViewById(R.id.tvLesson);
    unfinishedLessonView = findViewById(R.id.tvUnFinishedLesson);
    appointmentCountView = findViewById(R.id.tvAppointmentCount);
    notifyInviteView = findViewById(R.id.imvNotifyInvite);
    notifyBadgeView = findViewById(R.id.imvNotifyBadge);
    couponCountView = findViewById(R.id.tvMyCoupon);
    testView = findViewById(R.id.vgTest);
    testResultView = findViewById(R.id.tvTest);
  }

  @Override
  protected boolean initData() {
    accountManager = ServiceLocator.getHttpClient();
    userStats = ServiceLocator.getAccountCache();

    return true;
  }

  /**
   * Needs the views from getViews and the fields from initData.
   */
  @Override
  protected void initViews() {
    updateUserInfo();

    updateStatistics();

    // The invite entry depends on the config flag "reg_hongbao". When the flag is set, a Chinese
    // locale shows the configured title and other locales show fixed English text. When it is not
    // set, the entry is removed from the layout.
    if (ServiceLocator.getTaskService().getConfig().optBoolean("reg_hongbao")) {
      if (DisplayUtils.isChinese()) {
        inviteView.setText(ServiceLocator.getTaskService().getConfig().optString("reg_hongbao_title"));
      } else {
        inviteView.setText("Invite friends");
      }
    } else {
      inviteView.setVisibility(View.GONE);
    }

    updateNavBadge();

    trainingRecordView.setText(userStats.getOrderCount() + "");
    myNoteView.setText(userStats.getNoteCount() + "");

    // The red dot follows the invite-new flag that onCreate initialises; tapping the invite entry
    // clears it.
    if (AppUpdateManager.getInstance().isInviteFriendNew()) {
      notifyInviteView.setVisibility(View.VISIBLE);
    } else {
      notifyInviteView.setVisibility(View.GONE);
    }

    //初中
    if (BaseApplication.getAppType() == 3) {
      ((ImageView) findViewById(R.id.imvAchievements))
          .setImageResource(R.mipmap.icon_check_in_junior);

      ((ImageView) findViewById(R.id.imvRankingList))
          .setImageResource(R.drawable.icon_rank_list_yellow_junior);

      ((ImageView) findViewById(R.id.imvFollowing))
          .setImageResource(R.drawable.following_junior);

      ((ImageView) findViewById(R.id.imvMyStar))
          .setImageResource(R.mipmap.my_star_junior);

      ((TextView) findViewById(R.id.tvRankName))
          .setText(getString(R.string.ranking_star));

      startCountView.setBackgroundResource(R.drawable.my_star_count_junior);
      startCountView.setTextColor(getResources().getColor(R.color.text_color_92));
      // Applies 17 dp of left padding and 7 dp of right padding, converted to pixels for this
      // screen.
      startCountView.setPadding(DisplayUtils.dip2px(17, this), 0,
          DisplayUtils.dip2px(7, this), 0);

      // The test entry is only shown here, and registerListeners only attaches its click handler
      // under the same app-type check.
      testView.setVisibility(View.VISIBLE);
    }

    // The badge dot follows the notify manager's new-badge flag; it is cleared when the badge
    // entry is opened.
    if (NotifyManager.getInstance().hasNewBadge()) {
      notifyBadgeView.setVisibility(View.VISIBLE);
    } else {
      notifyBadgeView.setVisibility(View.GONE);
    }
  }

  /**
   * Dispatches on the view ID. Only views registered in registerListeners reach this method, and
   * vgStar and vgTest are registered only for app type 3.
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (R.id.vgUserInfo == id) {
      openAccountInfo();
    } else if (R.id.vgMyWallet == id) {
      if (ensureLoggedIn()) {
        MyWalletActivity.start(this);
      }
      // Reported even when ensureLoggedIn redirected to login.
      EventReporter.reportEvent(this, "my_tab", "立即充值/账户充值 按钮点击");
    } else if (R.id.vgTrainingRecord == id) {
      if (ensureLoggedIn()) {
        OrdersActivity.start(this);
      }
      EventReporter.reportEvent(this, "my_tab", "点击陪练记录");
    } else if (R.id.tvFeedback == id) {
      EventReporter.reportEvent(this, "my_tab", "点击联系客服");
      // Uses the first online-service member when there is one. Otherwise it falls back to a
      // chat with the built-in service account.
      if (OnlineServiceRequest.getInstance().getCount() > 0) {
        ChatActivity.startChatWithMember(this, (GroupMember) OnlineServiceRequest.getInstance().getItem(0));
      } else {
        ChatActivity.startChatWithMember(this, ServiceLocator.getRecordStore().getSelf());
      }
    } else if (R.id.tvInvite == id) {
      if (ensureLoggedIn()) {
        // App type 3 opens the native invite screen. Other types open the bonus URL, formatted
        // with the user ID and the app type.
        if (BaseApplication.getAppType() == 3) {
          JuniorInviteActivity.start(this);
        } else {
          WebViewActivity.open(this,
              String.format(WebUrlType.kBonusUrl.getUrl(),
                  ServiceLocator.getHttpClient().getUserId(), BaseApplication.getAppType()));
        }
        // Hides the dot and clears the flag once the invite page opens, so initViews keeps the dot
        // hidden next time.
        notifyInviteView.setVisibility(View.GONE);
        if (AppUpdateManager.getInstance().isInviteFriendNew()) {
          AppUpdateManager.getInstance().clearInviteFriendNew();
        }
      }
      EventReporter.reportEvent(this, "my_tab", "点击邀请好友得红包");
    } else if (R.id.tvUseStandard == id) {
      EventReporter.reportEvent(this, "my_tab", "点击使用帮助");
      WebViewActivity.open(this, getString(R.string.my_activity_use_guidance),
          getString(R.string.my_activity_use_guidance_url), (ShareBanner) null);
    } else if (R.id.tvBeATeacher == id) {
      EventReporter.reportEvent(this, "my_tab", "点击申请成为老师");
      WebViewActivity.open(this, getString(R.string.my_activity_how_to_be_a_teacher),
          WebUrlType.kPalFishToBeTeacherUrl.getUrl(), (ShareBanner) null);
    } else if (R.id.pvAvatar == id) {
      // Builds the member from the current account, passing the avatar URL in two positions and
      // adding the app's role type.
      ProfileLauncher.launchProfile(CustomerMyActivity.this, new GroupMember(
          accountManager.getUserId(), accountManager.getUserName(),
          accountManager.getAvatarUrl(), accountManager.getAvatarUrl(), BaseApplication.getRoleType()));
      EventReporter.reportEvent(this, "my_tab", "头像点击（进入个人主页）");
    } else if (R.id.vgMyAppointment == id) {
      AppointmentActivity.Companion.start(this, 0);
    } else if (R.id.vgFavourite == id) {
      EventReporter.reportEvent(this, "my_tab", "点击我关注的老师");
      FollowingsActivity.start(this,
          userStats.getFollowingStuCount(), userStats.getFollowingTeaCount());
    } else if (R.id.vgMyLesson == id) {
      EventReporter.reportEvent(this, "my_tab", "点击我的课程");
      MyConcernedCourseActivity.start(this);
    } else if (R.id.vgMyNote == id) {
      MyNoteListActivity.start(this);
    } else if (R.id.vgBadge == id) {
      EventReporter.reportEvent(this, "my_tab", "点击成就徽章");
      // Clears the flag and hides the dot before the page opens, so the dot does not come back
      // when this screen is rebuilt.
      NotifyManager.getInstance().clearNewBadge();
      notifyBadgeView.setVisibility(View.GONE);
      CheckInShareRecordActivity.open(this);
    } else if (R.id.vgMyPodcast == id) {
      MyPodcastActivity.start(this, userStats.getPhotoCount());
    } else if (R.id.vgRankList == id) {
      if (BaseApplication.getAppType() == 3) {
        EventReporter.reportEvent(this, "Star_Kid_Ranking", "我的页面-点击星星榜");
        // The junior ranking URL takes only the user ID. The corner button links to the
        // star-exchange page.
        WebViewActivity.open(this,
            String.format(WebUrlType.kJuniorRankingList.getUrl(),
                ServiceLocator.getHttpClient().getUserId()),
            new WebViewActivity.RightTopCornerClickData(R.drawable.icon_know_ranking,
                WebUrlType.kStarExchange.getUrl())
        );
      } else {
        EventReporter.reportEvent(this, "ranking_list_student", "页面进入");
        // The ranking URL is filled with the app type, the role type, the user ID, the default
        // locale's language code and the constant 1, in that order.
        WebViewActivity.open(this,
            String.format(WebUrlType.kRankingList.getUrl(), BaseApplication.getAppType(),
                BaseApplication.getRoleType(), ServiceLocator.getHttpClient().getUserId(),
                Locale.getDefault().getLanguage(), 1),
            new WebViewActivity.RightTopCornerClickData(R.drawable.icon_know_ranking,
                WebUrlType.kKnowRankingList.getUrl()));
      }
    } else if (R.id.vgMyCoupon == id) {
      MyCouponActivity.start(this);
      EventReporter.reportEvent(this, "my_tab", "优惠券按钮点击");
    } else if (R.id.vgStar == id) {
      EventReporter.reportEvent(this, "Star_Kid_Ranking", "我的页面-点击星星");
      WebViewActivity.open(this, WebUrlType.kStarExchange.getUrl());
    } else if (R.id.vgTest == id) {
      EventReporter.reportEvent(this, "my_tab", "英语水平测试点击");
      // The level-test URL is filled with "1", "h", the user ID and the current level eval from
      // the account cache.
      WebViewActivity.open(this,
          String.format(WebUrlType.kLevelTest.getUrl(), "1", "h",
              ServiceLocator.getHttpClient().getUserId(),
              ServiceLocator.getAccountCache().getLevelEval()));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When a temp voice file exists, it is read as GBK-encoded JSON and posted as a start-play
    // event. If parsing yields null, no event is posted.
    File file = new File(VoicePlayer.getTempFilePath());
    if (file.exists()) {
      JSONObject jsonObject = FileUtils.readJsonObject(file, "GBK");
      if (null != jsonObject) {
        EnumHolder holder = new EnumHolder(VoicePlayer.PlayerAction.kStartPlay);
        holder.setValue(new VoicePlayer.VoiceMessage().fromJson(jsonObject));
        de.greenrobot.event.EventBus.getDefault().post(holder);
      }
    }
    // Initialises the invite-new flag that initViews and the invite click read.
    AppUpdateManager.getInstance().initInviteFriendNew();
  }

  /**
   * Removes the two listeners added in registerListeners, so the manager and the cache stop
   * calling back into a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    accountManager.removeLogoutListener(this);
    userStats.removeListener(this);
  }

  /**
   * Calls the base handler first. An app-update status event only refreshes the nav badge, and
   * every other enum value refreshes the action text.
   */
  @Override
  public void onEventMainThread(EnumHolder holder) {
    super.onEventMainThread(holder);

    if (AppUpdateManager.UpdateEvent.kAppUpdateStatus == holder.getEnumValue()) {
      updateNavBadge();
    } else {
      updateActionText();
    }
  }

  /**
   * Opens settings, then hides the badge and clears its flag, so later calls to updateNavBadge
   * keep it hidden.
   */
  @Override
  protected void onNavBarRightViewClick() {
    SettingActivity.start(this);
    getMNavBar().setRightBadgeVisible(false);
    AppUpdateManager.getInstance().clearBadge();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Asks the cache to reload. New counts are shown when the cache calls onAccountChanged, and
    // the action text is updated right away because guest state may have changed.
    userStats.refresh();
    updateActionText();
  }

  /**
   * Uses avatarView, useStandardView, starView and testView from getViews, and accountManager and
   * userStats from initData.
   */
  @Override
  protected void registerListeners() {
    findViewById(R.id.vgUserInfo).setOnClickListener(this);
    findViewById(R.id.vgMyWallet).setOnClickListener(this);
    findViewById(R.id.vgTrainingRecord).setOnClickListener(this);
    findViewById(R.id.tvFeedback).setOnClickListener(this);
    findViewById(R.id.tvInvite).setOnClickListener(this);
    findViewById(R.id.vgFavourite).setOnClickListener(this);
    avatarView.setOnClickListener(this);
    findViewById(R.id.vgMyAppointment).setOnClickListener(this);
    findViewById(R.id.vgMyLesson).setOnClickListener(this);
    findViewById(R.id.vgMyNote).setOnClickListener(this);
    findViewById(R.id.vgMyPodcast).setOnClickListener(this);
    findViewById(R.id.vgBadge).setOnClickListener(this);
    findViewById(R.id.tvBeATeacher).setOnClickListener(this);
    findViewById(R.id.vgRankList).setOnClickListener(this);
    findViewById(R.id.vgMyCoupon).setOnClickListener(this);
    useStandardView.setOnClickListener(this);

    accountManager.addLogoutListener(this);
    userStats.addListener(this);

    if (BaseApplication.getAppType() == 3) {
      starView.setOnClickListener(this);
      testView.setOnClickListener(this);
    }
  }
}
