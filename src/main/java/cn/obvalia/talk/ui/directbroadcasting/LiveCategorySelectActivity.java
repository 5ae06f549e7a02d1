/*
 * Shows the live-stream categories in a list and returns the one the user taps to the caller. The
 * same CategoryListRequest instance is given to the adapter and answers getItem when a row is
 * tapped, so the tapped position is looked up in the same data the adapter displays.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.CategoryListRequest;
import cn.obvalia.talk.broadcast.LiveCategory;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 直播分类
 */
public class LiveCategorySelectActivity extends BaseActivity {

    private ListView categoryList;
    private CategoryListRequest categoryManager;

    /**
     * 启动
     * @param activity    where to start
     * @param requestCode request code
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, LiveCategorySelectActivity.class), requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_category;
    }

    @Override
    protected void getViews() {
        categoryList = findViewById(AppResources.IdResources.lvCourseCategory);
    }

    @Override
    protected boolean initData() {
        categoryManager = new CategoryListRequest();
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.direct_broadcasting_category_select_title));
        CategoryAdapter adapter = new CategoryAdapter(this, categoryManager);
        categoryList.setAdapter(adapter);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LiveCategory liveCategory = categoryManager.getItem(position);
                Intent data = new Intent();
                // The chosen LiveCategory object goes back under "category" with RESULT_OK, and
                // finish() then returns control to the caller.
                data.putExtra("category", liveCategory);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Loading starts only after the adapter and the click listener are both in place.
        categoryManager.refresh();
    }

    @Override
    protected void registerListeners() {

    }

}
