/*
 * Lists star classes from a parameterless StarClassRequest bound to a QueryListView through a
 * StarClassAdapter of module type kStarClass; taps are reported under the Seminar_List event, and
 * the list refreshes once views are set up.
 */
package cn.obvalia.talk.ui.course;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.StarClassRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.adapter.StarClassAdapter;

public class StarClassActivity extends BaseActivity {

    private QueryListView listView;
    private StarClassRequest courses;
    private StarClassAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_purchased;
    }

    @Override
    protected void getViews() {
        listView = findViewById(IdResources.qvReserve);
    }

    @Override
    protected boolean initData() {
        // Needs no intent input, so initData always succeeds.
        courses = new StarClassRequest();
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(StringRes.star_class_title));
        adapter = new StarClassAdapter(this, courses, HomeModuleType.kStarClass, true);
        adapter.setHints("Seminar_List", "小班课点击");
        listView.bind(courses, adapter);
        // Refreshing after binding starts the first load into the adapter.
        listView.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
