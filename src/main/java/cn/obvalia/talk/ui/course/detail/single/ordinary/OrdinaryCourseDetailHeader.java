/*
 * Builds the header of a course detail screen and keeps it in step with a Course. The constructor
 * inflates the layout, binds the child views in findViews, wires listeners in fillViews, then
 * calls refresh(true); setCourse calls refresh again later. selectedCourse holds the chosen price
 * package: refresh or the package grid sets it, updatePriceInfo renders it, and callers read it
 * through getSelectedCourse and getSelectedPrice. signExpanded and signExpandable link
 * showSignText, the pre-draw measurement and the sign click handlers, while favoriteManager holds
 * follow state by teacher id for updateFollowButton. Ratings load only when showScore gets a
 * non-zero count.
 */
package cn.obvalia.talk.ui.course.detail.single.ordinary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.BuyOneRequest;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.ui.course.CourseStudentActivity;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.course.ExtendPriceAdapter;
import cn.obvalia.talk.ui.course.TalkedStudentAdapter;
import cn.obvalia.talk.ui.course.detail.single.official.Refreshable;
import cn.obvalia.talk.ui.rating.RatingDetailForLessonActivity;
import cn.obvalia.talk.ui.rating.RatingListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.CopyableTextView;
import cn.obvalia.talk.ui.widget.StatusView;
import cn.cydevex.ui.widget.LoadingDialog;

/**
 * One instance is the click listener for the student-more row, the picture block, the owner info,
 * the all-comment link and the detail link, and onClick tells them apart by view id.
 */
public class OrdinaryCourseDetailHeader implements View.OnClickListener {
    private PictureView frameView;
    private TextView courseNameView;
    private TextView priceView;
    private TextView nicknameView;
    private PictureView avatarView;
    private PictureView topBackgroundView;
    private TextView originalPriceView;
    private TextView durationView;
    private TextView periodView;
    private TextView studentCountView;
    private View studentsLayout;
    private GridView studentsGrid;
    /**
     * May be null. In that case refresh leaves every view untouched.
     */
    private Course course;
    private View scoreLayout;
    private View dividerView;
    private View picturesLayout;
    private ImageView flagView;
    private TextView pictureCountView;
    private LinearLayout ratingListLayout;
    private View headerView;
    /**
     * Built from the course's teacher in the constructor and in refresh, and setTeacher does not
     * change it. While it is null, tapping the owner info does nothing.
     */
    private TeacherInfo teacher;
    private Context context;
    private LinearLayout picturesContainer;
    private TextView ownerSignView;
    private TextView signView;
    private StatusView statusView;
    private CopyableTextView signLongView;
    private TextView moreSignView;
    /**
     * Set by showSignText and cleared only by the expand clicks. While it is true, every pre-draw
     * pass measures both sign views again and falls back to the short one.
     */
    private boolean signExpanded;
    /**
     * True only when the last measurement found the full brief at least one text line taller than
     * the short view. The short view's click handler checks it before expanding.
     */
    private boolean signExpandable;
    private TextView allCommentView;
    private LinearLayout allCommentLayout;
    private TextView detailView;
    private HomeModuleType homeModuleType;
    private FrameLayout signLayout;
    private TextView limitView;
    private TextView scoreView;
    private TextView timeLengthView;
    private GridView packageGrid;
    private TextView reviewsScoreView;
    private TextView sellCountView;
    /**
     * Called back when the picture block is tapped. If it is null, the tap is ignored.
     */
    private Refreshable pictureListener;
    /**
     * The price package now shown. It stays null if the course has no extended prices.
     */
    private Product selectedCourse;
    private TextView followView;
    private View scoreAndTimeLayout;
    /**
     * Created once for the header's lifetime, with refresh reusing it after that.
     */
    private BuyOneRequest studentsAdapterData;
    /**
     * Replaced, together with ratingAdapter, on every loadRatings call.
     */
    private ReceivedCommentRequest ratingDataSource;
    private RatingListAdapter ratingAdapter;
    private FollowManager favoriteManager;
    private Button buyAgainButton;

