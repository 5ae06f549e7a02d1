/*
 * Builds and holds the header view for the detail screen of an official single course, and rebinds
 * it whenever bindCourse is called with fresh course data. The constructor inflates the layout,
 * creates a teacher request capped at 4, looks up views, attaches listeners and then binds the
 * course. That order is required, because each step uses fields set by the step before it.
 * bindCourse shows or hides each section from the course data: banner pager, students, pictures,
 * ratings, level, teachers, price or package list, and description photos. Two data sources feed
 * views through observers: teacherRequest fills in teacher avatars while no teacher is chosen, and
 * a rating request fills up to three ratings. selectedCourse holds the chosen price package and is
 * changed by default selection or by the package list. Callers set teacher and level and read them
 * back through getters.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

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

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.OfficialTeacherRequest;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.curriculum.query.BuyOneRequest;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.course.CourseStudentActivity;
import cn.obvalia.talk.ui.course.ExtendPriceAdapter;
import cn.obvalia.talk.ui.course.OfficialAvatarPagerAdapter;
import cn.obvalia.talk.ui.course.TalkedStudentAdapter;
import cn.obvalia.talk.ui.course.VerticalExtendPriceAdapter;
import cn.obvalia.talk.ui.course.detail.multiple.official.OfficialPhotoAdapter;
import cn.obvalia.talk.ui.rating.RatingDetailForLessonActivity;
import cn.obvalia.talk.ui.rating.RatingListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.InfiniteLoopViewPager;
import cn.obvalia.talk.ui.widget.StatusView;

import java.util.ArrayList;

public class SingleCourseOfficialHeader implements View.OnClickListener{

    private View rootView;
    private InfiniteLoopViewPager viewPager;
    private TextView pagePositionView;
    private TextView courseNameView;
    private TextView studentCountView;
    private TextView pictureCountView;
    private View studentsGroup;
    private View pictureGroup;
    private View scoreGroup;
    private TextView levelView;
    private GridView talkedStudentsGrid;
    private BuyOneRequest talkedStudents;
    private LinearLayout picturesContainer;
    private TextView detailView;
    private TextView sellCountView;
    private TextView reviewsScoreView;
    private TextView allCommentView;
    private LinearLayout allCommentGroup;
    private View priceGroup;
    private TextView priceView;
    private TextView originalPriceView;
    private TextView durationView;
    private ViewGroup levelGroup;
    private OfficialTeacherRequest teacherRequest;

    private CourseLevel level;
    private TeacherInfo teacher;
    private Context context;
    private TextView teacherCountView;
    private Course course;
    private ViewGroup teacherContainer;
    private LinearLayout ratingContainer;
    private ReceivedCommentRequest ratingList;
    private RatingListAdapter ratingAdapter;
    private ViewGroup teachersGroup;
    private TextView teacherTitleView;
    private ListView coursePackageList;
    private TextView levelTitleView;
    private TextView levelChangeView;
    private TextView pictureTitleView;
    private TextView periodView;
    private Button buyAgainButton;
    private Product selectedCourse;
    private View divider2;
    private OfficialPhotoAdapter descPhotoAdapter;
    private ListView descPhotoList;
    private View descriptionGroup;
    private View divider3;
    private Refreshable pictureListener;

    public SingleCourseOfficialHeader(Context context, Course course) {
        this.context = context;
        // The root carries this object as its tag, so code holding only the view can reach the
        // header.
        rootView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_header_official_course_detail, null);
        rootView.setTag(this);

        // Created before findViews and bindListeners, because bindListeners registers an observer
        // on it.
        teacherRequest = new OfficialTeacherRequest(course.getCourseId());
        teacherRequest.setLimit(4L);

        findViews();
        bindListeners();
        bindCourse(course, false, true);
    }

    /**
     * Builds one teacher cell 50dp wide with avatar, status and country flag. With jumpProfile
     * true a tap opens the teacher's profile. With false the tap is forwarded to teachersGroup,
     * which runs whatever listener setTeachersClickListener installed.
     */
    private View createTeacherView(final TeacherInfo servicer, final boolean jumpProfile) {
        View servicerView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_official_course_teacher, null);
        FrameLayout rootView = servicerView.findViewById(AppResources.IdResources.rootView);
        ImageView avatarView = servicerView.findViewById(AppResources.IdResources.imvAvatar);
        ImageView flagView = servicerView.findViewById(AppResources.IdResources.imvFlag);
        StatusView statusView = servicerView.findViewById(AppResources.IdResources.svStatus);

        ServiceLocator.getPushService().displayWithPlaceholder(servicer.getAvatar(), avatarView, AppResources.DrawableResources.default_avatar);

        statusView.setData(servicer.getStatus());
        // The flag stays hidden unless a cached country has the same domain and a non-null image.
        flagView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(servicer.getCountry())) {
            for (CountryInfo countryInfo : ServiceLocator.getCacheStore().getCountries()) {
                if (countryInfo.getDomain().equals(servicer.getCountry())) {
                    if (countryInfo.getUri() != null) {
                        flagView.setVisibility(View.VISIBLE);
                        flagView.setImageBitmap(countryInfo.getUri().getBitmap());
                    }
                    // The search stops at the first domain match, even when that country has no
                    // image.
                    break;
                }
            }
        }

        rootView.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dpToPx(50, context), ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jumpProfile) {
                    ProfileLauncher.launchProfileAsServicer(context, servicer);
                } else {
                    teachersGroup.performClick();
                }

            }
        });

        return servicerView;
    }

    /**
     * Adds one 60dp thumbnail wrapped in a layout with 1px padding over a coloured background,
     * which draws a thin border. The first thumbnail has no left margin and each later one is
     * offset by 8dp.
     */
    private void addPicture(MediaInfo pictureInfo, final int index) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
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
        pictureView.setData(pictureInfo.getTinyImage());

        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full-size viewer over all of the course's pictures, not only the
                // thumbnails shown, starting at index. Thumbnails are the first pictures in order,
                // so thumbnail i matches picture i. this.course is read at tap time, so the latest
                // bound course is used.
                ArrayList<BitmapTask> urls = new ArrayList<>();
                for (int i = 0; i < course.getPictures().size(); i++) {
                    urls.add(course.getPictures().get(i).getOriginImage());
                }
                ShowBigPictureActivity.start(context, urls, index);
            }
        });

        layout.addView(pictureView);
        picturesContainer.addView(layout);
    }

    /**
     * Does nothing when the course has no price packages. Otherwise it keeps an existing selection
     * unless defaultSelect is true, in which case it picks the first package again. For example,
     * with package B chosen, a rebind with defaultSelect false keeps B, while true resets to the
     * first package.
     */
    private void selectDefaultCourse(boolean defaultSelect) {
        if (course.getExtPrices().isEmpty()) {
            return;
        }
        if (selectedCourse == null || defaultSelect) {
            selectedCourse = course.getExtPrices().get(0);
            updateExpiry();
        }
    }

    private void bindListeners() {
        allCommentView.setOnClickListener(this);
        detailView.setOnClickListener(this);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position is shown one-based: page 0 of 5 avatars reads "1 / 5".
                pagePositionView.setText((position + 1) + " / " + course.getAvatars().size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        teacherRequest.addObserver(new DataSource.Observer() {
            @Override
            public void onDataChanged() {
                // Teacher avatars are rebuilt only while no teacher is chosen. Once setTeacher
                // receives a teacher, later updates from the request leave the container alone.
                if (teacher == null) {
                    teacherContainer.removeAllViews();
                    for (int i = 0; i < teacherRequest.getCount(); i++) {
                        TeacherInfo teacherInfo = (TeacherInfo) teacherRequest.getItem(i);
                        teacherContainer.addView(createTeacherView(teacherInfo, false));
                    }
                }
            }
        });
    }

    private void findViews() {
        viewPager = rootView.findViewById(AppResources.IdResources.viewPager);
        viewPager.setAutoPlay(true);
        // The banner autoplays every 8000 ms, and its height is three fifths of the screen width,
        // so 1080 px wide gives 648 px.
        viewPager.setIntervalMillSeconds(8 * 1000);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.getScreenWidth(context) * 3 / 5));
        pagePositionView = rootView.findViewById(AppResources.IdResources.tvPagePosition);
        courseNameView = rootView.findViewById(AppResources.IdResources.tvCourseName);
        studentCountView = rootView.findViewById(AppResources.IdResources.tvStudentCount);
        pictureCountView = rootView.findViewById(AppResources.IdResources.tvPictureCount);
        studentsGroup = rootView.findViewById(AppResources.IdResources.vgStudents);
        pictureGroup = rootView.findViewById(AppResources.IdResources.vgPicture);
        scoreGroup = rootView.findViewById(AppResources.IdResources.vgScore);
        divider2 = rootView.findViewById(AppResources.IdResources.vgDivider2);
        ratingContainer = rootView.findViewById(AppResources.IdResources.lisRating);
        talkedStudentsGrid = rootView.findViewById(AppResources.IdResources.gvTalkedStudents);
        picturesContainer = rootView.findViewById(AppResources.IdResources.vgPictures);
        reviewsScoreView = rootView.findViewById(AppResources.IdResources.tvReviewsScore);
        allCommentView = rootView.findViewById(AppResources.IdResources.tvAllComment);
        allCommentGroup = rootView.findViewById(AppResources.IdResources.vgAllComment);
        detailView = rootView.findViewById(AppResources.IdResources.tvDetail);

        levelGroup = rootView.findViewById(AppResources.IdResources.vgLevel);
        teachersGroup = rootView.findViewById(AppResources.IdResources.vgTeachers);
        teacherContainer = rootView.findViewById(AppResources.IdResources.teacherContainer);
        teacherCountView = rootView.findViewById(AppResources.IdResources.tvTeacherCount);
        levelView = rootView.findViewById(AppResources.IdResources.tvLevel);
        levelTitleView = rootView.findViewById(AppResources.IdResources.tvLevelTitle);
        levelChangeView = rootView.findViewById(AppResources.IdResources.tvLevelChange);
        pictureTitleView = rootView.findViewById(AppResources.IdResources.tvPictureTitle);
        teacherTitleView = rootView.findViewById(AppResources.IdResources.tvTeacherTitle);
        coursePackageList = rootView.findViewById(AppResources.IdResources.lvCoursePackage);
        periodView = rootView.findViewById(AppResources.IdResources.tvPeriod);
        buyAgainButton = rootView.findViewById(AppResources.IdResources.btnBuyAgain);
        sellCountView = rootView.findViewById(AppResources.IdResources.tvSellCount);
        priceGroup = rootView.findViewById(AppResources.IdResources.vgPrice);
        priceView = rootView.findViewById(AppResources.IdResources.tvPrice);
        originalPriceView = rootView.findViewById(AppResources.IdResources.tvOriginalPrice);
        // setFlags replaces all paint flags, which clears anti-aliasing, so anti-aliasing is
        // turned back on afterwards.
        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceView.getPaint().setAntiAlias(true);
        durationView = rootView.findViewById(AppResources.IdResources.tvDuration);
        divider3 = rootView.findViewById(AppResources.IdResources.vgDivider3);
        descriptionGroup = rootView.findViewById(AppResources.IdResources.vgDescription);
        descPhotoList = rootView.findViewById(AppResources.IdResources.lvCourseDescPhotos);

        periodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.open(context, WebUrlType.kCourseValidate.getUrl());
            }
        });
    }

    /**
     * A period of 0 means the package never expires. Any other value is formatted as a number of
     * days. selectedCourse must be non-null, which holds because both callers assign it first.
     */
    private void updateExpiry() {
        periodView.setText(selectedCourse.getPeriod() == 0 ? context.getString(AppResources.StringRes.buy_course_never_expires) : context.getString(AppResources.StringRes.buy_course_expired_days, selectedCourse.getPeriod()));
    }

    /**
     * Each call builds a new rating request for this course, capped at 3 entries. The container is
     * a plain layout, not a list view, so the adapter serves as a view factory and all rows are
     * rebuilt on each data change. The "all comments" link shows only when the request reports
     * more entries than were loaded.
     */
    private void loadRatings() {
        if (null != course) {
            ratingList = new ReceivedCommentRequest(0L);
            ratingList.setKid(course.getCourseId());
            ratingList.setLimit(3);

            ratingAdapter = new RatingListAdapter(context, ratingList);
            ratingAdapter.setShowHeader(true);
            ratingList.addObserver(new DataSource.Observer() {
                @Override
                public void onDataChanged() {
                    if (ratingList.hasMore()) {
                        allCommentGroup.setVisibility(View.VISIBLE);
                    } else {
                        allCommentGroup.setVisibility(View.GONE);
                    }

                    ratingContainer.removeAllViews();

                    for (int i = 0; i < ratingAdapter.getCount(); i++) {
                        ratingContainer.addView(ratingAdapter.getView(i, null, null));
                    }
                }
            });

            // The observer is attached before the refresh, so the first result is not missed.
            ratingList.refresh();
        }
    }

    public Button getBuyAgainButton() {
        return buyAgainButton;
    }

    /**
     * With a count of 0 the score section is hidden and no ratings are loaded. Any other count
     * starts a fresh rating load on each call.
     */
    public void setCommentCount(int count) {
        if (count == 0) {
            scoreGroup.setVisibility(View.GONE);
        } else {
            scoreGroup.setVisibility(View.VISIBLE);
            allCommentView.setText(context.getString(AppResources.StringRes.servicer_profile_all_comment2));
            loadRatings();
        }
    }

    public void setTeachersClickListener(View.OnClickListener listener) {
        teachersGroup.setOnClickListener(listener);
    }

    /**
     * The header text depends on whether tasks are finished and on whether this is the servicer
     * app. The count shows the total, while at most three thumbnails are drawn: 5 pictures give
     * the count "5" and three thumbnails.
     */
    public void setPictures (Course course, boolean finishedTasks)
    {
        if (course.getPictures().size() > 0) {
            if (!finishedTasks && !BaseApplication.isServicerApp()) {
                pictureTitleView.setText(context.getString(AppResources.StringRes.course_pic_free_trial_title));
            } else {
                pictureTitleView.setText(context.getString(AppResources.StringRes.course_pic_title));
            }
            pictureGroup.setVisibility(View.VISIBLE);
            pictureCountView.setText("" + course.getPictures().size());
            // Clearing first keeps a rebind from adding duplicate thumbnails.
            picturesContainer.removeAllViews();
            for (int i = 0; i < Math.min(course.getPictures().size(), 3); i++) {
                addPicture(course.getPictures().get(i), i);
            }
        } else {
            pictureGroup.setVisibility(View.GONE);
        }

    }

    public void bindCourse(Course course, boolean finishedTasks, boolean defaultSelect) {
        // A null course leaves the previous binding as it is.
        if (null == course) {
            return;
        }
        this.course = course;
        // The selection is settled before the price section below reads it.
        selectDefaultCourse(defaultSelect);
        courseNameView.setText(this.course.getTitle());
        viewPager.setAdapter(new OfficialAvatarPagerAdapter(context, this.course.getAvatars()));
        rootView.findViewById(AppResources.IdResources.tvStudentMore).setOnClickListener(this);
        pictureGroup.setOnClickListener(this);

        setCommentCount(this.course.getScoreCn());

        // Created once, using the course id from the first bind, with 7 entries to fill the 7 grid
        // columns. Later binds reuse it and refresh it only when the sell count is non-zero.
        if (null == talkedStudents) {
            talkedStudents = new BuyOneRequest(this.course.getCourseId());
            talkedStudents.setLimit(7);
            talkedStudentsGrid.setNumColumns(7);
            talkedStudentsGrid.setAdapter(new TalkedStudentAdapter(context, talkedStudents));
        }

        if (this.course.getSellCount() == 0) {
            studentsGroup.setVisibility(View.GONE);
        } else {
            studentsGroup.setVisibility(View.VISIBLE);
            studentCountView.setText(context.getString(AppResources.StringRes.my_favourite_title_student) + "(" + this.course.getSellCount() + ")");
            talkedStudents.refresh();
        }

        setPictures(course, finishedTasks);

        if (this.course.getScoreRatio() > 0) {
            // The closing parenthesis is appended to the formatted rating text.
            reviewsScoreView.setText(context.getString(AppResources.StringRes.servicer_profile_format_rating_point2, Float.toString(course.getScoreRatio())) + ")");
            reviewsScoreView.setVisibility(View.VISIBLE);
        } else {
            reviewsScoreView.setVisibility(View.GONE);
        }

        // Without a holder, the current level is left as it is.
        if (course.getHolder() != null) {
            setLevel(course.findLevel(course.getHolder().getLevelId()));
        }

        if (course.getLevels().isEmpty()) {
            levelGroup.setVisibility(View.GONE);
        } else {
            levelGroup.setVisibility(View.VISIBLE);
        }

        // Reapplies the current teacher. A null teacher triggers a refresh of teacherRequest,
        // whose observer then draws the avatars, and a non-null teacher shows that single teacher.
        setTeacher(teacher);

        // More than one package shows the selectable list, whose callback updates selectedCourse
        // and the expiry text. No packages hides both price views. Exactly one shows the single
        // price block.
        if (course.getExtPrices().size() > 1) {
            priceGroup.setVisibility(View.GONE);
            coursePackageList.setVisibility(View.VISIBLE);
            VerticalExtendPriceAdapter adapter = new VerticalExtendPriceAdapter(context, course.getExtPrices());
            adapter.setListener(new ExtendPriceAdapter.OnExtendPriceSelectedListener() {
                @Override
                public void onExtendPriceSelected(Product product) {
                    selectedCourse = product;
                    updateExpiry();
                }
            });
            coursePackageList.setAdapter(adapter);
        } else if (course.getExtPrices().isEmpty()) {
            priceGroup.setVisibility(View.GONE);
            coursePackageList.setVisibility(View.GONE);
        } else {
            priceGroup.setVisibility(View.VISIBLE);
            coursePackageList.setVisibility(View.GONE);
            selectDefaultCourse(defaultSelect);

            if (selectedCourse != null) {
                // The struck-through original price shows only for buyable packages.
                if (selectedCourse.isBuyable()) {
                    originalPriceView.setText(context.getString(AppResources.StringRes.rmb_unit) + selectedCourse.getNormalPriceYuan());
                } else {
                    originalPriceView.setText("");
                }
                // Integer division by 60, so a duration of 1800 shows "30" followed by the minutes
                // unit, and 90 shows "1".
                durationView.setText(selectedCourse.getDuration() / 60 + context.getString(AppResources.StringRes.mins_unit));
                // The price is held in cents and formatted by FormatUtils.
                priceView.setText(context.getString(AppResources.StringRes.rmb_unit) + FormatUtils.formatCents(selectedCourse.getPrice()));
            } else {
                priceGroup.setVisibility(View.GONE);
            }
        }

        // This depends on the score and students sections having had their visibility set earlier
        // in this method.
        if (scoreGroup.getVisibility() == View.VISIBLE || studentsGroup.getVisibility() == View.VISIBLE) {
            divider2.setVisibility(View.VISIBLE);
        } else {
            divider2.setVisibility(View.GONE);
        }

        if (course.getPicDescs().isEmpty()) {
            divider3.setVisibility(View.GONE);
            descriptionGroup.setVisibility(View.GONE);
        } else {
            divider3.setVisibility(View.VISIBLE);
            descriptionGroup.setVisibility(View.VISIBLE);
            // Created once with the first bound course's description photos, and reused on later
            // binds.
            if (descPhotoAdapter == null) {
                descPhotoAdapter = new OfficialPhotoAdapter(context, course.getPicDescs(), 0);
            }
            descPhotoList.setAdapter(descPhotoAdapter);
        }
    }

    public void setLevel(CourseLevel selectedLevel) {
        this.level = selectedLevel;
        // A null level clears the name, shows the unselected title and hides the change link.
        if (level != null) {
            levelView.setText(level.getName());
            levelTitleView.setText(context.getString(AppResources.StringRes.official_course_level_title));
            levelChangeView.setVisibility(View.VISIBLE);
        } else {
            levelView.setText("");
            levelTitleView.setText(context.getString(AppResources.StringRes.official_course_level_unselected));
            levelChangeView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads course when the teacher is null, so course must already be bound, which the
     * constructor ensures. With a teacher the count view shows the change label; without one it
     * shows course.getMode() as a number.
     */
    public void setTeacher(TeacherInfo selectedTeacher) {
        this.teacher = selectedTeacher;
        if (teacher != null) {
            teacherCountView.setText(context.getString(AppResources.StringRes.change));
            teacherContainer.removeAllViews();
            teacherContainer.addView(createTeacherView(selectedTeacher, true));
            teacherTitleView.setText(context.getString(AppResources.StringRes.official_course_select_teacher));
        } else {
            teacherTitleView.setText(context.getString(AppResources.StringRes.official_course_teacher));
            teacherCountView.setText(Integer.toString(course.getMode()));
            teacherRequest.refresh();
        }
    }

    public void setPictureListener(Refreshable listener)
    {
        pictureListener = listener;
    }

    public TextView getSellCountView() {
        return sellCountView;
    }

    public void setLevelClickListener(View.OnClickListener listener) {
        levelGroup.setOnClickListener(listener);
    }

    public View getRootView() {
        return this.rootView;
    }

    public TeacherInfo getTeacher() {
        return teacher;
    }

    public CourseLevel getLevel() {
        return level;
    }

    public Product getSelectedCourse() {
        return selectedCourse;
    }

    public float getPriceYuan() {
        // Converts cents to yuan, so 12990 gives 129.9. selectedCourse must be non-null.
        return ((float)selectedCourse.getPrice()) / 100.0f;
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id. The students link opens the student list, the picture group calls
        // the picture listener if one is set, and the comment and detail links both open the
        // rating detail screen.
        int id = v.getId();
        if (AppResources.IdResources.tvStudentMore == id) {
            EventReporter.reportEvent(context, "lesson_detail", "点击学过的人的头像");
            CourseStudentActivity.start(context, course);
        } else if (AppResources.IdResources.vgPicture == id) {
            if (pictureListener != null) {
                pictureListener.refresh();
            }
        } else if (AppResources.IdResources.tvAllComment == id
            || AppResources.IdResources.tvDetail == id) {
            EventReporter.reportEvent(context, "lesson_detail", "点击进入课程分项评分");
            RatingDetailForLessonActivity.start(context, course, context.getString(AppResources.StringRes.rating_lesson_detail_title));
        }

    }
}
