/*
 * Renders the home screen for a service-provider account: profile header, online and audit status,
 * a grid of function entries with counts, a grid of discovery entries, and up to three
 * advertisement slots. initData fetches the account manager and servicer profile and creates two
 * one-item list requests, for the nearest live cast and the nearest reservation. initViews builds
 * both adapters over shared item lists and calls bindServicer. bindServicer rebuilds those lists
 * from the profile each time it runs. Listener callbacks drive later updates: account changes
 * rebind the profile, list data changes re-stamp today's time on two grid items, and bus events
 * refresh the status area.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.account.AccountManager;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.account.RecordReviewStatus;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.account.VerifyState;
import cn.obvalia.talk.broadcast.RoomInfoList;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.ServicerStatusManager;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.net.ShareRoute;
import cn.obvalia.talk.schedule.ScheduleListRequest;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.receiver.PushReceiver;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.MyCreatedCourseActivity;
import cn.obvalia.talk.ui.directbroadcasting.TeacherDirectBroadcastingActivity;
import cn.obvalia.talk.ui.favourite.FollowersActivity;
import cn.obvalia.talk.ui.favourite.FollowingsActivity;
import cn.obvalia.talk.ui.group.MyGroupsActivity;
import cn.obvalia.talk.ui.my.account.AccountInfoActivity;
import cn.obvalia.talk.ui.my.order.OrdersActivity;
import cn.obvalia.talk.ui.my.order.kt.ServicerOrderActivity;
import cn.obvalia.talk.ui.podcast.MyPodcastActivity;
import cn.obvalia.talk.ui.rating.RatingDetailForTeacherActivity;
import cn.obvalia.talk.ui.search.SearchCombineActivity;
import cn.obvalia.talk.ui.target.OtherTargetListActivity;
import cn.obvalia.talk.ui.utils.AppUpdateManager;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.AdvertApi;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.StatusView;

import com.alvevel.reading.task.ui.ReadTaskActivity;

import java.util.ArrayList;

public class ServicerHomePageActivity extends BaseActivity
        implements View.OnClickListener, AccountManager.OnAvatarChangeListener,
        AccountSummary.AccountListener {

    /**
     * Both grids share one adapter class; each adapter is built over its own item list, which
     * bindServicer clears and refills.
     */
    private GridView functionGrid;
    private GridView discoveryGrid;
    private ShareSheet shareSheet;
    private ServicerProfile servicer;
    private AccountManager accountManager;
    private TextView followersText;
    private View palFishTeacherView;
    private TextView tutoringStatusButton;
    private TextView auditStatusText;
    private TextView nicknameText;
    private TextView ratingText;
    private TextView ratingInfoText;
    private TextView serviceTimeText;
    private TextView statusText;
    private PictureView avatarView;
    private PictureView medalView;
    private StatusView statusView;
    private TextView titleText;
    private View searchView;
    private ImageView rightAdvertiseView;
    private ImageView middleAdvertiseView;
    private ImageView leftAdvertiseView;
    private View advertiseDivider;
    private View advertiseContainer;
    private TextView faqView;

    /**
     * One-item request for the nearest live cast; its first item supplies the time shown on the
     * live-broadcast entry.
     */
    private RoomInfoList liveCastList;
    /**
     * One-item request for the nearest reservation; its first item supplies the time shown on the
     * reservation entry.
     */
    private ScheduleListRequest reserveList;

    private FunctionAdapter functionAdapter;
    private FunctionAdapter discoveryAdapter;
    /**
     * Stays null unless the profile allows live casting, so refreshDirectBroadcast becomes a no-op
     * for other accounts.
     */
    private FunctionAdapter.FunctionItem directBroadcastItem;
    /**
     * Held separately so refreshReserveTime can update its time without searching functionItems.
     */
    private FunctionAdapter.FunctionItem reserveItem;

    /**
     * Owned by this activity and handed to the adapters; bindServicer clears and refills them
     * rather than replacing the lists.
     */
    private ArrayList<FunctionAdapter.FunctionItem> functionItems
            = new ArrayList<>();
    private ArrayList<FunctionAdapter.FunctionItem> discoveryItems
            = new ArrayList<>();

    /**
     * Fills the header and rebuilds both grids from the profile; a null profile leaves every view
     * unchanged. It runs from initViews and again on each account change, so it must rebuild from
     * scratch rather than append.
     */
    private void bindServicer(ServicerProfile servicer) {
        if (servicer != null) {
            avatarView.setData(servicer.getAvatarImage());
            nicknameText.setText(servicer.getName());

            // A positive score is printed as a double, e.g. 4.8 becomes "4.8"; zero or a negative
            // score shows "--".
            if (servicer.getScore() > 0) {
                ratingText.setText(Double.toString(servicer.getScore()));
            } else {
                ratingText.setText("--");
            }
            ratingInfoText.setText(getString(R.string.servicer_profile_format_rating_info,
                    servicer.getCount()));

            followersText.setText("" + servicer.getWaitingCount());
            serviceTimeText.setText(servicer.getDurationHours());
            if (servicer.hasLevel()) {
                medalView.setVisibility(View.VISIBLE);
                medalView.setData(servicer.getLevelImage());
            } else {
                medalView.setVisibility(View.GONE);
            }

            if (servicer.isOfficial()) {
                palFishTeacherView.setVisibility(View.VISIBLE);
            } else {
                palFishTeacherView.setVisibility(View.GONE);
            }
            bindCertification(servicer);

            // Done inside bindServicer so the status area is refreshed each time the profile is
            // rebound.
            refreshOnlineStatus();

            functionItems.clear();
            discoveryItems.clear();
            // Reset before rebuilding so a later list callback can't stamp a time on an item that
            // is no longer in the grid.
            directBroadcastItem = null;
            reserveItem = null;

            functionItems.add(new FunctionAdapter.FunctionItem(getString(R.string.my_moments_2),
                    servicer.getLiveCount(), R.mipmap.icon_podcast, true,
                    MyPodcastActivity.class));

            reserveItem = new FunctionAdapter.FunctionItem(getString(R.string.my_reserve_title),
                    servicer.getReservedCount(),
                    R.mipmap.reserve_time, true, AppointmentActivity.class);
            // The time is set before the item is added, using whatever reserveList already holds;
            // later list changes update it again through its observer.
            refreshReserveTime();
            functionItems.add(reserveItem);
            functionItems.add(new FunctionAdapter.FunctionItem(getString(R.string.my_course_item),
                    servicer.getCurriculumCount(), R.mipmap.new_course, true,
                    MyCreatedCourseActivity.class));
            // The live-broadcast entry exists only when the profile allows live casting; otherwise
            // directBroadcastItem stays null.
            if (servicer.isCanLive()) {
                directBroadcastItem = new FunctionAdapter.FunctionItem(getString(R.string.my_direct_broadcasting_title2),
                        servicer.getLiveCastCount(),
                        R.mipmap.icon_my_direct_broadcasting, true, TeacherDirectBroadcastingActivity.class);
                refreshDirectBroadcast();
                functionItems.add(directBroadcastItem);
            }
            functionItems.add(new FunctionAdapter.FunctionItem(getString(R.string.order_lesson_record),
                    this.servicer.getUndealCount(),
                    R.drawable.lesson_record, true, ServicerOrderActivity.class));
            functionItems.add(new FunctionAdapter.FunctionItem(getString(R.string.my_groups_item),
                    servicer.getGroupCount(), R.mipmap.icon_my_groups, true,
                    MyGroupsActivity.class));
            functionItems.add(new FunctionAdapter.FunctionItem(getString(R.string.my_favourite_title2),
                    servicer.getFollowingCount(), R.drawable.favorite, true,
                    FollowingsActivity.class));

            // Any pronunciation-test state other than DoNotShow adds the entry, so it appears in
            // every other review state.
            if (servicer.getPronounceTestState() != RecordReviewStatus.DoNotShow) {
                functionItems.add(new FunctionAdapter.FunctionItem(
                        getString(R.string.pron_test), 0, R.drawable.pron_test, true,
                        ReadTaskActivity.class));
            }

            // The function grid is pushed before the discovery list is built; the discovery grid
            // gets its items on the later setItems call.
            functionAdapter.setItems(functionItems);

            if (servicer.isShowPictureBook()) {
                // Discovery entries all carry a count of 0 and pass false where function entries
                // pass true.
                discoveryItems.add(new FunctionAdapter.FunctionItem(
                        getString(R.string.read_picture_book), 0, R.drawable.icon_read,
                        false, ReadTaskActivity.class));
            }

            if (servicer.isShowTarget()) {
                discoveryItems.add(new FunctionAdapter.FunctionItem(
                        getString(R.string.function_item_target), 0, R.drawable.icon_student_target,
                        false, OtherTargetListActivity.class));
            }

            discoveryItems.add(new FunctionAdapter.FunctionItem(
                    getString(R.string.my_ranking_list), 0, R.drawable.icon_rank_list,
                    false, WebViewActivity.class));

            discoveryItems.add(new FunctionAdapter.FunctionItem(
                    getString(R.string.teacher_school), 0, R.drawable.teacher_school,
                    false, TeacherSchoolActivity.class));

            // Only accounts whose audit passed get a fifth-slot entry, and the text depends on
            // whether the account is official; other audit states get neither.
            if (servicer.getPrivilege() == AuditStatus.kAuditThrough) {
                if (servicer.isOfficial()) {
                    discoveryItems.add(new FunctionAdapter.FunctionItem(
                            getString(R.string.official_teacher_faq), 0, R.drawable.official_teacher,
                            false, WebViewActivity.class));
                } else {
                    discoveryItems.add(new FunctionAdapter.FunctionItem(
                            getString(R.string.official_teacher), 0, R.drawable.official_teacher,
                            false, WebViewActivity.class));
                }
            }

            discoveryItems.add(new FunctionAdapter.FunctionItem(getString(R.string.download_customer_app), 0,
                    R.drawable.download, false, WebViewActivity.class));

            discoveryAdapter.setItems(discoveryItems);
        }
    }

    /**
     * Hides the title line when the profile has no title; verifying and failed states show a
     * dimmed placeholder, and any other verify state shows the title text in white.
     */
    private void bindCertification(ServicerProfile servicer) {
        ServicerProfile.UserTitle title = servicer.getUserTitle();

        if (title == null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            if (title.getVerifyState() == VerifyState.kVerifying) {
                titleText.setTextColor(getResources().getColor(R.color.white_60));
                titleText.setText(getString(R.string.servicer_profile_title_not_carried));
            } else if (title.getVerifyState() == VerifyState.kVerifyFailed) {
                titleText.setTextColor(getResources().getColor(R.color.white_60));
                titleText.setText(getString(R.string.servicer_profile_title_not_passed));
            } else {
                titleText.setTextColor(getResources().getColor(R.color.white));
                titleText.setText(title.getTitle());
            }
        }
    }

    /**
     * Shows the nearest live cast's begin time on its grid entry only if it falls on today's date;
     * an empty list or another day clears the time to 0. The begin time is treated as seconds and
     * scaled to milliseconds for the comparison, e.g. 90 becomes 90000 ms.
     */
    private void refreshDirectBroadcast() {
        if (directBroadcastItem != null) {
            if (liveCastList.getCount() > 0) {
                long liveTime = liveCastList.getItem(0).getBeginTime();
                if (DateUtils.isSameDay(System.currentTimeMillis(), 1000 * liveTime)) {
                    directBroadcastItem.setTime(liveTime);
                    // Returning early keeps the fall-through line below from overwriting the time
                    // just set.
                    functionAdapter.notifyDataSetChanged();
                    return;
                }
            }
            directBroadcastItem.setTime(0);
            functionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rule as refreshDirectBroadcast, applied to the nearest reservation and its entry: a
     * same-day time is kept, otherwise 0. Both the list count and the item reference are checked,
     * since either may be empty or null when this runs.
     */
    private void refreshReserveTime() {
        if (reserveItem != null) {
            if (reserveList.getCount() > 0) {
                long reserveTime = reserveList.getItem(0).getTime();
                if (DateUtils.isSameDay(System.currentTimeMillis(), 1000 * reserveTime)) {
                    reserveItem.setTime(reserveTime);
                    functionAdapter.notifyDataSetChanged();
                    return;
                }
            }
            reserveItem.setTime(0);
            functionAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Sets the status dot and label, then picks which of the tutoring button and the audit text is
     * visible from the audit state. A profile reporting online while the push connection is down
     * is shown as offline with a connecting label, so the dot reflects actual reachability.
     */
    private void refreshOnlineStatus() {
        if (servicer.getLevelInfo() == ServicerStatus.kOnline
                && !PushReceiver.isConnected()) {
            statusView.setData(ServicerStatus.kOffline);
            statusText.setText(getString(R.string.notification_status_connecting));
        } else {
            statusView.setData(servicer.getLevelInfo());
            if (servicer.getLevelInfo() == ServicerStatus.kOffline) {
                statusText.setText(getString(R.string.notification_status_offline));
            } else {
                statusText.setText(getString(R.string.notification_status_online));
            }
        }

        // Exactly one of tutoringStatusButton and auditStatusText ends up visible in each of the
        // four branches.
        if (servicer.getPrivilege() == AuditStatus.kAuditThrough) {
            tutoringStatusButton.setVisibility(View.VISIBLE);
            auditStatusText.setVisibility(View.GONE);
            // The button offers the opposite of the current state: while offline it invites
            // starting, while online it invites stopping.
            if (ServiceLocator.getServicerStatus().isOffline()) {
                tutoringStatusButton.setBackgroundResource(R.drawable
                        .shape_servicer_status_bg_green);
                tutoringStatusButton.setTextColor(getResources().getColor(R.color.white));
                tutoringStatusButton.setText(getString(R.string.start_tutoring));
            } else {
                tutoringStatusButton.setBackgroundResource(R.drawable
                        .shape_servicer_status_bg_white);
                tutoringStatusButton.setTextColor(getResources().getColor(R.color.main_yellow));
                tutoringStatusButton.setText(getString(R.string.stop_tutoring));
            }
        } else if (servicer.getPrivilege() == AuditStatus.kDataImperfect) {
            tutoringStatusButton.setVisibility(View.VISIBLE);
            auditStatusText.setVisibility(View.GONE);
            tutoringStatusButton.setBackgroundResource(R.drawable
                    .shape_servicer_status_bg_white);
            tutoringStatusButton.setTextColor(getResources().getColor(R.color.main_yellow));
            tutoringStatusButton.setText(getString(R.string.no_sign_or_audio_prompt_title));
        } else if (servicer.getPrivilege() == AuditStatus.kAuditDidNotCarried) {
            tutoringStatusButton.setVisibility(View.GONE);
            auditStatusText.setVisibility(View.VISIBLE);
            auditStatusText.setTextColor(getResources().getColor(R.color.white));
            auditStatusText.setText(getString(R.string.servicer_profile_audit_not_carried));
        } else {
            tutoringStatusButton.setVisibility(View.GONE);
            auditStatusText.setVisibility(View.VISIBLE);
            auditStatusText.setTextColor(getResources().getColor(R.color.main_blue));
            auditStatusText.setText(getString(R.string.servicer_profile_audit_not_passed2));
        }
    }

    /**
     * Only an audit-passed account flips its availability, passing the negation of the current
     * offline flag to the status manager; every other audit state is sent to the account info
     * screen instead. The event label is chosen from the state before the flip.
     */
    private void toggleTutoring() {
        if (servicer.getPrivilege() == AuditStatus.kAuditThrough) {
            boolean isOffline = ServiceLocator.getServicerStatus().isOffline();
            ServiceLocator.getServicerStatus().setStatusFromFlag(!isOffline);
            if (isOffline) {
                EventReporter.reportEvent(this, "teacher_homepage", "点击开始接单");
            } else {
                EventReporter.reportEvent(this, "teacher_homepage", "点击停止接单");
            }
        } else {
            //审核没通过，或者资料不全
            EventReporter.reportEvent(this, "teacher_homepage", "点击_完善信息");
            AccountInfoActivity.start(this);
        }
    }

    /**
     * Requests the advertisement list and fills the three slots in order, left, middle, right,
     * from the first three routes; routes beyond the third are ignored. With one route only the
     * left slot is set, with two the left and middle. An error or an empty or null list hides the
     * container and its divider.
     */
    private void loadAdvertises() {
        AdvertApi.getAdvertList(new AdvertApi.AdvertListCallback() {
            @Override
            public void onError(String message) {
                advertiseContainer.setVisibility(View.GONE);
                advertiseDivider.setVisibility(View.GONE);
            }

            @Override
            public void onList(final ArrayList<ShareRoute> routes) {
                // A slot not reached keeps whatever image and click handler it had before, since
                // nothing here clears it.
                if (routes != null && routes.size() > 0) {
                    advertiseContainer.setVisibility(View.VISIBLE);
                    advertiseDivider.setVisibility(View.VISIBLE);

                    ServiceLocator.getPushService().display(routes.get(0).getUrl(), leftAdvertiseView);

                    leftAdvertiseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventReporter.reportEvent(ServicerHomePageActivity.this, "teacher_homepage", "点击运营位1");
                            // Each handler captures the final routes list and reads its index only
                            // when tapped.
                            Router.getInstance().open(ServicerHomePageActivity.this, routes.get(0).getRoute());
                        }
                    });

                    if (routes.size() != 1) {
                        ServiceLocator.getPushService().display(routes.get(1).getUrl(), middleAdvertiseView);
                        middleAdvertiseView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventReporter.reportEvent(ServicerHomePageActivity.this, "teacher_homepage", "点击运营位2");
                                Router.getInstance().open(ServicerHomePageActivity.this, routes.get(1).getRoute());
                            }
                        });

                        if (routes.size() != 2) {
                            ServiceLocator.getPushService().display(routes.get(2).getUrl(), rightAdvertiseView);
                            rightAdvertiseView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EventReporter.reportEvent(ServicerHomePageActivity.this, "teacher_homepage", "点击运营位3");
                                    Router.getInstance().open(ServicerHomePageActivity.this, routes.get(2).getRoute());
                                }
                            });
                        }
                    }
                } else {
                    advertiseContainer.setVisibility(View.GONE);
                    advertiseDivider.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Once the profile has both a sign and an audio URL, any open dialog from this activity is
     * dismissed. Otherwise the prompt is shown at most once per install: the preference is written
     * before the dialog opens, and nothing in this class resets it.
     */
    private void showCompleteInfoTip() {
        if (!TextUtils.isEmpty(accountManager.getSign()) &&
                !TextUtils.isEmpty(accountManager.getAudioUrl())) {
            SDAlertDlg.dismissExisting(this);
        } else {
            if (!ServiceLocator.getPrefs().getBoolean("show_complete_info_tip", false)) {
                SharedPreferences.Editor editor = ServiceLocator.getPrefs().edit();
                editor.putBoolean("show_complete_info_tip", true);
                editor.apply();

                SDAlertDlg dlg = SDAlertDlg.showWithTitle(getString(R.string.no_sign_or_audio_prompt_title),
                        getString(R.string.no_sign_or_audio_prompt), this,
                        new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    AccountInfoActivity.start(ServicerHomePageActivity.this);
                                }
                            }
                        });
                // Cancel is hidden, so the confirm button is the only button; confirming opens the
                // account info screen.
                dlg.setConfirmText(getString(R.string.no_sign_or_audio_prompt_confirm))
                        .setCancelText(getString(R.string.no_sign_or_audio_prompt_cancel))
                        .setConfirmColor(R.color.main_green)
                        .setCancelVisible(false);
            }
        }
    }

    /**
     * Avatar changes recheck the complete-info prompt, so a dialog still open is dismissed once
     * sign and audio are both present.
     */
    @Override
    public void onAvatarChanged() {
        showCompleteInfoTip();
    }

    /**
     * Adapter null checks cover a callback arriving before initViews has created them;
     * bindServicer then rebuilds both item lists from the updated profile.
     */
    @Override
    public void onAccountChanged() {
        if (discoveryAdapter != null) {
            discoveryAdapter.notifyDataSetChanged();
        }
        if (functionAdapter != null) {
            functionAdapter.notifyDataSetChanged();
        }
        AppUpdateManager.getInstance().updateGuideLineFlag();

        bindServicer(servicer);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_servicer_homepage;
    }

    @Override
    protected void getViews() {
        // Created here alongside the view lookups; it isn't used again in this class.
        shareSheet = new ShareSheet(this);

        palFishTeacherView = findViewById(R.id.vgPalFishTeacher);
        tutoringStatusButton = findViewById(R.id.tvSetStatus);
        auditStatusText = findViewById(R.id.tvStatus);
        avatarView = findViewById(R.id.pvAvatar);
        statusView = findViewById(R.id.vStatus);
        nicknameText = findViewById(R.id.tvNickname);
        statusText = findViewById(R.id.textStatus);
        ratingInfoText = findViewById(R.id.tvRatingInfo);
        ratingText = findViewById(R.id.tvRating);
        followersText = findViewById(R.id.tvFollowers);
        serviceTimeText = findViewById(R.id.tvServiceTime);
        medalView = findViewById(R.id.imvMedal);

        functionGrid = findViewById(R.id.gvFunctionEnter);
        discoveryGrid = findViewById(R.id.gvDiscoveryEnter);

        titleText = findViewById(R.id.tvTitle);
        searchView = findViewById(R.id.vgSearch);

        faqView = findViewById(R.id.tvFAQ);
        advertiseDivider = findViewById(R.id.vgAdvertiseDivider);
        advertiseContainer = findViewById(R.id.vgAdvertise);
        rightAdvertiseView = findViewById(R.id.imvRightAdvertise);
        middleAdvertiseView = findViewById(R.id.imvMiddleAdvertise);
        leftAdvertiseView = findViewById(R.id.imvLeftAdvertise);
    }

    /**
     * Returns false when either the account manager or the servicer profile is missing, before any
     * list request is created; later code that touches liveCastList or reserveList relies on this
     * having returned true.
     */
    @Override
    protected boolean initData() {
        accountManager = ServiceLocator.getHttpClient();
        servicer = ServiceLocator.getServicerAccount();

        if (accountManager == null || servicer == null) {
            return false;
        }

        // A page size of 1 means only the nearest live cast is fetched, which is all
        // refreshDirectBroadcast reads.
        liveCastList = new RoomInfoList("/ugc/livecast/get/near/list", 1);
        // Scopes the live-cast list to the signed-in user's own rooms.
        liveCastList.setOwner(ServiceLocator.getHttpClient().getUserId());

        reserveList = new ScheduleListRequest("/reserve/detail/near");
        // Limits the reservation list to one item, matching the single item refreshReserveTime
        // reads.
        reserveList.setLimit(1);

        return true;
    }

    @Override
    protected void initViews() {
        ((ImageView) findViewById(R.id.imvBlur))
                .setImageDrawable(DrawableUtils.getDrawable(this, R.drawable.profile_header_bg));

        // Both adapters receive the same servicer profile alongside their own item list.
        functionAdapter = new FunctionAdapter(this, functionItems, servicer);
        discoveryAdapter = new FunctionAdapter(this, discoveryItems, servicer);

        functionGrid.setAdapter(functionAdapter);
        discoveryGrid.setAdapter(discoveryAdapter);

        // Binding runs before the list requests are refreshed in onResume, so the two time entries
        // start at 0 until their observers fire.
        bindServicer(servicer);
        loadAdvertises();

        showCompleteInfoTip();
    }

    /**
     * Dispatches by view ID to the screens reachable from the header and the status button; grid
     * taps are not routed here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tvSetStatus == id) {
            toggleTutoring();
        } else if (R.id.vgServiceTime == id) {
            OrdersActivity.start(this);
        } else if (R.id.vgRating == id) {
            RatingDetailForTeacherActivity.start(this, servicer.getSepScores(), null);
        } else if (R.id.vgFollowers == id) {
            // With a waiting count of 0 the tap does nothing, so no event is reported and no
            // screen opens.
            if (servicer.getWaitingCount() > 0) {
                EventReporter.reportEvent(this, "teacher_homepage", "点击粉丝");
                FollowersActivity.start(this, servicer.getWaitingCount());
            }
        } else if (R.id.pvAvatar == id) {
            ServicerPhotoActivity.start(this, new GroupMember(servicer), "teacher_photos", "点击进入", 0);
        } else if (R.id.imvMedal == id) {
            EventReporter.reportEvent(this, "teacher_homepage", "点击老师标识");
            // Fills the badge URL template with five values in order: avatar, level, name, a logo
            // URL for that level, and a "zh" or "en" language code.
            WebViewActivity.open(this, String.format(WebUrlType.kKnowBadge.getUrl(),
                    servicer.getAvatar(), servicer.getLevel(), servicer.getName(),
                    ServiceLocator.getTaskService().getGovLogoUrl(1, servicer.getLevel()),
                    DisplayUtils.isChinese() ? "zh" : "en"));
        } else if (R.id.vgSearch == id) {
            EventReporter.reportEvent(this, "teacher_homepage", "点击搜索");
            SearchCombineActivity.start(this);
        } else if (R.id.tvFAQ == id) {
            EventReporter.reportEvent(this, "teacher_homepage", "点击FAQ");
            WebViewActivity.open(this, getString(R.string.my_activity_use_standard),
                    getString(R.string.my_activity_use_standard_url),
                    (ShareBanner) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Refresh only if the activity isn't already finishing after the base setup in
        // super.onCreate.
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            servicer.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null checks cover the case where initData bailed out before these fields were assigned
        // and no listener was added.
        if (accountManager != null) {
            accountManager.removeAvatarChangeListener(this);
        }
        if (servicer != null) {
            servicer.removeListener(this);
        }
    }

    /**
     * Both a servicer status change and a push connection change re-run refreshOnlineStatus, since
     * the displayed state depends on both.
     */
    @Override
    public void onEventMainThread(EnumHolder holder) {
        super.onEventMainThread(holder);

        if (ServicerStatusManager.StatusEvent.kStatusUpdateEvent == holder.getEnumValue()
                || PushReceiver.PushStateEvent.kPushConnectStateChange == holder.getEnumValue()) {
            refreshOnlineStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the profile on each return to the screen; the update comes back through
        // onAccountChanged, which rebinds the page.
        servicer.refresh();

        // Guest sessions skip both list requests, so the reservation and live-cast times stay at
        // 0.
        if (!ServiceLocator.getHttpClient().isGuest()) {
            liveCastList.refresh();
            reserveList.refresh();
        }
    }

    /**
     * Registers click targets, the profile and avatar listeners removed again in onDestroy, and
     * the list observers.
     */
    @Override
    protected void registerListeners() {
        tutoringStatusButton.setOnClickListener(this);
        servicer.addListener(this);
        accountManager.addAvatarChangeListener(this);

        searchView.setOnClickListener(this);
        faqView.setOnClickListener(this);

        findViewById(R.id.vgServiceTime).setOnClickListener(this);
        findViewById(R.id.vgRating).setOnClickListener(this);
        findViewById(R.id.vgFollowers).setOnClickListener(this);
        avatarView.setOnClickListener(this);
        medalView.setOnClickListener(this);

        // Observers connect each list request to its grid entry: when a refresh delivers data, the
        // same-day time is recomputed and the grid redrawn.
        liveCastList.addObserver(new DataSource.Observer() {
            @Override
            public void onDataChanged() {
                refreshDirectBroadcast();
            }
        });

        reserveList.addObserver(new DataSource.Observer() {
            @Override
            public void onDataChanged() {
                refreshReserveTime();
            }
        });
    }
}
