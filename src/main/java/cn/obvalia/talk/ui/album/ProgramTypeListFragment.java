/*
 * Shows a list of programs fetched through a ProgramListRequest built on "/ugc/prog/getall" with 1
 * as its second argument; that argument is its only difference from ProgramListFragment. The
 * request is created in onCreate, the list view is found in onCreateView, and onActivityCreated
 * joins them with a ProgramListAdapter and starts loading.
 */
package cn.obvalia.talk.ui.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.program.ProgramListRequest;

public class ProgramTypeListFragment extends android.support.v4.app.Fragment implements DataSource.Observer {

    private ProgramListRequest programQuery;
    private QueryListView queryListView;

    public static ProgramTypeListFragment newInstance() {
        return new ProgramTypeListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_program_fragment,
                container, false);

        queryListView = view.findViewById(R.id.qvProgram);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer added here is removed in onDestroyView(). onDataChanged does nothing.
        programQuery = new ProgramListRequest("/ugc/prog/getall", 1);
        programQuery.addObserver(this);
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request serves as both the adapter's data source and the list view's loader, and the
        // activity serves as the adapter's context. The last row shows its divider.
        ProgramListAdapter adapter = new ProgramListAdapter(getActivity(), programQuery);
        adapter.setShowLastDivider(true);
        queryListView.setLoaderAdapter(programQuery, adapter);

        // Loading starts only after the adapter and the loader are attached.
        queryListView.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        programQuery.removeObserver(this);
    }
}
