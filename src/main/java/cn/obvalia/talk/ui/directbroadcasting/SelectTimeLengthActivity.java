/*
 * Lets the user pick a time length from a list. start() passes the caller's current length as
 * "time_length" and launches for a result. initData hands that value to DurationAdapter, which
 * fills the rows below a prompt header.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.TextRowFactory;

/**
 * 选择时长页面
 */
public class SelectTimeLengthActivity extends BaseActivity {

    private ListView timeLengthList;
    private DurationAdapter timeLengthAdapter;

    /**
     * 启动
     * @param activity     where to start
     * @param currentLength current time length
     * @param requestCode  request code
     */
    public static void start(Activity activity, int currentLength, int requestCode) {
        Intent intent = new Intent(activity, SelectTimeLengthActivity.class);
        intent.putExtra("time_length", currentLength);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_time_lenght;
    }

    @Override
    protected void getViews() {
        timeLengthList = findViewById(AppResources.IdResources.lvTimeLength);
    }

    @Override
    protected boolean initData() {
        // Falls back to 60 * 3 = 180 when the extra is missing.
        int length = getIntent().getIntExtra("time_length", 60 * 3);
        timeLengthAdapter = new DurationAdapter(this, length);
        return true;
    }

    @Override
    protected void initViews() {
        // The prompt row is added as a header before setAdapter, because older Android versions
        // throw if addHeaderView is called on a ListView after an adapter is set. As a header it
        // also shifts every adapter row down by one list position.
        timeLengthList.addHeaderView(TextRowFactory.createTextRow(this,
                getString(AppResources.StringRes.direct_broadcasting_stop_prompt)));
        timeLengthList.setAdapter(timeLengthAdapter);
    }

    @Override
    protected void registerListeners() {

    }
}
