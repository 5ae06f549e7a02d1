/*
 * Lets the user pick a lesson length from an array of lengths supplied by the caller. The page is
 * opened with startActivityForResult and the caller's request code. The array, the current length
 * and its index travel as intent extras and go straight to the adapter, which draws the list.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.base.BaseActivity;

public class CourseTimeLengthActivity extends BaseActivity {
    private TimeLengthAdapter timeLengthAdapter;
    private ListView listView;
    private int selectedIndex = 0;

    public static void start(Activity activity, int[] timeLengthArray,
                             int selectedTimeLength, int timeLengthIndex, int requestCode) {
        Intent intent = new Intent(activity, CourseTimeLengthActivity.class);
        intent.putExtra("time_length", selectedTimeLength);
        intent.putExtra("index", timeLengthIndex);
        intent.putExtra("time_length_array", timeLengthArray);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_course_time_lenght;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.lvTimeLength);
    }

    @Override
    protected boolean initData() {
        // A missing index falls back to 0 and a missing length to 180. The array has no default.
        selectedIndex = getIntent().getIntExtra("index", 0);
        timeLengthAdapter = new TimeLengthAdapter(this,
                getIntent().getIntArrayExtra("time_length_array"),
                selectedIndex, getIntent().getIntExtra("time_length", 180));
        return true;
    }

    @Override
    protected void initViews() {
        // The adapter is built in initData, so initViews relies on initData having run first.
        listView.setAdapter(timeLengthAdapter);
    }

    @Override
    protected void registerListeners() {

    }
}
