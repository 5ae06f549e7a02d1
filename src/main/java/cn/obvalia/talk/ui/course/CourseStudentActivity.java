/*
 * Lists the students of one course, loaded through a paging request keyed by the course id, and
 * opens a student's profile when a row is tapped. The course arrives as a serializable intent
 * extra, and initData builds the request from it. initViews shows the sell count in the nav bar,
 * binds the request to the list as its loader and data source, and starts the first load. A tap
 * also reports an analytics event before the profile opens.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.curriculum.query.BuyOneRequest;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

public class CourseStudentActivity extends BaseActivity {
    private QueryListView memberListView;
    private CourseMemberAdapter studentAdapter;
    private BuyOneRequest studentList;
    private Course course;

    public static void start(Context context, Course course) {
        Intent intent = new Intent(context, CourseStudentActivity.class);
        intent.putExtra("Course", course);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_list;
    }

    @Override
    protected void getViews() {
        memberListView = findViewById(R.id.qvMemberInfo);
    }

    @Override
    protected boolean initData() {
        // Without a course there is no id to query, so initData reports false and builds nothing.
        course = (Course) getIntent().getSerializableExtra("Course");
        if (null == course) return false;
        studentList = new BuyOneRequest(course.getCourseId());
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(R.string.my_course_in_studying) + "("
                + course.getSellCount() + ")");
        studentAdapter = new CourseMemberAdapter(this, studentList);
        // The request serves as both loader and item source, so the refresh below fills the
        // adapter bound here.
        memberListView.setLoaderAdapter(studentList, studentAdapter);
        studentList.refresh();
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions run one ahead of the request's items, so position 1 reads item 0.
                ClassOrder order = (ClassOrder) studentList.getItem(position - 1);
                GroupMember userInfo = order.getUserInfo();
                // A tap on an order without user info does nothing: no event is reported and no
                // profile opens.
                if (null != userInfo) {
                    EventReporter.reportEvent(CourseStudentActivity.this, "lesson_detail", "点击学过的人整条");
                    ProfileLauncher.launchProfile(CourseStudentActivity.this, userInfo);
                }
            }
        });
    }

    @Override
    protected void registerListeners() {

    }
}