    /**
     * Adds one 60dp thumbnail to picturesContainer. It is wrapped in a LinearLayout whose 1px
     * padding over a coloured background draws a border. The first thumbnail has no left margin
     * and each later one has 8dp, so the thumbnails sit 8dp apart.
     */
    private void addPictureView(MediaInfo mediaInfo, final int index) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setBackgroundResource(AppResources.ColorResources.text_color_e5);
        layout.setPadding(1, 1, 1, 1);
        if (index == 0) {
            params.setMargins(0, 0, 0, 0);
        } else {
            params.setMargins(DisplayUtils.dpToPx(8, context), 0, 0, 0);
        }
        layout.setLayoutParams(params);
        PictureView pictureView = new PictureView(context);
        pictureView.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dpToPx(60, context), DisplayUtils.dpToPx(60, context)));
        pictureView.setData(mediaInfo.getTinyImage());
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built when the picture is tapped, from at most the first three pictures of the
                // current course, and index becomes the start position. For example, with five
                // pictures, tapping the second opens a three-image list at position 1.
                ArrayList pictures = new ArrayList<>();
                for (int i = 0; i < Math.min(course.getPictures().size(), 3); i++) {
                    pictures.add(course.getPictures().get(i).getOriginImage());
                }

                ShowBigPictureActivity.start(context, pictures, index);
            }
        });
        layout.addView(pictureView);
        picturesContainer.addView(layout);
    }

    /**
     * findViews must run before fillViews and refresh, because both use the fields it fills.
     */
    public OrdinaryCourseDetailHeader(Context context, Course course, HomeModuleType homeModuleType) {
        this.context = context;
        // The layout is inflated with no parent, so the root gets no layout params from a
        // container. The tag lets anyone holding the view find this header again.
        headerView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_header_course_detail, null);
        headerView.setTag(this);
        this.course = course;
        this.homeModuleType = homeModuleType;
        if (this.course != null && this.course.getTeacher() != null) {
            teacher = new TeacherInfo(this.course.getTeacher());
        }
        favoriteManager = ServiceLocator.getSessionStore();

        findViews();
        fillViews();
        refresh(true);
    }

    /**
     * Puts the same text into the short and long views and makes both visible. Setting
     * signExpanded asks the next pre-draw pass to measure the two heights and fall back to the
     * short view.
     */
    private void showSignText(String sign) {
        signExpanded = true;
        signView.setVisibility(View.VISIBLE);
        signLongView.setVisibility(View.VISIBLE);
        signLongView.setText(sign);
        signView.setText(sign);
    }

    /**
     * When selectFistCourse is true, the first extended price becomes the selection. When it is
     * false, the current selection stays, so a reload through setCourse(course, false) keeps the
     * user's package choice. Nothing happens when course is null.
     */
    private void refresh(boolean selectFistCourse) {
        if (course != null) {
            // The course's follow flag is copied into favoriteManager first, because
            // updateFollowButton reads only favoriteManager.
            if (course.isFollowed()) {
                favoriteManager.markFollowed(course.getTeacherId());
            } else {
                favoriteManager.unmarkFollowed(course.getTeacherId());
            }
            updateFollowButton();
            if (!course.getExtPrices().isEmpty() && selectFistCourse) {
                selectedCourse = course.getExtPrices().get(0);
            }
            courseNameView.setText(course.getTitle());
            showSignText(course.getBrief());
            updatePriceInfo();

            if (course.getTeacher() != null) {
                avatarView.setData(course.getTeacher().getAvatarImage());
                if (course.getTeacher().hasLevel()) {
                    frameView.setVisibility(View.VISIBLE);
                    frameView.setData(course.getTeacher().getLevelImage());
                } else {
                    frameView.setVisibility(View.GONE);
                }

                // Scans the cached country list for the first entry whose code equals the
                // teacher's country. The flag is shown only if that entry has an image.
                if (!TextUtils.isEmpty(course.getTeacher().getCountry())) {
                    for (CountryInfo countryInfo : ServiceLocator.getCacheStore().getCountries()) {
                        if (countryInfo.getCode().equals(course.getTeacher().getCountry())) {
                            if (countryInfo.getUri() != null) {
                                flagView.setVisibility(View.VISIBLE);
                                flagView.setImageBitmap(countryInfo.getUri().getBitmap());
                            }
                            break;
                        }
                    }
                }
                nicknameView.setText(course.getTeacher().getName());
                if (course.getTeacher().isVerified()) {
                    nicknameView.setCompoundDrawablesWithIntrinsicBounds(AppResources.DrawableResources.palfish_teacher, 0, 0, 0);
                } else {
                    nicknameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                teacher = new TeacherInfo(course.getTeacher());

            }
            // Both listeners are set again on each refresh, replacing the earlier registration
            // with the same object.
            headerView.findViewById(AppResources.IdResources.tvStudentMore).setOnClickListener(this);
            headerView.findViewById(AppResources.IdResources.vgPicture).setOnClickListener(this);

            showSignText(course.getBrief());
            // Limit and column count are both 7, so the loaded students fill a single grid row.
            if (null == studentsAdapterData) {
                studentsAdapterData = new BuyOneRequest(course.getCourseId());
                studentsAdapterData.setLimit(7);
                studentsGrid.setNumColumns(7);
                studentsGrid.setAdapter(new TalkedStudentAdapter(context, studentsAdapterData));
            }

            // With no sales the block is hidden and nothing loads. Otherwise the title is the
            // label plus the count in brackets, for example a count of 12 gives "label(12)", and
            // the student list reloads.
            if (0 == course.getSellCount()) {
                studentsLayout.setVisibility(View.GONE);
            } else {
                studentsLayout.setVisibility(View.VISIBLE);
                studentCountView.setText(context.getString(AppResources.StringRes.my_favourite_title_student) + "(" + course.getSellCount() + ")");
                studentsAdapterData.refresh();
            }

            // scoreLayout's visibility is set by showScore. If showScore runs after this refresh,
            // the divider is not updated until the next refresh.
            if (View.VISIBLE == scoreLayout.getVisibility() || View.VISIBLE == studentsLayout.getVisibility()) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
            }

            // The counter shows the total number of pictures, but at most three thumbnails are
            // drawn. With five pictures, for example, it shows "5" and three thumbnails. The
            // container is cleared first so repeated refreshes do not add thumbnails twice.
            if (course.getPictures().size() > 0) {
                picturesLayout.setVisibility(View.VISIBLE);
                pictureCountView.setText("" + course.getPictures().size());
                picturesContainer.removeAllViews();
                for (int i = 0; i < Math.min(course.getPictures().size(), 3); i++) {
                    addPictureView(course.getPictures().get(i), i);
                }
            } else {
                picturesLayout.setVisibility(View.GONE);
            }
            if (course.getScoreRatio() > 0) {
                // Float.toString turns 4.5, for example, into "4.5" for the format string, and a
                // closing bracket is added after the formatted text.
                reviewsScoreView.setText(context.getString(AppResources.StringRes.servicer_profile_format_rating_point2, Float.toString(course.getScoreRatio())) + ")");
                reviewsScoreView.setVisibility(View.VISIBLE);
            } else {
                reviewsScoreView.setVisibility(View.GONE);
            }


            // The package picker appears only when there is more than one extended price, and a
            // new adapter is built on each refresh. Choosing a package updates selectedCourse and
            // the price texts, then posts kEventChangeExtendPrice on the default EventBus for any
            // subscribers.
            if (course.getExtPrices().size() > 1) {
                packageGrid.setVisibility(View.VISIBLE);
                ExtendPriceAdapter adapter = new ExtendPriceAdapter(context, course.getExtPrices());
                adapter.setListener(new ExtendPriceAdapter.OnExtendPriceSelectedListener() {
                    @Override
                    public void onExtendPriceSelected(Product product) {
                        selectedCourse = product;
                        updatePriceInfo();

                        EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventChangeExtendPrice));
                    }
                });
                packageGrid.setAdapter(adapter);
            } else {
                packageGrid.setVisibility(View.GONE);
            }

            // The cover's original URL and topBackgroundView are passed to the display call of
            // getPushService.
            ServiceLocator.getPushService().display(course.getCover().getOriginUrl(), topBackgroundView);
        }
    }

    private void findViews() {
        topBackgroundView = headerView.findViewById(AppResources.IdResources.pvTopBackground);
        courseNameView = headerView.findViewById(AppResources.IdResources.tvCourseName);
        nicknameView = headerView.findViewById(AppResources.IdResources.tvNickname);
        originalPriceView = headerView.findViewById(AppResources.IdResources.tvOriginalPrice);
        // setFlags replaces all of the paint's flags with strike-through alone, so anti-aliasing
        // is turned back on in the next line.
        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceView.getPaint().setAntiAlias(true);
        priceView = headerView.findViewById(AppResources.IdResources.tvPrice);
        durationView = headerView.findViewById(AppResources.IdResources.tvDuration);
        periodView = headerView.findViewById(AppResources.IdResources.tvPeriod);
        studentCountView = headerView.findViewById(AppResources.IdResources.tvStudentCount);
        pictureCountView = headerView.findViewById(AppResources.IdResources.tvPictureCount);
        studentsLayout = headerView.findViewById(AppResources.IdResources.vgStudents);
        picturesLayout = headerView.findViewById(AppResources.IdResources.vgPicture);
        scoreLayout = headerView.findViewById(AppResources.IdResources.vgScore);
        dividerView = headerView.findViewById(AppResources.IdResources.vgDivider1);
        ratingListLayout = headerView.findViewById(AppResources.IdResources.lisRating);
        flagView = headerView.findViewById(AppResources.IdResources.imvFlag);
        avatarView = headerView.findViewById(AppResources.IdResources.pvAvatar);
        frameView = headerView.findViewById(AppResources.IdResources.imvFrame);
        buyAgainButton = headerView.findViewById(AppResources.IdResources.btnBuyAgain);
        sellCountView = headerView.findViewById(AppResources.IdResources.tvSellCount);
        statusView = headerView.findViewById(AppResources.IdResources.vStatus);
        studentsGrid = headerView.findViewById(AppResources.IdResources.gvTalkedStudents);
        picturesContainer = headerView.findViewById(AppResources.IdResources.vgPictures);
        ownerSignView = headerView.findViewById(AppResources.IdResources.tvOwnerSign);
        signView = headerView.findViewById(AppResources.IdResources.tvSign);
        signLongView = headerView.findViewById(AppResources.IdResources.tvSignLong);
        signLayout = headerView.findViewById(AppResources.IdResources.vgSign);
        moreSignView = headerView.findViewById(AppResources.IdResources.tvMore);
        reviewsScoreView = headerView.findViewById(AppResources.IdResources.tvReviewsScore);
        allCommentView = headerView.findViewById(AppResources.IdResources.tvAllComment);
        allCommentLayout = headerView.findViewById(AppResources.IdResources.vgAllComment);
        detailView = headerView.findViewById(AppResources.IdResources.tvDetail);
        limitView = headerView.findViewById(AppResources.IdResources.tvLimit);
        scoreView = headerView.findViewById(AppResources.IdResources.tvScore);
        timeLengthView = headerView.findViewById(AppResources.IdResources.tvTimeLength);
        scoreAndTimeLayout = headerView.findViewById(AppResources.IdResources.vgScoreAndTimeLength);
        packageGrid = headerView.findViewById(AppResources.IdResources.gvCoursePackage);
        followView = headerView.findViewById(AppResources.IdResources.tvFollow);
        // Runs last because it needs topBackgroundView to be bound.
        resizeTopBackground();
        }

    /**
     * Makes the top image as tall as two thirds of the screen width, using integer arithmetic, so
     * a 1080px wide screen gives 720px. Existing params are cast to LinearLayout.LayoutParams, so
     * the view's params must be of that type when they are present.
     */
    private void resizeTopBackground() {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topBackgroundView.getLayoutParams();
            if (null == layoutParams) {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        DisplayUtils.getScreenWidth(context) * 2 / 3);
            } else {
                layoutParams.height = DisplayUtils.getScreenWidth(context) * 2 / 3;
            }

            topBackgroundView.setLayoutParams(layoutParams);
        }

        private void fillViews() {
            signLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Works on the heights measured in the last layout and then shows the short
                    // view. For example, with a 42px text size, a 168px long view against an 84px
                    // short view gives a difference of 84, which is at least 42, so "view all"
                    // appears. Returning true lets the frame draw.
                    if (signExpanded) {
                        int longHeight = signLongView.getMeasuredHeight();
                        int shortHeight = signView.getMeasuredHeight();
                        signLongView.setVisibility(View.GONE);
                        signView.setVisibility(View.VISIBLE);
                        // offer "view all" only when the full text is at least one line taller than the short one
                        if (longHeight - shortHeight >= signView.getTextSize()) {
                            moreSignView.setVisibility(View.VISIBLE);
                            moreSignView.setText(context.getString(AppResources.StringRes.view_all));
                            signExpandable = true;
                        } else {
                            moreSignView.setVisibility(View.GONE);
                            signExpandable = false;
                        }
                    }
                    return true;
                }
            });
            moreSignView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing signExpanded stops later pre-draw passes from collapsing the
                    // expanded text again.
                    signExpanded = false;
                    signLongView.setVisibility(View.VISIBLE);
                    signView.setVisibility(View.GONE);
                    moreSignView.setVisibility(View.GONE);
                    EventReporter.reportEvent(context, "lesson_detail", "展开课程介绍");
                }
            });
            signView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the short text expands it only when the measurement found there was
                    // more text to show.
                    if (signExpandable) {
                        signExpanded = false;
                        signView.setVisibility(View.GONE);
                        signLongView.setVisibility(View.VISIBLE);
                        moreSignView.setVisibility(View.GONE);
                        EventReporter.reportEvent(context, "lesson_detail", "展开课程介绍");
                    }
                }
            });
            signLongView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collapses back to the short view with "view all" showing. signExpanded stays
                    // false, so no new measurement runs.
                    signView.setVisibility(View.VISIBLE);
                    signLongView.setVisibility(View.GONE);
                    moreSignView.setVisibility(View.VISIBLE);
                    moreSignView.setText(context.getString(AppResources.StringRes.view_all));
                }
            });
            allCommentView.setOnClickListener(this);
            detailView.setOnClickListener(this);
            topBackgroundView.setOnClickListener(this);
            headerView.findViewById(AppResources.IdResources.vgOwnerInfo).setOnClickListener(this);
            periodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the course-validity web page given by WebUrlType.kCourseValidate.
                    WebViewActivity.open(context, WebUrlType.kCourseValidate.getUrl());
                }
            });
            followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventReporter.reportEvent(context, "lesson_detail", "关注按钮点击");
                    // The context is cast to Activity here and in both callbacks, so this header
                    // must be built with an Activity context.
                    LoadingDialog.show((Activity) context);
                    // The follow state is read before the request and the opposite is sent. On
                    // success, the local mark is flipped from this captured value and not from the
                    // callback's follow argument.
                    final boolean followed = favoriteManager.isFollowed(course.getTeacherId());
                    favoriteManager.sendFollowRequest(!followed, course.getTeacherId(), new FollowManager.FollowCallback() {
                        @Override
                        public void onFollowSuccess(long id, boolean follow) {
                            LoadingDialog.dismiss((Activity) context);
                            if (followed) {
                                favoriteManager.unmarkFollowed(course.getTeacherId());
                            } else {
                                favoriteManager.markFollowed(course.getTeacherId());
                            }
                            updateFollowButton();
                        }

                        @Override
                        public void onFollowFailed(long id, boolean follow, String message) {
                            // The dialog is dismissed on failure as well as on success, and the
                            // request's message is shown as a toast.
                            LoadingDialog.dismiss((Activity) context);
                            ToastUtil.showToast(message);
                        }
                    });
                }
            });
        }

        public Button getBuyAgainButton() {
            return buyAgainButton;
        }

        /**
         * A count of zero hides the score block and loads nothing. Any other count sets the
         * all-comment text and starts a new ratings load on every call.
         */
        public void showScore(int scoreCount) {
            if (0 == scoreCount) {
                scoreLayout.setVisibility(View.GONE);
            } else {
                scoreLayout.setVisibility(View.VISIBLE);
                allCommentView.setText(context.getString(AppResources.StringRes.servicer_profile_all_comment2));
                loadRatings();
            }
        }

        /**
         * Replaces the course and redraws. selectFirstCourse is passed on to refresh unchanged.
         */
        public void setCourse(Course course, boolean selectFirstCourse) {
            this.course = course;
            refresh(selectFirstCourse);
        }

        /**
         * Fills the owner sign, score and duration texts and the rating block, but does not
         * replace the teacher field used for profile clicks. A null teacher changes nothing.
         */
        public void setTeacher(TeacherInfo teacher) {
            if (null != teacher) {
                ownerSignView.setText(teacher.getSignOrDefault());
                // Any score at or below 0.001 counts as none, and the score and time row is
                // hidden.
                if (teacher.getScore() > 0.001) {
                    scoreAndTimeLayout.setVisibility(View.VISIBLE);
                    scoreView.setText(context.getString(AppResources.StringRes.good_rating_rate2,
                            (Math.round(teacher.getScore() * 1000.f)) / 100.0f + "%"));
                    timeLengthView.setText(context.getString(AppResources.StringRes.servicer_search_item_time2,
                            teacher.getDurationHours()));
                } else {
                    scoreAndTimeLayout.setVisibility(View.GONE);
                }
                showScore(teacher.getCount());
            }
        }

        public void setStatus(ServicerStatus status) {
            statusView.setData(status);
        }

        /**
         * This listener is called when the picture block is tapped.
         */
        public void setPictureListener(Refreshable listener) {
            pictureListener = listener;
        }

        public TextView getSellCountView() {
            return sellCountView;
        }

        public View getView() {
            return headerView;
        }

        public Product getSelectedCourse() {
            return selectedCourse;
        }

        /**
         * The price is stored in cents, so 12900 becomes 129.0. A package must already be
         * selected.
         */
        public float getSelectedPrice() {
            return selectedCourse.getPrice() / 100.f;
        }

        /**
         * Does nothing until a package is selected.
         */
        private void updatePriceInfo() {
            if (null != selectedCourse) {
                // The duration is divided by 60 using integers, so 1500 gives 25 followed by the
                // minutes unit.
                durationView.setText("" + selectedCourse.getDuration() / 60 + context.getString(AppResources.StringRes.mins_unit));
                // A period of 0 shows the never-expires text, and any other value shows that
                // number of days.
                periodView.setText(0 == selectedCourse.getPeriod() ?
                        context.getString(AppResources.StringRes.buy_course_never_expires) :
                        context.getString(AppResources.StringRes.buy_course_expired_days, selectedCourse.getPeriod()));
                priceView.setText(context.getString(AppResources.StringRes.rmb_unit) + FormatUtils.formatCents((long) selectedCourse.getPrice()));
                if (selectedCourse.isBuyable()) {
                    // The normal price is added after the currency unit as it is, without the
                    // cents formatting applied to the sale price.
                    originalPriceView.setText(context.getString(AppResources.StringRes.rmb_unit) + selectedCourse.getNormalPrice());
                } else {
                    originalPriceView.setText("");
                }

                // The limit label shows only when the package has a positive maximum purchase
                // count.
                if (selectedCourse.getMaxBuyCount() > 0) {
                    limitView.setVisibility(View.VISIBLE);
                } else {
                    limitView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Matches the tapped view's id against the views that were registered with this
            // listener.
            int id = view.getId();
            if (AppResources.IdResources.tvStudentMore == id) {
                EventReporter.reportEvent(context, "lesson_detail", "点击学过的人的头像");
                CourseStudentActivity.start(context, course);
            } else if (AppResources.IdResources.vgPicture == id) {
                if (null != pictureListener) {
                    pictureListener.refresh();
                }
            } else if (AppResources.IdResources.vgOwnerInfo == id) {
                if (null != teacher) {
                    EventReporter.reportEvent(context, "lesson_detail", "点击老师头像");
                    ProfileLauncher.launchProfile(context, teacher, homeModuleType);
                }
            } else if (AppResources.IdResources.tvAllComment == id || AppResources.IdResources.tvDetail == id) {
                EventReporter.reportEvent(context, "lesson_detail", "点击进入课程分项评分");
                RatingDetailForLessonActivity.start(context, course, context.getString(AppResources.StringRes.rating_lesson_detail_title));
            }
        }

        /**
         * Reads the follow state for the current course's teacher id, so course must not be null
         * here.
         */
        private void updateFollowButton() {
            if (favoriteManager.isFollowed(course.getTeacherId())) {
                followView.setText(context.getString(AppResources.StringRes.already_followed));
                followView.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_92));
                followView.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector);
            } else {
                followView.setText(context.getString(AppResources.StringRes.favourite));
                followView.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
                followView.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_yellow);
            }
        }

        /**
         * Requests up to three comments for the course's teacher, filtered by the course id. A new
         * data source and adapter are made on each call.
         */
        private void loadRatings() {
            if (course != null && course.getTeacher() != null) {
                ratingDataSource = new ReceivedCommentRequest(course.getTeacher().getId());
                ratingDataSource.setKid(course.getCourseId());
                ratingDataSource.setLimit(3);

                ratingAdapter = new RatingListAdapter(context, ratingDataSource);

                ratingDataSource.addObserver(new DataSource.Observer() {
                    @Override
                    public void onDataChanged() {
                        // The all-comments row is shown only when the source reports more comments
                        // beyond those loaded.
                        if (ratingDataSource.hasMore()) {
                            allCommentLayout.setVisibility(View.VISIBLE);
                        } else {
                            allCommentLayout.setVisibility(View.GONE);
                        }

                        // The rows are inflated straight into a LinearLayout with no view reuse,
                        // and the list is rebuilt from scratch on every data change.
                        ratingListLayout.removeAllViews();
                        for (int i = 0; i < ratingAdapter.getCount(); i++) {
                            ratingListLayout.addView(ratingAdapter.getView(i, null, null));
                        }
                    }
                });

                // The observer is registered before refresh, so the first result also rebuilds the
                // list.
                ratingDataSource.refresh();
            }
        }
    }
