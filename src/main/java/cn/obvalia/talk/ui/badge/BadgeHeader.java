/*
 * Builds and fills the header shown above the user's badge grid. The constructor inflates the
 * layout once, looks up the child views and fills defaults: a badge count of zero, the logo, and
 * the signed-in user's name and avatar. It then wires the share button. bindStatistics must be
 * called with an Account to fill the check-in and minute texts and to store the data that share
 * needs. share returns early until a RewardInfo has been bound. Otherwise it sets up a web page
 * share and an in-app share item from the stored data and opens the share sheet.
 */
package cn.obvalia.talk.ui.badge;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.account.AccountManager;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.Account;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.RewardInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeHeader {
    private View headerView;
    private ShareSheet shareHelper;
    private Context context;

    private TextView myBadgeText;
    private PictureView avatarView;
    private TextView nicknameText;
    private TextView checkInCountText;
    private TextView studyHoursText;
    /**
     * Set only by bindCheckIn with a non-null value; share treats it as the sign that statistics
     * have been bound.
     */
    private RewardInfo checkInInfo;
    /**
     * Set by bindStatistics; the duration in the share URL, share text and share payload is read
     * from here.
     */
    private Account checkInStatistics;
    private View checkInLayout;

    private ImageView shareButton;
    private ImageView logoView;

    public BadgeHeader(Activity activity) {
        this.context = activity;
        headerView = LayoutInflater.from(activity).inflate(LayoutResources.view_header_badge_list, null);
        // Tags the root view with this header so code that holds only the view can reach it.
        headerView.setTag(this);
        shareHelper = new ShareSheet(activity);
        findViews();
        bindListeners();
    }

    /**
     * Colors the first occurrence of keyword in content with the main yellow and sets it to 20dp.
     * Callers build content by formatting that same number into a string resource, so the keyword
     * is expected to appear in it.
     */
    private SpannableString createHighlight(String keyword, String content) {
        int start = content.indexOf(keyword);
        return SpanUtils.setColorAndSize(start, keyword.length(), content,
                context.getResources().getColor(ColorResources.main_yellow),
                DisplayUtils.dpToPx(20, context));
    }

    /**
     * A null info leaves both the text and the stored info unchanged. Example: getCn 5 and
     * getAccCn 2 give the count sentence followed by the daily sentence, each with its number
     * highlighted; with getAccCn 0 only the first sentence is shown.
     */
    private void bindCheckIn(RewardInfo info) {
        if (info != null) {
            checkInInfo = info;
            checkInCountText.setText(createHighlight(Integer.toString(info.getCn()),
                    context.getString(StringRes.rating_share_check_in_check_count, info.getCn())));
            if (info.getAccCn() > 0) {
                // append adds to the text set just above, so the count sentence must be set first.
                checkInCountText.append(createHighlight(Integer.toString(info.getAccCn()),
                                context.getString(StringRes.rating_share_daily_check_in_check_count,
                                        info.getAccCn())));

                // Give the check-in block a fixed height when the device check fails
                if (!DisplayUtils.isModernDevice()) {
                    // Existing params are reused with only the height changed to 245dp. Without
                    // params, new RelativeLayout params are built with a 15dp margin on every side
                    // and placed below the nav bar.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) checkInLayout.getLayoutParams();
                    int height = DisplayUtils.dpToPx(245, context);
                    if (lp == null) {
                        int margin = DisplayUtils.dpToPx(15, context);
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        lp.setMargins(margin, margin, margin, margin);
                        lp.addRule(RelativeLayout.BELOW, IdResources.navBar);
                    } else {
                        lp.height = height;
                    }
                    checkInLayout.setLayoutParams(lp);
                }
            }
        }
    }

    private void findViews() {
        myBadgeText = headerView.findViewById(IdResources.tvMyBadge);
        avatarView = headerView.findViewById(IdResources.pvAvatar);
        nicknameText = headerView.findViewById(IdResources.tvNickname);
        checkInCountText = headerView.findViewById(IdResources.tvCheckInCount);
        studyHoursText = headerView.findViewById(IdResources.tvStudyHours);
        shareButton = headerView.findViewById(IdResources.imvShare);
        logoView = headerView.findViewById(IdResources.imvLogo);
        checkInLayout = headerView.findViewById(IdResources.vgCheckIn);

        // The count stays at zero until the badge list request reports the real total.
        setMyBadgeCount(0);
        logoView.setImageResource(BaseApplication.getInstance().getSplashTab());

        // Name and avatar are read once here from the HTTP client and are not refreshed by
        // bindStatistics.
        nicknameText.setText(ServiceLocator.getHttpClient().getUserName());
        avatarView.setData(ServiceLocator.getHttpClient().createImageCache());
    }

    private void bindListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    /**
     * Reads both checkInInfo and checkInStatistics, so it needs bindStatistics to have run; share
     * reaches it only after checking checkInInfo. A JSONException is printed and the partly filled
     * object is returned.
     */
    private JSONObject buildShareParams() {
        JSONObject joinShare = new JSONObject();
        try {
            joinShare.put("share_text", "");
            joinShare.put("signcn", checkInInfo.getCn());
            joinShare.put("share_title", getShareTitle());
            joinShare.put("share_icon", "");
            joinShare.put("acc_duration", checkInStatistics.getDuration());
            joinShare.put("duration", 0);
            joinShare.put("daily_check_in", checkInInfo.getAccCn());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return joinShare;
    }

    @NonNull
    private String getShareTitle() {
        return context.getString(StringRes.check_in_share_title);
    }

    @NonNull
    private String getShareText() {
        // The duration is divided by 60 and truncated, e.g. 125 gives 2, which is the same
        // conversion used for the header's minute text.
        return context.getString(StringRes.check_in_share_text,
                (int) (checkInStatistics.getDuration() / 60));
    }

    public View getView() {
        return headerView;
    }

    public void setMyBadgeCount(int count) {
        myBadgeText.setText(context.getString(StringRes.my_activity_my_badge, count));
    }

    /**
     * Stores the Account first, because bindCheckIn and later share calls read it. The minute
     * figure is the duration divided by 60 and truncated, e.g. 359 gives 5, and that number is
     * highlighted inside the formatted text.
     */
    public void bindStatistics(Account statistics) {
        this.checkInStatistics = statistics;
        bindCheckIn(statistics.getSignRtcInfo());
        studyHoursText.setText(createHighlight(Integer.toString((int) (statistics.getDuration() / 60)),
                context.getString(StringRes.rating_share_check_in_study_minute,
                        (int) (statistics.getDuration() / 60))));
    }

    /**
     * Puts the user's GroupMember JSON under "user" and the check-in payload under "check_in". The
     * GroupMember is built from the account manager with the avatar URL passed twice and a fixed
     * 1. A JSONException is only printed.
     */
    public JSONObject buildUserJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            AccountManager accountManager = ServiceLocator.getHttpClient();
            jsonObject.put("user",
                    new GroupMember(accountManager.getUserId(), accountManager.getUserName(),
                            accountManager.getAvatarUrl(), accountManager.getAvatarUrl(), 1).toJson());
            jsonObject.put("check_in", buildShareParams());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Skips silently until bindCheckIn has stored a RewardInfo. Otherwise it reports an event and
     * sets a web page share. The share URL fills the base URL format with the user name, getCn,
     * the duration, 0, an empty string and the user id. It then attaches buildUserJson's text as
     * the in-app share item and opens the sheet.
     */
    public void share() {
        if (checkInInfo != null) {
            EventReporter.reportEvent(context, "achievement", "分享打卡信息");
            shareHelper.setWebPageContent(getShareTitle(), getShareText(),
                    String.format(ShareUrl.kCheckInShareBaseUrl.getUrl(),
                            ServiceLocator.getHttpClient().getUserName(),
                            checkInInfo.getCn(),
                            checkInStatistics.getDuration(),
                            0,
                            "", ServiceLocator.getHttpClient().getUserId() + ""),
                    null, null, false);
            shareHelper.setShareContent(new ShareItem(MessageType.kCheckInShare, buildUserJson().toString()));
            shareHelper.showShareSheet(context.getString(StringRes.share), true);
        }
    }
}
