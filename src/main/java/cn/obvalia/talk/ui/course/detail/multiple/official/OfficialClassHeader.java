/*
 * Builds and fills the header view of an official class detail page: a looping avatar pager, buyer
 * grid, rating preview, price package list and description photos. The constructor inflates the
 * layout, then initViews finds and configures the child views, then bindListeners attaches
 * handlers to them, then setCourseDetail fills them; this order matters because the later steps
 * use fields the earlier ones set. The chosen price package is kept in selectedCourse, which
 * selectFirstCourse, selectCourse and the package adapter's listener set. Each of them then
 * refreshes the validity text and notifies the registered CourseSelectListener. getCoursePrice and
 * getSelectedCourse read that selection. The ratings request and the buyers request page their
 * data asynchronously and fill their views through observers and adapters.
 */
package cn.obvalia.talk.ui.course.detail.multiple.official;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.curriculum.query.BuyOneRequest;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.course.CourseStudentActivity;
import cn.obvalia.talk.ui.course.ExtendPriceAdapter;
import cn.obvalia.talk.ui.course.OfficialAvatarPagerAdapter;
import cn.obvalia.talk.ui.course.TalkedStudentAdapter;
import cn.obvalia.talk.ui.course.VerticalExtendPriceAdapter;
import cn.obvalia.talk.ui.rating.RatingDetailForLessonActivity;
import cn.obvalia.talk.ui.rating.RatingListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.InfiniteLoopViewPager;

/**
 * 机构课的Header的View
 */
public class OfficialClassHeader implements View.OnClickListener {

    private Context context;
    private View headerView;
    private TextView courseNameText;
    private TextView studentCountText;
    private TextView reviewsScoreText;
    private TextView detailText;
    private android.widget.GridView studentGrid;
    private ListView packageListView;
    private ListView photosListView;
    private TextView allCommentText;
    private LinearLayout allCommentLayout;
    private LinearLayout ratingLayout;
    private TextView periodText;
    private TextView pagePositionText;
    private InfiniteLoopViewPager viewPager;
    private Button buyAgainButton;
    private TextView sellCountText;
    private Course courseDetail;
    private VerticalExtendPriceAdapter packageAdapter;
    private RatingListAdapter ratingAdapter;
    private ReceivedCommentRequest ratingRequest;
    private BuyOneRequest studentList;
    private View studentsLayout;
    private View scoreLayout;
    private View divider1;
    private View divider2;
    private OfficialPhotoAdapter officialAdapter;
    private View descriptionLayout;
    private Product selectedCourse;
    private CourseSelectListener selectListener;

    public interface CourseSelectListener {
        void onCourseSelected(Product product);
    }

    /**
     * Passes false as isFirst, so no package is preselected here and selectedCourse stays null
     * until a later selection. A null course leaves courseDetail null and the views unfilled.
     */
    public OfficialClassHeader(Context context, Course course) {
        this.context = context;
        headerView = LayoutInflater.from(context).inflate(R.layout.view_header_official_class_detail, null);
        // Tagging the view with this header lets code that only holds the view get this object
        // back.
        headerView.setTag(this);
        initViews();
        bindListeners();
        setCourseDetail(course, false);
    }

    /**
     * Acts only when refresh is true and at least one price package exists; it then picks index 0.
     * Otherwise the current selection is left as it is.
     */
    private void selectFirstCourse(boolean refresh) {
        if (!courseDetail.getExtPrices().isEmpty() && refresh) {
            selectedCourse = courseDetail.getExtPrices().get(0);
            refreshPeriodText();
            if (null != selectListener) {
                selectListener.onCourseSelected(selectedCourse);
            }
        }
    }

