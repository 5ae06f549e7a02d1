/*
 * Shows a teacher's profile page. It starts from a TeacherInfo passed in the intent, fetches the
 * full profile from the server, and fills the header, the price or rating, the follow button, the
 * badge or color-bar label, and a bottom call bar. Two tabs, a detail fragment and a course
 * fragment, sit in a ViewPager under a sticky header, and both receive the refreshed profile after
 * each successful load. The call bar text depends on the app type, the current CallSession and the
 * price type, and it is recomputed on every call-session event. The header buttons and the
 * more-menu send follow, online-notice and block requests, then update the shared profile object
 * and the FollowManager marks in place.
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallEvent;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.chat.PriceType;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.ui.appointment.OtherScheduleTableActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.call.CallNewActivity;
import cn.obvalia.talk.ui.dialog.ServicerStatusDialog;
import cn.obvalia.talk.ui.favourite.FollowersActivity;
import cn.obvalia.talk.ui.homepage.ServicerPhotoActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.BlacklistApi;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;
import cn.obvalia.talk.ui.widget.StatusView;

import com.zhy.view.StickyNavLayout;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the call bar, the followers row, the schedule button and the medal itself; the
 * other clickable views get their own anonymous listeners in registerListeners.
 */
public class ServicerProfileActivity extends BaseActivity implements
        View.OnClickListener {

    private StickyNavLayout stickyNavLayout;
    private PictureView avatarView;
    private TextView followView;
    private TextView messageView;
    private TextView nicknameView;
    private TextView countryView;
    private TextView priceView;
    private TextView priceBottomView;
    private TextView serviceTimeView;
    private TextView followersView;
    private StatusView statusView;
    private TextView photoCountView;
    private TextView callStatusView;
    private TextView scheduleView;
    private TextView titleView;

    private View callStatusLayout;
    private View bottomBar;

    private TextView palFishTeacherView;
    private TextView frameView;
    private PictureView medalView;
    /**
     * The single TeacherInfo shared by the header, the menu and every callback; server replies and
     * user actions change it in place rather than replacing it.
     */
    private TeacherInfo profile;
    /**
     * Read from the as_junior extra. When true, the header shows the good-rating rate instead of a
     * price, and the call button row is hidden.
     */
    private boolean asJunior;

    /**
     * Unfinished class orders, used only for app type 3. It starts empty and is replaced wholesale
     * by loadCourses, so a call-bar tap before that load ends shows an empty sheet.
     */
    private ArrayList<ClassOrder> courses = new ArrayList<>();

    private FollowManager followManager;

    /**
     * Relation codes sent as the relation field of the favourite request in
     * updateFavouriteRelation.
     */
    private enum FavouriteAction {
        kSetFavourite(1),
        kCancelFavourite(2),
        kUnFavourite(3);

        private int code;

        FavouriteAction(int c) {
            code = c;
        }
    }

    /**
     * initData appends the user id, so the status prompt is tracked per logged-in account. The
     * same string names both the preferences file and the key inside it.
     */
    private String promptKey = "has_shown_prompt";

    private ShareSheet shareHelper;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_servicer_profile;
    }

    @Override
    protected void getViews() {
        this.shareHelper = new ShareSheet(this);
        this.stickyNavLayout = findViewById(R.id.sklContent);
        this.avatarView = findViewById(R.id.pvAvatar);
        this.statusView = findViewById(R.id.vStatus);
        this.followView = findViewById(R.id.tvFollow);
        this.medalView = findViewById(R.id.imvMedal);
        this.messageView = findViewById(R.id.ivMessage);
        this.photoCountView = findViewById(R.id.tvPhotoCount);
        this.nicknameView = findViewById(R.id.tvNickname);
        this.countryView = findViewById(R.id.tvCountry);
        this.priceView = findViewById(R.id.tvPrice);
        this.priceBottomView = findViewById(R.id.tvPriceBottom);
        this.serviceTimeView = findViewById(R.id.tvServiceTime);
        this.followersView = findViewById(R.id.tvFollowers);
        this.callStatusView = findViewById(R.id.tvCallStatus);
        this.scheduleView = findViewById(R.id.tvSchedule);
        this.callStatusLayout = findViewById(R.id.vgCallStatus);
        this.bottomBar = findViewById(R.id.vgBottomBar);
        this.palFishTeacherView = findViewById(R.id.tvPalFishTeacher);
        this.titleView = findViewById(R.id.tvTitle);
        this.frameView = findViewById(R.id.tvFrame);

        indicator = findViewById(R.id.id_stickynavlayout_indicator);
        viewPager = findViewById(R.id.id_stickynavlayout_viewpager);
        // The fragments get the profile as it stands at this point; loadProfile later hands them
        // the parsed profile through updateProfile.
        fragments[0] = ServicerProfileDetailFragment.newInstance(profile);
        fragments[1] = ServicerProfileCourseFragment.newInstance(profile);
    }

    @Override
    protected boolean initData() {
        promptKey += ServiceLocator.getHttpClient().getUserId();
        // A missing extra yields null, which fails the instanceof test below and so also makes
        // this method return false.
        Serializable serializable = getIntent().getSerializableExtra("profile");
        asJunior = getIntent().getBooleanExtra("as_junior", false);

        if (!(serializable instanceof TeacherInfo)) {
            return false;
        }

        profile = (TeacherInfo) serializable;

        // The follow button reads its state from this manager, not from profile.isFollowed();
        // refreshProfile copies the server's flag into it.
        followManager = ServiceLocator.getSessionStore();

        // These are the tab titles. Index 1 may later gain a lesson-count suffix in loadProfile.
        titles[0] = getString(R.string.servicer_profile_title_homepage);
        titles[1] = getString(R.string.lessons);
        return true;
    }

    @Override
    protected void initViews() {
        // Draws the header at once from the partial profile in the intent; loadProfile redraws it
        // when the server answers.
        refreshProfile();
        refreshCallStatus();

        indicator.setTitles(titles);

        // The red point on the lesson tab stays until that tab is first selected. The page-change
        // listener then stores false under this key.
        if (ServiceLocator.getPrefs().getBoolean(
                "servicer_profile_lesson_table", true)) {
            indicator.setRedPointPosition(1);
        }

        indicator.setIndicatorColor(getResources().getColor(R.color.main_yellow));

        // Each fragment is created once in getViews and returned by index. The page count follows
        // titles.length, which is also the size of the fragments array, so the two always match.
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
        super.onActivityResult(requestCode, resultCode, data);
        // Code 103 comes back from SetBlackActivity, which the more-menu starts in the servicer
        // app. Only the local flag changes here, so the menu offers unblock the next time it
        // opens.
        if (103 == requestCode
                && Activity.RESULT_OK == resultCode) {
            EventReporter.reportEvent(this, "teacher_profile", "拉黑成功");
            profile.setBlack(true);
        } else if (102 == requestCode
                && Activity.RESULT_OK == resultCode && data != null
                && data.hasExtra("remark")) {
            // Code 102 is the alias screen. The remark is stored on the profile, and getRemarkName
            // is shown again so the header carries the new alias.
            profile.setRemark(data.getStringExtra("remark"));
            nicknameView.setText(profile.getRemarkName());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.vgCallStatus == id) {
            // App type 3 ties each call to a course. Sheet item ids are indexes into courses, and
            // the size check below ignores any id past the end.
            if (BaseApplication.getAppType() == 3) {
                ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                for (int i = 0; i < courses.size(); i++) {
                    items.add(new XCEditSheet.SheetItem(i, courses.get(i)
                            .getCourse().getTitle()));
                }

                XCEditSheet.show(this,
                        getString(R.string.call_mode_select_course), items,
                        new XCEditSheet.EditSheetListener() {
                            @Override
                            public void onEditItemSelected(int itemId) {
                                if (itemId < courses.size()) {
                                    CallNewActivity
                                            .startCourseCall(
                                                    ServicerProfileActivity.this,
                                                    profile,
                                                    3,
                                                    courses.get(itemId));
                                }
                            }
                        });
            } else {
                // Other apps call the teacher directly. The second event is logged only under the
                // condition that also makes refreshCallStatus show the free-call text: both the
                // profile's color bar and the cached colorBar are non-empty.
                CallHelper.callTeacher(this, profile, 1, null);
                EventReporter.reportEvent(this, "teacher_profile", "点击开始通话");
                if (!TextUtils.isEmpty(profile.getColorBar()) && !TextUtils.isEmpty(colorBar)) {
                    EventReporter.reportEvent(this, "teacher_profile", "点击开始通话10分钟优惠");
                }
            }

        } else if (R.id.vgFollowers == id) {
            FollowersActivity.start(this, profile.getFollowers(), profile);
        } else if (R.id.tvSchedule == id) {
            // App type 3 reuses the courses already loaded and offers no direct-booking entry.
            // Other app types fetch the teacher's unfinished list at this moment.
            if (BaseApplication.getAppType() == 3) {
                showScheduleDialog(courses, false);
            } else {
                CurriculumApi.getUnfinishedList(profile.getId(),
                        new CurriculumApi.LessonListCallback() {
                            @Override
                            public void onFailure(String errmsg) {
                                // On failure, as on an empty list, the schedule table opens with
                                // 0L as its last argument, the same call the direct-booking sheet
                                // entry makes.
                                OtherScheduleTableActivity.start(
                                        ServicerProfileActivity.this, profile, 0L);
                            }

                            @Override
                            public void onLoaded(
                                    ArrayList<ClassOrder> classOrders) {
                                if (classOrders.isEmpty()) {
                                    OtherScheduleTableActivity.start(
                                            ServicerProfileActivity.this, profile, 0L);
                                } else {
                                    EventReporter.reportEvent(
                                            ServicerProfileActivity.this,
                                            "teacher_profile", "预约选择弹出");
                                    // The true flag adds a direct-booking entry after the courses,
                                    // so the user can still book without picking one.
                                    showScheduleDialog(classOrders, true);
                                }
                            }
                        });
            }

        } else if (R.id.imvMedal == id) {
            EventReporter.reportEvent(this, "teacher_profile", "点击老师标识");
            String language;
            // The badge page URL is a format string filled, in this order, with the avatar, the
            // level, the name, the logo URL for that level and this two-letter language code.
            if (DisplayUtils.isChineseLocale()) {
                language = "zh";
            } else {
                language = "en";
            }
            int role = 1;
            String url = String.format(WebUrlType.kKnowBadge.getUrl(),
                    profile.getAvatar(),
                    profile.getLevel(),
                    profile.getName(),
                    ServiceLocator.getTaskService().getGovLogoUrl(role, profile.getLevel()), language);
            WebViewActivity.open(this, url);
        }
    }

    /**
     * Shows the status dialog at most once per account. The flag is written with commit, which
     * writes synchronously, before the dialog appears, so later calls find it already set.
     */
    private void showStatusDialogOnce() {
        SharedPreferences prefs = getSharedPreferences(promptKey,
                Context.MODE_PRIVATE);
        boolean hasShownPrompt = prefs.getBoolean(promptKey, false);
        if (!hasShownPrompt) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(promptKey, true);
            editor.commit();

            // The dialog's result is ignored; the dialog only receives the profile to display.
            ServicerStatusDialog dialog = ServicerStatusDialog.show(this,
                    new ServicerStatusDialog.OnStatusListener() {
                        @Override
                        public void onResult(boolean ok) {

                        }
                    });
            dialog.setTeacher(profile);
        }
    }

    /**
     * There are three text states: not followed, followed, and followed while the teacher also
     * follows back (isFans). The background has two variants, followed and not followed.
     */
    private void refreshFollowButton() {
        if (followManager.isFollowed(profile.getId())) {
            followView.setBackgroundResource(R.drawable.servicer_profile_unfollow);
            if (profile.isFans()) {
                followView.setText(getString(R.string.already_followed_each_other));
            } else {
                followView.setText(getString(R.string.already_followed));
            }
        } else {
            followView.setBackgroundResource(R.drawable.servicer_profile_follow);
            followView.setText(getString(R.string.favourite));
        }
    }

    /**
     * Rebuilds the whole header from profile. It runs from initViews with intent data and again
     * after each successful loadProfile, so each view is reset rather than only changed.
     * countryView, for example, is hidden before the lookup.
     */
    private void refreshProfile() {
        // The paying-user view shows the assigned price and its unit. App type 3 and junior pages
        // show the good-rating rate instead.
        if (BaseApplication.getAppType() != 3 && !asJunior) {
            priceView.setText(profile.getAssignPriceText());
            priceBottomView.setText(getString(R.string.price_unit));
        } else {
            // Shows the score times ten, rounded to two decimals. A score of 9.876 gives 9876
            // after scaling and rounding, then 98.76 after division, shown as 98.76%.
            priceView.setText(Math.round(profile.getScore() * 1000f) / 100f + "%");
            priceBottomView.setText(getString(R.string.good_rating_rate));
        }

        // On the viewer's own profile the photo label is a fixed text instead of a count.
        if (profile.getId() == ServiceLocator.getHttpClient().getUserId()) {
            photoCountView.setText(getString(R.string.activity_servicer_picture));
        } else {
            photoCountView.setText(getString(R.string.activity_servicer_photo_count,
                    profile.getPhotoCnText()));
        }

        // Falls back to the default avatar resource when the image is missing.
        ServiceLocator.getPushService().displayWithDefault(profile.getAvatar(), avatarView,
                R.mipmap.default_avatar);
        statusView.setData(profile.getStatus());
        nicknameView.setText(profile.getRemarkName());
        // Hidden first so that a missing or unmatched country leaves no stale text. The first
        // cached country whose domain equals the profile's country is shown, and the loop stops
        // there.
        countryView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(profile.getCountry())) {
            for (CountryInfo countryInfo : ServiceLocator.getCacheStore().getCountries()) {
                if (countryInfo.getDomain().equals(profile.getCountry())) {
                    countryView.setVisibility(View.VISIBLE);
                    countryView.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.mipmap.white_point), null, null, null);
                    countryView.setText(DisplayUtils.isChineseLocale() ? countryInfo
                            .getChineseName() : countryInfo.getCountry());
                    break;
                }
            }
        }
        serviceTimeView.setText(profile.getDurationHours());
        followersView.setText(Integer.toString(profile.getFollowers()));

        // Copies the server's follow flag into followManager before refreshFollowButton reads it,
        // so the button reflects the latest load.
        if (profile.isFollowed()) {
            followManager.markFollowed(profile.getId());
        } else {
            followManager.unmarkFollowed(profile.getId());
        }
        // The schedule button is offered only for verified teachers.
        if (profile.isVerified()) {
            scheduleView.setVisibility(View.VISIBLE);
        } else {
            scheduleView.setVisibility(View.GONE);
        }
        refreshFollowButton();
        // Until the audit has passed, a fixed notice replaces the teacher's title.
        if (profile.getPrivilege() != AuditStatus.kAuditThrough) {
            titleView.setText(getString(R.string.servicer_profile_audit_not_passed3));
        } else {
            titleView.setText(profile.getTitle());
        }
        ImageView backgroundView = findViewById(R.id.imvBlur);
        Drawable drawable = DrawableUtils.getDrawable(this, R.drawable.profile_header_bg);
        backgroundView.setImageDrawable(drawable);
    }

    /**
     * Both arrays have length 2 and share that length, so fragments[i] matches titles[i] and the
     * adapter count.
     */
    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private SimpleViewPagerIndicator indicator;
    private String[] titles = new String[2];
    private Fragment[] fragments = new Fragment[titles.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile request is sent only if the activity is not already finishing.
        if (!isFinishing()) {
            loadProfile();
        }
    }

    @Override
    public void onEventMainThread(EnumHolder event) {
        super.onEventMainThread(event);
        // Only kSessionUpdate events are handled here; every other event goes to the base class
        // only.
        if (CallEvent.kSessionUpdate == event.getEnumValue()) {
            refreshCallStatus();

            // Once no session remains, the status goes back to the one the server reported. This
            // undoes the busy state set in refreshCallStatus.
            if (ServiceLocator.getCallMonitor().getCurrentSession() == null) {
                statusView.setData(profile.getStatus());
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Menu items are built to match the current state, and the handler matches the tapped item
        // back by its display string. notify and blockTips are final so the handler compares
        // against the exact text that was shown. Share appears only after the audit has passed.
        EventReporter.reportEvent(this, "teacher_profile", "点击右上角“更多”");
        final String notify;
        if (profile.isFavorite()) {
            notify = getString(R.string.servicer_profile_cancel_notify);
        } else {
            notify = getString(R.string.servicer_profile_notify);
        }
        ArrayList<String> items = new ArrayList<>();
        if (profile.getPrivilege() == AuditStatus.kAuditThrough) {
            items.add(getString(R.string.servicer_profile_share));
        }
        items.add(notify);
        items.add(getString(R.string.set_alias));
        final String blockTips = profile.isBlack() ? getString(R.string.unblock) : getString(R.string.block);
        items.add(blockTips);
        XCActionSheet.show(this, items, new XCActionSheet.ItemListener() {
            @Override
            public void onItemSelected(String item) {
                if (item.equals(getString(R.string.servicer_profile_share))) {
                    EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "点击分享");
                    // Shares both as a web page, whose URL is built from the teacher id and the
                    // current user id, and as an in-app kShareTeacher message carrying the
                    // profile's JSON.
                    shareHelper.setWebPageContent("推荐老师",
                            ShareSheet.buildTeacherMessage(profile.getName()),
                            String.format(ShareUrl.kTeacherShareBaseUrl.getUrl(),
                                    profile.getId(), ServiceLocator.getHttpClient().getUserId()),
                            profile.getRectAvatarImage().getBitmap(),
                            profile.getAvatar(), false);
                    shareHelper.setShareContent(new ShareItem(MessageType.kShareTeacher, profile
                            .toJson().toString()));
                    shareHelper.showShareSheet(getString(R.string.share), true);
                } else if (item.equals(notify)) {
                    // The relation sent depends on the current flag. The new flag comes from the
                    // server reply in updateFavouriteRelation and is not set here.
                    if (profile.isFavorite()) {
                        EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "点击取消上线通知");
                        updateFavouriteRelation(FavouriteAction.kCancelFavourite.code);
                    } else {
                        EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "点击上线通知我");
                        updateFavouriteRelation(FavouriteAction.kSetFavourite.code);
                    }

                } else if (item.equals(blockTips)) {
                    // On success only the local black flag changes, so the next time this menu
                    // opens it offers block again.
                    if (profile.isBlack()) {
                        BlacklistApi.removeFromBlacklist(
                                ServicerProfileActivity.this, profile.getId(),
                                new HttpTask.HttpTaskCallback() {
                                    @Override
                                    public void onTaskFinish(
                                            HttpTask httpTask) {
                                        LoadingDialog.dismiss(ServicerProfileActivity.this);
                                        if (httpTask.result.success) {
                                            ToastUtil.showLongToast(getString(R.string.unblock_success));
                                            EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "取消拉黑成功");
                                            profile.setBlack(false);
                                        } else {
                                            ToastUtil.showToast(httpTask.result
                                                    .getErrorMessage());
                                        }
                                    }
                                });
                    } else {
                        // The servicer app goes through SetBlackActivity and gets its result in
                        // onActivityResult with code 103. Other apps block at once, with an empty
                        // third argument.
                        if (BaseApplication.isServicerApp()) {
                            SetBlackActivity.start(
                                    ServicerProfileActivity.this, profile,
                                    103);
                        } else {
                            BlacklistApi
                                    .confirmBlock(
                                            ServicerProfileActivity.this,
                                            profile,
                                            "",
                                            new HttpTask.HttpTaskCallback() {
                                                @Override
                                                public void onTaskFinish(
                                                        HttpTask httpTask) {
                                                    LoadingDialog
                                                            .dismiss(ServicerProfileActivity.this);
                                                    if (httpTask.result.success) {
                                                        ToastUtil
                                                                .showLongToast(getString(R.string.block_success));
                                                        EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "拉黑成功");

                                                        profile.setBlack(true);
                                                    } else {
                                                        ToastUtil.showToast(httpTask.result
                                                                .getErrorMessage());
                                                    }
                                                }
                                            });
                        }
                    }
                } else if (item.equals(getString(R.string.set_alias))) {
                    // The alias comes back through onActivityResult with request code 102.
                    RemarkUserActivity.start(ServicerProfileActivity.this, profile,
                            102);
                }
            }
        });
    }

    /**
     * Sends teacher_id and the relation code. The loading dialog shown before the request is
     * dismissed in the callback whether the request succeeds or fails.
     */
    private void updateFavouriteRelation(int relation) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("teacher_id", profile.getId());
            jsonRequest.put("relation",
                    relation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoadingDialog.show(this, true);
        ApiClient.postWithTag(this, "/favorite/favorite/v2", jsonRequest,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        LoadingDialog.dismiss(ServicerProfileActivity.this);
                        if (httpTask.result.success) {
                            // The profile changes only when the reply carries relation. A success
                            // without it leaves the flag as it was and shows no toast. Otherwise
                            // the toast follows the new flag.
                            if (null != httpTask.result.data
                                    && httpTask.result.data
                                    .has("relation")) {
                                profile.setFavorite(httpTask.result.data
                                        .optInt("relation"));
                                if (profile.isFavorite()) {
                                    ToastUtil.showToast(DisplayUtils.isChineseLocale() ?
                                            "老师上线后会通知你" :
                                            "You will get notice when teacher is online");
                                } else {
                                    ToastUtil.showLongToast(DisplayUtils.isChineseLocale() ?
                                            "取消通知成功" : "Canceled the notice");
                                }
                            }
                        } else {
                            // On failure the flag is untouched and the server's error message is
                            // shown.
                            ToastUtil.showToast(httpTask.result.getErrorMessage());
                        }
                    }
                });
    }

    @Override
    protected void registerListeners() {
        callStatusLayout.setOnClickListener(this);
        scheduleView.setOnClickListener(this);
        medalView.setOnClickListener(this);
        findViewById(R.id.vgFollowers).setOnClickListener(this);

        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores taps on indicator positions that have no page.
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.startChatWithMember(ServicerProfileActivity.this,
                        profile);

                EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "点击私信");
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "点击老师头像");
                Logger.debug("teacher_profile：点击老师头像");

                // The photo screen takes a GroupMember, so one is built from the profile.
                GroupMember me = new GroupMember(profile);
                ServicerPhotoActivity.start(ServicerProfileActivity.this, me,
                        "teacher_photos", "页面进入", 101);
            }
        });
        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog.show(ServicerProfileActivity.this, true);
                // followed is read before the request, so the success path flips the local mark
                // from the old state. The toast, the events and the follower count follow the
                // server's isFollow instead.
                final boolean followed = followManager.isFollowed(profile.getId());
                followManager.sendFollowRequest(!followed, profile.getId(),
                        new FollowManager.FollowCallback() {
                            @Override
                            public void onFollowSuccess(long memberId,
                                    boolean isFollow) {
                                LoadingDialog.dismiss(ServicerProfileActivity.this);
                                if (followed) {
                                    followManager.unmarkFollowed(profile
                                            .getId());
                                } else {
                                    followManager.markFollowed(profile.getId());
                                }
                                refreshFollowButton();
                                if (!isFollow) {
                                    ToastUtil
                                            .showToast(getString(R.string.servicer_unfollow_success));
                                    EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "点击取消粉丝");
                                    if (profile.isFans()) {
                                        EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "互相关注按钮点击");
                                    }
                                    // The count is adjusted locally by one rather than reloaded:
                                    // 12 followers becomes 11 after an unfollow, and 13 after a
                                    // follow.
                                    profile.decrementFollowers();
                                    followersView.setText(Integer
                                            .toString(profile.getFollowers()));
                                } else {
                                    ToastUtil
                                            .showLongToast(getString(R.string.servicer_follow_success));
                                    EventReporter.reportEvent(ServicerProfileActivity.this, "teacher_profile", "点击“粉丝”");
                                    profile.incrementFollowers();
                                    followersView.setText(Integer
                                            .toString(profile.getFollowers()));
                                }
                            }

                            @Override
                            public void onFollowFailed(long memberId,
                                    boolean isFollow, String errMessage) {
                                // On failure the follow marks and the follower count stay as they
                                // were.
                                LoadingDialog.dismiss(ServicerProfileActivity.this);
                                ToastUtil.showToast(errMessage);
                            }
                        });
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Opening the lesson tab clears the stored flag and the red point, so initViews no
                // longer sets it on later visits.
                if (position == 1) {
                    if (ServiceLocator.getPrefs().getBoolean(
                            "servicer_profile_lesson_table", true)) {
                        ServiceLocator
                                .getPrefs()
                                .edit()
                                .putBoolean("servicer_profile_lesson_table",
                                        false).apply();
                    }

                    indicator.setRedPointPosition(-1);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the indicator underline along with the swipe offset.
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        stickyNavLayout
                .setOnTopVisibilityChangedListener(new StickyNavLayout.OnTopVisibilityChangedListener() {
                    @Override
                    public void onTopVisibilityChanged(boolean isTop) {
                        // The activity's nav bar shows only while the sticky layout reports its
                        // top as visible.
                        if (isTop) {
                            getMNavBar().setVisibility(View.VISIBLE);
                        } else {
                            getMNavBar().setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Wraps the member in a TeacherInfo holding only what the member provides; the rest arrives
     * from loadProfile. FLAG_ACTIVITY_NEW_TASK lets context be a non-activity context. The channel
     * value is written to shared preferences before launch and overwrites any earlier one; a null
     * type stores the value of kServicerProfile.
     */
    public static void start(Context context, GroupMember member,
            HomeModuleType type, boolean asJunior) {
        TeacherInfo teacherInfo = new TeacherInfo(member);
        Intent intent = new Intent(context, ServicerProfileActivity.class);
        intent.putExtra("profile", teacherInfo);
        intent.putExtra("as_junior", asJunior);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (type != null) {
            ServiceLocator.getPrefs().edit()
                    .putInt("server_profile_course_channel", type.getValue())
                    .apply();
        } else {
            ServiceLocator
                    .getPrefs()
                    .edit()
                    .putInt("server_profile_course_channel", HomeModuleType.kServicerProfile.getValue())
                    .apply();
        }
        EventReporter.reportEvent(context, "teacher_profile", "页面进入");
        context.startActivity(intent);
    }

    /**
     * The last colorbar string returned by the server. It stays empty until the first successful
     * load, so the free-call text and its event cannot apply before then.
     */
    private String colorBar = "";

    /**
     * Keeps the color bar only when the server sent one and the price, rounded to two decimals
     * after taking off 0.1, is not positive. A price of 0.104 gives 0.4, rounded to 0, so the bar
     * is kept; 0.2 gives 10, then 0.1, so it is dropped.
     */
    private void updateColorBar(String colorbar) {
        colorBar = colorbar;
        // Drop the profile's color bar when none was returned or the rounded price is above 0.1
        if (TextUtils.isEmpty(colorbar)
                || (int) Math.round((profile.getPrice() - 0.1f) * 100.0) / 100.0f > 0.0f) {
            profile.setColorBar(null);
        }

        // Shows the color bar text in frameView when both values survive. Otherwise it shows the
        // level medal if the teacher has a level, and neither view if not.
        if (TextUtils.isEmpty(profile.getColorBar()) || TextUtils.isEmpty(colorbar)) {
            if (profile.hasLevel()) {
                frameView.setVisibility(View.GONE);
                medalView.setVisibility(View.VISIBLE);
                medalView.setData(profile.getLevelImage());
            } else {
                frameView.setVisibility(View.GONE);
                medalView.setVisibility(View.GONE);
            }
        } else {
            medalView.setVisibility(View.GONE);
            frameView.setVisibility(View.VISIBLE);
            frameView.setText(profile.getColorBar());
        }
    }

    /**
     * Sheet item ids are list indexes. With otherSchedule, an extra item with id courseList.size()
     * is appended; it falls into the else branch below and opens the table without a course.
     */
    private void showScheduleDialog(final ArrayList<ClassOrder> courseList, boolean otherSchedule) {
        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
        for (int i = 0; i < courseList.size(); i++) {
            items.add(new XCEditSheet.SheetItem(i, courseList.get(i).getCourse().getTitle()));
        }

        if (otherSchedule) {
            items.add(new XCEditSheet.SheetItem(courseList.size(),
                    getString(R.string.servicer_profile_schedule_dlg_appointment)));
        }

        XCEditSheet.show(this,
                getString(R.string.servicer_profile_schedule_dlg_title), items,
                new XCEditSheet.EditSheetListener() {
                    @Override
                    public void onEditItemSelected(int itemId) {
                        if (itemId < courseList.size()) {
                            OtherScheduleTableActivity
                                    .startWithCourseType(
                                            ServicerProfileActivity.this,
                                            profile, courseList.get(itemId).getCourseId(),
                                            courseList.get(itemId).getCourseType());

                            EventReporter.reportEvent(ServicerProfileActivity.this,
                                    "teacher_profile", "选择课程预约");
                        } else {

                            EventReporter.reportEvent(ServicerProfileActivity.this,
                                    "teacher_profile", "选择直接预约");
                            OtherScheduleTableActivity.start(
                                    ServicerProfileActivity.this, profile, 0L);
                        }
                    }
                });
    }

    /**
     * Fills courses for app type 3 and decides whether the bottom bar shows. An empty list or a
     * failure hides the bar, so no call can be started.
     */
    private void loadCourses() {
        CurriculumApi.getUnfinishedList(profile.getId(),
                new CurriculumApi.LessonListCallback() {
                    @Override
                    public void onFailure(String errmsg) {
                        bottomBar.setVisibility(View.GONE);
                        ToastUtil.showLongToast(errmsg);
                    }

                    @Override
                    public void onLoaded(ArrayList<ClassOrder> classOrderList) {
                        // Replaces the list the call-bar sheet reads, so later taps offer exactly
                        // these orders.
                        courses = classOrderList;

                        if (courses.isEmpty()) {
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            bottomBar.setVisibility(View.VISIBLE);
                            callStatusView.setText(getString(R.string.servicer_profile_activity_start_call));
                            // With no active session, an offline or busy teacher also loses the
                            // color-bar label.
                            if (ServiceLocator.getCallMonitor()
                                    .getCurrentSession() == null) {
                                if (profile.getStatus() == ServicerStatus.kOffline
                                        || profile.getStatus() == ServicerStatus.kBusy) {
                                    frameView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sets the bottom bar for the current app type and call session. The servicer app never shows
     * it.
     */
    private void refreshCallStatus() {
        if (BaseApplication.isServicerApp()) {
            bottomBar.setVisibility(View.GONE);
        } else {
            // On junior pages only the call button row is hidden, and the bottom bar below is
            // still shown.
            if (asJunior) {
                callStatusLayout.setVisibility(View.GONE);
            } else if (BaseApplication.getAppType() == 3) {
                loadCourses();
                return;
            }

            bottomBar.setVisibility(View.VISIBLE);
            CallSession session = ServiceLocator.getCallMonitor()
                    .getCurrentSession();
            String callText;
            // Picks the text by priority: a free call when both color bar values are set, then the
            // first-time or trial benefit, then a special price, and otherwise the plain
            // start-call text.
            if (!TextUtils.isEmpty(profile.getColorBar()) && !TextUtils.isEmpty(colorBar)) {
                callText = getString(R.string.servicer_profile_call_free);
            } else if (profile.isOnTrail() || profile.getPriceType() == PriceType.kFirstDiscount) {
                callText = getString(R.string.first_time_benefit, profile.getPriceText());
            } else if (profile.getPriceType() == PriceType.kSpecPrice) {
                callText = getString(R.string.servicer_profile_your_own_price, profile.getPriceText());
            } else {
                callText = getString(R.string.servicer_profile_activity_start_call);
            }

            // With no session, the price text shows, and an offline or busy teacher loses the
            // color-bar label.
            if (session == null) {
                callStatusView.setText(callText);
                if (profile.getStatus() == ServicerStatus.kOffline
                        || profile.getStatus() == ServicerStatus.kBusy) {
                    frameView.setVisibility(View.GONE);
                }
            } else {
                // Sending or waiting for an answer counts as calling; any other session state is
                // treated as in a call.
                if (CallState.kSendingCall == session.getCallState()
                        || CallState.kWaitingCallAnswer == session
                        .getCallState()) {
                    callStatusView
                            .setText(getString(R.string.call_session_status_calling));
                } else {
                    callStatusView
                            .setText(getString(R.string.call_session_status_in_call));
                    // While connected, the teacher is shown busy. onEventMainThread resets this to
                    // the profile status once the session is gone.
                    statusView.setData(ServicerStatus.kBusy);
                }
            }
        }
    }

    /**
     * Fetches the full profile for the teacher id from the intent. The loading dialog is dismissed
     * in the callback whether the request succeeds or fails.
     */
    private void loadProfile() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("user_id", profile.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoadingDialog.show(this, true);
        ApiClient.postWithTag(this, "/profile/teacher/other", jsonRequest,
                new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask curlHttpTask) {
                        LoadingDialog.dismiss(ServicerProfileActivity.this);
                        if (curlHttpTask.result.success) {
                            // parse fills the shared profile in place. updateColorBar runs before
                            // refreshCallStatus because that method reads colorBar and the profile
                            // color bar that updateColorBar may clear.
                            profile.parse(curlHttpTask.result.data);

                            followersView.setText(Integer
                                    .toString(profile.getFollowers()));
                            updateColorBar(curlHttpTask.result.data.optString("colorbar"));
                            refreshProfile();
                            // The instanceof test also rules out null, so each fragment is updated
                            // only if it exists and has the expected type.
                            if (fragments[0] != null
                                    && fragments[0] instanceof ServicerProfileDetailFragment) {
                                ((ServicerProfileDetailFragment) fragments[0])
                                        .updateProfile(profile);
                            }

                            if (fragments[1] != null
                                    && fragments[1] instanceof ServicerProfileCourseFragment) {
                                ((ServicerProfileCourseFragment) fragments[1])
                                        .updateProfile(profile);
                            }

                            showStatusDialogOnce();
                            refreshCallStatus();
                            // A positive lesson count is appended to the second tab title in
                            // parentheses, so a count of 5 adds (5) after the localized word.
                            if (profile.getCurriculumCn() > 0) {
                                titles[1] = getString(R.string.lessons) + "("
                                        + profile.getCurriculumCn() + ")";
                                indicator.setTitles(titles);
                            }
                            ServiceLocator.getCustomerStore().updateLabel(profile);
                        } else {
                            // On failure the header keeps the partial intent data, and no dialog
                            // or call-bar refresh follows.
                            ToastUtil.showToast(curlHttpTask.result
                                    .getErrorMessage());
                        }
                    }
                });
    }
}
