/*
 * Builds and fills the header of a single-course detail screen: the constructor inflates one
 * layout, looks up its views, wires listeners and binds the first Course, after which the owning
 * screen can call bindCourse again, set a level or teacher, and read back the selected teacher,
 * level and price package. Data flows from the Course into texts, visibilities and adapters, while
 * three paging requests (teachers, buying students, ratings) fill their containers through
 * observers when refreshed. Selection state lives in selectedTeacher, selectedLevel and
 * selectedCourse. Sections and dividers are shown or hidden from the course's counts and lists,
 * and clicks open profile, student, rating or web pages or are passed to listeners the caller
 * supplies.
 */
package cn.obvalia.talk.ui.course.detail.single.singleclass;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.OfficialTeacherRequest;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.curriculum.query.BuyOneRequest;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.course.CourseStudentActivity;
import cn.obvalia.talk.ui.course.ExtendPriceAdapter;
import cn.obvalia.talk.ui.course.OfficialAvatarPagerAdapter;
import cn.obvalia.talk.ui.course.TalkedStudentAdapter;
import cn.obvalia.talk.ui.course.VerticalExtendPriceAdapter;
import cn.obvalia.talk.ui.course.detail.multiple.official.OfficialPhotoAdapter;
import cn.obvalia.talk.ui.course.detail.single.official.Refreshable;
import cn.obvalia.talk.ui.rating.RatingDetailForLessonActivity;
import cn.obvalia.talk.ui.rating.RatingListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.InfiniteLoopViewPager;
import cn.obvalia.talk.ui.widget.StatusView;

/**
 * Acts as its own click listener for the student-more link, the picture row and the two rating
 * links; rootView carries this object as its tag, so getTag() on the returned view yields this
 * header.
 */
public class SingleClassHeaderView implements View.OnClickListener {

    private View rootView;
    private Context context;
    /**
     * Optional; onClick on the picture row calls its refresh only when one was set.
     */
    private Refreshable pictureListener;

    private Button buyAgainButton;

    private InfiniteLoopViewPager bannerPager;
    private TextView courseNameText;
    private TextView studentCountText;
    private TextView pictureCountText;
    private TextView pagePositionText;
    private View studentsLayout;
    private View pictureLayout;

    private View priceLayout;
    private TextView priceText;
    private TextView originalPriceText;
    private TextView periodText;
    private TextView durationText;

    private LinearLayout picturesLayout;
    private View scoreLayout;

    private ViewGroup divider1View;
    private View divider2View;
    private View divider3View;

    private View descriptionView;

    private TextView reviewsScoreText;
    private TextView allCommentText;
    private LinearLayout allCommentLayout;
    private TextView detailText;
    private ListView descPhotosList;
    private OfficialPhotoAdapter descPhotosAdapter;
    private GridView studentGrid;
    /**
     * Paging request for buying students, created on the first bindCourse with that course's id
     * and reused on later binds.
     */
    private BuyOneRequest favouriteStudents;

    private ViewGroup levelContainer;
    private TextView levelText;
    private TextView levelTitleText;
    private TextView levelChangeText;
    private TextView teacherCountText;
    private TextView teacherTitleText;
    private TextView pictureTitleText;
    private ViewGroup teachersContainer;
    private ViewGroup teacherContainer;

    private ListView coursePackageList;


    /**
     * Current teacher choice; null means no teacher is picked, and the container then shows the
     * fetched teacher list instead.
     */
    private TeacherInfo selectedTeacher;
    private CourseLevel selectedLevel;
    /**
     * Teacher page request for the course passed to the constructor, limited to four items.
     */
    private OfficialTeacherRequest teacherList;

    private Course courseDetail;
    /**
     * Chosen price package from the course's extended prices; stays null while the course has
     * none.
     */
    private Product selectedCourse;

    /**
     * Replaced by a new request on each loadRatings call.
     */
    private ReceivedCommentRequest ratingData;
    private RatingListAdapter ratingAdapter;
    private LinearLayout ratingLayout;

