/*
 * Lists a teacher's courses below a live-cast header and shows a clickable prompt when there are
 * none. newInstance stores the profile, onCreate reads it back and builds the course request, and
 * onCreateView finds the list and the prompt. onActivityCreated then builds the header and the
 * adapter, adds the header and footer to the list, subscribes to the course data and starts the
 * first refresh. onDataChanged switches the prompt on and off according to the course count, and
 * tapping the prompt opens a chat with the teacher that carries a prefilled message.
 */
package cn.obvalia.talk.ui.profile;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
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
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

public class ServicerProfileCourseFragment extends android.support.v4.app.Fragment implements DataSource.Observer {

    private TeacherInfo profile;

    private TextView promptView;
    private QueryListView courseListView;

    private LiveCastHeader headerView;

    private CurriculumOwnerRequest courseData;
    private LessonCourseAdapter courseAdapter;

    /**
     * Adds a blank 48dp row at the end of the list, so the last course is not drawn right against
     * the bottom edge.
     */
    private View createFooterView() {
        View footer = new View(getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(48.0F, getActivity())));
        return footer;
    }

    public static ServicerProfileCourseFragment newInstance(TeacherInfo profile) {
        ServicerProfileCourseFragment fragment = new ServicerProfileCourseFragment();
        Bundle bundle = new Bundle();
        // The profile travels as a Serializable under "profile"; it is read back in onCreate(Bundle), so
        // create this fragment through newInstance.
        bundle.putSerializable("profile", profile);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutResources.view_servicer_profile_course_fragment, container, false);

        courseListView = view.findViewById(IdResources.id_stickynavlayout_innerscrollview);
        promptView = view.findViewById(IdResources.tvPrompt);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != getArguments()) {
            profile = (TeacherInfo) getArguments().getSerializable("profile");
        }
        // Calls profile.getId() without a null check, so arguments that lack the profile make this
        // line throw.
        courseData = new CurriculumOwnerRequest(profile.getId());
    }

    public void updateProfile(TeacherInfo profile) {
        // headerView is only built in onActivityCreated(Bundle), so updates that arrive earlier are dropped.
        if (null != headerView) {
            headerView.setProfile(profile);
        }
    }

    @Override
    public void onDataChanged() {
        // A count below 1, that is no courses, shows the prompt; one course or more hides it.
        if (courseData.getCount() < 1) {
            promptView.setVisibility(View.VISIBLE);
        } else {
            promptView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The constructor only loads the views; setProfile on the next line applies the live-cast
        // count, which starts the room load or hides the title.
        headerView = new LiveCastHeader(getActivity(), profile);
        headerView.setProfile(profile);

        // The adapter reads from courseData, the same object the list view is given and the prompt
        // logic counts, so all three agree.
        courseAdapter = new LessonCourseAdapter(getActivity(), courseData, HomeModuleType.kServicerProfile,
                false);
        courseAdapter.setTeacher(profile);

        // Header and footer are added before init hands the adapter to the list.
        courseListView.getRefreshableView().addHeaderView(headerView.getHeaderView());
        courseListView.getRefreshableView().addFooterView(createFooterView());
        courseListView.init(courseData, courseAdapter);
        // Added for each new view and removed again in onDestroyView(). onDataChanged uses
        // promptView, which onCreateView(inflater, ...) assigns.
        courseData.addObserver(this);
        courseListView.refresh();

        // The tip string is made clickable from index 0 to its length, so tapping anywhere in the
        // text fires the listener.
        String tipBuy = getString(StringRes.teacher_no_course_tip);

        promptView.setMovementMethod(LinkMovementMethod.getInstance());
        promptView.setText(SpanUtils.setClickable(0, tipBuy.length(), tipBuy,
                getResources().getColor(ColorResources.text_color_clickable), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventReporter.reportEvent(getActivity(), "teacher_profile", "提醒发课程点击");
                        // The teacher's name is filled in when the prompt is clicked, from the
                        // profile this fragment was created with.
                        String content = String.format(
                                "Hi, %s. I'd like to have lessons with you. Do you have any plan to creat new lessons?",
                                profile.getName());
                        // Opens a chat with this teacher and offers the text message as a share
                        // item; the message is passed in and not sent by this line.
                        ChatActivity.startChatWithShareConfirm(getActivity(),
                                ServiceLocator.getFileStore().getChatInfo(profile),
                                new ShareItem(MessageType.kText, content),
                                false);
                    }
                }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Removes the observer added in onActivityCreated, so a refresh that finishes after the
        // view is gone does not reach promptView.
        courseData.removeObserver(this);
    }
}
