/*
 * Builds and fills the header view of another user's profile page: signature, voice intro, labels,
 * badges, bought courses, created groups and photos. The constructor inflates the layout, finds
 * its child views, starts the course, group and photo queries if a profile is given, and wires the
 * click and pre-draw listeners. setProfile then fills the views and starts the queries if none
 * exist yet. Each query's result listener shows or hides its own section. Listeners read the
 * profile field when they fire, so they see the profile setProfile stored last.
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.list.ListViewInScrollView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.badge.BadgeHolder;
import cn.obvalia.talk.chat.group.GroupMemberListRequest;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.BuyListRequest;
import cn.obvalia.talk.image.PhotoList;
import cn.obvalia.talk.image.PhotoRecord;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.teacher.UserLabel;
import cn.obvalia.talk.ui.badge.OtherBadgeListActivity;
import cn.obvalia.talk.ui.course.OtherPurchasedCourseActivity;
import cn.obvalia.talk.ui.course.adapter.LessonAdapter;
import cn.obvalia.talk.ui.dialog.BadgeDetailDialog;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.homepage.ServicerPhotoActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AccountApi;
import cn.obvalia.talk.ui.widget.FlowLayout;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.voice.VoicePlayView;

import java.util.ArrayList;

public class CustomerProfileHeader {

    /**
     * Only non-null profiles are stored here, and setProfile replaces it. The photo, voice and
     * click listeners read this field rather than the profile they were built with.
     */
    private TeacherDetail profile;
    /**
     * Tagged with this instance, so code holding only the view can get back to this header.
     */
    private View headerView;
    private Context context;
    private Activity activity;

    /**
     * Fed by courseAdapter, which pages courseQuery with a limit of two items.
     */
    private ListViewInScrollView courseListView;

    private BuyListRequest courseQuery;
    private LessonAdapter courseAdapter;
    private PhotoList photoQuery;
    private GroupMemberListRequest groupQuery;

    private TextView badgeCountView;
    private TextView lessonMoreView;
    private TextView badgeMoreView;
    private TextView signView;
    private TextView signLongView;
    private TextView signMoreView;
    private TextView courseTitleView;
    private LinearLayout badgeContainer;
    private FlowLayout labelFlowLayout;
    private View courseTitleContainer;
    private View courseContainer;
    private View groupContainer;
    private LinearLayout badgeLayout;
    private FrameLayout signContainer;
    private View labelContainer;

    /**
     * True from showSign until one of the expand clicks clears it. While it is true, every
     * pre-draw pass forces the collapsed signature and re-checks whether it is cut off.
     */
    private boolean signExpanded;
    /**
     * Set by the pre-draw listener when the full signature measures taller than the short one.
     * signView's click only expands when this is true.
     */
    private boolean signExpandable;

    private GridView photoGridView;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this header. It is used for the delayed signature clicks in setProfile.
     */
    private Handler handler = new Handler();

    private VoicePlayView voicePlayView;

    /**
     * A null profile is allowed here. In that case initProfileData skips every query, and they are
     * first created by setProfile.
     */
    public CustomerProfileHeader(Activity activity, TeacherDetail profile) {
        this.context = activity;
        this.activity = activity;
        // The inflated view has no parent, so the caller has to add getHeaderView() to a list or
        // layout itself.
        headerView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_header_customer_profile, null);

        headerView.setTag(this);
        this.profile = profile;
        findViews();
        // Must run after findViews, because it hands courseListView an adapter. The result
        // listeners it registers also touch groupContainer and photoGridView.
        initProfileData(this.profile);

        bindListeners();
    }

    /**
     * Builds one badge cell from the badge layout. Its width is one fifth of the screen, which
     * matches the cap of five badges in setProfile.
     */
    private View createBadgeView(final BadgeHolder badge) {
        View badgeView = LayoutInflater.from(context)
                .inflate(AppResources.LayoutResources.view_badge, null);
        FrameLayout innerRoot = badgeView.findViewById(AppResources.IdResources.innerRootView);
        TextView countView = badgeView.findViewById(AppResources.IdResources.tvCount);
        PictureView pictureView = badgeView.findViewById(AppResources.IdResources.pvBadge);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(context) / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        innerRoot.setLayoutParams(layoutParams);
        // Counts of 0 or 1 hide the count. A badge with getCn() of 3 shows "x3".
        if (badge.getCn() < 2) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setText("x" + badge.getCn());
        }
        pictureView.setData(badge.avatarUri());

        innerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(context, "customer_profile", "点击徽章");
                // The cast holds because context is always the activity passed to the constructor.
                BadgeDetailDialog.show((Activity) context)
                        .setBadge(badge)
                        .loadAvatar(profile.getAvatar());
            }
        });

        return badgeView;
    }

    /**
     * Caps the shown number at 99. For example, 150 gives "99+" and 42 gives "42". The result
     * fills the photo-count string resource.
     */
    private void updatePhotoCount(int photoCount) {
        String prompt;
        if (photoCount > 99) {
            prompt = "99+";
        } else {
            prompt = photoCount + "";
        }
        TextView tvPhoto = getHeaderView().findViewById(AppResources.IdResources.tvPhoto);
        tvPhoto.setText(context.getString(AppResources.StringRes.activity_servicer_picture_num, prompt));
    }

    /**
     * Only called from the group query's result listener when at least one group was loaded.
     * Because the query limit is two, the count here is 1 or 2.
     */
    private void updateGroups() {
        View group1 = getHeaderView().findViewById(AppResources.IdResources.vgGroup1);
        View group2 = getHeaderView().findViewById(AppResources.IdResources.vgGroup2);

        PictureView pvAvatar = group1.findViewById(AppResources.IdResources.pvAvatar);
        TextView tvName = group1.findViewById(AppResources.IdResources.tvName);
        TextView tvCount = group1.findViewById(AppResources.IdResources.tvCount);

        group1.setVisibility(View.VISIBLE);
        // The "more" link depends on whether the query reports more pages, not on the loaded
        // count. It always opens the full list of groups this profile created.
        getHeaderView().findViewById(AppResources.IdResources.tvGroupMore).setVisibility(groupQuery.hasMore() ? View.VISIBLE : View.GONE);
        getHeaderView().findViewById(AppResources.IdResources.tvGroupMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreatedGroupActivity.launch(context, profile.getId());
            }
        });
        // With one group, the second slot is hidden. Otherwise both slots are filled from items 0
        // and 1.
        if (groupQuery.getCount() == 1) {
            group2.setVisibility(View.GONE);

            final GroupInfo group = (GroupInfo) groupQuery.getItem(0);
            if (group != null) {
                pvAvatar.setData(group.getAvatarImage());
                tvName.setText(group.getName());
                // In a Chinese locale, five members show as " (5人)". In other locales, the word
                // depends on whether the count is above one.
                tvCount.setText(" (" + group.getMemberCount() + (DisplayUtils.isChineseLocale() ? "人" : group.getMemberCount() > 1 ? "members" : "member") + ")");
                group1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a group the viewer belongs to opens its chat. Any other group
                        // opens the join-request screen for its dialog id.
                        if (group.isMine()) {
                            ChatActivity.startChatBySession(context, group);
                        } else {
                            GroupApplyActivity.start(context, group.getDialogId());
                        }
                    }
                });
            }
        } else {
            group2.setVisibility(View.VISIBLE);
            PictureView pvAvatar2 = group2.findViewById(AppResources.IdResources.pvAvatar);
            TextView tvName2 = group2.findViewById(AppResources.IdResources.tvName);
            TextView tvCount2 = group2.findViewById(AppResources.IdResources.tvCount);

            final GroupInfo group = (GroupInfo) groupQuery.getItem(0);
            if (group != null) {
                pvAvatar.setData(group.getAvatarImage());
                tvName.setText(group.getName());
                tvCount.setText(" (" + group.getMemberCount() + (DisplayUtils.isChineseLocale() ? "人" : group.getMemberCount() > 1 ? "members" : "member") + ")");
                group1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group.isMine()) {
                            ChatActivity.startChatBySession(context, group);
                        } else {
                            GroupApplyActivity.start(context, group.getDialogId());
                        }
                    }
                });
            }
            // A null item leaves the second slot showing whatever it held before, while it stays
            // visible.
            final GroupInfo group2Ext = (GroupInfo) groupQuery.getItem(1);
            if (group2Ext != null) {
                pvAvatar2.setData(group2Ext.getAvatarImage());
                tvName2.setText(group2Ext.getName());
                tvCount2.setText(" (" + group2Ext.getMemberCount() + (DisplayUtils.isChineseLocale() ? "人" : group2Ext.getMemberCount() > 1 ? "members" : "member") + ")");
                group2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group2Ext.isMine()) {
                            ChatActivity.startChatBySession(context, group2Ext);
                        } else {
                            GroupApplyActivity.start(context, group2Ext.getDialogId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the three paged queries for this profile's id and starts each with refresh. No views
     * are filled directly here. The group and photo listeners update their sections whenever
     * results arrive, and they do this on failure too, since the success flag is ignored.
     */
    private void initProfileData(final TeacherDetail profile) {
        if (profile != null) {
            courseQuery = new BuyListRequest(profile.getId());
            // Two courses at most are loaded into the header. setProfile shows the "more" link
            // when the bought count is above two.
            courseQuery.setLimit(2);
            courseAdapter = new LessonAdapter(context, courseQuery, HomeModuleType.kCourseList)
                    .hideLastDivider();
            courseAdapter.setHints("my_course_buy", "点击课程");
            courseListView.setAdapter(courseAdapter);
            courseQuery.refresh();

            groupQuery = new GroupMemberListRequest(profile.getId(), "/im/group/create/ext");
            groupQuery.setLimit(2);
            groupQuery.addResultListener(new PagingLoader.OnResultListener() {
                @Override
                public void onResult(boolean success, boolean refresh, String msgOnFailure) {
                    // Zero loaded groups, including after a failed load, hides the whole group
                    // section.
                    if (groupQuery.getCount() == 0) {
                        groupContainer.setVisibility(View.GONE);
                    } else {
                        groupContainer.setVisibility(View.VISIBLE);
                        updateGroups();
                    }
                }
            });
            groupQuery.refresh();

            photoQuery = new PhotoList(new GroupMember(profile), false);
            photoQuery.addResultListener(new PagingLoader.OnResultListener() {
                @Override
                public void onResult(boolean success, boolean refresh, String msgOnFailure) {
                    // The count comes from the profile field, not from the number of loaded
                    // photos, so it shows the profile's total.
                    updatePhotoCount(CustomerProfileHeader.this.profile.getPhotoCount());
                    // More than three loaded photos means the three-cell preview cannot show them
                    // all, so the "more" link is shown.
                    if (photoQuery.getCount() > 3) {
                        getHeaderView().findViewById(AppResources.IdResources.tvPhotoMore).setVisibility(View.VISIBLE);
                        getHeaderView().findViewById(AppResources.IdResources.tvPhotoMore).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventReporter.reportEvent(context, "customer_profile", "点击相册-更多");
                                ServicerPhotoActivity.open(activity, new GroupMember(CustomerProfileHeader.this.profile));
                            }
                        });
                    } else {
                        getHeaderView().findViewById(AppResources.IdResources.tvPhotoMore).setVisibility(View.GONE);
                    }
                    // Keeps the first three photos whose tiny URL is not empty. For example, if
                    // five are loaded and the second has an empty URL, the first, third and fourth
                    // are kept.
                    ArrayList photoList = new ArrayList<>();
                    for (int i = 0; photoQuery.getCount() > i; i++) {
                        if (photoList.size() == 3) {
                            break;
                        }
                        if (!TextUtils.isEmpty(((PhotoRecord) photoQuery.getItem(i)).getTinyUrl())) {
                            photoList.add(photoQuery.getItem(i));
                        }
                    }

                    // If no loaded photo has a tiny URL, the photo row is hidden even when the
                    // total count is above zero.
                    getHeaderView().findViewById(AppResources.IdResources.vgPhotos).setVisibility(photoList.size() == 0 ? View.GONE : View.VISIBLE);

                    // A new adapter is built on every result, so each refresh replaces the preview
                    // as a whole.
                    ProfilePhotoAdapter photoAdapter = new ProfilePhotoAdapter(photoList, "customer_profile");

                    photoGridView.setAdapter(photoAdapter);
                }
            });
            photoQuery.refresh();
        }
    }

    /**
     * Puts the same text in both views and makes both visible. The pre-draw listener can then
     * compare their measured heights and collapse to the short one. Setting signExpanded arms that
     * listener.
     */
    private void showSign(String sign) {
        signExpanded = true;
        signView.setVisibility(View.VISIBLE);
        signLongView.setVisibility(View.VISIBLE);
        signLongView.setText(sign);

        signView.setText(sign);
    }

    /**
     * Every view used by other methods comes from here. It must run before initProfileData and
     * bindListeners.
     */
    private void findViews() {
        badgeMoreView = headerView.findViewById(AppResources.IdResources.tvBadgeMore);
        badgeCountView = headerView.findViewById(AppResources.IdResources.tvBadge);
        signView = headerView.findViewById(AppResources.IdResources.tvSign);
        signLongView = headerView.findViewById(AppResources.IdResources.tvSignLong);
        signContainer = headerView.findViewById(AppResources.IdResources.vgSign);
        signMoreView = headerView.findViewById(AppResources.IdResources.tvMore);
        voicePlayView = headerView.findViewById(AppResources.IdResources.viewVoicePlay);
        courseContainer = headerView.findViewById(AppResources.IdResources.vgCourse);
        courseTitleContainer = headerView.findViewById(AppResources.IdResources.vgCourseTitle);
        groupContainer = headerView.findViewById(AppResources.IdResources.vgGroup);
        lessonMoreView = headerView.findViewById(AppResources.IdResources.tvLessonMore);
        courseTitleView = headerView.findViewById(AppResources.IdResources.tvCourseTitle);
        courseListView = headerView.findViewById(AppResources.IdResources.lisCourse);
        badgeLayout = headerView.findViewById(AppResources.IdResources.vgBadge);
        badgeContainer = headerView.findViewById(AppResources.IdResources.badgeContainer);
        photoGridView = headerView.findViewById(AppResources.IdResources.gvPhoto);
        labelFlowLayout = headerView.findViewById(AppResources.IdResources.vgLabelContainer);
        labelContainer = headerView.findViewById(AppResources.IdResources.vgLabel);

    }

    /**
     * Wires the signature expand and collapse logic, the course title link and the badge "more"
     * link. The sign views must already be found.
     */
    private void bindListeners() {
        // After both sign views are measured, collapse to the short one and offer "view all" if the text is cut off
        signContainer.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener runs on every pre-draw pass, but it only acts while a fresh
                        // signature is pending. Without this check, each redraw would undo a
                        // user's expand.
                        if (signExpanded) {
                            int fullHeight = signLongView.getMeasuredHeight();
                            int collapsedHeight = signView.getMeasuredHeight();
                            signLongView.setVisibility(View.GONE);
                            signView.setVisibility(View.VISIBLE);
                            if (fullHeight > collapsedHeight) {
                                signMoreView.setVisibility(View.VISIBLE);
                                signMoreView.setText(context.getString(AppResources.StringRes.view_all));
                                signExpandable = true;
                            } else {
                                signMoreView.setVisibility(View.GONE);
                                signExpandable = false;
                            }
                        }
                        // Returning true lets the current draw go ahead with the new visibilities.
                        return true;
                    }
                });
        signMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag stops the next pre-draw pass from collapsing the text again
                // straight after this expand.
                signExpanded = false;
                signLongView.setVisibility(View.VISIBLE);
                signView.setVisibility(View.GONE);
                signMoreView.setVisibility(View.GONE);
            }
        });
        signView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a signature that fits in the short view do nothing.
                if (signExpandable) {
                    signExpanded = false;
                    signView.setVisibility(View.GONE);
                    signLongView.setVisibility(View.VISIBLE);
                    signMoreView.setVisibility(View.GONE);
                }
            }
        });
        signLongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses back to the short view and shows "view all" again. signExpanded stays
                // false, so the pre-draw listener leaves this state alone.
                signView.setVisibility(View.VISIBLE);
                signLongView.setVisibility(View.GONE);
                signMoreView.setVisibility(View.VISIBLE);
                signMoreView.setText(context.getString(AppResources.StringRes.view_all));
            }
        });
        courseTitleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A header built without a profile that has not yet received one ignores this tap.
                if (profile != null) {
                    OtherPurchasedCourseActivity.start(context, profile, profile.getCourseBuyCount());
                }
            }
        });

        badgeMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtherBadgeListActivity.start(context, profile.getBadges(), profile);
                EventReporter.reportEvent(context, "customer_profile", "点击“全部徽章”");
            }
        });
    }

    /**
     * Labels are added only when the flow layout is empty. Later setProfile calls therefore
     * neither duplicate them nor replace them with a newer profile's labels. Null and empty label
     * lists both hide the section.
     */
    private void updateLabels() {
        if (profile.getUserLabels() != null && !profile.getUserLabels().isEmpty()) {
            labelContainer.setVisibility(View.VISIBLE);
            if (labelFlowLayout.getChildCount() == 0) {
                for (UserLabel label : profile.getUserLabels()) {
                    labelFlowLayout.addView(createLabel(label.getName()));
                }
                // When the labels do not all fit, an extra "..." label is set as the flow layout's
                // load-more view.
                if (labelFlowLayout.isOverflow()) {
                    labelFlowLayout.setLoadMoreView(createLabel("..."));
                }
            }
        } else {
            labelContainer.setVisibility(View.GONE);
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Builds one label chip 30dp high with 14sp text, an 8dp top and right margin, and 11dp side
     * padding.
     */
    public TextView createLabel(String strLabel) {
        TextView label = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(30, context));
        params.setMargins(0, DisplayUtils.dpToPx(8, context), DisplayUtils.dpToPx(8, context), 0);
        label.setLayoutParams(params);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_50));
        label.setBackgroundResource(AppResources.DrawableResources.bg_label);
        label.setPadding(DisplayUtils.dpToPx(11, context), 0, DisplayUtils.dpToPx(11, context), 0);
        label.setGravity(Gravity.CENTER);
        label.setText(strLabel);
        return label;
    }

    /**
     * A null profile is ignored and leaves every view as it was. The first non-null profile starts
     * the queries only if the constructor had none. Later profiles reuse the queries built for the
     * earlier id.
     */
    public void setProfile(final TeacherDetail profile) {
        if (profile != null) {
            if (this.profile == null) {
                // Called before the field is assigned, because it only checks the field for null
                // and uses its argument for ids.
                initProfileData(profile);
            }
            this.profile = profile;
            // Arms the collapse check for the new signature. The course branch below then posts a
            // click that picks the starting sign state.
            showSign(profile.getSignOrDefault());
            updatePhotoCount(profile.getPhotoCount());

            // Null and empty audio both hide the player.
            if (TextUtils.isEmpty(profile.getAudioBrief())) {
                voicePlayView.setVisibility(View.GONE);
            } else {
                voicePlayView.setVisibility(View.VISIBLE);
                voicePlayView.setPlayTimes(profile.getPlayCount());
                voicePlayView.setVoice(profile.getAudioBrief(), profile.getAudioLength());
                voicePlayView.setOnVoicePlayerActionListener(new VoiceActionListener() {
                    @Override
                    public void onVoiceAction(UriTagged uri, PlayAction action) {
                        if (action == PlayAction.kStart) {
                            // Each play start reports a play to the server. Only a successful
                            // reply bumps the stored play count and the count shown.
                            AccountApi.getPlayRecord(context, CustomerProfileHeader.this.profile.getId(), new HttpTask.HttpTaskCallback() {
                                @Override
                                public void onTaskFinish(HttpTask task) {
                                    if (task.result.success) {
                                        voicePlayView.setPlayTimes(CustomerProfileHeader.this.profile.incrementPlayCount());
                                    }
                                }
                            });
                            // Start, pause and continue all show the same notification with the
                            // profile's remark name and the player's uri tag. Only stop cancels
                            // it.
                            VoiceNotificationController.getInstance().showNotification(context.getString(AppResources.StringRes.voice_notify_recording_introduction),
                                    profile.getRemarkName(), voicePlayView.getUriTag());
                        } else if (action == PlayAction.kPause) {
                            VoiceNotificationController.getInstance().showNotification(context.getString(AppResources.StringRes.voice_notify_recording_introduction),
                                    profile.getRemarkName(), voicePlayView.getUriTag());
                        } else if (action == PlayAction.kContinue) {
                            VoiceNotificationController.getInstance().showNotification(context.getString(AppResources.StringRes.voice_notify_recording_introduction),
                                    profile.getRemarkName(), voicePlayView.getUriTag());
                        } else if (action == PlayAction.kStop) {
                            VoiceNotificationController.getInstance().cancelNotification();
                        }
                    }
                });
            }
            updateLabels();

            // With no bought courses, the course section is hidden. A click on the short signature
            // is then posted, which expands it if the pre-draw listener found it cut off.
            if (profile.getCourseBuyCount() == 0) {
                courseContainer.setVisibility(View.GONE);
                // Posted 50 ms later rather than run now. The click happens after this call
                // returns, once layout has had a chance to run the pre-draw check.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        signView.performClick();
                    }
                }, 50);
            } else {
                // With courses shown, a posted click on the full signature collapses it to the
                // short view and its "view all" link.
                if (signLongView.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            signLongView.performClick();
                        }
                    }, 50);
                }

                courseContainer.setVisibility(View.VISIBLE);
                // Matches the query limit of two: the "more" link and the count in the title
                // appear only when more courses were bought than the header lists. For example, 7
                // gives the title with "(7)".
                if (profile.getCourseBuyCount() <= 2) {
                    lessonMoreView.setVisibility(View.GONE);
                } else {
                    lessonMoreView.setVisibility(View.VISIBLE);
                    courseTitleView.setText(context.getString(AppResources.StringRes.buy_course_other_title) + "(" + profile.getCourseBuyCount() + ")");
                }
            }

            ArrayList<BadgeHolder> badges = profile.getBadges();
            if (badges.size() > 0) {
                badgeLayout.setVisibility(View.VISIBLE);
                // Cleared first so repeated setProfile calls replace the badges instead of adding
                // to them.
                badgeContainer.removeAllViews();
                // At most five badges are shown, one screen-fifth wide each. More than five shows
                // the link to the full badge list.
                for (int i = 0; i < badges.size() && i < 5; ++i) {
                    badgeContainer.addView(createBadgeView(badges.get(i)));
                }
                if (badges.size() > 5) {
                    badgeMoreView.setVisibility(View.VISIBLE);
                } else {
                    badgeMoreView.setVisibility(View.GONE);
                }

                // The total adds every badge's count, including badges not shown. For example,
                // counts of 1, 2 and 4 give 7.
                int badgeCount = 0;
                for (BadgeHolder holder : badges) {
                    badgeCount += holder.getCn();
                }
                badgeCountView.setText(context.getString(AppResources.StringRes.badges, badgeCount));
            } else {
                badgeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides the moment section of the header.
     */
    public void setMomentVisible(boolean visible) {
        getHeaderView().findViewById(AppResources.IdResources.vgMoment).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
