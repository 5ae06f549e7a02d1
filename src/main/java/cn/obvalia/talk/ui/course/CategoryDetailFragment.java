/*
 * Shows a paged lesson list for one course category and sub-category, under a header that holds a
 * banner strip and a sort-order label. newInstance packs the category id and sub-category into the
 * arguments. onActivityCreated then runs readArguments, setupList and bindListeners in that order,
 * because the list and the label need the request and the order names built first, and finally
 * loads the first page with courseQuery.refresh(). Each successful refresh result reloads the
 * header banners through onResult. Picking an option in the sort sheet writes the new rank into
 * the same request. The fragment registers itself on the request and unregisters in onDestroy.
 */
package cn.obvalia.talk.ui.course;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.curriculum.query.CurriculumRequest;
import cn.obvalia.talk.ui.course.adapter.CategoryLessonAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

public class CategoryDetailFragment extends android.support.v4.app.Fragment implements
        View.OnClickListener, PagingLoader.OnResultListener {
    /**
     * The one request shared by the adapter, the list view and the sort menu. It is created in
     * readArguments, so it is null before onActivityCreated, which is why onDestroy checks it.
     */
    private CurriculumRequest courseQuery;
    private QueryListView queryList;

    private CourseSection subCategory;
    /**
     * Category id read from the arguments, also used to look up the CourseCategory object that the
     * header sends with its banner request.
     */
    private int category;

    private TextView rangeText;
    /**
     * Display names of the sort orders, loaded from R.array.course_order_methods. A name's
     * position in this list is the rank value sent to courseQuery.
     */
    final ArrayList<String> orderMethods = new ArrayList<>();
    /**
     * Index into orderMethods of the current sort. It starts at 0, the first entry, which is also
     * the one drawn in the neutral black style.
     */
    private int orderIndex = 0;

    private CategoryLessonAdapter adapter;
    private CategoryHeaderView headerView;

    /**
     * The int is boxed to an Integer by putSerializable, and readArguments reads it back with
     * getInt. The sub-category must not be null, because readArguments calls getSectionId on it.
     */
    public static CategoryDetailFragment newInstance(int category, CourseSection subCategory) {
        CategoryDetailFragment f = new CategoryDetailFragment();
        // store the arguments bundle on the fragment
        f.setArguments(new Bundle());
        f.getArguments().putSerializable("category", category);
        f.getArguments().putSerializable("sub_category", subCategory);

        return f;
    }

    private void readArguments() {
        category = getArguments().getInt("category");
        subCategory = (CourseSection) getArguments().getSerializable("sub_category");

        // The names are rebuilt from resources on each call, and the clear below keeps entries
        // from doubling if this method runs again.
        String[] orders = getResources().getStringArray(R.array.course_order_methods);
        orderMethods.clear();
        for (String order : orders) {
            orderMethods.add(order);
        }

        // The request is built here, before setupList, because the adapter and the list view are
        // both constructed around it.
        courseQuery = new CurriculumRequest("/ugc/curriculum/banner", true);
        courseQuery.setCategory(category);
        courseQuery.setSubCategory(subCategory.getSectionId());
    }

    private void setupList() {
        headerView = new CategoryHeaderView(getActivity());
        rangeText = headerView.getRangeText();
        // The label starts at orderMethods[orderIndex], which is the first order name on a fresh
        // fragment.
        rangeText.setText(orderMethods.get(orderIndex));

        // The header is added before queryList.init, so it sits above the lesson rows.
        queryList.getRefreshableView().addHeaderView(headerView.getHeaderView());

        adapter = new CategoryLessonAdapter(getActivity(), courseQuery,
                HomeModuleType.kCourseCategory);
        queryList.setLoadMoreOnLastItemVisible(true);
        queryList.init(courseQuery, adapter);
        courseQuery.setSubCategory(subCategory.getSectionId());

        // The category object is looked up by id. If the lookup yields null, loadBanners in the
        // header sends 0 in its place.
        headerView.setCategory(CourseCategoryManager.getInstance().getCategory(category));
        headerView.setSubCategory(subCategory);
    }

    private void bindListeners() {
        rangeText.setOnClickListener(this);
        // Registering here lets onResult see each page load. The listener is removed in onDestroy.
        courseQuery.addResultListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false so the fragment framework attaches it.
        // queryList is set here and used later by setupList, which runs from onActivityCreated
        // after this method.
        View itemView = inflater.inflate(R.layout.view_category_detail_fragment, container, false);
        queryList = itemView.findViewById(R.id.qvCourse);

        return itemView;
    }

    /**
     * Banners reload only after a successful first page (a refresh). A failed load or a later page
     * leaves the header unchanged.
     */
    @Override
    public void onResult(boolean success, boolean refresh, String errmsg) {
        if (success && refresh) {
            headerView.refresh();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readArguments();
        setupList();
        bindListeners();

        // Loads the first page. Its successful result reaches onResult with refresh true, and that
        // triggers the first banner load.
        courseQuery.refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tvRange == id) {
            int[] location = new int[2];
            // location[1] is the screen y of the label's top edge. Example: a top of 300 px plus
            // 15 dp at density 2 (30 px) gives a topMargin of 330 px.
            rangeText.getLocationOnScreen(location);

            // sort menu is placed at the top right, just below the range label
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtils.dipToPx(178.0f, getActivity()),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.topMargin = location[1] + DisplayUtils.dipToPx(15.0f, getActivity());
            params.rightMargin = DisplayUtils.dipToPx(15.0f, getActivity());

            // While the sheet is open the arrow shows its "up" form, black for the default order 0
            // and green for any other order. The selection handler below switches it back to the
            // "down" form.
            if (orderIndex == 0) {
                rangeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.filter_up_black, 0);
            } else {
                rangeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.filter_up_green, 0);
            }

            XCActionSheet.showWithOptions(
                    getActivity(),
                    orderMethods,
                    true,
                    new XCActionSheet.ItemListener() {
                        @Override
                        public void onItemSelected(String name) {
                            // For an empty name the order is left as it is, and only the arrow and
                            // colour below are reset.
                            if (!TextUtils.isEmpty(name)) {
                                int newIndex = orderMethods.indexOf(name);
                                //点击相同项，不刷新
                                if (orderIndex == newIndex) {
                                    return;
                                }

                                orderIndex = newIndex;
                                rangeText.setText(name);
                                // The request receives the list position as its rank value, so the
                                // order of the names in the array sets the meaning of each rank.
                                courseQuery.setRank(orderIndex);
                            }

                            // Index 0 uses the neutral style (black arrow, 50% text colour), and
                            // any other index uses the green style.
                            if (orderIndex == 0) {
                                rangeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.filter_down_black, 0);
                                rangeText.setTextColor(getResources().getColor(R.color.text_color_50));
                            } else {
                                rangeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.filter_down_green, 0);
                                rangeText.setTextColor(getResources().getColor(R.color.main_green));
                            }

                            // One analytics event is reported for each of indices 0, 1 and 2. Any
                            // other index reports nothing.
                            if (orderIndex == 0) {
                                EventReporter.reportEvent(getActivity(), "LessonListPage", "综合排序点击");
                            } else if (orderIndex == 1) {
                                EventReporter.reportEvent(getActivity(), "LessonListPage", "价格排序点击");
                            } else if (orderIndex == 2) {
                                EventReporter.reportEvent(getActivity(), "LessonListPage", "销量排序点击");
                            }

                        }
                    },
                    params).
                    setItemColor(orderIndex,
                            getResources().getColor(R.color.main_green)
                    );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != courseQuery) {
            courseQuery.removeResultListener(this);
        }
    }
}
