/*
 * Shows the user's collected courses in a paged list backed by the course service, and shows an
 * empty-list prompt when the service reports no items. onCreate fetches the service and registers
 * this fragment as its observer, and onCreateView looks up the views. onActivityCreated hides both
 * prompts, sets the prompt text and binds the service and adapter to the list. onResume refreshes
 * the list, and onDataChanged shows or hides the prompt by the current count.
 */
package cn.obvalia.talk.ui.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.CollectListRequest;
import cn.obvalia.talk.ui.course.adapter.SpecCourseAdapter;

public class CollectCourseFragment extends android.support.v4.app.Fragment implements DataSource.Observer {
    public static CollectCourseFragment newInstance() {
        return new CollectCourseFragment();
    }

    private QueryListView listView;
    private TextView promptView;
    private View promptLayout;
    private View lessonPromptLayout;
    /**
     * One object serves three roles: the data source for the list view, the data source for the
     * adapter, and the count read by onDataChanged.
     */
    private CollectListRequest collectManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the view_my_course layout with the purchased list. The views are only looked up
        // here and are filled in later, in onActivityCreated.
        View view = inflater.inflate(LayoutResources.view_my_course, container, false);
        listView = view.findViewById(IdResources.qvReserve);
        promptView = view.findViewById(IdResources.tvPrompt);
        promptLayout = view.findViewById(IdResources.vgPrompt);
        lessonPromptLayout = view.findViewById(IdResources.vgLessonPrompt);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is added here and removed in onDestroy, so each add is paired with one removal.
        collectManager = ServiceLocator.getCourseService();
        collectManager.addObserver(this);
    }

    @Override
    public void onDataChanged() {
        // Only the general prompt follows the count and the lesson prompt is never shown here,
        // e.g. 0 items shows the prompt and 3 items hide it.
        if (collectManager.getCount() > 0) {
            promptLayout.setVisibility(View.GONE);
        } else {
            promptLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        promptView.setText(getString(StringRes.lesson_no_collect_prompt));
        lessonPromptLayout.setVisibility(View.GONE);
        promptLayout.setVisibility(View.GONE);
        SpecCourseAdapter adapter = new SpecCourseAdapter(getActivity(), collectManager,
                HomeModuleType.kCollect);
        adapter.setHints("my_course_buy", "点击收藏的课程");
        // This method starts no refresh itself; onResume, which runs after it, calls refresh.
        listView.init(collectManager, adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // listView stays null until onCreateView has built the view, so the refresh is guarded.
        if (listView != null) {
            listView.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (collectManager != null) {
            collectManager.removeObserver(this);
        }
        if (listView != null) {
            // The list view is released when the fragment itself is destroyed, not when only its
            // view goes away.
            listView.release();
        }
    }
}
