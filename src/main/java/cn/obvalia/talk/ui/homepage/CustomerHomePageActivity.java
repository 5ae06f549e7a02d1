/*
 * Shows the customer home page: a refreshable teacher list with a header that holds the filter and
 * sort controls, plus a search entry. initData binds the shared teacher query and the sort labels,
 * initViews builds the header and adapter around them, and registerListeners attaches this
 * activity as the query's result listener, which onDestroy removes. The filter screen's result
 * reaches onActivityResult, which recolors the filter control and passes labels and a time range
 * to applyFilter. The sort sheet maps a picked label to a sort value and hands it to both the
 * query and the adapter. After a load, onResult refreshes the header and, while the stored
 * first-filter flag allows, reports the first applied filter's labels to the server.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.FilterLabelRequest;
import cn.obvalia.talk.chat.OnlineServiceRequest;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.teacher.UserLabelList;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.base.MainActivity;
import cn.obvalia.talk.ui.search.SearchCombineActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.PageDurationTracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerHomePageActivity extends BaseActivity implements
        View.OnClickListener, PagingLoader.OnResultListener,
        CustomerHomeHeader.HeaderUpdateListener {

    /**
     * Display labels for the sort sheet, filled from a string array in initData. An entry's index
     * is the position passed to toSortType, so the array order must match cases 0 to 3 there.
     */
    final ArrayList<String> sortOptions = new ArrayList<>();
    private CustomerHomeHeader headerView;
    private TextView filterTextView;
    private TextView sortTextView;
    private QueryListView teacherListView;
    private FilterLabelRequest teacherList;
    private UserLabelList teacherManager;
    private View searchView;;
    private PageDurationTracker durationTracker;
    /**
     * Wall-clock milliseconds when the duration tracker last reported the page inactive. 0 means
     * no pending pause; onResume checks it and then resets it to 0.
     */
    private long pausedAt = 0;

    /**
     * Set by applyFilter when a non-empty filter is applied while the stored first_perform_filter
     * flag is still true. onResult consumes it to send the one-time report and clear the stored
     * flag.
     */
    private boolean firstPerformFilter = false;
    /**
     * Current sort value shared by the query and the adapter. It starts as general sort, which
     * matches the first sort label shown in initViews.
     */
    private int sortType = FilterLabelRequest.SortType.kGeneralSort
            .getSortValue();

    private ServicerRecommendAdapter teacherAdapter = null;

    /**
     * Maps a sort-sheet position to a sort value: 0 is general, 1 price, 2 followers and 3
     * duration. Any other position, including -1 from indexOf when a label is not in sortOptions,
     * falls back to general sort.
     */
    private int toSortType(int position) {
        int result;

        switch (position) {
            case 0:
                result = FilterLabelRequest.SortType.kGeneralSort
                        .getSortValue();
                break;
            case 1:
                result = FilterLabelRequest.SortType.kPriceSort.getSortValue();
                break;
            case 2:
                result = FilterLabelRequest.SortType.kFollowersSort
                        .getSortValue();
                break;
            case 3:
                result = FilterLabelRequest.SortType.kDurationSort
                        .getSortValue();
                break;
            default:
                result = FilterLabelRequest.SortType.kGeneralSort
                        .getSortValue();
                break;
        }

        return result;
    }

    /**
     * Reloads the list only when the top activity is this page and is otherwise a no-op, so
     * callers need no reference to the activity.
     */
    public static void refreshCurrentList() {
        Activity activity = BaseActivity.Companion.getTopActivity();
        if (activity instanceof CustomerHomePageActivity) {
            ((CustomerHomePageActivity) activity).refreshList();
        }
    }

    /**
     * Only a non-null, non-empty label array updates firstPerformFilter; an empty or null array
     * leaves a pending flag as it was. The labels and time range are still forwarded to the query
     * in that case.
     */
    public void applyFilter(JSONArray array, long startTime, long endTime) {
        if (null != array && array.length() > 0) {
            if (ServiceLocator.getPrefs().getBoolean("first_perform_filter", true)) {
                firstPerformFilter = true;
            } else {
                firstPerformFilter = false;
            }
        }

        if (null != teacherList) {
            teacherList.setLabelsWithTime(array, startTime, endTime);
        }
    }

    @Override
    public void onResult(boolean success, boolean refresh, String message) {
        // The "no teacher" toast depends only on the item count, not on `success`, so a failed load
        // with no data also shows it.
        if (refresh) {
            // Only refresh-type results refresh the header; other results leave it as it is.
            headerView.refresh();
        }
        if (teacherList.getCount() < 1) {
            ToastUtil.showLongToast(DisplayUtils.isChinese() ? "没有符合条件的老师" : "No teacher matches");
        }

        // The in-memory flag is cleared first and the stored flag is written false with a
        // synchronous commit. Later applyFilter calls then read false and never set it again, so
        // the report is sent once.
        if (firstPerformFilter) {
            firstPerformFilter = false;
            SharedPreferences.Editor editor = ServiceLocator.getPrefs().edit();
            editor.putBoolean("first_perform_filter", false);
            editor.commit();

            // The report body is {"labels": current labels}. If put throws, the error is logged
            // and an empty object is still posted.
            JSONObject request = new JSONObject();
            try {
                request.put("labels", teacherList.getLabels());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.postWithTag(this, "/recommend/filtlabels/first", request, null);
        }
    }

    /**
     * Called by the header through the listener set in initViews. It reloads the query directly,
     * while refreshList goes through the list view.
     */
    @Override
    public void onHeaderUpdated() {
        teacherList.refresh();
    }

    /**
     * Is a no-op until getViews has found the list view.
     */
    public void refreshList() {
        if (teacherListView != null) {
            teacherListView.refresh();;
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_customer_home_page;
    }

    @Override
    protected void getViews() {
        teacherListView = findViewById(AppResources.IdResources.qvServicerRecommend);
        searchView = findViewById(AppResources.IdResources.vgSearch);
    }

    @Override
    protected boolean initData() {
        teacherManager = ServiceLocator.getPlayerManager();
        teacherManager.refresh();

        for (String value : getResources().getStringArray(
                AppResources.ArrayResources.teacher_order_methods)) {
            sortOptions.add(value);
        }

        teacherList = ServiceLocator.getCustomerStore();
        teacherList.setLimit(18);

        return true;
    }

    @Override
    protected void initViews() {
        headerView = new CustomerHomeHeader(this);
        headerView.setListener(this);
        filterTextView= headerView.getFilterView();
        sortTextView = headerView.getRangeView();
        // Assumes the sort array resource has at least one entry; get(0) throws on an empty list.
        sortTextView.setText(sortOptions.get(0));

        teacherListView.getRefreshableView().addHeaderView(headerView.getHeaderView());
        teacherAdapter = new ServicerRecommendAdapter(this, teacherList);
        teacherAdapter.setHints("teacher_tab", "点击老师");
        teacherListView.init(teacherList, teacherAdapter);
        teacherListView.setLoadMoreOnLastItemVisible(true);
        teacherList.setLabels(new JSONArray());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            if (1000 == requestCode) {
                EventReporter.reportEvent(this, "teacher_tab", "点击确定筛选");

                String arrayString = data.getStringExtra("array");
                long startTime = data.getLongExtra("starttime", 0);
                long endTime = data.getLongExtra("endtime", 0);
                try {
                    JSONArray array = new JSONArray(arrayString);
                    if (array.length() > 0) {
                        filterTextView.setTextColor(getResources().getColor(AppResources.ColorResources.main_green));
                        filterTextView.setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                AppResources.DrawableResources.filter_up_green,
                                0);
                    } else {
                        filterTextView.setTextColor(getResources().getColor(AppResources.ColorResources.text_color_50));
                        filterTextView.setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                AppResources.DrawableResources.filter_down_black,
                                0);
                    }
                    applyFilter(array, startTime, endTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
         if (AppResources.IdResources.tvRange == id) {
            EventReporter.reportEvent(this, "teacher_tab", "点击展开排序项");

            // The sheet is 178dp wide and pinned top-right. Its top margin is the label's
            // on-screen y plus 15dp; for example, a label at y=400px on a density-2 screen gives a
            // top margin of 430px.
            int[] location = new int[2];
            sortTextView.getLocationOnScreen(location);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtils.dpToPx(178, this),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.topMargin = location[1] + DisplayUtils.dpToPx(15, this);
            params.rightMargin = DisplayUtils.dpToPx(15, this);
            // While the sheet is open, the arrow points up: black for general sort and green for
            // any other. onItemSelected sets it back to a down arrow.
            if (sortType == FilterLabelRequest.SortType.kGeneralSort
                    .getSortValue()) {
                sortTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        AppResources.DrawableResources.filter_up_black, 0);
            }
            else {
                sortTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        AppResources.DrawableResources.filter_up_green, 0);
            }

            XCActionSheet xcActionSheet = XCActionSheet.showWithOptions(this,
                    sortOptions, true,
                    new XCActionSheet.ItemListener() {
                        @Override
                        public void onItemSelected(String select) {
                            // An empty selection skips the update but still runs the arrow and
                            // color code below. Re-selecting the current sort returns before the
                            // query is touched.
                            if (!TextUtils.isEmpty(select)) {
                                int selectSortType = CustomerHomePageActivity.this
                                        .toSortType(sortOptions.indexOf(select));
                                if (sortType == selectSortType) {
                                    return;
                                }
                                sortType = selectSortType;
                                sortTextView.setText(select);
                                // The query's rank and the adapter must receive the same sort
                                // value.
                                teacherList.setRank(sortType);
                                teacherAdapter.setSortType(sortType);
                                // The label stays empty only if sortType matches none of the four
                                // values, and toSortType never produces such a value.
                                String label = "";
                                if (sortType == FilterLabelRequest.SortType.kGeneralSort.getSortValue()) {
                                    label = "选择“综合排序”";
                                } else if (sortType == FilterLabelRequest.SortType.kPriceSort.getSortValue()) {
                                    label = "选择“价格排序”";
                                } else if (sortType == FilterLabelRequest.SortType.kFollowersSort.getSortValue()) {
                                    label = "选择“学生好评”";
                                } else if (sortType == FilterLabelRequest.SortType.kDurationSort.getSortValue()) {
                                    label = "选择“授课时长”";
                                }
                                EventReporter.reportEvent(CustomerHomePageActivity.this, "teacher_tab", label);
                            }

                            if (sortType == FilterLabelRequest.SortType.kGeneralSort.getSortValue()) {
                                sortTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        AppResources.DrawableResources.filter_down_black, 0);
                                sortTextView.setTextColor(getResources().getColor(AppResources.ColorResources.text_color_50));
                            } else {
                                sortTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        AppResources.DrawableResources.filter_down_green, 0);
                                sortTextView.setTextColor(getResources().getColor(AppResources.ColorResources.main_green));
                            }
                        }
                    }, params);

            // Passes sortType as the item index, which relies on the sort values lining up with
            // sheet positions 0 to 3.
            xcActionSheet.setItemColor(sortType, getResources().getColor(AppResources.ColorResources.main_green));
        } else if (AppResources.IdResources.vgSearch == id) {
            SearchCombineActivity.start(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnlineServiceRequest.getInstance().refresh();
        durationTracker = new PageDurationTracker(this);
        durationTracker.setCallback(new PageDurationTracker.BadgeCallback() {
            @Override
            public void onInactive() {
                pausedAt = System.currentTimeMillis();
            }

            @Override
            public void onActive() {

            }
        });
        durationTracker.start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        durationTracker.stop();
        teacherList.removeResultListener(this);
        if (null != headerView) {
            headerView.release();
        }
        if (null != teacherAdapter) {
            teacherAdapter.release();
        }
    }

    @Override
    public void onEventMainThread(EnumHolder e) {
        super.onEventMainThread(e);
        if (e.getEnumValue() == MainActivity.MainEvent.kClickFilterMask) {
            onNavBarRightViewClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload the list when the page was inactive for a while
        if (pausedAt > 0 && DateUtils.minutesBetween(System.currentTimeMillis(), pausedAt) > 3) {
            refreshList();
        }
        pausedAt = 0;

    }

    @Override
    protected void registerListeners() {
        teacherList.addResultListener(this);
        sortTextView.setOnClickListener(this);
        searchView.setOnClickListener(this);
    }

}
