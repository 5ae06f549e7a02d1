/*
 * Shows one live-broadcast room and lets the user enrol, buy or watch playback, comment, share,
 * and, for the owner, edit or delete the room. The activity starts from either a passed RoomInfo
 * or a bare room id. initData reads the intent, getViews binds the views and builds the two tab
 * fragments, and initViews draws whatever room data is already there. onCreate then calls
 * loadDetail, which fetches the room, parses the enrol state, enroller ids and user map, and
 * repaints everything through refreshPage. broadcastingInfo and enrollState are shared by the
 * network, purchase and click callbacks, and the join bar's label and click action both depend on
 * them. Comment input goes through CommentView, and the resulting adds and deletes are pushed into
 * the detail fragment in slot 0.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.account.AccountManager;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.DirectBroadcastingRoomManager;
import cn.obvalia.talk.broadcast.LessonItem;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.playback.PlaybackService;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.BuyDirectBroadcastingDialog;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AudioUploadApi;
import cn.obvalia.talk.ui.utils.api.CommentHelper;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.CommentView;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectBroadcastingDetailActivity extends BaseActivity
        implements View.OnClickListener, DataSource.Observer, PlaybackService.PayCallback,
        LivecastApi.BuyCallback, CommentView.CommentViewListener {

    private ViewPagerFixed viewPager;

    private SimpleViewPagerIndicator indicator;

    private View indicatorDivider;

    /**
     * Two tab titles, filled in initData, with the detail title first and the schedule title
     * second; the fragments array takes its initial length from this array.
     */
    private String[] titles = new String[2];

    /**
     * Slot 0 holds the detail fragment and slot 1 the schedule fragment. updateTabs may replace
     * this array with a one-element array, after which index 1 no longer exists.
     */
    private android.support.v4.app.Fragment[] fragments = new android.support.v4.app.Fragment[titles.length];

    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;

    private CommentView commentView;

    private QueryListView commentList;

    /**
     * Posts the comment-list selection in onDataChanged so that it runs after the current
     * data-change callback has returned.
     */
    private Handler handler = new Handler();

    /**
     * Comes from the "hide" extra. When true it hides the join bar in updateJoinButton, but the
     * playback branch there is checked first, so playback rooms still show the bar.
     */
    private boolean hideJoinRoom = false;

    /**
     * Set once a reply is added and cleared by the next onDataChanged, so only the first data
     * change after posting scrolls the list.
     */
    private boolean pendingScrollToComments = false;

    /**
     * Comes from the "enroll" field of the response, and optInt gives 0 when the field is missing.
     * 1 means enrolled and 0 means not enrolled; any other value leaves the join text unchanged.
     * It is also set to 1 locally after a successful enrol or payment.
     */
    private int enrollState;

    /**
     * Passed along with enrollOrBuy and payPlayback. It is 0 when the room was opened without a
     * "refer_id" extra.
     */
    private long referId;

    /**
     * Carries out playback payments, whose results come back through this activity's onPaySuccess
     * and onPayFailed.
     */
    private PlaybackService enrollManager;

    private AccountManager selfAccount;

    /**
     * Used to fetch the room while broadcastingInfo is null. It is 0 when the intent has no
     * "room_id".
     */
    private long roomId;

    /**
     * Null when the activity was started by id, until the first successful loadDetail.
     * refreshPage, refreshViews and updateJoinButton return early in that case.
     */
    private RoomInfo broadcastingInfo;

    private FrameLayout joinRoomLayout;
    private TextView joinRoomText;
    private TextView promptText;
    private TextView startTimeText;
    private TextView startTimeText2;

    private TextView titleText;
    private ImageView prefaceImage;
    private TextView durationText;
    private TextView priceText;
    private TextView enrolledText;
    private View startTimeLayout;
    private ImageView playbackImage;

    /**
     * The lesson to open once a purchase succeeds. watchPlayback sets it before the buy flow
     * starts, and onPaySuccess reads it.
     */
    private long pendingPlaybackId;

    private Button shareButton;

    /**
     * Keeps the page-enter event to one report per activity instance, even though loadDetail runs
     * again after an edit returns.
     */
    private boolean pageEntered = false;

    /**
     * The extra keys must match those read in initData. No RoomInfo is passed, so the header stays
     * empty until loadDetail fills broadcastingInfo.
     */
    public static void startByRoomId(Context context, long roomId, long referId) {
        Intent intent = new Intent(context, DirectBroadcastingDetailActivity.class);
        intent.putExtra("room_id", roomId);
        intent.putExtra("hide", false);
        intent.putExtra("refer_id", referId);
        context.startActivity(intent);
    }

    /**
     * Opens the room from an already-loaded RoomInfo with the join bar shown; this is
     * startWithInfoHide with hide set to false.
     */
    public static void startWithInfo(Context context, RoomInfo info) {
        startWithInfoHide(context, info, false);
    }

    /**
     * No "refer_id" extra is added here, so referId ends up 0 for rooms opened this way. The
     * playback-entry event is reported before the activity launches; loadDetail reports the same
     * event only when it has to create the RoomInfo itself.
     */
    public static void startWithInfoHide(Context context, RoomInfo info, boolean hide) {
        if (info.isPlayback()) {
            EventReporter.reportEvent(context, "playback", "有回放的直播详情页面进入");
        }
        Intent intent = new Intent(context, DirectBroadcastingDetailActivity.class);
        intent.putExtra("broadcasting_info", info);
        intent.putExtra("hide", hide);
        context.startActivity(intent);
    }

    /**
     * Handles events from the base class's event subscription, branching on the enum carried in
     * the holder.
     */
    @Override
    public void onEventMainThread(EnumHolder value) {
        super.onEventMainThread(value);
        if (PictureEvent.kInnerPhotoSelected == value.getEnumValue()) {
            // Unchecked cast: the payload of this event must be an ArrayList of path strings.
            ArrayList<String> pictures = (ArrayList<String>)value.getValue();
            commentView.setImage(pictures);
        } else if (value.getEnumValue() == DirectBroadcastingAction.kStartComment) {
            Comment comment = (Comment) value.getValue();
            if (comment != null) {
                commentView.setCurrentComment(comment);
            }
            // Swaps the join bar for the comment input. onKeyboardStateChange brings the bar back
            // through updateJoinButton once the keyboard closes with empty input.
            joinRoomLayout.setVisibility(View.GONE);
            commentView.setVisibility(View.VISIBLE);
            commentView.focusInput(this);
        } else if (value.getEnumValue() == DirectBroadcastingAction.kDeleteComment) {
            Comment comment = (Comment) value.getValue();
            if (comment != null) {
                showCommentMenu(comment);
            }
        } else if (value.getEnumValue() == DirectBroadcastingAction.kStartPlayback) {
            // Unboxing needs a non-null Long payload. Playback starts only when the id matches one
            // of this room's lessons, but the click event below is reported either way.
            long lessonId = (Long)value.getValue();
            if (broadcastingInfo.getLessons() != null) {
                for (LessonItem lessonItem : broadcastingInfo.getLessons()) {
                    if (lessonItem.getLessonId() == lessonId) {
                        watchPlayback(lessonId);
                        break;
                    }

                }
            }
            EventReporter.reportEvent(this, "Series_Live_Class", "观看回放按钮点击（课程安排内）");
        } else {
            super.onEventMainThread(value);
        }

    }

    /**
     * Does nothing until room data exists, so share taps before the first load are ignored.
     */
    private void shareBroadcasting() {
        if (null != broadcastingInfo) {
            DirectBroadcastingShareActivity.start(this, broadcastingInfo, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadDetail reads roomId or broadcastingInfo, so both must already be taken from the
        // intent when this line runs.
        loadDetail();
    }

    /**
     * userMap and enrollUsers may be null, as initViews passes, and are handed to the detail
     * fragment unchanged.
     */
    private void refreshViews(HashMap<Long, TeacherInfo> userMap, ArrayList<Long> enrollUsers) {
        if (null != broadcastingInfo) {

            // The share button shows only for paid rooms.
            if (broadcastingInfo.isFree()) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
            }
            ServiceLocator.getPushService().display(broadcastingInfo.getAvatar(), prefaceImage);
            titleText.setText(broadcastingInfo.getTitle());
            // Lesson type 1 shows a lesson count together with the minutes through a format
            // string. Any other type shows minutes followed by the unit, so 45 minutes becomes
            // "45" plus the unit text.
            if (broadcastingInfo.getLessonType() == 1) {
                durationText.setText(getString(AppResources.StringRes.live_schedule_lesson_count2,
                        broadcastingInfo.getLessonCount(), broadcastingInfo.getDurationMinutes() ));
            } else {
                durationText.setText(broadcastingInfo.getDurationMinutes() +
                        getString(AppResources.StringRes.mins_unit));
            }
            if (broadcastingInfo.isFree()) {
                priceText.setText(getString(AppResources.StringRes.free));
                priceText.setTextColor(getResources().getColor(AppResources.ColorResources.main_green));
            } else {
                priceText.setText(getString(AppResources.StringRes.rmb_unit) + broadcastingInfo.getPriceText());
                priceText.setTextColor(getResources().getColor(AppResources.ColorResources.main_yellow));
            }
            // Gives the enrolled label a shadow with radius 1 and offset (0, 2) in the 40% black
            // colour.
            enrolledText.setShadowLayer(1, 0, 2, getResources().getColor(AppResources.ColorResources.black_40));
            if (broadcastingInfo.isEnroll()) {
                enrolledText.setVisibility(View.VISIBLE);
            } else {
                enrolledText.setVisibility(View.GONE);
            }

            // The second start-time label appears only for playback rooms; updateStatusView sets
            // its text on every refresh.
            if (broadcastingInfo.isPlayback()) {
                startTimeText2.setVisibility(View.VISIBLE);
            } else {
                startTimeText2.setVisibility(View.GONE);
            }

            // Header text is settled first, then the status badge, playback icon and tab layout,
            // and the detail fragment is updated last.
            updateStatusView();
            updatePlaybackIcon();
            updateTabs();
            notifyDetailFragment(userMap, enrollUsers);
        }
    }

    /**
     * Playback is refused while a call session exists or while the user is broadcasting. Otherwise
     * the lesson id is stored and either a purchase flow starts or the playback screen opens
     * directly.
     */
    private void watchPlayback(long lessonId) {
        EventReporter.reportEvent(this, "playback", "点击观看回放");
        if (ServiceLocator.getCallMonitor().getCurrentSession() != null) {
            ToastUtil.showLongToast(AppResources.StringRes.playback_denied_when_calling);
        } else if (ServiceLocator.getMessageService().isBroadcasting()) {
            ToastUtil.showLongToast(AppResources.StringRes.playback_denied_when_living);
        } else {
            pendingPlaybackId = lessonId;
            // True only for a paid room the current user neither owns nor is enrolled in.
            if (canBuyPlayback()) {
                EventReporter.reportEvent(this, "playback", "付费弹窗弹出");
                if (broadcastingInfo.isPlayback()) {
                    // The cancel-tip text is placed inside the buy tip, then located with indexOf
                    // so exactly that substring becomes clickable. For example, if it starts at
                    // index 10 and has length 4, characters 10 to 13 open the refund-rules page.
                    String text = getString(AppResources.StringRes.cancel_lesson_tip_1);
                    String finalText = getString(AppResources.StringRes.buy_lesson_tip_1, text);
                    BuyDirectBroadcastingDialog.show(BaseApplication.getInstance().getString(AppResources.StringRes.playback_pay_title),
                                    broadcastingInfo.getPrice(), true, broadcastingInfo.getUid(),
                                    this, 3, new BuyDirectBroadcastingDialog.Callback() {
                                @Override
                                public void onTopUpCancelled() {
                                    DirectBroadcastingDetailActivity.this.onCancel();
                                }

                                @Override
                                public void onTopUpConfirmed(double amountDiff) {
                                    DirectBroadcastingDetailActivity.this.onAmountChanged(amountDiff);

                                }

                                @Override
                                public void onPurchaseResult(boolean confirm, Coupon coupon) {
                                    if (confirm) {
                                        // Holds at most one coupon id, and is empty when no coupon
                                        // was chosen.
                                        ArrayList<Long> coupons = new ArrayList<Long>();
                                        if (null != coupon) {
                                            coupons.add(coupon.getCouponId());
                                        }
                                        // The payment result comes back through onPaySuccess or
                                        // onPayFailed, because this activity is passed as the
                                        // PayCallback.
                                        enrollManager.payPlayback(broadcastingInfo.getLid(),
                                                referId, coupons,
                                                DirectBroadcastingDetailActivity.this);
                                    }
                                }

                            })
                            .setConfirmTextColor(AppResources.ColorResources.main_green)
                            .setCheckBox(true, false, SpanUtils.setClickable(finalText.indexOf(text), text.length(), finalText,
                            getResources().getColor(AppResources.ColorResources.text_color_clickable), true, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    WebViewActivity.open(DirectBroadcastingDetailActivity.this,
                                            WebUrlType.kRefundRoleUrl.getUrl());
                                }
                            }));
                } else {
                    // Rooms that are not playback rooms are bought or enrolled through the general
                    // enrol call instead of the playback dialog.
                    LivecastApi.enrollOrBuy(this, broadcastingInfo.getPrice(), broadcastingInfo.isFree(), referId, broadcastingInfo.getLid(),
                            broadcastingInfo.getUid(), 2, this, new HttpTask.Callback() {
                                @Override
                                public void onTaskFinish(HttpTask task) {
                                    if (task.result.success) {
                                        EventReporter.reportEvent(DirectBroadcastingDetailActivity.this,
                                                "Series_Live_Class", "点击观看回放后购买（成功才算）");
                                        // On success the activity marks itself enrolled locally,
                                        // then calls watchPlayback again with the first lesson so
                                        // the call and broadcast checks run before opening.
                                        enrollState = 1;
                                        joinRoomText.setText(getString(AppResources.StringRes.direct_broadcasting_enter_btn));

                                        watchPlayback(broadcastingInfo.getFirstLessonId());
                                    } else {
                                        ToastUtil.showLongToast(task.result.errorMessage());
                                    }
                                }
                            });
                }
            } else {
                // Reached when no purchase is needed: the viewer owns the room, is enrolled, or
                // the room is free.
                DirectBroadcastingPlaybackActivity.start(DirectBroadcastingDetailActivity.this, broadcastingInfo, lessonId);
            }
        }
    }

    /**
     * Does nothing unless slot 0 holds the detail fragment. The enrolled flag is derived from
     * enrollState == 1 rather than from the RoomInfo.
     */
    private void notifyDetailFragment(HashMap<Long, TeacherInfo> userMap, ArrayList<Long> enrollUsers) {
        if (fragments != null && fragments[0] != null && fragments[0] instanceof DirectBroadcastingDetailFragment) {
            ((DirectBroadcastingDetailFragment) fragments[0]).updateRoom(broadcastingInfo, userMap, enrollUsers, enrollState == 1);
        }
    }

    /**
     * After the views refresh, the right nav icon is set to match onNavBarRightViewClick: the more
     * icon for the owner, the share icon for everyone else. The join bar is then recomputed.
     */
    private void refreshPage(HashMap<Long, TeacherInfo> userMap, ArrayList<Long> enrollUsers) {

        if (null != broadcastingInfo) {
            refreshViews(userMap, enrollUsers);

            if (isOwner() ) {
                getMNavBar().setRightImageResource(AppResources.MipmapResources.more);
            } else {
                getMNavBar().setRightImageResource(AppResources.MipmapResources.img_navbar_share);
            }

            updateJoinButton();
        }
    }

    /**
     * Requests the room by its lid when info is already held, otherwise by roomId. The response's
     * "ent" object carries enroll, info and enrollers, and its "ext" object carries users and
     * curriculumcn.
     */
    private void loadDetail() {
        LivecastApi.getLivecastInfo(this, broadcastingInfo == null ? roomId : broadcastingInfo.getLid(),
                new HttpTask.Callback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            ArrayList<Long> enrollUsers = new ArrayList<>();
                            HashMap<Long, TeacherInfo> userMap = new HashMap<Long, TeacherInfo>();
                            if (task.result.data.has("ent")) {
                                JSONObject obj = task.result.data.optJSONObject("ent");
                                enrollState = obj.optInt("enroll");
                                // When opened by id, a new RoomInfo is built here and the
                                // playback-entry event is reported. When info came from the
                                // intent, the same instance is re-parsed in place.
                                if (broadcastingInfo == null) {
                                    broadcastingInfo = new RoomInfo();
                                    broadcastingInfo.parse(obj.optJSONObject("info"));
                                    if (broadcastingInfo.isPlayback()) {
                                        EventReporter.reportEvent(DirectBroadcastingDetailActivity.this,
                                                "playback", "有回放的直播详情页面进入");
                                    }
                                } else {
                                    broadcastingInfo.parse(obj.optJSONObject("info"));
                                }

                                // Enroller ids are copied in array order. The list stays empty
                                // when the key is absent or the array is empty.
                                if (obj.has("enrollers")) {
                                    JSONArray arr = obj.optJSONArray("enrollers");
                                    if (arr != null && arr.length() > 0) {
                                        for (int i = 0; i < arr.length(); i++) {
                                            enrollUsers.add(arr.optLong(i));
                                        }
                                    }
                                }
                            }

                            // Users are indexed by id, so a repeated id keeps the later entry.
                            if (task.result.data.has("ext")) {
                                JSONObject obj = task.result.data.optJSONObject("ext");
                                if (obj != null && obj.has("users")) {
                                    JSONArray arr = obj.optJSONArray("users");
                                    if (arr != null && arr.length() > 0) {
                                        for (int i = 0; i < arr.length(); i++) {
                                            TeacherInfo teacherInfo = new TeacherInfo().parse(arr.optJSONObject(i));
                                            userMap.put(teacherInfo.getId(), teacherInfo);
                                        }
                                    }
                                }

                                // The teacher is the user whose id equals the room's uid. If no
                                // such user was sent, setTeacher receives null.
                                TeacherInfo teacherInfo = userMap.get(broadcastingInfo.getUid());
                                if (teacherInfo != null) {
                                    teacherInfo.setCurriculumCn(obj.optInt("curriculumcn"));
                                }
                                broadcastingInfo.setTeacher(teacherInfo);
                            }


                            // Runs even when "ent" or "ext" was missing, using whatever was
                            // parsed, and both collections may be empty.
                            refreshPage(userMap, enrollUsers);
                            // The enter event is tagged differently for series rooms (lesson type
                            // 1) and for single rooms.
                            if (!pageEntered) {
                                pageEntered = true;
                                if (broadcastingInfo.getLessonType() == 1) {
                                    EventReporter.reportEvent(DirectBroadcastingDetailActivity.this, "Series_Live_Class",
                                            "页面进入");
                                } else {
                                    EventReporter.reportEvent(DirectBroadcastingDetailActivity.this, "tab_live_cast_detail",
                                            "页面进入");
                                }
                            }


                        } else {
                            // On failure only the error is shown; fields and views keep their
                            // earlier values.
                            ToastUtil.showLongToast(task.result.errorMessage());
                        }
                    }
                });
    }

    /**
     * Lesson type 0 means a single room: the tab strip is hidden and the fragments array shrinks
     * to the detail fragment alone. Any other type shows the strip and gives the schedule fragment
     * the room info.
     */
    private void updateTabs() {
        if (broadcastingInfo.getLessonType() == 0) {
            indicatorDivider.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            android.support.v4.app.Fragment fragment = fragments[0];
            // The array is replaced rather than hidden because the adapter reads fragments.length
            // as its page count, and notifyDataSetChanged makes the pager pick up the single page.
            fragments = new android.support.v4.app.Fragment[1];
            fragments[0] = fragment;
            // The adapter is null during initViews' first refresh, since it is created only after
            // refreshPage returns, so the notify is skipped then.
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        } else {
            indicatorDivider.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            if (null != fragments &&
                    fragments[1] != null &&
                    fragments[1] instanceof DirectBroadcastingScheduleFragment) {
                ((DirectBroadcastingScheduleFragment)fragments[1]).setRoomInfo(broadcastingInfo);
            }
        }
    }

    /**
     * Compares the signed-in user's id with the room's uid, using 0 as the uid when no room data
     * exists yet.
     */
    private boolean isOwner() {
        long uid = broadcastingInfo != null ? broadcastingInfo.getUid() : 0;
        return selfAccount.getUserId() == uid;
    }

    private boolean canBuyPlayback() {
        return !isOwner() && !broadcastingInfo.isEnroll() && !broadcastingInfo.isFree();
    }

    /**
     * The play icon shows for playback rooms and for rooms where isPlayLession is true.
     */
    private void updatePlaybackIcon() {
        if (broadcastingInfo.isPlayback() || broadcastingInfo.isPlayLession()) {
            playbackImage.setVisibility(View.VISIBLE);
        } else {
            playbackImage.setVisibility(View.GONE);
        }
    }

    /**
     * Badge cases in priority order: processing, then live, then stopped or isStShow (a blue
     * replay badge if playback exists, else an ended badge), then upcoming with its start time.
     * For example, a stopped room with playback shows the blue replay badge.
     */
    private void updateStatusView() {
        startTimeText2.setText(getString(AppResources.StringRes.direct_start_at,
                broadcastingInfo.getBeginTimeText()));
        if (broadcastingInfo.isPlayShow()) {
            startTimeLayout.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_gray);
            startTimeText.setTextColor(getResources().getColor(AppResources.ColorResources.color_d0));
            startTimeText.setText(getString(AppResources.StringRes.direct_broadcasting_video_processing));
        } else if (broadcastingInfo.getState() == RoomInfo.RoomState.kLive) {// 直播
            startTimeLayout.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_orange);
            startTimeText.setTextColor(getResources().getColor(AppResources.ColorResources.white));
            startTimeText.setText(getString(AppResources.StringRes.direct_broadcasting_live));
        } else if (broadcastingInfo.getState() == RoomInfo.RoomState.kStopped ||
                broadcastingInfo.isStShow()) {
            if (broadcastingInfo.isPlayback()) {
                startTimeLayout.setBackgroundResource(AppResources.DrawableResources.bg_corner_rb_rt_blue_25);
                startTimeText.setTextColor(getResources().getColor(AppResources.ColorResources.white));
                startTimeText.setText(getString(AppResources.StringRes.playback_replay));
            } else {
                startTimeLayout.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_gray);
                startTimeText.setTextColor(getResources().getColor(AppResources.ColorResources.color_d0));
                startTimeText.setText(getString(AppResources.StringRes.direct_broadcasting_end_btn));
            }

        } else {
            startTimeLayout.setBackgroundResource(AppResources.DrawableResources.bg_direct_broadcasting_status_white);
            startTimeText.setTextColor(getResources().getColor(AppResources.ColorResources.main_yellow));
            startTimeText.setText(getString(AppResources.StringRes.direct_start_at,
                    broadcastingInfo.getBeginTimeText()));
        }
    }

    /**
     * Playback rooms always show the bar, with a buy or play label. Otherwise the bar is hidden
     * for stopped rooms, when hideJoinRoom is set, or for a non-owner when isStShow is true. Live
     * or enrolled rooms read "enter", and unenrolled rooms read "free sign-up" or "buy" depending
     * on price.
     */
    private void updateJoinButton() {
        if (broadcastingInfo != null) {
            if (broadcastingInfo.isPlayback()) {
                joinRoomLayout.setVisibility(View.VISIBLE);
                if (canBuyPlayback()) {
                    joinRoomText.setText(getString(AppResources.StringRes.direct_broadcasting_buy_playback));
                } else {
                    joinRoomText.setText(getString(AppResources.StringRes.direct_broadcasting_start_playback));
                }
            } else if (broadcastingInfo.getState() == RoomInfo.RoomState.kStopped ||
                    hideJoinRoom ||
                    (broadcastingInfo.isStShow() && !isOwner())) {
                joinRoomLayout.setVisibility(View.GONE);
            } else {

                joinRoomLayout.setVisibility(View.VISIBLE);

                if (broadcastingInfo.getState() == RoomInfo.RoomState.kLive ||
                        enrollState == 1 ) {
                    joinRoomText.setText(getString(AppResources.StringRes.direct_broadcasting_enter_btn));
                } else if (enrollState == 0) {
                    if (broadcastingInfo.isFree()) {
                        joinRoomText.setText(getString(AppResources.StringRes.direct_broadcasting_buy_free_btn));
                    } else {
                        joinRoomText.setText(getString(AppResources.StringRes.direct_broadcasting_buy_btn));
                    }
                }
            }
        }
    }

    /**
     * Opens top-up with request code 1001. On RESULT_OK, onActivityResult clicks the join bar
     * again, which repeats the join action.
     */
    @Override
    public void onAmountChanged(double amountDiff) {
        EventReporter.reportEvent(DirectBroadcastingDetailActivity.this,
                "tab_live_cast_detail", "去充值按钮点击");
        RechargeActivity.openForResult(DirectBroadcastingDetailActivity.this, amountDiff, 1001);
    }

    /**
     * Marks the room enrolled both in enrollState and in the RoomInfo, so canBuyPlayback turns
     * false afterwards. It then opens the lesson stored in pendingPlaybackId.
     */
    @Override
    public void onPaySuccess(long lessonId) {
        EventReporter.reportEvent(this, "playback", "付费成功");
        enrollState = 1;
        broadcastingInfo.markEnrolled();
        joinRoomLayout.setVisibility(View.GONE);
        DirectBroadcastingPlaybackActivity.start(DirectBroadcastingDetailActivity.this,
                broadcastingInfo, pendingPlaybackId);
    }

    @Override
    public void onPayFailed(long lessonId, String reason) {
        ToastUtil.showLongToast(reason);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_direct_broadcasting_detail;
    }

    /**
     * Builds the fragments from broadcastingInfo and roomId, so initData must have filled them
     * before this runs. Both tabs are always created here, and updateTabs may drop the second one
     * later.
     */
    @Override
    protected void getViews() {
        commentList = findViewById(AppResources.IdResources.qlComments);
        commentView = findViewById(AppResources.IdResources.cvComment);
        viewPager = findViewById(AppResources.IdResources.id_stickynavlayout_viewpager);
        indicator = findViewById(AppResources.IdResources.id_stickynavlayout_indicator);
        indicatorDivider = findViewById(AppResources.IdResources.viewIndicatorDivider);

        fragments[0] = DirectBroadcastingDetailFragment.newInstance(broadcastingInfo, roomId);
        fragments[1] = DirectBroadcastingScheduleFragment.newInstance();

        joinRoomLayout = findViewById(AppResources.IdResources.vgJoinRoom);
        joinRoomText = findViewById(AppResources.IdResources.tvJoinRoom);
        promptText = findViewById(AppResources.IdResources.tvPrompt);
        startTimeText = findViewById(AppResources.IdResources.tvStartTime);
        startTimeText2 = findViewById(AppResources.IdResources.tvStartTime2);
        titleText = findViewById(AppResources.IdResources.tvTitle);
        prefaceImage = findViewById(AppResources.IdResources.imvPreface);
        durationText = findViewById(AppResources.IdResources.tvDuration);
        priceText = findViewById(AppResources.IdResources.tvPrice);
        enrolledText = findViewById(AppResources.IdResources.tvEnrolled);
        startTimeLayout = findViewById(AppResources.IdResources.vgStartTime);
        playbackImage = findViewById(AppResources.IdResources.imvPlayBack);
        shareButton = findViewById(AppResources.IdResources.btnShare);
    }

    /**
     * Returns false when the intent carries neither a RoomInfo nor a non-zero room id; any other
     * intent returns true.
     */
    @Override
    protected boolean initData() {
        hideJoinRoom = getIntent().getBooleanExtra("hide", false);
        broadcastingInfo = (RoomInfo)getIntent().getSerializableExtra("broadcasting_info");
        roomId = getIntent().getLongExtra("room_id", 0);
        referId = getIntent().getLongExtra("refer_id", 0);
        if (null == broadcastingInfo && 0 == roomId) {
            return false;
        }

        // Resets the per-launch flags and services before the views are built.
        pageEntered = false;
        enrollManager = ServiceLocator.getChatService();
        selfAccount = ServiceLocator.getHttpClient();
        pendingPlaybackId = 0;

        titles[0] = getString(AppResources.StringRes.live_schedule_detail);
        titles[1] = getString(AppResources.StringRes.live_schedule_title);

        return true;
    }

    /**
     * When started by id, broadcastingInfo is still null, so both refresh calls do nothing and the
     * header waits for loadDetail. When info was passed in, the second refreshViews runs after the
     * adapter exists, so updateTabs can notify it.
     */
    @Override
    protected void initViews() {
        promptText.setVisibility(View.GONE);

        refreshPage(null, null);

        commentView.setAudioEnabled(false);
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_yellow));
        // getItem and getCount read the fragments field on every call, so a replaced array takes
        // effect after notifyDataSetChanged.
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

        commentView.setVisibility(View.VISIBLE);

        refreshViews(null, null);
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 comes back from the edit page, 1001 from top-up or picture selection
        if (requestCode == 1000 && resultCode == RESULT_OK ) {
            loadDetail();
        } else if (RESULT_OK == resultCode && requestCode == 1001) {
            // performClick sends this through onClick with the join bar's id, which repeats the
            // join, buy or playback action for the current state.
            joinRoomLayout.performClick();
        }
    }

    /**
     * The join bar picks its action in this order: playback rooms open the first lesson, owners
     * open the host screen, live or enrolled viewers open the player, and unenrolled viewers enrol
     * or buy.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (AppResources.IdResources.vgJoinRoom == id) {
            if (broadcastingInfo != null) {
                if (broadcastingInfo.isPlayback()) {
                    watchPlayback(broadcastingInfo.getFirstLessonId());
                } else {
                    if (isOwner()) {
                        DirectBroadcastingActivity.launch(this, broadcastingInfo);
                    } else {
                        if (broadcastingInfo.getState() == RoomInfo.RoomState.kLive ||
                                enrollState == 1) {
                            DirectBroadcastingPlayerActivity.launch(this, broadcastingInfo);
                        } else if (enrollState == 0) {//非直播中未购买，立即报名

                            EventReporter.reportEvent(DirectBroadcastingDetailActivity.this, "tab_live_cast_detail", "点击立即报名");
                            LivecastApi.enrollOrBuy(this, broadcastingInfo.getPrice(), broadcastingInfo.isFree(), referId, broadcastingInfo.getLid(),
                                    broadcastingInfo.getUid(), 2, this, new HttpTask.Callback() {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            if (task.result.success) {
                                                if (broadcastingInfo.getLessonType() == 1) {
                                                    EventReporter.reportEvent(DirectBroadcastingDetailActivity.this, "Series_Live_Class",
                                                            "直接点击底部购买");
                                                } else {
                                                    EventReporter.reportEvent(DirectBroadcastingDetailActivity.this, "tab_live_cast_detail",
                                                            "报名成功");
                                                }
                                                // After enrolling, local state and the button text
                                                // are updated directly without a reload, and the
                                                // share page opens.
                                                enrollState = 1;
                                                joinRoomText.setText(getString(AppResources.StringRes.direct_broadcasting_enter_btn));
                                                shareBroadcasting();
                                            } else {
                                                ToastUtil.showLongToast(task.result.errorMessage());
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        } else if (AppResources.IdResources.imvPlayBack == id) {
            watchPlayback(broadcastingInfo.getFirstLessonId());
        } else if (AppResources.IdResources.btnShare == id) {
            EventReporter.reportEvent(DirectBroadcastingDetailActivity.this, "tab_live_cast_detail", "分享有礼按钮点击");
            // Unlike shareBroadcasting, this opens the share page without first checking for null
            // room data.
            DirectBroadcastingShareActivity.start(this, broadcastingInfo, 0);
        }
    }

    /**
     * Only records that the user backed out of topping up.
     */
    @Override
    public void onCancel() {
        EventReporter.reportEvent(this, "tab_live_cast_detail", "去充值情况下取消按钮点击");
    }

    @Override
    public void onAlreadyPaid(long lessonId, String info) {
        // Recharge opens here without a request code, so unlike onAmountChanged, returning does
        // not retry the purchase.
        SDAlertDlg.show(info, this, new SDAlertDlg.ResultListener() {
            @Override
            public void onResult(boolean confirm) {
                if (confirm) {
                    RechargeActivity.open(DirectBroadcastingDetailActivity.this);
                }
            }
        }).setCancelText(getString(AppResources.StringRes.cancel)).setConfirmText(getString(AppResources.StringRes.top_up))
                .setConfirmColor(AppResources.ColorResources.main_green);
    }

    /**
     * The owner gets a share, edit and delete sheet. Other users go straight to sharing.
     */
    @Override
    protected void onNavBarRightViewClick() {
        if (isOwner()) {
            final ArrayList<String> items = new ArrayList<>();
            final String shareText = getString(AppResources.StringRes.direct_broadcasting_share);
            final String editText = getString(AppResources.StringRes.direct_broadcasting_edit);
            final String deleteText = getString(AppResources.StringRes.delete);

            items.add(shareText);
            items.add(editText);
            items.add(deleteText);
            XCActionSheet.ItemListener listener = new XCActionSheet.ItemListener() {
                @Override
                public void onItemSelected(String item) {
                    // The chosen item is matched by comparing localized label strings, so the
                    // three labels must stay different.
                    if (item.equals(shareText)) {
                        shareBroadcasting();
                    } else if (item.equals(editText)) {
                        // Request code 1000 makes onActivityResult reload the room after a
                        // successful edit.
                        DirectBroadcastingEditActivity.start(DirectBroadcastingDetailActivity.this,
                                broadcastingInfo, 1000);
                    } else if (item.equals(deleteText)) {
                        SDAlertDlg.showWithTitle(getString(AppResources.StringRes.prompt),
                                getString(AppResources.StringRes.direct_broadcasting_delete_confirm),
                                DirectBroadcastingDetailActivity.this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    LoadingDialog.show(DirectBroadcastingDetailActivity.this);
                                    // A loading dialog stays up until the delete call returns. On
                                    // success the delete action is posted on the default EventBus
                                    // and the activity finishes.
                                    LivecastApi.deleteLivecast(broadcastingInfo.getLid(), new LivecastApi.DeleteCallback() {
                                        @Override
                                        public void onSuccess() {
                                            LoadingDialog.dismiss(DirectBroadcastingDetailActivity.this);
                                            de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(DirectBroadcastingRoomManager.BroadcastAction.kDirectBroadcastingDelete));
                                            DirectBroadcastingDetailActivity.this.finish();
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            LoadingDialog.dismiss(DirectBroadcastingDetailActivity.this);
                                            ToastUtil.showLongToast(error);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            };
            XCActionSheet.show(this, items, listener);
        } else {
            shareBroadcasting();
        }
    }

    /**
     * Wires the comment view, share button, pager, tab strip, join bar and playback icon to their
     * handlers.
     */
    @Override
    protected void registerListeners() {
        commentView.setCommentViewListener(this);

        shareButton.setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the indicator's underline in step with the pager while it scrolls.
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting page 1, the schedule, also hides the keyboard and the comment input.
                if (position == 0) {
                    EventReporter.reportEvent(DirectBroadcastingDetailActivity.this,
                            "Series_Live_Class", "课程信息按钮点击");
                } else if (position == 1) {
                    DisplayUtils.hideKeyboard(DirectBroadcastingDetailActivity.this);
                    commentView.setVisibility(View.GONE);
                    EventReporter.reportEvent(DirectBroadcastingDetailActivity.this,
                            "Series_Live_Class", "课程安排TAB点击");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Ignores taps on an index past the page count, for example index 1 after
                // updateTabs has left only one page.
                if (pagerAdapter.getCount() > index) {
                    viewPager.setCurrentItem(index, true);
                }
            }
        });

        joinRoomLayout.setOnClickListener(this);
        playbackImage.setOnClickListener(this);
    }

    @Override
    public void onKeyboardStateChange(boolean isOpen) {
        super.onKeyboardStateChange(isOpen);
        // When the keyboard closes with empty input, the comment view hides and the join bar state
        // is recomputed. Input that still has content keeps the view open.
        if (!isOpen) {
            commentView.onKeyboardHidden();
            if (!commentView.hasContent()) {
                commentView.setVisibility(View.GONE);
                updateJoinButton();
            }
        }
    }

    /**
     * Offers a single delete item with id 1. On success the comment is removed from the detail
     * fragment, and on failure the error is shown.
     */
    protected void showCommentMenu(final Comment comment) {
        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<XCEditSheet.SheetItem>();
        items.add(new XCEditSheet.SheetItem(1, getString(AppResources.StringRes.delete)));
        XCEditSheet.show(this, null, items, new XCEditSheet.EditSheetListener() {
            @Override
            public void onEditItemSelected(int index) {
                if (1 == index) {
                    // Deletes using getRoomId, so this works whether the room came by id or by
                    // info.
                    CommentHelper.deleteLivecastReply(getRoomId(), comment.getCourseId(), new CommentHelper.ReplyDeleteCallback() {
                        @Override
                        public void onSuccess() {
                            deleteComment(comment);
                        }

                        @Override
                        public void onError(String error) {
                            ToastUtil.showLongToast(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * The loading dialog is dismissed on both outcomes. On success the scroll flag is set before
     * the comment is added, so the onDataChanged that follows scrolls the list.
     */
    @Override
    public void onCommentSubmit(final Comment replyTo, String audioUrl, int audioLength, String text, ArrayList<String> imagePaths) {
        DisplayUtils.hideKeyboard(this);
        LoadingDialog.show(this);
        CommentHelper.addLivecastReply(getRoomId(), replyTo, audioUrl, audioLength, text, new CommentHelper.ReplyAddCallback() {
            @Override
            public void onReplyAdded(final Comment comment) {
                LoadingDialog.dismiss(DirectBroadcastingDetailActivity.this);
                pendingScrollToComments = true;
                onCommentSent(comment);
                commentView.clearInput();
            }

            @Override
            public void onError(String error) {
                LoadingDialog.dismiss(DirectBroadcastingDetailActivity.this);
                ToastUtil.showLongToast(error);
            }
        });
    }

    @Override
    public void onAudioRecorded(String file) {
        // On success the uploaded URL is stored in the comment view. Nothing is stored on failure.
        AudioUploadApi.uploadLiveAudio(file, new AudioUploadApi.UploadCallback() {
            @Override
            public void onSucceed(String url) {
                commentView.setAudioUrl(url);
            }

            @Override
            public void onFailed(String error) {
                ToastUtil.showLongToast(error);
            }
        });
    }

    /**
     * Posts the selection to the handler so it runs after the current data change has finished.
     * The flag is cleared first, so later data changes do not scroll.
     */
    @Override
    public void onDataChanged() {
        if (pendingScrollToComments) {
            pendingScrollToComments = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    commentList.getRefreshableView().setSelection(2);
                }
            });
        }
    }

    /**
     * Allows a single image and no camera. The kInnerPhotoSelected branch of onEventMainThread
     * puts a received path list into the comment view.
     */
    @Override
    public void onPickPictures() {
        DisplayUtils.hideKeyboard(this);
        PictureSelectOptions options = new PictureSelectOptions();
        options.maxCount = 1;
        options.showCamera = false;
        options.usage = PictureSelectOptions.Usage.kInnerPhoto;
        SelectLocalPicturesActivity.start(this, options, 1001);
    }

    /**
     * Does nothing if slot 0 is not the detail fragment.
     */
    protected void deleteComment(final Comment comment) {
        if (null != fragments &&
                fragments[0] != null &&
                fragments[0] instanceof DirectBroadcastingDetailFragment) {
            ((DirectBroadcastingDetailFragment)fragments[0]).removeComment(comment);
        }
    }

    /**
     * After adding the comment to the fragment, hides the input and recomputes the join bar,
     * because the bar was hidden when commenting began.
     */
    protected void onCommentSent(final Comment comment) {
        if (null != fragments &&
                fragments[0] != null &&
                fragments[0] instanceof DirectBroadcastingDetailFragment) {
            ((DirectBroadcastingDetailFragment)fragments[0]).addComment(comment);
        }
        commentView.setVisibility(View.GONE);
        updateJoinButton();
    }

    /**
     * Prefers the loaded room's lid and falls back to the intent's room id, which is 0 if neither
     * was given.
     */
    protected long getRoomId() {
        return broadcastingInfo != null ? broadcastingInfo.getLid() : roomId;
    }
}
