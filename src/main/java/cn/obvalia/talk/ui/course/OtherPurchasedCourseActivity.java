/*
 * Shows the list of courses bought by another group member. start passes the member and a purchase
 * count as extras. initData builds a BuyListRequest from the member's id, and initViews puts the
 * count in the title and binds a LessonAdapter to the list.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.BuyListRequest;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.adapter.LessonAdapter;

/**
 * 他人购买的课程单
 */
public class OtherPurchasedCourseActivity extends BaseActivity {

    public static void start(Context context, GroupMember memberInfo, int count) {
        Intent intent = new Intent(context, OtherPurchasedCourseActivity.class);
        intent.putExtra("member_info", memberInfo);
        // The count is only displayed in the title; it is not derived from the loaded list.
        intent.putExtra("count", count);
        context.startActivity(intent);
    }

    private QueryListView listView;
    private LessonAdapter adapter;
    private BuyListRequest courses;
    private GroupMember memberInfo;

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
        memberInfo = (GroupMember) getIntent().getSerializableExtra("member_info");
        if (memberInfo == null) {
            // Returns false when the member extra is absent, and no request is built.
            return false;
        }

        courses = new BuyListRequest(memberInfo.getId());
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(
                getString(StringRes.buy_course_title) + "(" + getIntent().getIntExtra("count", 0) + ")");

        adapter = new LessonAdapter(this, courses, HomeModuleType.kCourseList);
        // Course taps are reported under the my_course_buy event with these labels.
        adapter.setHints("my_course_buy", "点击课程");
        listView.bind(courses, adapter);
        listView.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
