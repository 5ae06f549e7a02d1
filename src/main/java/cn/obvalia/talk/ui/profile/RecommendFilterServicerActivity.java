/*
 * Shows a three-column grid of servicers filtered by one label taken from the intent. initData
 * wraps that label's value in a one-element JSON array for a FilterLabelRequest, and initViews
 * sets up the grid and binds the request to a ServicerAdapter with load-more on scroll.
 */
package cn.obvalia.talk.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.FilterLabelRequest;
import cn.obvalia.talk.teacher.UserLabel;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.homepage.ServicerAdapter;

import org.json.JSONArray;

public class RecommendFilterServicerActivity extends BaseActivity {

    private QueryGridView servicerGrid;
    private FilterLabelRequest servicerQuery;
    private UserLabel label = null;

    /**
     * A null label is simply not put into the intent; initData then finds no "label" extra and
     * returns false.
     */
    public static void start(Context context, UserLabel label) {
        Intent intent = new Intent(context, RecommendFilterServicerActivity.class);
        if (label != null) {
            intent.putExtra("label", label);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_servicer_list;
    }

    @Override
    protected void getViews() {
        servicerGrid = findViewById(R.id.qvServicerRecommend);
    }

    @Override
    protected boolean initData() {
        // The cast expects a UserLabel in the extra; without one, label is null and no query is
        // built.
        label = (UserLabel) getIntent().getSerializableExtra("label");
        if (label == null) {
            return false;
        } else {
            JSONArray array = new JSONArray();
            // Only the label's getLabel() value is sent as the filter, while its getName() is used
            // as the nav bar title.
            array.put(label.getLabel());
            servicerQuery = new FilterLabelRequest();
            servicerQuery.setLabels(array);
            return true;
        }
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(label.getName());
        getMNavBar().setRightImageResource(0);
        getMNavBar().setBackViewVisible(true);
        // The keyboard is hidden before going back so it does not stay open over the previous
        // screen.
        getMNavBar().getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayUtils.hideKeyboard(RecommendFilterServicerActivity.this);
                onBackPressed();
            }
        });
        // Two dip converted to pixels serves as both the horizontal and the vertical gap between
        // cells.
        int itemGap = DisplayUtils.dipToPx(2.0f, this);
        HeaderGridView headerGridView = servicerGrid.getRefreshableView();
        headerGridView.setNumColumns(3);
        headerGridView.setHorizontalSpacing(itemGap);
        headerGridView.setVerticalSpacing(itemGap);
        ServicerAdapter adapter = new ServicerAdapter(this, servicerQuery);
        // The two strings are the tag and label handed to ServicerAdapter.setHints, in the same
        // tag-and-text form used for the EventReporter calls elsewhere in this package.
        adapter.setHints("teacher_tab","点击老师");
        servicerGrid.setQuery(servicerQuery, adapter);
        servicerGrid.setLoadMoreOnLastItemVisible(true);
    }

    @Override
    protected void registerListeners() {

    }
}
