/*
 * Filter screen, started for a result, that lets the user choose one item per label group and an
 * optional start and end time, then returns them to the caller. One LabelFilterView is added per
 * label group from the player manager, and both time fields open the same date-time picker. The
 * flag isPickingStartTime, set in onClick before the picker is shown and read in onDateTimeSet,
 * decides which time receives the picked date. Times are kept in seconds with 0 meaning unset;
 * commit is refused with an alert when exactly one of them is set.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.teacher.UserLabelList.LabelGroup;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.LabelFilterView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class ServicerFilterActivity extends BaseActivity implements View.OnClickListener,
        SlideDateTimeListener {

    private ArrayList<LabelGroup> labels;

    private LinearLayout filterContainer;

    /**
     * The result carries the extras "array" (JSON array string of selected items), "starttime" and
     * "endtime" (seconds, 0 when unset).
     */
    public static void start(Activity context, int requestCode) {
        EventReporter.reportEvent(context, "search_filter", "页面进入");
        Intent intent = new Intent(context, ServicerFilterActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    // Selected times in seconds, 0 when not set
    private long startTime;
    private long endTime;
    private TextView startTimeView;
    private TextView endTimeView;
    private View filterView;
    private Button commitButton;
    private TextView clearView;

    @Override
    public void onDateTimeCancel() {

    }

    /**
     * Both pickers share this activity as their listener, so this flag is the only way the
     * callback knows which field was tapped.
     */
    private boolean isPickingStartTime;

    @Override
    public void onDateTimeSet(Date date, String text) {
        if (isPickingStartTime) {
            // Milliseconds are truncated to whole seconds, e.g. 1700000000123 ms becomes
            // 1700000000, and multiplied back by 1000 only for display.
            startTime = date.getTime() / 1000;
            startTimeView.setText(DateUtils.formatFullDateTime(startTime * 1000));
        } else {
            endTime = date.getTime() / 1000;
            endTimeView.setText(DateUtils.formatFullDateTime(endTime * 1000));
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_servicer_filter;
    }

    @Override
    protected void getViews() {
        filterView = findViewById(AppResources.IdResources.vgFilter);
        filterContainer = findViewById(AppResources.IdResources.content);
        commitButton = findViewById(AppResources.IdResources.btnCommit);
        clearView = findViewById(AppResources.IdResources.tvClear);
        startTimeView = findViewById(AppResources.IdResources.tvStartTime);
        endTimeView = findViewById(AppResources.IdResources.tvEndTime);
    }

    @Override
    protected boolean initData() {
        // May return null; initViews then adds no filter views.
        labels = ServiceLocator.getPlayerManager().getLabelGroups();
        return true;
    }

    @Override
    protected void initViews() {

        if (labels != null && labels.size() > 0) {
            for (LabelGroup labelGroup : labels) {
                LabelFilterView labelFilterView = new LabelFilterView(this);
                labelFilterView.setLabelGroup(labelGroup);
                filterContainer.addView(labelFilterView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (AppResources.IdResources.btnCommit == vId) {
            // Only one of start and end time is set
            if (startTime + endTime != 0 && startTime * endTime == 0) {
                // Example: start = 1700000000, end = 0 gives a non-zero sum and a zero product, so
                // the alert appears; both 0 gives sum 0 and the screen commits with no time
                // filter.
                SDAlertDlg alert;
                // startTime is 0 here, so the end time was chosen without a start time; otherwise
                // the start time lacks an end.
                if (startTime == 0) {
                    alert = SDAlertDlg.show(getString(AppResources.StringRes.time_filter_input_tip1),
                            ServicerFilterActivity.this, null);
                } else {
                    alert = SDAlertDlg.show(getString(AppResources.StringRes.time_filter_input_tip2),
                            ServicerFilterActivity.this, null);
                }

                alert.setConfirmText(getString(AppResources.StringRes.dialog_button_i_see))
                        .setCancelVisible(false)
                        .setConfirmColor(AppResources.ColorResources.main_green);
            } else {
                // The product is non-zero only when both times are set.
                if (startTime * endTime != 0){
                    EventReporter.reportEvent(this, "search_filter", "筛选上课时间成功");
                }
                JSONArray conditions = new JSONArray();
                int filterViewCount = filterContainer.getChildCount();
                // Children that are not LabelFilterView are skipped, and a group with nothing
                // selected adds no entry, so the array can be empty ("[]").
                for (int i = 0; i < filterViewCount; ++i) {
                    View view = filterContainer.getChildAt(i);
                    if (view instanceof LabelFilterView) {
                        String condition = ((LabelFilterView) view).getSelectedItem();
                        if (!TextUtils.isEmpty(condition)) {
                            conditions.put(condition);
                        }
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("array", conditions.toString());
                // Sent in seconds, unlike the millisecond values used by Date.
                intent.putExtra("starttime", startTime);
                intent.putExtra("endtime", endTime);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (AppResources.IdResources.tvStartTime == vId) {
            EventReporter.reportEvent(this, "search_filter", "筛选上课时间功能点击");
            isPickingStartTime = true;
            // The picker opens at the previously chosen start time or at the current time, with a
            // 12-hour clock.
            new SlideDateTimePicker.Builder(
                    getSupportFragmentManager()).setListener(ServicerFilterActivity.this)
                    .setInitialDate(new Date(startTime > 0 ? startTime * 1000 : System.currentTimeMillis()))
                    .setIs24HourTime(
                            false)
                    .setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_green))
                    .build()
                    .show();
        } else if (AppResources.IdResources.tvEndTime == vId) {
            isPickingStartTime = false;
            EventReporter.reportEvent(this, "search_filter", "筛选上课时间功能点击");
            // Mirrors the start-time branch but seeds the picker from endTime.
            new SlideDateTimePicker.Builder(
                    getSupportFragmentManager())
                    .setListener(ServicerFilterActivity.this)
                    .setInitialDate(new Date(endTime > 0 ? endTime * 1000 : System.currentTimeMillis()))
                    .setIs24HourTime(
                            false)
                    .setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_green))
                    .build()
                    .show();
        } else if (AppResources.IdResources.tvClear == vId) {
            // Only the time filter is reset; label selections in the filter views are left as they
            // are.
            startTime = 0;
            endTime = 0;
            startTimeView.setText("");
            endTimeView.setText("");
        }
    }

    @Override
    protected void registerListeners() {
        // All four views route through onClick, which dispatches on the view id.
        clearView.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }
}