    public SingleClassHeaderView(Context context, Course course) {
        this.context = context;
        // Inflated with a null parent, so the caller must add getView() to its own container.
        rootView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_header_single_class_detail, null);
        rootView.setTag(this);

        // Created before bindListeners, which registers an observer on it, and before bindCourse,
        // whose setTeacher(null) call refreshes it.
        teacherList = new OfficialTeacherRequest(course.getCourseId());
        teacherList.setLimit(4L);

        // findViews must run before bindListeners and bindCourse, since both dereference the view
        // fields it assigns.
        findViews();

        bindListeners();

        // Forces selection of the first price package on the initial bind and keeps the teacher
        // row hidden.
        bindCourse(course, false, true);
    }

    /**
     * Inflates one 50dp-wide teacher cell with avatar, status and optional country flag. With
     * openProfile true a tap opens the teacher's profile; otherwise it performs a click on
     * teachersContainer, so the tap reaches whatever listener setTeacherClickListener installed.
     */
    private View createTeacherView(final TeacherInfo teacher, final boolean openProfile) {
        View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_official_course_teacher, null);
        FrameLayout rootView = itemView.findViewById(AppResources.IdResources.rootView);
        ImageView imvAvatar = itemView.findViewById(AppResources.IdResources.imvAvatar);
        ImageView imvFlag = itemView.findViewById(AppResources.IdResources.imvFlag);
        StatusView svStatus = itemView.findViewById(AppResources.IdResources.svStatus);

        ServiceLocator.getPushService().displayWithDefault(teacher.getAvatar(), imvAvatar, AppResources.DrawableResources.default_avatar);
        svStatus.setData(teacher.getStatus());

        // The flag stays hidden unless a matching country with an image is found.
        imvFlag.setVisibility(View.GONE);
        // show the flag of the first country that matches the teacher's country
        if (!TextUtils.isEmpty(teacher.getCountry())) {
            for (CountryInfo c : ServiceLocator.getCacheStore().getCountries()) {
                if (c.getDomain().equals(teacher.getCountry())) {
                    if (c.getUri() != null) {
                        imvFlag.setVisibility(View.VISIBLE);
                        imvFlag.setImageBitmap(c.getUri().getBitmap());
                    }
                    // Stops at the first domain match even when that country has no image, which
                    // leaves the flag hidden.
                    break;
                }
            }
        }
        // Width is converted from 50dp to pixels for the current density; height wraps the
        // content.
        rootView.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dpToPx(50.f, context), ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openProfile) {
                    ProfileLauncher.launchProfileAsServicer(context, teacher);
                } else {
                    teachersContainer.performClick();
                }
            }
        });
        return itemView;
    }

    /**
     * Picks the first extended price when the course has any and either nothing is selected yet or
     * selectFirst forces a reset, so with selectFirst false a choice made in the package list
     * survives a rebind. The validity text is refreshed for the new choice.
     */
    private void selectFirstCourse(boolean selectFirst) {
        if (!courseDetail.getExtPrices().isEmpty() &&
                (selectedCourse == null || selectFirst)) {
            selectedCourse = courseDetail.getExtPrices().get(0);
            updateExpireText();
        }
    }

    private void bindListeners() {
        allCommentText.setOnClickListener(this);
        detailText.setOnClickListener(this);

        // Only page selection matters here; the scroll callbacks are left empty.
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows a 1-based position over the avatar count, e.g. position 0 with 3 avatars
                // gives "1 / 3".
                pagePositionText.setText((position + 1) + " / " + courseDetail.getAvatars().size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        teacherList.addObserver(new DataSource.Observer() {
            @Override
            public void onDataChanged() {
                // Skips rebuilding while a teacher is chosen, so late list results don't replace
                // the single selected-teacher cell set by setTeacher.
                if (selectedTeacher == null) {
                    teacherContainer.removeAllViews();
                    // Each fetched teacher becomes a cell whose tap is forwarded to
                    // teachersContainer rather than opening a profile.
                    for (int i = 0; i < teacherList.getCount(); i++) {
                        TeacherInfo t = (TeacherInfo) teacherList.getItem(i);
                        teacherContainer.addView(createTeacherView(t, false));
                    }
                }
            }
        });
    }

    private void findViews() {
        bannerPager = rootView.findViewById(AppResources.IdResources.viewPager);
        // The banner advances on its own every 8000 ms.
        bannerPager.setAutoPlay(true);
        bannerPager.setIntervalMillSeconds(8000);
        // banner height is two thirds of the screen width
        bannerPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.getScreenWidth(context) * 2 / 3));

        pagePositionText = rootView.findViewById(AppResources.IdResources.tvPagePosition);

        courseNameText = rootView.findViewById(AppResources.IdResources.tvCourseName);
        studentCountText = rootView.findViewById(AppResources.IdResources.tvStudentCount);
        pictureCountText = rootView.findViewById(AppResources.IdResources.tvPictureCount);

        studentsLayout = rootView.findViewById(AppResources.IdResources.vgStudents);
        pictureLayout = rootView.findViewById(AppResources.IdResources.vgPicture);
        scoreLayout = rootView.findViewById(AppResources.IdResources.vgScore);
        divider2View = rootView.findViewById(AppResources.IdResources.vgDivider2);

        ratingLayout = rootView.findViewById(AppResources.IdResources.lisRating);

        studentGrid = rootView.findViewById(AppResources.IdResources.gvTalkedStudents);
        picturesLayout = rootView.findViewById(AppResources.IdResources.vgPictures);

        reviewsScoreText = rootView.findViewById(AppResources.IdResources.tvReviewsScore);
        allCommentText = rootView.findViewById(AppResources.IdResources.tvAllComment);
        allCommentLayout = rootView.findViewById(AppResources.IdResources.vgAllComment);
        detailText = rootView.findViewById(AppResources.IdResources.tvDetail);

        levelContainer = rootView.findViewById(AppResources.IdResources.vgLevel);
        teachersContainer = rootView.findViewById(AppResources.IdResources.vgTeachers);
        divider1View = rootView.findViewById(AppResources.IdResources.vgDivider1);
        teacherContainer = rootView.findViewById(AppResources.IdResources.teacherContainer);

        teacherCountText = rootView.findViewById(AppResources.IdResources.tvTeacherCount);
        levelText = rootView.findViewById(AppResources.IdResources.tvLevel);

        levelTitleText = rootView.findViewById(AppResources.IdResources.tvLevelTitle);
        levelChangeText = rootView.findViewById(AppResources.IdResources.tvLevelChange);

        pictureTitleText = rootView.findViewById(AppResources.IdResources.tvPictureTitle);
        teacherTitleText = rootView.findViewById(AppResources.IdResources.tvTeacherTitle);

        coursePackageList = rootView.findViewById(AppResources.IdResources.lvCoursePackage);

        periodText = rootView.findViewById(AppResources.IdResources.tvPeriod);

        buyAgainButton = rootView.findViewById(AppResources.IdResources.btnBuyAgain);

        priceLayout = rootView.findViewById(AppResources.IdResources.vgPrice);
        priceText = rootView.findViewById(AppResources.IdResources.tvPrice);
        originalPriceText = rootView.findViewById(AppResources.IdResources.tvOriginalPrice);
        // setFlags replaces the paint's whole flag set with strike-through alone, so anti-aliasing
        // has to be switched back on in the next line.
        originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceText.getPaint().setAntiAlias(true);

        durationText = rootView.findViewById(AppResources.IdResources.tvDuration);

        divider3View = rootView.findViewById(AppResources.IdResources.vgDivider3);

        descriptionView = rootView.findViewById(AppResources.IdResources.vgDescription);
        descPhotosList = rootView.findViewById(AppResources.IdResources.lvCourseDescPhotos);

        // Tapping the validity text opens the course validity web page in a WebView activity.
        periodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.open(context, WebUrlType.kCourseValidate.getUrl());
            }
        });
    }

    /**
     * Requires selectedCourse to be non-null. A period of 0 reads as never expiring; any other
     * value fills the days template, e.g. 30 gives the 30-day expiry text.
     */
    private void updateExpireText() {
        periodText.setText(selectedCourse.getPeriod() == 0 ?
                context.getString(AppResources.StringRes.buy_course_never_expires) :
                context.getString(AppResources.StringRes.buy_course_expired_days, selectedCourse.getPeriod()));
    }

    /**
     * Does nothing before a course is bound. Builds a fresh rating request for the course, limited
     * to three, and renders its rows straight into ratingLayout instead of a list view.
     */
    private void loadRatings() {
        if (courseDetail != null) {
            this.ratingData = new ReceivedCommentRequest(0L);
            this.ratingData.setKid(courseDetail.getCourseId());
            this.ratingData.setLimit(3);
            this.ratingAdapter = new RatingListAdapter(context, ratingData);
            this.ratingAdapter.setShowHeader(true);

            this.ratingData.addObserver(new DataSource.Observer() {
                @Override
                public void onDataChanged() {
                    // The all-comments row appears only when more ratings exist beyond those
                    // loaded.
                    if (SingleClassHeaderView.this.ratingData.hasMore()) {
                        allCommentLayout.setVisibility(View.VISIBLE);
                    } else {
                        allCommentLayout.setVisibility(View.GONE);
                    }
                    // Rows are rebuilt from scratch on every change with no convertView to reuse,
                    // so the layout keeps no stale entries.
                    ratingLayout.removeAllViews();
                    for (int i = 0; i < ratingAdapter.getCount(); i++) {
                        ratingLayout.addView(ratingAdapter.getView(i, null, null));
                    }
                }
            });
            // The observer is registered before refresh so the first result is rendered.
            ratingData.refresh();
        }
    }

    public Button getBuyAgainButton() {
        return buyAgainButton;
    }

    public void setRatingCount(int ratingCount) {
        // A count of 0 hides the score section and skips the rating request entirely.
        if (ratingCount == 0) {
            scoreLayout.setVisibility(View.GONE);
        } else {
            scoreLayout.setVisibility(View.VISIBLE);
            allCommentText.setText(context.getString(AppResources.StringRes.servicer_profile_all_comment2));

            loadRatings();
        }
    }

    /**
     * Teacher cells created with openProfile false forward their taps here through performClick.
     */
    public void setTeacherClickListener(View.OnClickListener listener) {
        teachersContainer.setOnClickListener(listener);
    }


    /**
     * Hides the picture row regardless of its arguments; bindCourse calls it before deciding
     * divider1, so the picture row never keeps that divider visible.
     */
    public void hidePictures(Course course, boolean showTeacher) {
        pictureLayout.setVisibility(View.GONE);
    }

    /**
     * Refreshes every section from the course; a null course leaves the view unchanged.
     * selectFisrt true resets the price choice to the first package, false keeps an earlier one.
     * Divider checks read visibilities set earlier in this method, so they must stay after the
     * sections they depend on.
     */
    public void bindCourse(Course course, boolean showTeacher, boolean selectFisrt) {
        if (course == null) {
            return;
        }


        this.courseDetail = course;

        // Runs early so updateExpireText sees the chosen package before the price sections below
        // are built.
        selectFirstCourse(selectFisrt);

        courseNameText.setText(this.courseDetail.getTitle());

        bannerPager.setAdapter(new OfficialAvatarPagerAdapter(context, courseDetail.getAvatars()));

        rootView.findViewById(AppResources.IdResources.tvStudentMore).setOnClickListener(this);
        pictureLayout.setOnClickListener(this);

        // getScoreCn serves as the rating count: zero hides the score section, any other value
        // reloads the ratings.
        setRatingCount(this.courseDetail.getScoreCn());
        // Created only once; 7 items in 7 columns gives a single row of student avatars.
        if (this.favouriteStudents == null) {
            this.favouriteStudents = new BuyOneRequest(courseDetail.getCourseId());
            this.favouriteStudents.setLimit(7);
            this.studentGrid.setNumColumns(7);
            this.studentGrid.setAdapter(new TalkedStudentAdapter(context,
                    this.favouriteStudents));
        }

        if (this.courseDetail.getSellCount() == 0) {
            this.studentsLayout.setVisibility(View.GONE);
        } else {
            studentsLayout.setVisibility(View.VISIBLE);
            // Title plus count in parentheses, e.g. a sell count of 12 appends "(12)".
            studentCountText.setText(context.getString(cn.obvalia.talk.AppResources.StringRes.my_favourite_title_student) + "(" + this.courseDetail.getSellCount() + ")");
            // Students load only when the course reports sales; with zero the section is hidden
            // and no request runs.
            this.favouriteStudents.refresh();
        }

        if (courseDetail.getScoreRatio() > 0) {
            // Float.toString renders the ratio, e.g. 4.5f as "4.5", and a closing parenthesis is
            // appended after the formatted text.
            reviewsScoreText.setText(context.getString(cn.obvalia.talk.AppResources.StringRes.servicer_profile_format_rating_point2, Float.toString(this.courseDetail.getScoreRatio())) + ")");
            reviewsScoreText.setVisibility(View.VISIBLE);
        } else {
            reviewsScoreText.setVisibility(View.GONE);
        }

        if (courseDetail.getHolder() != null) {
            // When the course has a holder, preselects the level matching the holder's level id;
            // findLevel's result, possibly null, goes to setLevel.
            setLevel(courseDetail.findLevel(courseDetail.getHolder().getLevelId()));
        }
        hidePictures(courseDetail, showTeacher);

        if (this.courseDetail.getLevels().isEmpty()) {
            levelContainer.setVisibility(View.GONE);
        } else {
            levelContainer.setVisibility(View.VISIBLE);
        }

        if (showTeacher) {
            this.teachersContainer.setVisibility(View.VISIBLE);
        } else {
            this.teachersContainer.setVisibility(View.GONE);
        }

        // Re-applies the current teacher choice; with none, this refreshes teacherList so the
        // observer redraws the teacher cells.
        setTeacher(selectedTeacher);

        // The first divider shows when any of the three sections above it is visible.
        if (this.teachersContainer.getVisibility() == View.VISIBLE
                || this.levelContainer.getVisibility() == View.VISIBLE
                || this.pictureLayout.getVisibility() == View.VISIBLE) {
            divider1View.setVisibility(View.VISIBLE);
        } else {
            divider1View.setVisibility(View.GONE);
        }

        // Two or more packages show a selectable list whose choice updates selectedCourse and the
        // validity text; exactly one shows a fixed price block; none hides both.
        if (courseDetail.getExtPrices().size() > 1) {
            priceLayout.setVisibility(View.GONE);
            coursePackageList.setVisibility(View.VISIBLE);
            VerticalExtendPriceAdapter adapter = new VerticalExtendPriceAdapter(context, courseDetail.getExtPrices());
            adapter.setShowLessonCount(true);
            adapter.setListener(new ExtendPriceAdapter.OnExtendPriceSelectedListener() {
                @Override
                public void onExtendPriceSelected(Product cls) {
                    selectedCourse = cls;

                    updateExpireText();
                }
            });
            coursePackageList.setAdapter(adapter);

        } else {
            if (courseDetail.getExtPrices().isEmpty()) {
                priceLayout.setVisibility(View.GONE);
                coursePackageList.setVisibility(View.GONE);
            } else {
                priceLayout.setVisibility(View.VISIBLE);
                coursePackageList.setVisibility(View.GONE);
                selectFirstCourse(selectFisrt);
                if (!(selectedCourse == null)) {
                    // Only a buyable package shows the struck-through normal price; otherwise that
                    // text is cleared.
                    if (selectedCourse.isBuyable()) {
                        originalPriceText.setText(context.getString(AppResources.StringRes.rmb_unit) + selectedCourse.getNormalPriceYuan());
                    } else {
                        originalPriceText.setText("");
                    }

                    // Picks the plural template for more than one lesson, e.g. 1 uses the singular
                    // form and 10 the plural one.
                    durationText.setText(context.getString(selectedCourse.getLessonCount() > 1 ? AppResources.StringRes.class_course_lesson_count2 :
                            AppResources.StringRes.class_course_lesson_count, selectedCourse.getLessonCount()));
                    // The price is cast to long and passed to formatCents, prefixed with the
                    // currency unit string.
                    priceText.setText(context.getString(AppResources.StringRes.rmb_unit) + FormatUtils.formatCents((long) selectedCourse.getPrice()));
                } else {
                    priceLayout.setVisibility(View.GONE);
                }
            }
        }

        // The second divider follows the score and student sections set earlier in this method.
        if (scoreLayout.getVisibility() == View.VISIBLE || studentsLayout.getVisibility() == View.VISIBLE) {
            divider2View.setVisibility(View.VISIBLE);
        } else {
            divider2View.setVisibility(View.GONE);
        }

        if (courseDetail.getPicDescs().isEmpty()) {
            divider3View.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
        } else {
            divider3View.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            // The photo adapter is built on the first bind that has description photos and then
            // reused, keeping that course's photo list.
            if (descPhotosAdapter == null) {
                descPhotosAdapter = new OfficialPhotoAdapter(context, this.courseDetail.getPicDescs(), 0);
            }
            descPhotosList.setAdapter(descPhotosAdapter);
        }

    }

    /**
     * Stores the level and updates its row; null shows the unselected title and hides the change
     * hint.
     */
    public void setLevel(CourseLevel courseLevel) {
        selectedLevel = courseLevel;
        if (selectedLevel != null) {
            levelText.setText(selectedLevel.getName());
            levelTitleText.setText(context.getString(AppResources.StringRes.official_course_level_title));
            levelChangeText.setVisibility(View.VISIBLE);
        } else {
            levelText.setText("");
            levelTitleText.setText(context.getString(AppResources.StringRes.official_course_level_unselected));
            levelChangeText.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null teacher replaces the cells with one that opens the profile and labels the count
     * text as a change action. Null restores the default title, shows the course's getMode value
     * as the count and refreshes the list, so courseDetail must already be bound.
     */
    public void setTeacher(TeacherInfo teacher) {
        selectedTeacher = teacher;
        if (selectedTeacher != null) {

            teacherCountText.setText(context.getString(AppResources.StringRes.change));
            teacherContainer.removeAllViews();
            teacherContainer.addView(createTeacherView(selectedTeacher, true));
            teacherTitleText.setText(context.getString(AppResources.StringRes.official_course_select_teacher));

        } else {
            teacherTitleText.setText(context.getString(AppResources.StringRes.official_course_teacher));
            teacherCountText.setText(Integer.toString(courseDetail.getMode()));
            teacherList.refresh();
        }
    }

    public void setPictureListener(Refreshable listener) {
        this.pictureListener = listener;
    }

    public View getView() {
        return rootView;
    }


    public void setLevelClickListener(View.OnClickListener listener) {
        levelContainer.setOnClickListener(listener);
    }


    public TeacherInfo getTeacher() {
        return selectedTeacher;
    }

    public CourseLevel getLevel() {
        return this.selectedLevel;
    }

    public Product getCourse() {
        return this.selectedCourse;
    }

    /**
     * Divides the stored price by 100, e.g. 9900 becomes 99.0; needs a selected package, otherwise
     * the call throws.
     */
    public float getPrice() {
        return selectedCourse.getPrice() / 100.0f;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (cn.obvalia.talk.AppResources.IdResources.tvStudentMore == id) {
            EventReporter.reportEvent(context, "lesson_detail", "点击学过的人的头像");
            CourseStudentActivity.start(context, courseDetail);
        } else if (cn.obvalia.talk.AppResources.IdResources.vgPicture == id) {
            // The picture row does nothing unless a picture listener was set.
            if (this.pictureListener != null) {
                this.pictureListener.refresh();
            }
        } else if (cn.obvalia.talk.AppResources.IdResources.tvAllComment == id
                || cn.obvalia.talk.AppResources.IdResources.tvDetail == id) {
            EventReporter.reportEvent(context, "lesson_detail", "点击进入课程分项评分");
            RatingDetailForLessonActivity.start(context, this.courseDetail, context.getString(cn.obvalia.talk.AppResources.StringRes.rating_lesson_detail_title));
        }
    }
}
