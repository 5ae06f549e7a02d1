/*
 * Shows a load-more list of students fetched from "/order/gettslasttalk", with their count in the
 * title. The nav bar's right action opens a sheet choosing all or exclusive, which sets the
 * source's price type. Returning with RESULT_OK for request code 1000 reloads the list.
 */
package cn.obvalia.talk.ui.favourite;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.teacher.TeacherByTypeTask;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

public class TalkedStudentsActivity extends BaseActivity {

    private TeacherByTypeTask studentData;
    private TalkedStudentAdapter studentAdapter;

    private QueryListView studentListView;

    private int studentCount;

    public static void start(Context context, int talkedStudenCount) {
        Intent intent = new Intent(context, TalkedStudentsActivity.class);
        intent.putExtra("talked_student_count", talkedStudenCount);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_student_list;
    }

    @Override
    protected void getViews() {
        studentListView = findViewById(AppResources.IdResources.qvMemberInfo);
    }

    @Override
    protected boolean initData() {
        studentCount = getIntent().getIntExtra("talked_student_count", 0);
        studentData = new TeacherByTypeTask("/order/gettslasttalk");
        return true;
    }

    @Override
    protected void initViews() {
        // The count is always appended, so zero shows as "(0)".
        getMNavBar().setLeftText(getString(AppResources.StringRes.my_activity_students) + "(" + studentCount + ")");

        studentAdapter = new TalkedStudentAdapter(this, studentData);
        studentAdapter.setHints("lesson_detail", "点击学过的人整条");
        // The adapter is given 1000, the same value onActivityResult checks as the request code.
        studentAdapter.setPosition(1000);

        studentListView.setLoadMoreOnLastItemVisible(true);
        studentListView.init(studentData, studentAdapter);
        studentListView.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only that request code with RESULT_OK reloads; other results leave the list as is.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            studentData.refresh();
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(this, "MyStudentPage", "筛选按钮点击");


        ArrayList<String> actionSheetItems = new ArrayList<>();
        final String allText = getString(AppResources.StringRes.talked_student_all);
        final String exclusiveText = getString(AppResources.StringRes.talked_student_exclusive);

        actionSheetItems.add(allText);
        actionSheetItems.add(exclusiveText);

        // The choice is matched by comparing the picked text to the two labels: "all" sets price
        // type 0 and "exclusive" sets 1. An unmatched item leaves the type unchanged, and this
        // handler does not call refresh itself.
        XCActionSheet.show(this, actionSheetItems, new XCActionSheet.ItemListener() {
            @Override
            public void onItemSelected(String item) {
                if (allText.equals(item)) {
                    studentData.setPriceType(0);
                } else if (exclusiveText.equals(item)) {
                    studentData.setPriceType(1);
                }
            }
        });
    }

    @Override
    protected void registerListeners() {

    }

}
