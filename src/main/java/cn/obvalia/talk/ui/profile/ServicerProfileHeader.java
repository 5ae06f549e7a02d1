/*
 * Builds and fills the header view of a servicer's profile page. The constructor inflates the
 * layout and looks up its child views. It then starts paged loads of talked students, ratings,
 * created groups and photos, and wires the click listeners. Each load's result listener shows or
 * hides its own section and then recomputes the bottom block, which stays visible while the
 * groups, students or rating section is visible. setServicer fills in the sign, voice intro,
 * labels, score and student count, and refreshes the student list that initServicerData must
 * already have created. The sign is put into a short view and a long view, and a pre-draw pass
 * compares their heights to decide whether to offer "view all".
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.group.GroupMemberListRequest;
import cn.obvalia.talk.image.PhotoList;
import cn.obvalia.talk.image.PhotoRecord;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.teacher.TeacherListTask;
import cn.obvalia.talk.teacher.UserLabel;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.homepage.ServicerPhotoActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.rating.RatingDetailForTeacherActivity;
import cn.obvalia.talk.ui.rating.RatingListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AccountApi;
import cn.obvalia.talk.ui.widget.FlowLayout;
import cn.obvalia.talk.ui.widget.voice.PlayAction;
import cn.obvalia.talk.ui.widget.voice.UriTagged;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoicePlayView;

import java.util.ArrayList;

public class ServicerProfileHeader {
    private View headerView;
    private Activity activity;
    private TeacherInfo servicer;
    private TextView signText;
    private VoicePlayView voicePlayView;
    private TextView detailText;
    private TextView moreText;
    /**
     * Set by showSign to ask the pre-draw listener to measure both sign views. The "view all" and
     * short-text taps clear it, which stops the listener from folding the long text back on later
     * passes; collapsing again does not set it back.
     */
    private boolean signExpanded;
    private FrameLayout signLayout;
    /**
     * True when the last measurement found the long sign taller than the short one; only then does
     * tapping the short sign expand it.
     */
    private boolean signOverflow;

    private View labelLayout;
    private FlowLayout labelContainer;

    private TextView signLongText;

    private LinearLayout ratingListLayout;

    private ReceivedCommentRequest ratingData;
    private RatingListAdapter ratingAdapter;

    private View studentsLayout;
    private TextView talkedStudentText;
    private GridView talkedStudentsGrid;

    private TextView ratingScoreText;
    private TextView allCommentText;
    private View allCommentLayout;
    private View ratingLayout;

    private GroupMemberListRequest groupData;
    private View groupLayout;

    private View bottomLayout;

    private GridView photoGrid;
    private PhotoList photoData;
    private TeacherListTask studentsData;
    private Context context;

    /**
     * bindViews must run before initServicerData and bindListeners, because both use the bound
     * fields. A null servicer starts no loads; setServicer then supplies one and starts them. The
     * root view carries this object as its tag.
     */
    public ServicerProfileHeader(Activity context, TeacherInfo servicer) {
        this.context = context;
        this.activity = context;
        headerView = LayoutInflater.from(context).inflate(R.layout.view_header_servicer_profile_detail, null);
        headerView.setTag(this);
        this.servicer = servicer;

        bindViews();
        initServicerData(this.servicer);

        bindListeners();
    }

    /**
     * Caps the shown number at "99+": 150 becomes "99+", and 99 stays "99". The string is placed
     * into the photo-count format resource.
     */
    private void updatePictureCount(int cn) {
        String cnstr = "";
        if (cn > 99) {
            cnstr = "99+";
        } else {
            cnstr = cn + "";
        }
        TextView tvPhoto = getHeaderView().findViewById(R.id.tvPhoto);
        tvPhoto.setText(context.getString(R.string.activity_servicer_picture_num, cnstr));
    }

    /**
     * Every later step reads these fields, so this runs first in the constructor.
     */
    private void bindViews() {
        signText = headerView.findViewById(R.id.tvSign);
        signLongText = headerView.findViewById(R.id.tvSignLong);
        ratingScoreText = headerView.findViewById(R.id.tvReviewsScore);
        ratingListLayout = headerView.findViewById(R.id.lisRating);
        voicePlayView = headerView.findViewById(R.id.viewVoicePlay);
        allCommentText = headerView.findViewById(R.id.tvAllComment);
        detailText = headerView.findViewById(R.id.tvDetail);
        moreText = headerView.findViewById(R.id.tvMore);
        signLayout = headerView.findViewById(R.id.vgSign);
        labelContainer = headerView.findViewById(R.id.vgLabelContainer);
        labelLayout = headerView.findViewById(R.id.vgLabel);
        ratingLayout = headerView.findViewById(R.id.vgRating);
        allCommentLayout = headerView.findViewById(R.id.vgAllComment);
        groupLayout = headerView.findViewById(R.id.vgGroup);
        bottomLayout = headerView.findViewById(R.id.vgBottom);
        studentsLayout = headerView.findViewById(R.id.vgStudents);
        talkedStudentText = headerView.findViewById(R.id.tvTalkedStudent);
        talkedStudentsGrid = headerView.findViewById(R.id.gvTalkedStudents);
        photoGrid = headerView.findViewById(R.id.gvPhoto);
    }

    /**
     * Creates the loaders for the given servicer. The student loader is created only once, guarded
     * by its null check, and is not refreshed here; setServicer refreshes it only when the
     * talked-student count is positive. The rating, group and photo loaders are recreated and
     * refreshed on every call. The callbacks capture this servicer parameter, not the field.
     */
    private void initServicerData(final TeacherInfo servicer) {
        if (servicer != null) {
            if (studentsData == null){
                studentsData = new TeacherListTask("/order/tea/stu");
                studentsData.setOwner(servicer.getId());
                // A limit of seven matches the seven grid columns, so the students fit in a single
                // row of up to seven avatars.
                studentsData.setLimit(7);
                talkedStudentsGrid.setNumColumns(7);
                TalkedStudentAdapter talkedStudentAdapter = new TalkedStudentAdapter(context, studentsData);
                talkedStudentAdapter.setHints("teacher_profile", "点击老师的学生进入");
                talkedStudentsGrid.setAdapter(talkedStudentAdapter);
            }

            ratingData = new ReceivedCommentRequest(servicer.getId());
            // This listener uses ratingAdapter, which is assigned only a few statements below. It
            // works because refresh is called after the adapter exists.
            ratingData.addResultListener(new PagingLoader.OnResultListener() {
                @Override
                public void onResult(boolean success, boolean refresh, String msg) {
                    if (ratingData != null && ratingData.getCount() > 0) {
                        ratingLayout.setVisibility(View.VISIBLE);
                        // With four or more ratings, the "all comments" block and the detail link
                        // appear; with one to three, both stay hidden.
                        if (ratingData.getCount() > 3) {
                            allCommentLayout.setVisibility(View.VISIBLE);
                            detailText.setVisibility(View.VISIBLE);
                        } else {
                            allCommentLayout.setVisibility(View.GONE);
                            detailText.setVisibility(View.GONE);
                        }

                        // Rows are built by the adapter with no recycled views and added straight
                        // into a LinearLayout. Clearing first keeps repeated results from stacking
                        // duplicate rows.
                        ratingListLayout.removeAllViews();
                        for (int i = 0; i < ratingAdapter.getCount(); i++) {
                            View item = ratingAdapter.getView(i, null, null);
                            ratingListLayout.addView(item);
                        }
                    } else {
                        ratingLayout.setVisibility(View.GONE);
                    }
                    // The section's visibility may have just changed, so the bottom block is
                    // re-evaluated.
                    updateBottomVisibility();
                }
            });
            // Created after the listener is registered but before refresh, so the adapter exists
            // when the first result arrives.
            ratingAdapter = new RatingListAdapter(context, ratingData, 3);
            ratingAdapter.setHints("teacher_profile", "点击评论回复展开");
            ratingData.refresh();

            groupData = new GroupMemberListRequest(servicer.getId(), "/im/group/create/ext");
            // Two matches the two group slots, vgGroup1 and vgGroup2, that updateGroupView fills.
            groupData.setLimit(2);
            groupData.addResultListener(new PagingLoader.OnResultListener() {
                @Override
                public void onResult(boolean success, boolean refresh, String msg) {
                    // No groups hides the section. Otherwise updateGroupView fills one or two
                    // slots.
                    if (groupData.getCount() == 0) {
                        groupLayout.setVisibility(View.GONE);
                    } else {
                        groupLayout.setVisibility(View.VISIBLE);
                        updateGroupView();
                    }

                    updateBottomVisibility();
                }
            });
            groupData.refresh();

            photoData = new PhotoList(new GroupMember(servicer), false);
            photoData.addResultListener(new PagingLoader.OnResultListener() {
                @Override
                public void onResult(boolean success, boolean refresh, String msg) {
                    // The count comes from the servicer's own photo count, not from how many items
                    // the loader returned.
                    updatePictureCount(servicer.getPhotoCn());
                    // Four or more loaded photos reveal the "more" link, which opens the full
                    // photo page. The listener is attached again on every result.
                    if (photoData.getCount() > 3) {
                        getHeaderView().findViewById(R.id.tvPhotoMore).setVisibility(View.VISIBLE);
                        getHeaderView().findViewById(R.id.tvPhotoMore).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        EventReporter.reportEvent(context, "teacher_profile",
                                                "点击相册-更多");
                                        ServicerPhotoActivity.start(activity,
                                                new GroupMember(servicer));
                                    }
                                });

                    } else {
                        getHeaderView().findViewById(R.id.tvPhotoMore).setVisibility(View.GONE);
                    }
                    // Up to three photos that have a thumbnail
                    ArrayList<PhotoRecord> objects = new ArrayList<>();
                    // Example: if items 0, 2, 3 and 5 have thumbnails, the loop keeps 0, 2 and 3,
                    // then stops without reaching 5.
                    for(int i=0;i<photoData.getCount() && objects.size()!=3;i++){
                        PhotoRecord record = (PhotoRecord) photoData.getItem(i);
                        if(TextUtils.isEmpty(record.getTinyUrl())) continue;
                        objects.add((PhotoRecord) photoData.getItem(i));
                    }
                    // If no photo has a thumbnail, the photo block is hidden even when photos were
                    // loaded.
                    getHeaderView().findViewById(R.id.vgPhotos).setVisibility(objects.size() == 0 ? View.GONE : View.VISIBLE);
                    ProfilePhotoAdapter photoAdapter = new ProfilePhotoAdapter(objects,
                            "teacher_profile");
                    photoGrid.setAdapter(photoAdapter);
                }
            });
            photoData.refresh();
        }
    }

    /**
     * Both views get the same text and are made visible, so the next pre-draw pass can compare
     * their measured heights. Setting signExpanded arms that measurement.
     */
    private void showSign(String sign) {
        signExpanded = true;
        signText.setVisibility(View.VISIBLE);
        signLongText.setVisibility(View.VISIBLE);
        signLongText.setText(sign);
        signText.setText(sign);
    }

    private void bindListeners() {
        // Once both sign views are measured, offer "view all" only if the full text is taller than the short one
        signLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // When not armed, the pass changes nothing. Returning true lets drawing go ahead.
                if (!signExpanded) {
                    return true;
                }

                int expandedHeight = signLongText.getMeasuredHeight();
                int normalHeight = signText.getMeasuredHeight();

                // After measuring, the header settles on the short view. The listener stays
                // registered and repeats this on every pass while signExpanded is true.
                signLongText.setVisibility(View.GONE);
                signText.setVisibility(View.VISIBLE);

                // Example: if the long view measures 120 px and the short one 60 px, "view all"
                // appears and signOverflow becomes true. If both measure 60 px, the link is
                // hidden.
                if (expandedHeight > normalHeight) {
                    moreText.setVisibility(View.VISIBLE);
                    moreText.setText(context.getString(R.string.view_all));
                    signOverflow = true;
                } else {
                    moreText.setVisibility(View.GONE);
                    signOverflow = false;
                }

                return true;

            }
        });

        // Clearing signExpanded stops the pre-draw listener from hiding the long text again on the
        // next pass.
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signExpanded = false;
                signLongText.setVisibility(View.VISIBLE);
                signText.setVisibility(View.GONE);
                moreText.setVisibility(View.GONE);
            }
        });

        // Tapping the short sign expands it only when the measurement found overflow; otherwise
        // the tap does nothing.
        signText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (signOverflow) {
                    signExpanded = false;
                    signText.setVisibility(View.GONE);
                    signLongText.setVisibility(View.VISIBLE);
                    moreText.setVisibility(View.GONE);
                }
            }
        });

        // Collapses back to the short view and shows "view all" again. signExpanded stays false,
        // so no new measurement happens.
        signLongText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signText.setVisibility(View.VISIBLE);
                signLongText.setVisibility(View.GONE);
                moreText.setVisibility(View.VISIBLE);
                moreText.setText(context.getString(R.string.view_all));
            }
        });

        allCommentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(context, "teacher_profile", "点击查看全部评价");
                RatingDetailForTeacherActivity.start(context, servicer.getSepScores(), servicer);
            }
        });

        // Delegates to the "all comments" click, so both report the same event and open the same
        // rating page.
        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCommentText.performClick();
            }
        });

        // Opens the full student list with the servicer id and its talked-student count.
        headerView.findViewById(R.id.tvTalkedStudentMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(context, "teacher_profile", "点击老师的学生更多");
                TalkedStudentsActivity.start(context, servicer.getId(), servicer.getTalkedStdCount());
            }
        });
    }

    /**
     * Fills slot one from item 0. When the count is not exactly one, it also fills slot two from
     * item 1. It is called only when the group loader's count is above zero. The member suffix
     * reads " (5人)" in a Chinese locale, and " (1member)" or " (5members)" otherwise.
     */
    private void updateGroupView() {
        View group1View = getHeaderView().findViewById(R.id.vgGroup1);
        View group2View = getHeaderView().findViewById(R.id.vgGroup2);
        final PictureView avatarView1 = group1View.findViewById(R.id.pvAvatar);
        TextView nameText1 = group1View.findViewById(R.id.tvName);
        TextView countText1 = group1View.findViewById(R.id.tvCount);

        group1View.setVisibility(View.VISIBLE);
        // The "more" link is shown while the loader reports further items beyond those loaded. It
        // opens the servicer's created-group list.
        getHeaderView().findViewById(R.id.tvGroupMore).setVisibility(groupData.hasMore() ? View.VISIBLE : View.GONE);
        getHeaderView().findViewById(R.id.tvGroupMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreatedGroupActivity.launch(context, servicer.getId());
            }
        });
        if (groupData.getCount() == 1) {
            group2View.setVisibility(View.GONE);
            final GroupInfo group1 = (GroupInfo) groupData.getItem(0);
            if (group1 != null) {
                avatarView1.setData(group1.getAvatarImage());
                nameText1.setText(group1.getName());
                countText1.setText(" (" + group1.getMemberCount() + (DisplayUtils.isChinese() ? "人" : group1.getMemberCount() > 1 ? "members" : "member") + ")");

                // A group the user already belongs to opens its chat session; any other group
                // opens the join application for its dialog id.
                group1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group1.isMine()) {
                            ChatActivity.startChatBySession(context, group1);
                        } else {
                            GroupApplyActivity.start(context, group1.getDialogId());
                        }
                    }
                });
            }
        } else {
            group2View.setVisibility(View.VISIBLE);
            PictureView avatarView2 = group2View.findViewById(R.id.pvAvatar);
            TextView nameText2 = group2View.findViewById(R.id.tvName);
            TextView countText2 = group2View.findViewById(R.id.tvCount);

            final GroupInfo group1 = (GroupInfo) groupData.getItem(0);
            if (group1 != null) {
                avatarView1.setData(group1.getAvatarImage());
                nameText1.setText(group1.getName());
                countText1.setText(" (" + group1.getMemberCount()
                        + (DisplayUtils.isChinese() ? "人" : group1.getMemberCount() > 1 ?
                        "members" : "member") + ")");

                group1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group1.isMine()) {
                            ChatActivity.startChatBySession(context, group1);
                        } else {
                            GroupApplyActivity.start(context, group1.getDialogId());
                        }
                    }
                });
            }

            final GroupInfo group2 = (GroupInfo) groupData.getItem(1);
            if (group2 != null) {
                avatarView2.setData(group2.getAvatarImage());
                nameText2.setText(group2.getName());
                countText2.setText(" (" + group2.getMemberCount() + (DisplayUtils.isChinese() ? "人" : group2.getMemberCount() > 1 ? "members" : "member") + ")");

                group2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group2.isMine()) {
                            ChatActivity.startChatBySession(context, group2);
                        } else {
                            GroupApplyActivity.start(context, group2.getDialogId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the bottom block if the groups, students or rating section is visible. It runs after
     * each loader result and at the end of setServicer.
     */
    private void updateBottomVisibility() {
        if (groupLayout.getVisibility() == View.VISIBLE
                || studentsLayout.getVisibility() == View.VISIBLE
                || ratingLayout.getVisibility() == View.VISIBLE) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void updateLabels() {
        // A null or empty label list hides the section. A container that already has children
        // keeps its labels and returns without adding more.
        if (servicer.getUserLabels() == null || servicer.getUserLabels().isEmpty()) {
            labelLayout.setVisibility(View.GONE);
            return;
        }
        if (labelContainer.getChildCount() != 0) {
            return;
        }

        labelLayout.setVisibility(View.VISIBLE);
        for (final UserLabel label : servicer.getUserLabels()) {
            labelContainer.addView(createLabelView(label.getName()));
        }
        // When the container reports overflow after the labels are added, a "..." view is given to
        // it as its load-more view.
        if(labelContainer.isOverflow()) {
            labelContainer.setLoadMoreView(createLabelView("..."));
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Builds a label pill with a 30 dp height, 8 dp top and right margins, 11 dp side padding and
     * 14 sp centered text.
     */
    public TextView createLabelView(final String label) {
        TextView labelView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dipToPx(30, context));
        layoutParams.setMargins(0, DisplayUtils.dipToPx(8, context), DisplayUtils.dipToPx(8, context), 0);
        labelView.setLayoutParams(layoutParams);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTextColor(context.getResources().getColor(R.color.text_color_50));
        labelView.setBackgroundResource(R.drawable.bg_label);
        labelView.setPadding(DisplayUtils.dipToPx(11, context), 0, DisplayUtils.dipToPx(11, context), 0);
        labelView.setGravity(Gravity.CENTER);
        labelView.setText(label);
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(context, "teacher_profile", "点击标签");
                // The label is looked up by its text on the servicer held at tap time.
                RecommendFilterServicerActivity.start(context, servicer.findUserLabel(label));
            }
        });
        return labelView;
    }

    /**
     * A null servicer is ignored. If no servicer was held before, the loaders are started for the
     * new one first. Otherwise the loaders keep the id of the servicer they were created for.
     */
    public void setServicer(TeacherInfo servicer) {
        if (servicer != null) {
            if(this.servicer == null){
                initServicerData(servicer);
            }
            this.servicer = servicer;

            // The trimmed sign goes to showSign, which arms the next height measurement.
            showSign(servicer.getSignOrDefault().trim());

            updatePictureCount(servicer.getPhotoCn());

            if (TextUtils.isEmpty(servicer.getAudioBrief())) {
                voicePlayView.setVisibility(View.GONE);
            } else {
                voicePlayView.setVisibility(View.VISIBLE);
                voicePlayView.setPlayTimes(this.servicer.getPlayCn());
                voicePlayView.setVoice(servicer.getAudioBrief(), servicer.getAudioLength());
                voicePlayView.setOnVoicePlayerActionListener(new VoiceActionListener() {
                    @Override
                    public void onVoiceAction(UriTagged uri, PlayAction playAction) {
                        if (playAction == PlayAction.kStart) {
                            // Each playback start sends a play-record request. Only a successful
                            // result increments the servicer's local play count and shows the new
                            // value.
                            AccountApi.getPlayRecord(context, ServicerProfileHeader.this.servicer.getId(), new HttpTask.HttpTaskCallback() {
                                @Override
                                public void onTaskFinish(HttpTask httpTask) {
                                    if (httpTask.result.success) {
                                        voicePlayView.setPlayTimes(ServicerProfileHeader.this.servicer.incrementPlayCn());
                                    }
                                }
                            });
                        } else if (playAction == PlayAction.kPause) {

                        } else if (playAction == PlayAction.kContinue) {

                        } else if (playAction == PlayAction.kStop) {

                        }
                    }
                });
            }

            updateLabels();

            // A positive score is formatted with Float.toString; for example, 4.5 goes into the
            // format as "4.5", and ")" is appended after it. A score of zero or less hides the
            // text.
            if (this.servicer.getScore() > 0.0) {
                ratingScoreText.setText(context.getString(R.string.servicer_profile_format_rating_point2, Float.toString(this.servicer.getScore()))
                        + ")");
                ratingScoreText.setVisibility(View.VISIBLE);
            } else {
                ratingScoreText.setVisibility(View.GONE);
            }

            allCommentText.setText(context.getString(R.string.servicer_profile_all_comment2));

            // A positive count shows the section with a title such as "…(12)" and refreshes the
            // student loader. A count of zero hides the section.
            if (this.servicer.getTalkedStdCount() > 0) {
                studentsLayout.setVisibility(View.VISIBLE);
                talkedStudentText.setText(context.getString(R.string.my_favourite_title_student) + "(" + this.servicer.getTalkedStdCount() + ")");
                studentsData.refresh();
            } else {
                studentsLayout.setVisibility(View.GONE);
            }
            updateBottomVisibility();
        }
    }

    /**
     * Shows or hides the moment block in the header.
     */
    public void setMomentVisible(boolean momentVisible) {
        getHeaderView().findViewById(R.id.vgMoment).setVisibility(momentVisible?View.VISIBLE:View.GONE);
    }
}
