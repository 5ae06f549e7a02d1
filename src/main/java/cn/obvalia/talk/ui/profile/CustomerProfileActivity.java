/*
 * Shows another user's profile page, built from a GroupMember passed in the intent and then
 * refreshed from the server. The header (avatar, name, counts, role badge, follow button) is drawn
 * by showProfile, and a two-tab pager holds a homepage fragment and a notes fragment. A single
 * TeacherDetail field is shared by the header, both fragments, the follow button, the block
 * actions and the remark result, and each of these updates it in place. Follow state is read from
 * and written to a FollowManager, so the button follows that store rather than the server reply.
 * Block and alias actions open other screens with request codes 102 and 103, whose results come
 * back through onActivityResult.
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.favourite.FollowersActivity;
import cn.obvalia.talk.ui.homepage.ServicerPhotoActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.BlacklistApi;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import com.zhy.view.StickyNavLayout;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerProfileActivity extends BaseActivity implements View.OnClickListener {

    private PictureView avatarView;
    private TextView nicknameView;
    private TextView checkInView;
    private TextView practiceView;
    private TextView favouriteView;
    private View messageView;
    private TextView photoCountView;
    private ImageView shareView;
    private View roleGroupView;
    private ImageView roleImageView;
    private TextView roleView;
    private TextView followView;
    private StickyNavLayout stickyNavLayout;
    private SimpleViewPagerIndicator indicator;
    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private TeacherDetail profile;
    private Fragment[] fragments;
    private String[] titles;
    private View momentGuideView;
    private FollowManager followManager;
    private TextView momentTipView;
    /**
     * Base name for both the preferences file and its flag; initData appends the user id, so user
     * 42 gets "has_shown_prompt_student42".
     */
    private String promptKey = "has_shown_prompt_student";

    /**
     * Both arrays are sized here so that titles and fragments always have the same length (two),
     * and index 0 is the homepage tab while index 1 is the notes tab.
     */
    public CustomerProfileActivity() {
        titles = new String[2];
        fragments = new Fragment[titles.length];
    }

    /**
     * Reads follow state from followManager, not from profile, so callers must mark or unmark the
     * id there first. A followed user who also follows back gets the mutual label; otherwise the
     * plain followed label is shown.
     */
    private void updateFollowButton() {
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
     * The new-task flag lets a non-Activity context start this screen. The member travels as a
     * Serializable extra, which initData checks with instanceof.
     */
    public static void start(Context context, GroupMember member) {
        Intent intent = new Intent(context, CustomerProfileActivity.class);
        intent.putExtra("memberInfo", member);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A null argument leaves the header untouched. The own-profile check uses the field while the
     * texts use the argument; every call here passes the field itself.
     */
    private void showProfile(TeacherDetail profile) {
        if (profile != null) {
            if (this.profile.getId() == ServiceLocator.getHttpClient().getUserId()) {
                photoCountView.setText(getString(R.string.activity_servicer_picture));
            } else {
                photoCountView.setText(getString(R.string.activity_servicer_photo_count, profile.getPhotoCountText()));
            }
            ServiceLocator.getPushService().displayWithDefault(profile.getAvatar(), avatarView, R.mipmap.default_avatar);
            nicknameView.setText(profile.getRemarkName());
            practiceView.setText(profile.getDurationText());
            favouriteView.setText(Integer.toString(profile.getFollowers()));

            // Without sign-in info the check-in count shows "0" instead of failing on a null
            // object.
            if (profile.getSignRtcInfo() != null) {
                checkInView.setText(Integer.toString(profile.getSignRtcInfo().getCn()));
            } else {
                checkInView.setText("0");
            }

            updateRoleView();

            // Copies the server's follow flag into followManager before updateFollowButton reads
            // it; with the order reversed the button would show the previous state.
            if (this.profile.isFollowed()) {
                followManager.markFollowed(this.profile.getId());
            } else {
                followManager.unmarkFollowed(this.profile.getId());
            }
            updateFollowButton();
        }
    }

    /**
     * A gov value of 0 hides the badge with INVISIBLE, so it still takes up its layout space. A
     * value of 1 or 2 picks one of two role labels, and any other nonzero value shows the badge
     * and logo but leaves the role text as it was.
     */
    private void updateRoleView() {
        if (profile.getGov() == 0) {
            roleGroupView.setVisibility(View.INVISIBLE);
        } else {
            roleGroupView.setVisibility(View.VISIBLE);
            if (profile.getGov() == 1) {
                roleView.setText(getString(R.string.customer_profile_vip_type_official_account));
            } else if (profile.getGov() == 2) {
                roleView.setText(getString(R.string.customer_profile_vip_type_captain));
            }

            ServiceLocator.getPushService().display(ServiceLocator.getTaskService().getGovLogoUrl(profile.getGov()),
                    roleImageView);
        }
    }

    /**
     * Requests the full profile for the current id and, on success, parses it into the same
     * TeacherDetail object. The header and both fragments are then refreshed from it, so anything
     * already holding that object sees the new values. Failures only show the server's error as a
     * toast.
     */
    private void loadProfile() {
        JSONObject object = new JSONObject();

        // If building the body fails, the exception is only printed and the request is still sent.
        try {
            object.put("user_id", profile.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoadingDialog.show(this, true);
        ApiClient.postWithTag(this, "/profile/stu/other",
                object, new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        LoadingDialog.dismiss(CustomerProfileActivity.this);

                        if (task.result.success) {
                            // The null case only matters if profile was never set; loadProfile
                            // already reads profile.getId() before sending.
                            if (profile == null) {
                                profile = new TeacherDetail();
                            }
                            profile.parse(task.result.data);

                            ServiceLocator.getRecordStore().updateMember(profile);
                            showProfile(profile);
                            // The instanceof checks skip the push when a slot holds no fragment or
                            // one of another type.
                            if (fragments[0] instanceof CustomerProfileFragment) {
                                ((CustomerProfileFragment) fragments[0]).updateProfile(profile);
                            }

                            if (fragments[1] instanceof CustomerProfileNoteFragment) {
                                ((CustomerProfileNoteFragment) fragments[1]).setProfile(profile);
                            }

                            // Titles are set again after the data arrives, so the indicator is
                            // redrawn along with the fragments.
                            indicator.setTitles(titles);
                            markPromptShown();
                        } else {
                            ToastUtil.showToast(task.result.getErrorMessage());
                        }
                    }
                });
    }

    /**
     * The flag is written only the first time; commit() writes synchronously, and later calls find
     * it already true and skip the write.
     */
    private void markPromptShown() {
        SharedPreferences preferences = getSharedPreferences(promptKey, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(promptKey, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(promptKey, true);
            editor.commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_customer_profile;
    }

    @Override
    protected void getViews() {

        avatarView = findViewById(R.id.pvAvatar);
        nicknameView = findViewById(R.id.tvNickname);
        practiceView = findViewById(R.id.tvPractice);
        favouriteView = findViewById(R.id.tvFavourite);
        checkInView = findViewById(R.id.tvDailyCheckIn);
        messageView = findViewById(R.id.ivMessage);
        photoCountView = findViewById(R.id.tvPhotoCount);
        shareView = findViewById(R.id.imvShare);
        roleImageView = findViewById(R.id.imvRole);
        roleView = findViewById(R.id.tvRole);
        roleGroupView = findViewById(R.id.vgRole);
        followView = findViewById(R.id.tvFollow);

        stickyNavLayout = findViewById(R.id.stickyNavLayout);
        indicator = findViewById(R.id.id_stickynavlayout_indicator);
        viewPager = findViewById(R.id.id_stickynavlayout_viewpager);

        momentGuideView = findViewById(R.id.vgMomentGuide);
        momentTipView = findViewById(R.id.tvClassmateMoments);

        // Both fragments are built from whatever profile holds at this point; loadProfile later
        // pushes fresh data into them.
        fragments[0] = CustomerProfileFragment.newInstance(profile);
        fragments[1] = CustomerProfileNoteFragment.newInstance(profile);
    }

    @Override
    protected boolean initData() {
        // the prompt flag is stored per logged-in user
        promptKey += ServiceLocator.getHttpClient().getUserId();
        // A missing extra or one of another type makes this return false, and profile is then left
        // unset.
        Serializable serializable = getIntent().getSerializableExtra("memberInfo");
        if (serializable instanceof GroupMember) {
            profile = new TeacherDetail((GroupMember) serializable);

            followManager = ServiceLocator.getSessionStore();

            titles[0] = getString(R.string.servicer_profile_title_homepage);
            titles[1] = getString(R.string.notes);
            return true;
        }
        return false;
    }

    @Override
    protected void initViews() {
        // On the user's own profile, resource id 0 is passed for the right nav image, so the block
        // and alias menu is not offered there.
        if (profile.getId() == ServiceLocator.getHttpClient().getUserId()) {
            getMNavBar().setRightImageResource(0);
        }
        ImageView imvBlur = findViewById(R.id.imvBlur);
        imvBlur.setImageDrawable(DrawableUtils.getDrawable(this, R.drawable.profile_header_bg));

        showProfile(profile);
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(R.color.main_yellow));
        // The pager serves the prebuilt fragments by index; getCount comes from titles, so both
        // arrays must stay the same length.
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
        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is captured before the request, and the success branch flips the local
                // mark from this captured value, not from the callback's follow argument. Example:
                // followed is false, so it sends a follow request, marks the id followed, shows
                // the success toast and raises the follower count by one.
                final boolean followed = followManager.isFollowed(profile.getId());
                LoadingDialog.show(CustomerProfileActivity.this, true);
                followManager.sendFollowRequest(!followed, profile.getId(), new FollowManager
                        .FollowCallback() {
                    @Override
                    public void onFollowSuccess(long tutorId, boolean follow) {
                        LoadingDialog.dismiss(CustomerProfileActivity.this);

                        if (followed) {
                            followManager.unmarkFollowed(profile.getId());
                        } else {
                            followManager.markFollowed(profile.getId());
                        }

                        updateFollowButton();

                        if (!followed) {
                            ToastUtil.showLongToast(getString(R.string.servicer_follow_success));
                            EventReporter.reportEvent(CustomerProfileActivity.this, "customer_profile", "点击“粉丝”");
                            if (profile.isFans()) {
                                EventReporter.reportEvent(CustomerProfileActivity.this, "customer_profile", "互相关注按钮点击");
                            }

                            // The follower count is changed locally on the shared profile object
                            // and is not fetched again from the server.
                            profile.increaseFollowers();
                            favouriteView.setText(Integer.toString(profile.getFollowers()));
                        } else {
                            ToastUtil.showToast(getString(R.string.servicer_unfollow_success));
                            EventReporter.reportEvent(CustomerProfileActivity.this, "customer_profile", "点击取消粉丝");
                            profile.decreaseFollowers();
                            favouriteView.setText(Integer.toString(profile.getFollowers()));
                        }
                    }

                    @Override
                    public void onFollowFailed(long tutorId, boolean follow, String errMsg) {
                        LoadingDialog.dismiss(CustomerProfileActivity.this);
                        ToastUtil.showToast(errMsg);
                    }
                });
            }
        });

        if (BaseApplication.isServicerApp()) {
            momentTipView.setText(getString(R.string.follow_student_moment_tip));
        } else {
            momentTipView.setText(getString(R.string.follow_classmate_moment_tip));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 102 is the alias screen started from the action sheet; its "remark" extra is
        // applied to the profile and the name view. Code 103 is the block screen used in the
        // servicer app; RESULT_OK there marks the user as blacklisted.
        if (102 == requestCode && Activity.RESULT_OK == resultCode) {
            if (data != null && data.hasExtra("remark")) {
                String remark = data.getStringExtra("remark");
                profile.setRemark(remark);
                nicknameView.setText(profile.getRemarkName());
            }
        } else if (Activity.RESULT_OK == resultCode && 103 == requestCode) {
            EventReporter.reportEvent(this, "customer_profile", "拉黑成功");
            profile.setBlacklisted(true);
        }
    }

    /**
     * Handles clicks from the views wired in registerListeners. The share icon opens the same menu
     * as the nav bar's right button, and tapping the moment guide hides it for good in this
     * screen.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.ivMessage == id) {
            Logger.info("customer_profile：发消息");
            EventReporter.reportEvent(this, "customer_profile", "发消息");
            ChatActivity.startChatWithMember(this, profile);
        } else if (R.id.vgFollowers == id) {
            FollowersActivity.start(this, profile.getFollowers(), profile);
        } else if (R.id.pvAvatar == id) {
            EventReporter.reportEvent(this, "customer_profile", "点击头像");
            ServicerPhotoActivity.start(this, new GroupMember(profile));
        } else if (R.id.imvShare == id) {
            onNavBarRightViewClick();
        } else if (R.id.vgMomentGuide == id) {
            momentGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * loadProfile reads profile.getId(), so it is skipped once the activity is finishing, for
     * example after a failed setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("customer_profile：页面进入");
        EventReporter.reportEvent(this, "customer_profile", "页面进入");
        if (!isFinishing()) {
            loadProfile();
        }
    }

    /**
     * The block or unblock label is chosen when the sheet opens, and the chosen item is matched
     * against that string. The blacklist flag is read again on selection to pick the branch.
     */
    @Override
    protected void onNavBarRightViewClick() {
        ArrayList<String> actions = new ArrayList<>();
        final String action;
        if (profile.isBlacklisted()) {
            action = getString(R.string.unblock);
        } else {
            action = getString(R.string.block);
        }
        actions.add(getString(R.string.set_alias));
        actions.add(action);
        XCActionSheet.show(this, actions, new XCActionSheet.ItemListener() {
            @Override
            public void onItemSelected(String item) {
                if (item.equals(action)) {
                    // Unblocking calls the API directly and clears the local flag only when it
                    // succeeds.
                    if (profile.isBlacklisted()) {
                        BlacklistApi.removeFromBlacklist(CustomerProfileActivity
                                .this, profile.getId(), new HttpTask
                                .HttpTaskCallback() {
                            @Override
                            public void onTaskFinish(HttpTask task) {
                                LoadingDialog.dismiss(CustomerProfileActivity.this);
                                if (task.result.success) {
                                    ToastUtil.showLongToast(getString(R.string.unblock_success));
                                    EventReporter.reportEvent(CustomerProfileActivity.this,
                                            "customer_profile", "取消拉黑成功");
                                    profile.setBlacklisted(false);
                                } else {
                                    ToastUtil.showToast(task.result.getErrorMessage());
                                }
                            }
                        });
                    } else {
                        // In the servicer app, blocking goes through SetBlackActivity with request
                        // code 103, and onActivityResult then sets the flag. Otherwise
                        // confirmBlock is called with an empty string and the flag is set in its
                        // callback.
                        if (BaseApplication.isServicerApp()) {
                            SetBlackActivity.start(CustomerProfileActivity.this, profile, 103);
                        } else {
                            BlacklistApi.confirmBlock(CustomerProfileActivity
                                            .this, profile,
                                    "", new HttpTask.HttpTaskCallback()
                                    {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            LoadingDialog.dismiss(CustomerProfileActivity.this);
                                            if (task.result.success) {
                                                ToastUtil.showLongToast(getString(R.string
                                                        .block_success));
                                                EventReporter.reportEvent
                                                        (CustomerProfileActivity.this,
                                                        "customer_profile", "拉黑成功");
                                                profile.setBlacklisted(true);
                                            } else {
                                                ToastUtil.showToast(task.result.getErrorMessage());
                                            }
                                        }
                                    });
                        }
                    }
                } else if (item.equals(getString(R.string.set_alias))) {
                    RemarkUserActivity.start(CustomerProfileActivity.this, profile, 102);
                }
            }
        });
    }

    @Override
    protected void registerListeners() {
        messageView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        momentGuideView.setOnClickListener(this);
        findViewById(R.id.vgFollowers).setOnClickListener(this);
        // An indicator tap outside the adapter's count is ignored, so no invalid page is selected.
        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Opening the notes tab (position 1) clears the indicator's red dot by passing -1.
                if (position == 1) {
                    indicator.setRedPointPosition(-1);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The back arrow and the share icon are shown only while the sticky header's top part is
        // visible.
        stickyNavLayout.setOnTopVisibilityChangedListener(new StickyNavLayout.OnTopVisibilityChangedListener() {

            @Override
            public void onTopVisibilityChanged(boolean visible) {
                getMNavBar().setBackViewVisible(visible);
                if (visible) {
                    shareView.setVisibility(View.VISIBLE);
                } else {
                    shareView.setVisibility(View.GONE);
                }
            }
        });
    }
}
