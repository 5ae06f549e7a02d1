/*
 * Picker screen that lists duration options for a target. start puts the options and a default
 * value into the intent and starts the screen for a result. initData reads them back, and
 * initViews shows a prompt header above a TimeLengthAdapter built from both.
 */
package cn.obvalia.talk.ui.target;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.TextRowFactory;

import java.util.ArrayList;

public class TargetDurationSelectActivity extends BaseActivity {

    private ListView durationList;
    private ArrayList<Integer> durationOptions;
    private int defaultDuration;

    public static void start(Activity activity, ArrayList<Integer> durationOptions,
                             int defaultDuration, int requestCode) {
        Intent intent = new Intent(activity, TargetDurationSelectActivity.class);
        // Passed on to the adapter as the preselected duration.
        intent.putExtra("duration_default", defaultDuration);
        intent.putExtra("duration_options", durationOptions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_time_lenght;
    }

    @Override
    protected void getViews() {
        durationList = findViewById(AppResources.IdResources.lvTimeLength);
    }

    @Override
    protected boolean initData() {
        durationOptions =
                (ArrayList<Integer>) getIntent().getSerializableExtra("duration_options");
        // 40 is used when the caller set no default.
        defaultDuration = getIntent().getIntExtra("duration_default", 40);
        // Setup counts as successful only when at least one option arrived.
        return durationOptions != null && !durationOptions.isEmpty();
    }

    @Override
    protected void initViews() {
        // The header is added before setAdapter, and it takes one list position ahead of the
        // options.
        durationList.addHeaderView(TextRowFactory.createTextRow(this, getString(AppResources.StringRes.new_target_input_select_duration_prompt)));
        durationList.setAdapter(new TimeLengthAdapter(this, durationOptions, defaultDuration));
    }

    @Override
    protected void registerListeners() {

    }
}
