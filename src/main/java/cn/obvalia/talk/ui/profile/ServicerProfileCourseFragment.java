package cn.obvalia.talk.ui.profile;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import a.a.a.c_2;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.CurriculumOwnerRequest;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.core.servicer.ServicerProfile;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

/**
 * Lists a teacher's courses under a live-cast header. When there are no courses, a prompt shows
 * instead that lets the user message the teacher.
 */
public class ServicerProfileCourseFragment extends android.support.v4.a.g implements DataSource.Observer {

    private ServicerProfile profile;

    private TextView promptView;
    private QueryListView courseListView;

    private LiveCastHeader headerView;

    private CurriculumOwnerRequest courseData;
    private LessonCourseAdapter courseAdapter;

    private View createFooterView() {
        View footer = new View(k());
        // Blank 48dp footer keeps the last course clear of the bottom edge.
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(48.0F, k())));
        return footer;
    }

    public static ServicerProfileCourseFragment newInstance(ServicerProfile profile) {
        ServicerProfileCourseFragment fragment = new ServicerProfileCourseFragment();
        Bundle bundle = new Bundle();
        // The profile travels as a Serializable under "profile"; it is read back in a(Bundle), so
        // create this fragment through newInstance.
        bundle.putSerializable("profile", profile);
        fragment.g(bundle);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutResources.view_servicer_profile_course_fragment, container, false);

        courseListView = (QueryListView) view.findViewById(IdResources.id_stickynavlayout_innerscrollview);
        promptView = (TextView) view.findViewById(IdResources.tvPrompt);
        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        if (null != i()) {
            profile = (ServicerProfile) i().getSerializable("profile");
        }
        courseData = new CurriculumOwnerRequest(profile.getId());
        // Removed again in g(). onDataChanged uses promptView, which a(inflater, ...) assigns.
        courseData.addObserver(this);
    }

    public void updateProfile(ServicerProfile profile) {
        // headerView is only built in d(Bundle), so updates that arrive earlier are dropped.
        if (null != headerView) {
            headerView.setProfile(profile);
        }
    }

    @Override
    public void onDataChanged() {
        // A count below 1 means no courses, so the prompt replaces the empty list.
        if (courseData.getCount() < 1) {
            promptView.setVisibility(View.VISIBLE);
        } else {
            promptView.setVisibility(View.GONE);
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        headerView = new LiveCastHeader(k(), profile);
        headerView.setProfile(profile);

        courseAdapter = new LessonCourseAdapter(k(), courseData, HomeModuleType.kServicerProfile,
                false);
        courseAdapter.setTeacher(profile);

        ((ListView) courseListView.getRefreshableView()).addHeaderView(headerView.getHeaderView());
        ((ListView) courseListView.getRefreshableView()).addFooterView(createFooterView());
        courseListView.init(courseData, courseAdapter);
        courseListView.refresh();

        String tipBuy = a(StringRes.teacher_no_course_tip);

        promptView.setMovementMethod(LinkMovementMethod.getInstance());
        // The span covers the whole tip, from 0 to its length, so any tap on it starts the chat.
        promptView.setText(SpanUtils.createClickableText(0, tipBuy.length(), tipBuy,
                l().getColor(ColorResources.text_color_clickable), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventReporter.reportEvent(k(), "teacher_profile", "提醒发课程点击");
                        // Fills the teacher's name into a ready-made chat message, which is shown
                        // for confirmation before it is sent.
                        String content = String.format(
                                "Hi, %s. I'd like to have lessons with you. Do you have any plan to creat new lessons?",
                                profile.getName());
                        ChatActivity.startChatWithShareConfirm(k(),
                                ServiceLocator.getChatManager().getChatInfo(profile),
                                new ShareItem(MessageType.kText, content),
                                false);
                    }
                }));
    }

    @Override
    public void g() {
        super.g();
        c_2.a().c(this);
        courseData.removeObserver(this);
    }
}
