/*
 * Shows one category list of albums as a two-column grid that loads more as you scroll. onCreate
 * builds the CateListRequest with argument 1 and registers this fragment as its observer.
 * onCreateView inflates the layout and keeps the QueryGridView. onActivityCreated runs after both:
 * it styles the inner grid, binds the request and an AlbumGridAdapter to it, and starts the first
 * load. onDestroy removes the observer that onCreate added.
 */
package cn.obvalia.talk.ui.album;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.program.CateListRequest;

public class AlbumFragmentType1 extends Fragment implements DataSource.Observer {

    public static AlbumFragmentType1 newInstance() {
        return new AlbumFragmentType1();
    }

    private QueryGridView gridView;
    private CateListRequest albumLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                AppResources.LayoutResources.view_album_fragment, container, false);
        gridView = rootView.findViewById(AppResources.IdResources.qvAbum);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        albumLoader = new CateListRequest(1);
        albumLoader.addObserver(this);
    }

    /**
     * Required by DataSource.Observer; the body is empty, so change notifications have no effect
     * in this fragment.
     */
    @Override
    public void onDataChanged() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // gridView is assigned in onCreateView, which runs before this method, so it is non-null
        // here.
        HeaderGridView headerGridView = gridView.getRefreshableView();
        int spacing = DisplayUtils.dpToPx(15.0F, getActivity());
        headerGridView.setHorizontalSpacing(spacing);
        headerGridView.setVerticalSpacing(spacing);
        headerGridView.setPadding(spacing, 0, spacing, 0);
        // The adapter's top-padding count passed below is also 2, so only the first row of cells
        // gets extra top padding.
        headerGridView.setNumColumns(2);
        headerGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        gridView.setLoadMoreOnLastItemVisible(true);
        gridView.setDataSourceAndAdapter(
                albumLoader,
                new AlbumGridAdapter(getActivity(), albumLoader, 2));
        gridView.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        albumLoader.removeObserver(this);
    }
}
