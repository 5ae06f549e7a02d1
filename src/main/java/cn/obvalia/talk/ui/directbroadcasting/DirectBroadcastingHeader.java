/*
 * Builds and fills the header shown above a live room's comment list. The constructor inflates the
 * layout, finds the child views, binds the current RoomInfo and then wires the listeners;
 * setRoomInfo repeats the binding whenever the room changes. Binding covers the comment count, the
 * follow state, the room description with a collapse and expand toggle, enrolled students with up
 * to six avatars, the teacher's profile with up to three of their courses, and up to three
 * courseware thumbnails. Viewing all courseware depends on hasAccess, which is true for the room's
 * owner and for anyone after setPurchased(true). Follow state is kept in a FollowManager from
 * ServiceLocator and is seeded from the room on every bind.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.CurriculumOwnerRequest;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.ui.course.CoursePhotoActivity;
import cn.obvalia.talk.ui.course.ServicerCourseActivity;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.widget.CopyableTextView;

import java.util.ArrayList;
import java.util.List;

public class DirectBroadcastingHeader implements View.OnClickListener {
    private ListView lessonList;
    private LessonCourseAdapter lessonAdapter;
    private TeacherInfo courseOwner;
    private View pictureSection;
    private LinearLayout pictureContainer;
    private TextView pictureCountView;
    private View ownerInfoView;
    private ImageView avatarView;
    private ImageView flagView;
    private PictureView frameView;
    private TextView nameView;
    private TextView ownerSignView;
    private TextView followButton;
    private FrameLayout signContainer;
    private TextView signView;
    private CopyableTextView signLongView;
    private TextView signMoreView;
    /**
     * Set by showSign on every bind. While it is true, the pre-draw listener measures both
     * description views and collapses to the short one. It is cleared when the user expands the
     * text, so the listener stops collapsing it again.
     */
    private boolean signExpanded;
    /**
     * True when the full description measured taller than the short view. It decides whether
     * tapping the short view expands the text.
     */
    private boolean signOverflow;
    private View studentsSection;
    private TextView studentCountView;
    private LinearLayout membersContainer;
    private TextView commentCountView;
    private TextView writeCommentView;
    private View courseSection;
    private TextView courseMoreView;
    private CurriculumOwnerRequest lessonDataSource;
    private TextView courseCountView;
    private Context context;
    private View headerView;
    /**
     * Collected through addMember and emptied by clearMembers; refreshMembers draws no more than
     * the first six.
     */
    private ArrayList<GroupMember> members = new ArrayList<>();
    private RoomInfo roomInfo;
    private FollowManager followManager;
    /**
     * Stays false until setPurchased is called. hasAccess reads it at click time, so it applies to
     * later picture taps without a rebind.
     */
    private boolean purchased;

    /**
     * findViews must run before bindRoomInfo because binding writes into the found views. Tagging
     * the root with this holder lets it be fetched back from the view.
     */
    public DirectBroadcastingHeader(Context context, RoomInfo roomInfo) {
        this.context = context;
        headerView = LayoutInflater.from(context).inflate(AppResources.LayoutResources
                .view_header_dircet_broadcasting_detail_fragment,
                null);
        headerView.setTag(this);
        this.roomInfo = roomInfo;
        // The follow-state store comes from ServiceLocator.getSessionStore().
        followManager = ServiceLocator.getSessionStore();
        findViews();
        bindRoomInfo();
        bindListeners();
    }

    /**
     * A count of zero hides the whole students section. Any other value, negative included, is
     * shown as text and the avatars are redrawn.
     */
    private void updateStudentCount(int studentCount) {
        if (studentCount == 0) {
            studentsSection.setVisibility(View.GONE);
        } else {
            studentsSection.setVisibility(View.VISIBLE);
            studentCountView.setText(studentCount + "");
            refreshMembers();
        }
    }

    /**
     * Each avatar is 24dp square with a 10dp left gap, except the first, which sits flush.
     * Position 0 gets margin 0 and position 1 gets 10dp.
     */
    private void addMemberAvatar(GroupMember member, int pos) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(24, context), DisplayUtils.dpToPx(24, context));
        layoutParams.setMargins(pos == 0 ? 0 : DisplayUtils.dpToPx(10, context), 0, 0, 0);
        imageView.setLayoutParams(layoutParams);
        ServiceLocator.getPushService().displayWithDefault(member.getAvatar(), imageView, AppResources.MipmapResources.default_avatar);
        membersContainer.addView(imageView);
    }

    /**
     * Each thumbnail is 60dp square with an 8dp gap before every one but the first.
     */
    private void addPicture(final MediaInfo mediaInfo, final int index) {
        PictureView imageView = new PictureView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(60, context), DisplayUtils.dpToPx(60, context));
        if (index == 0) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(DisplayUtils.dpToPx(8, context), 0, 0, 0);
        }
        imageView.setLayoutParams(layoutParams);
        imageView.setData(mediaInfo.getTinyImage());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image list is built at tap time from the current roomInfo: every picture
                // when hasAccess is true, otherwise at most the first three. With 5 pictures and
                // no access, 3 originals are passed and the viewer opens at the tapped index,
                // which is always below 3.
                ArrayList imgs = new ArrayList<>();
                for (int i = 0;
                     i < (hasAccess() ? roomInfo.getCourseware().getPictures().size() : Math.min(roomInfo.getCourseware().getPictures().size(), 3));
                     i++) {
                    imgs.add(roomInfo.getCourseware().getPictures().get(i).getOriginImage());
                }
                ShowBigPictureActivity.start(context, imgs, index);
            }
        });
        pictureContainer.addView(imageView);
    }

    /**
     * A null teacher only hides the flag and level frame. The name, avatar and courses from an
     * earlier bind stay, and so does courseOwner. Each non-null bind creates a new course request
     * limited to 3 items.
     */
    private void bindCourse(TeacherInfo teacher) {
        if (teacher != null) {
            courseOwner = teacher;
            lessonDataSource = new CurriculumOwnerRequest
                    (teacher.getId());
            lessonDataSource.setLimit(3);
            lessonDataSource.addResultListener(new PagingLoader
                    .OnResultListener() {
                @Override
                public void onResult(boolean success, boolean
                        isEmpty, String error) {
                    // This runs on success and on failure. The section is shown first, then hidden
                    // if nothing loaded. If items exist, the "more" link follows whether the
                    // loader reports further pages.
                    courseSection.setVisibility(View.VISIBLE);
                    if (lessonDataSource.getCount() < 1) {
                        courseSection.setVisibility(View
                                .GONE);
                    } else if (lessonDataSource.hasMore()) {
                        courseMoreView.setVisibility(View
                                .VISIBLE);
                    } else {
                        courseMoreView.setVisibility(View
                                .GONE);
                    }
                }
            });
            lessonAdapter = new LessonCourseAdapter(context,
                    lessonDataSource, HomeModuleType
                    .kDirectBroadcastingDetail).disableDivider();
            lessonList.setAdapter(lessonAdapter);
            lessonDataSource.refresh();

            // The count in the title comes from the teacher record (getCurriculumCn), not from the
            // up to three loaded items.
            courseCountView.setText(context.getString(AppResources.StringRes.lessons) + "(" +
                    teacher.getCurriculumCn() + ")");

            ServiceLocator.getPushService().displayWithDefault(
                    teacher.getAvatar(), avatarView,
                    AppResources.MipmapResources.default_avatar);
            nameView.setText(teacher.getName());
            if (teacher.isVerified()) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(AppResources.DrawableResources
                        .palfish_teacher, 0, 0, 0);
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            ownerSignView.setText(teacher.getSignOrDefault());
            // The flag is hidden first. It reappears only when a cached country's domain equals
            // the teacher's country and that country has a non-null uri. The loop stops at the
            // first domain match even when it has no uri.
            flagView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(teacher.getCountry())) {
                List<CountryInfo> countryInfos = ServiceLocator.getCacheStore().getCountries();
                for (CountryInfo countryInfo : countryInfos) {
                    if (countryInfo.getDomain().equals(teacher.getCountry())) {
                        if (countryInfo.getUri() != null) {
                            flagView.setVisibility(View.VISIBLE);
                            flagView.setImageBitmap(countryInfo.getUri().getBitmap());
                        }
                        break;
                    }
                }
            }
            if (teacher.hasLevel()) {
                frameView.setVisibility(View.VISIBLE);
                frameView.setData(teacher.getLevelImage());
            } else {
                frameView.setVisibility(View.GONE);
            }
        } else {
            flagView.setVisibility(View.GONE);
            frameView.setVisibility(View.GONE);
        }
    }

    /**
     * Both views receive the full text and are made visible, and signExpanded is set. The next
     * pre-draw then measures them and collapses to the short view.
     */
    private void showSign(String sign) {
        signExpanded = true;
        signView.setVisibility(View.VISIBLE);
        signLongView.setVisibility(View.VISIBLE);
        signLongView.setText(sign);
        signView.setText(sign);
    }

    private void findViews() {
        nameView = headerView.findViewById(AppResources
                .IdResources.tvName);
        ownerSignView = headerView.findViewById
                (AppResources.IdResources.tvOwnerSign);
        avatarView = headerView.findViewById(AppResources
                .IdResources.imvAvatar);
        frameView = headerView.findViewById(AppResources
                .IdResources.imvFrame);
        followButton = headerView.findViewById(AppResources
                .IdResources.tvFollow);
        signView = headerView.findViewById(AppResources
                .IdResources.tvSign);
        signLongView = headerView.findViewById(AppResources
                .IdResources.tvSignLong);
        signContainer = headerView.findViewById(AppResources
                .IdResources.vgSign);
        signMoreView = headerView.findViewById(AppResources
                .IdResources.tvMore);
        studentsSection = headerView.findViewById(AppResources.IdResources
                .vgStudents);
        studentCountView = headerView.findViewById
                (AppResources.IdResources.tvStudentCount);
        membersContainer = headerView.findViewById
                (AppResources.IdResources.vgMembers);
        commentCountView = headerView.findViewById
                (AppResources.IdResources.tvCommentCount);
        writeCommentView = headerView.findViewById
                (AppResources.IdResources.tvWriteComment);
        flagView = headerView.findViewById(AppResources
                .IdResources.imvFlag);
        ownerInfoView = headerView.findViewById(AppResources.IdResources
                .vgOwnerInfo);
        courseSection = headerView.findViewById(AppResources.IdResources
                .vgCourse);
        courseMoreView = headerView.findViewById
                (AppResources.IdResources.tvCourseMore);
        courseCountView = headerView.findViewById
                (AppResources.IdResources.tvCourseCount);
        lessonList = headerView.findViewById(AppResources
                .IdResources.lisCourse);

        pictureSection = headerView.findViewById(AppResources.IdResources
                .vgPicture);
        pictureCountView = headerView.findViewById
                (AppResources.IdResources.tvPictureCount);
        pictureContainer = headerView.findViewById
                (AppResources.IdResources.vgPictures);
    }

    /**
     * A null roomInfo leaves every view as it was. A reply count below 1 hides the count view.
     */
    private void bindRoomInfo() {
        if (roomInfo != null) {
            if (roomInfo.getReplyCount() < 1) {
                commentCountView.setVisibility(View.GONE);
            } else {
                commentCountView.setVisibility(View.VISIBLE);
                commentCountView.setText(context.getString(AppResources.StringRes
                        .my_news_detail_comment_count, roomInfo.getReplyCount()));
            }

            // The room's isFollow value overwrites the local follow mark on every bind, before the
            // button is redrawn from that mark.
            if (roomInfo.isFollow()) {
                followManager.markFollowed(roomInfo.getUid());
            } else {
                followManager.unmarkFollowed(roomInfo.getUid());
            }
            updateFollowButton();

            showSign(roomInfo.getDesc());
            updateStudentCount(roomInfo.getEnrollCount());
            bindCourse(roomInfo.getTeacher());

            bindPictures();
        }
    }

    /**
     * A null courseware or an empty picture list hides the section. Otherwise the count shows the
     * total and at most three thumbnails are drawn, so 7 pictures show "7" and 3 thumbnails.
     * removeAllViews keeps a rebind from stacking duplicates.
     */
    private void bindPictures() {
        if (roomInfo.getCourseware() == null || roomInfo.getCourseware().getPictures().isEmpty()) {
            pictureSection.setVisibility(View.GONE);
        } else {
            pictureSection.setVisibility(View.VISIBLE);
            pictureCountView.setText(Integer.toString(roomInfo.getCourseware().getPictures().size()));
            pictureContainer.removeAllViews();
            for (int i = 0; i < Math.min(roomInfo.getCourseware().getPictures().size(), 3); i++) {
                addPicture(roomInfo.getCourseware().getPictures().get(i), i);
            }
        }
    }

    /**
     * The button's look is drawn from the FollowManager mark for the room's uid, not from roomInfo
     * directly.
     */
    private void updateFollowButton() {
        if (followManager.isFollowed(roomInfo.getUid())) {
            followButton.setText(context.getString(AppResources.StringRes.already_followed));
            followButton.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_92));
            followButton.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector);
        } else {
            followButton.setText(context.getString(AppResources.StringRes.favourite));
            followButton.setTextColor(context.getResources().getColor(AppResources
                    .ColorResources.main_yellow));
            followButton.setBackgroundResource(AppResources.DrawableResources
                    .bg_multiline_edit_selector_yellow);
        }
    }

    private void bindListeners() {
        headerView.findViewById(AppResources.IdResources.vgCourseClick).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // courseOwner is null here if no teacher has been bound yet.
                ServicerCourseActivity.start(context, courseOwner);
            }
        });
        // These three sections share this class's onClick, which tells them apart by view id.
        pictureSection.setOnClickListener(this);
        ownerInfoView.setOnClickListener(this);
        studentsSection.setOnClickListener(this);
        // While signExpanded is true, each pre-draw compares the measured heights of the full-text
        // view and the short view, then leaves only the short one visible. If the full text was
        // taller, the text is cut, so "view all" is shown and signOverflow is set. Returning true
        // lets the frame draw.
        signContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
                .OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (signExpanded) {
                    int longHeight = signLongView.getMeasuredHeight();
                    int shortHeight = signView.getMeasuredHeight();
                    signLongView.setVisibility(View
                            .GONE);
                    signView.setVisibility(View
                            .VISIBLE);
                    if (longHeight > shortHeight) {
                        signMoreView.setVisibility(View
                                .VISIBLE);
                        signMoreView.setText(context.getString(cn.obvalia.talk.AppResources
                                .StringRes.view_all));
                        signOverflow = true;
                    } else {
                        signMoreView.setVisibility(View
                                .GONE);
                        signOverflow = false;
                    }
                }
                return true;
            }
        });
        signMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing signExpanded stops the pre-draw listener from collapsing the text again
                // right after it expands.
                signExpanded = false;
                signLongView.setVisibility(View.VISIBLE);
                signView.setVisibility(View.GONE);
                signMoreView.setVisibility(View.GONE);
            }
        });
        signView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the short view expands it only when its text was cut; otherwise the tap
                // does nothing.
                if (signOverflow) {
                    signExpanded = false;
                    signView.setVisibility(View.GONE);
                    signLongView.setVisibility(View.VISIBLE);
                    signMoreView.setVisibility(View.GONE);
                }
            }
        });
        signLongView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Collapses back to the short view with "view all" shown again. signExpanded stays
                // false, so the pre-draw listener leaves this state alone.
                signView.setVisibility(View.VISIBLE);
                signLongView.setVisibility(View.GONE);
                signMoreView.setVisibility(View.VISIBLE);
                signMoreView.setText(context.getString(cn.obvalia.talk.AppResources.StringRes
                        .view_all));
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(context, "tab_live_cast_detail", "关注按钮点击");
                // The Activity cast means the header must be created with an Activity context.
                LoadingDialog.show((Activity) context);
                // The state before the request is captured here. On success the local mark flips
                // from this value, and the callback's follow argument is not used.
                final boolean following = followManager.isFollowed(roomInfo.getUid());
                followManager.sendFollowRequest(!following, roomInfo.getUid(),
                        new FollowManager.FollowCallback() {
                    @Override
                    public void onFollowSuccess(long followedId, boolean follow) {
                        LoadingDialog.dismiss((Activity) context);
                        if (following) {
                            followManager.unmarkFollowed(roomInfo.getUid());
                        } else {
                            followManager.markFollowed(roomInfo.getUid());
                        }
                        updateFollowButton();
                    }

                    @Override
                    public void onFollowFailed(long followedId, boolean follow, String tip) {
                        // The loading dialog is closed on both outcomes. A failure leaves the
                        // local follow mark unchanged and shows the server's message.
                        LoadingDialog.dismiss((Activity) context);
                        ToastUtil.showToast(tip);
                    }
                });
            }
        });
    }

    /**
     * An empty list leaves any existing avatars in place. Otherwise the row is rebuilt from the
     * first six members, so 9 members give avatars at positions 0 to 5.
     */
    private void refreshMembers() {
        if (members.size() > 0) {
            membersContainer.removeAllViews();
            for (int i = 0; i < Math.min(members.size(), 6); i++) {
                addMemberAvatar(members.get(i), i);
            }
        }
    }

    /**
     * Access is granted when the signed-in user's id equals the room owner's uid (0 when there is
     * no room), or when purchased is set.
     */
    private boolean hasAccess() {
        return ServiceLocator.getHttpClient().getUserId() == (roomInfo != null ? roomInfo
                .getUid() : 0) || purchased;
    }

    public View getView() {
        return headerView;
    }

    /**
     * Every call redraws all avatars through updateStudentCount. If the room's enroll count is 0,
     * the members are stored but the section stays hidden.
     */
    public void addMember(GroupMember groupMember) {
        members.add(groupMember);
        if (null != roomInfo) {
            updateStudentCount(roomInfo.getEnrollCount());
        }
    }

    /**
     * Rebinding reruns everything: it reseeds the follow mark from the room and starts a new
     * course request.
     */
    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
        bindRoomInfo();
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public TextView getWriteCommentView() {
        return writeCommentView;
    }

    /**
     * Only the stored list is emptied. The avatar views already shown stay until the next
     * addMember rebuilds the row.
     */
    public void clearMembers() {
        members.clear();
    }

    @Override
    public void onClick(View v) {
        // With no room bound, all three sections ignore taps.
        if (null == roomInfo) {
            return;
        }
        int id = v.getId();
        if (AppResources.IdResources.vgStudents == id) {
            // Opens the enrollee list for this room. The title shows the enroll count, and the
            // room's assistants are passed along.
            MemberListActivity.start(context, "/ugc/livecast/get/enrollers", context
                    .getString(AppResources.StringRes.direct_broadcasting_enroll_count, roomInfo.getEnrollCount()), roomInfo, roomInfo.getAssistants());
        } else if (AppResources.IdResources.vgOwnerInfo == id) {
            EventReporter.reportEvent(context, "tab_live_cast_detail", "点击老师信息");
            if (null != roomInfo.getTeacher()) {
                ProfileLauncher.launchProfile(context, roomInfo.getTeacher());
            }
        } else if (AppResources.IdResources.vgPicture == id) {
            // Without access the user only gets a purchase prompt. With access the gallery opens
            // only if there are pictures.
            if (hasAccess()) {
                if (roomInfo.getCourseware() != null && !roomInfo.getCourseware().getPictures().isEmpty()) {
                    CoursePhotoActivity.start(context, roomInfo.getCourseware().getPictures(), context.getString(AppResources.StringRes
                            .direct_broadcasting_pic_input_title));
                }
            } else {
                ToastUtil.showLongToast(context.getString(AppResources.StringRes
                            .buy_course_prompt));
            }
        }
    }
}
