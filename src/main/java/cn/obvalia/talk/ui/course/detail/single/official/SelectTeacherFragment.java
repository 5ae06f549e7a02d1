/*
 * Shows a paged list of official teachers for one course and hands the user's choice back to the
 * host activity as its result. newInstance packs the filter values into the arguments.
 * onActivityCreated reads them back, builds the OfficialTeacherRequest, and wires up the list, the
 * adapter and the free-trial button. onResume refreshes the query and registers this fragment as
 * an observer, so onDataChanged shows the free-trial group only when the query returns no
 * teachers. Both exit paths set RESULT_OK with either a "free_trial" or a "selected_teacher" extra
 * and then finish the activity.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.OfficialTeacherRequest;
import cn.obvalia.talk.chat.TeacherInfo;

public class SelectTeacherFragment extends Fragment implements DataSource.Observer {

    private QueryListView teacherList;
    private OfficialTeacherRequest teacherQuery;
    private TeacherInfo profile;
    private View freeTrialGroup;
    private TextView freeTrialButton;
    private int country;
    private boolean onlineOnly;


    /**
     * The primitives are autoboxed to Serializable wrappers, so the typed getters in
     * onActivityCreated can read them back. The key strings must match in both places.
     */
    public static SelectTeacherFragment newInstance(int country, boolean onlineOnly, TeacherInfo profile, long courseId) {
        SelectTeacherFragment fragment = new SelectTeacherFragment();
        Bundle args = new Bundle();
        args.putSerializable("online_only", onlineOnly);
        args.putSerializable("country", country);
        args.putSerializable("profile", profile);
        args.putSerializable("course_id", courseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(AppResources.LayoutResources.view_official_course_select_teacher, container, false);

        teacherList = content.findViewById(AppResources.IdResources.qvServicerList);
        freeTrialGroup = content.findViewById(AppResources.IdResources.vgBookDemo);
        freeTrialButton = content.findViewById(AppResources.IdResources.tvBookDemo);

        return content;
    }

    /**
     * Reads teacherQuery without a null check. That works because the fragment only registers as
     * an observer once the query exists.
     */
    @Override
    public void onDataChanged() {
        if (teacherQuery.getCount() == 0) {
            freeTrialGroup.setVisibility(View.VISIBLE);
        } else {
            freeTrialGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays hidden until the first data change decides whether any teachers came back.
        freeTrialGroup.setVisibility(View.GONE);

        onlineOnly = getArguments().getBoolean("online_only");
        country = getArguments().getInt("country");
        profile = (TeacherInfo) getArguments().getSerializable("profile");
        teacherQuery = new OfficialTeacherRequest(getArguments().getLong("course_id"));
        // Online-only maps to filter value 1, and all teachers to 0.
        teacherQuery.setFilter(onlineOnly ? 1 : 0);
        teacherQuery.setCountry(country);

        freeTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the caller book a free trial instead of choosing a teacher.
                Intent data = new Intent();
                data .putExtra("free_trial", true);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });

        // The adapter pages through the same query object that the list view loads, and its
        // callback returns the tapped teacher as the activity result.
        ServicerAdapter adapter = new ServicerAdapter(getActivity(), teacherQuery, profile, new ServicerAdapter.OnServicerSelectListener() {
            @Override
            public void onSelected(TeacherInfo teacher) {

                Intent data = new Intent();
                data .putExtra("selected_teacher", teacher);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        // The list is bound to the query and adapter here, and load-more on reaching the last item
        // is switched on after that.
        teacherList.init(teacherQuery, adapter);
        teacherList.setLoadMoreOnLastItemVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // teacherQuery is only created in onActivityCreated(), so these checks cover calls before that has run.
        if (null != teacherQuery) {
            teacherQuery.refresh();
        }

        if (null != teacherQuery) {
            // The observer added here is removed in onDestroy(), which keeps the two calls paired.
            teacherQuery.addObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // teacherList is null when onCreateView never ran.
        if (null != teacherList) {
            teacherList.pause();
        }

        if (null != teacherQuery) {
            teacherQuery.removeObserver(this);
        }
    }

}