    /**
     * 绑定各种事件, 响应
     */
    private void bindListeners() {
        allCommentText.setOnClickListener(this);
        detailText.setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager position is zero-based, so the label adds one; for example, with 5
                // avatars, position 2 shows "3 / 5".
                pagePositionText.setText(position + 1 + " / " + courseDetail.getAvatars().size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * 创建各种View, 初始化
     */
    private void initViews() {
        viewPager = headerView.findViewById(R.id.viewPager);
        // The pager advances by itself every 8000 ms.
        viewPager.setAutoPlay(true);
        viewPager.setIntervalMillSeconds(8000);
        // The pager's height is three fifths of the screen width; for example, a 1080 px wide
        // screen gives a 648 px tall pager.
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.getScreenWidth(context) * 3 / 5));

        pagePositionText = headerView.findViewById(R.id.tvPagePosition);
        courseNameText = headerView.findViewById(R.id.tvCourseName);
        studentCountText = headerView.findViewById(R.id.tvStudentCount);
        studentsLayout = headerView.findViewById(R.id.vgStudents);
        scoreLayout = headerView.findViewById(R.id.vgScore);
        divider2 = headerView.findViewById(R.id.vgDivider2);
        divider1 = headerView.findViewById(R.id.vgDivider1);
        descriptionLayout = headerView.findViewById(R.id.vgDescription);
        ratingLayout = headerView.findViewById(R.id.lisRating);
        studentGrid = headerView.findViewById(R.id.gvTalkedStudents);
        reviewsScoreText = headerView.findViewById(R.id.tvReviewsScore);
        allCommentText = headerView.findViewById(R.id.tvAllComment);
        allCommentLayout = headerView.findViewById(R.id.vgAllComment);
        detailText = headerView.findViewById(R.id.tvDetail);
        packageListView = headerView.findViewById(R.id.lvCoursePackage);
        photosListView = headerView.findViewById(R.id.lvCourseDescPhotos);
        periodText = headerView.findViewById(R.id.tvPeriod);
        buyAgainButton = headerView.findViewById(R.id.btnBuyAgain);
        sellCountText = headerView.findViewById(R.id.tvSellCount);

        // Tapping the validity text opens the web page for kCourseValidate's URL.
        periodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.open(context, WebUrlType.kCourseValidate.getUrl());
            }
        });
    }

    /**
     * 加载课程的有效期
     */
    private void refreshPeriodText() {
        String text;
        // A period of 0 means the package never expires. Any other value is formatted into the
        // days string. This method reads selectedCourse, so callers set it just before calling.
        if (selectedCourse.getPeriod() == 0) {
            text = context.getString(R.string.buy_course_never_expires);
        } else {
            text = context.getString(R.string.buy_course_expired_days,
                    selectedCourse.getPeriod());
        }
        periodText.setText(text);
    }

    /**
     * 加载评论
     */
    private void loadRatings() {
        if (null != courseDetail) {
            // Builds a fresh request and adapter on each call, limited to 3 ratings for this
            // course, so at most three appear in the preview.
            ratingRequest = new ReceivedCommentRequest(0);
            ratingRequest.setKid(courseDetail.getCourseId());
            ratingRequest.setLimit(3);
            ratingAdapter = new RatingListAdapter(context, ratingRequest);
            ratingAdapter.setShowHeader(true);
            ratingRequest.addObserver(new DataSource.Observer() {
                @Override
                public void onDataChanged() {
                    // The "all comments" row is shown only while the request reports more pages,
                    // that is, when more ratings exist than the preview holds.
                    if (ratingRequest.hasMore()) {
                        allCommentLayout.setVisibility(View.VISIBLE);
                    } else {
                        allCommentLayout.setVisibility(View.GONE);
                    }

                    // The rows are added to a plain LinearLayout rather than a list. Clearing it
                    // first stops each data change from appending a second copy of the rows.
                    ratingLayout.removeAllViews();

                    for (int i = 0; i < ratingAdapter.getCount(); i++) {
                        // Passing a null convertView makes the adapter build a new row each time,
                        // because no view is recycled in this layout.
                        ratingLayout.addView(ratingAdapter.getView(i, null, null));
                    }

                }
            });
            ratingRequest.refresh();
        }
    }

    public Button getBuyAgainButton() {
        return buyAgainButton;
    }

    /**
     * 显示评论
     *
     * @param isShow 为0时不显示
     */
    public void showCommentSection(int isShow) {
        // Receives the course's getScoreCn value. Zero hides the score section and skips loading
        // ratings entirely.
        if (isShow == 0) {
            scoreLayout.setVisibility(View.GONE);
        } else {
            scoreLayout.setVisibility(View.VISIBLE);
            allCommentText.setText(context.getString(R.string.servicer_profile_all_comment2));

            loadRatings();
        }
    }

    /**
     * Does nothing until the package adapter exists, which needs an earlier setCourseDetail with a
     * non-empty price list. The current course's price list is then cut down in place to just this
     * product, which becomes row 0 and the selection.
     */
    public void selectCourse(Product course) {
        if (null != packageAdapter) {
            courseDetail.getExtPrices().clear();
            courseDetail.getExtPrices().add(course);
            packageAdapter.setSelectedPosition(0);
            selectedCourse = course;
            refreshPeriodText();
            if (null != selectListener) {
                selectListener.onCourseSelected(selectedCourse);
            }
        }
    }

    /**
     * 设置课程的具体信息
     *
     * @param courseDetail 课程具体信息
     * @param isFirst      为true时默认选中第一个价格套餐
     */
    public void setCourseDetail(Course courseDetail, boolean isFirst) {
        // A null course is ignored and every view keeps its earlier content.
        if (courseDetail != null) {
            this.courseDetail = courseDetail;

            // The selection is made before the views are filled, so the listener hears of it
            // before the rest of the header changes.
            selectFirstCourse(isFirst);

            courseNameText.setText(this.courseDetail.getTitle());
            viewPager.setAdapter(new OfficialAvatarPagerAdapter(context, this.courseDetail.getAvatars()));
            headerView.findViewById(R.id.tvStudentMore).setOnClickListener(this);

            showCommentSection(this.courseDetail.getScoreCn());
            // The buyer request and grid adapter are created only once. Later calls reuse the
            // request that was built with the first course's id.
            if (studentList == null) {
                studentList = new BuyOneRequest(this.courseDetail.getCourseId());
                // The page limit equals the column count, so one refresh fills at most a single
                // row of seven buyers.
                int columnCount = 7;
                studentList.setLimit(columnCount);

                studentGrid.setNumColumns(columnCount);
                TalkedStudentAdapter studentAdapter = new TalkedStudentAdapter(context, studentList);
                studentAdapter.setHints("Flow_Mini_Class", "购买的人点击");
                studentGrid.setAdapter(studentAdapter);
            }

            // With no sales the buyer section is hidden and no request is sent. Otherwise the
            // title carries the count, for example "(12)" for 12 sales.
            if (this.courseDetail.getSellCount() == 0) {
                studentsLayout.setVisibility(View.GONE);
            } else {
                studentsLayout.setVisibility(View.VISIBLE);
                studentCountText.setText(context.getString(R.string.my_favourite_title_student) + "("
                        + this.courseDetail.getSellCount() + ")");
                studentList.refresh();
            }

            if (this.courseDetail.getScoreRatio() > 0) {
                // The ratio is printed with Float.toString, so for example 4.8 is shown as "4.8"
                // inside the format, and a closing parenthesis is appended.
                reviewsScoreText.setText(context.getString(R.string.servicer_profile_format_rating_point2,
                        Float.toString(this.courseDetail.getScoreRatio())) + ")");
                reviewsScoreText.setVisibility(View.VISIBLE);
            } else {
                reviewsScoreText.setVisibility(View.GONE);
            }

            if (this.courseDetail.getExtPrices().isEmpty()) {
                packageListView.setVisibility(View.GONE);
            } else {
                packageListView.setVisibility(View.VISIBLE);

                // The package adapter is built once. Later calls only notify it that its data
                // changed.
                if (null == packageAdapter) {
                    packageAdapter = new VerticalExtendPriceAdapter(context, this.courseDetail.getExtPrices());
                    packageAdapter.setShowLessonCount(true);
                    packageAdapter.setShowOriginalPrice(false);
                    packageAdapter.setListener(new ExtendPriceAdapter.OnExtendPriceSelectedListener() {
                        @Override
                        public void onExtendPriceSelected(Product extendPrice) {
                            // Choosing the package that is already selected (the same object) is
                            // ignored, so the listener is not notified twice.
                            if (null != selectedCourse) {
                                if (selectedCourse == extendPrice) {
                                    return;
                                }
                            }
                            selectedCourse = extendPrice;
                            refreshPeriodText();

                            if (null != selectListener) {
                                selectListener.onCourseSelected(selectedCourse);
                            }
                        }
                    });
                    packageListView.setAdapter(packageAdapter);
                } else {
                    packageAdapter.notifyDataSetChanged();
                }
            }

            if (this.courseDetail.getPicDescs().isEmpty()) {
                divider1.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.GONE);
            } else {
                divider1.setVisibility(View.VISIBLE);
                descriptionLayout.setVisibility(View.VISIBLE);

                if (null == officialAdapter) {
                    // A maxCount of 0 makes the adapter show every description photo. The adapter
                    // is kept across calls, but it is set on the list each time.
                    officialAdapter = new OfficialPhotoAdapter(context, this.courseDetail.getPicDescs(), 0);
                }

                photosListView.setAdapter(officialAdapter);
            }

            // This has to run after both the score and buyer visibilities are decided above. The
            // divider shows when at least one of the two sections is visible.
            if (scoreLayout.getVisibility() == View.VISIBLE || studentsLayout.getVisibility() == View.VISIBLE) {
                divider2.setVisibility(View.VISIBLE);
            } else {
                divider2.setVisibility(View.GONE);
            }
        }
    }

    public void setSelectListener(CourseSelectListener courseSelectListener) {
        selectListener = courseSelectListener;
    }

    /**
     * Has no effect before the package adapter has been created.
     */
    public void setPackageSelectable(boolean selectable) {
        if (null != packageAdapter) {
            packageAdapter.setSelectable(selectable);
        }
    }

    /**
     * Prices are stored in hundredths. For example, a price of 9900 returns 99.0. Without
     * originPrice, a positive direct price is used, so a direct price of 8800 returns 88.0; a
     * direct price of 0 falls back to the price. This needs a package to be selected first.
     */
    public float getCoursePrice(boolean originPrice) {
        if (originPrice) {
            return selectedCourse.getPrice() / 100.0f;
        } else {
            return selectedCourse.getDirectPrice() > 0 ? selectedCourse.getDirectPrice() / 100.0f :
                    selectedCourse.getPrice() / 100.0f;
        }
    }


    public TextView getSellCountText() {
        return sellCountText;
    }

    public View getHeaderView() {
        return headerView;
    }

    public Product getSelectedCourse() {
        return selectedCourse;
    }

    @Override
    public void onClick(View v) {
        // Handles clicks on both the "more buyers" link and the rating entries. Both tvAllComment
        // and tvDetail open the same rating detail page.
        int id = v.getId();
        if (R.id.tvStudentMore == id) {
            CourseStudentActivity.start(context, courseDetail);
            EventReporter.reportEvent(context,"Flow_Mini_Class", "更多购买人点击");
        } else if (R.id.tvAllComment == id || R.id.tvDetail == id) {
            RatingDetailForLessonActivity.start(context, courseDetail,
                    context.getString(R.string.rating_lesson_detail_title));
        }
    }
}
