/*
 * Shows one category list of albums as a two-column grid that loads more as you scroll. It matches
 * AlbumFragmentType1 except that the CateListRequest is built with argument 2. The request is
 * created and observed in onCreate, and the grid view is found in onCreateView. Both then feed
 * onActivityCreated, which styles the grid, binds request and adapter and triggers the first
 * refresh. onDestroy undoes the observer registration made in onCreate.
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

public class AlbumFragmentType2 extends Fragment implements DataSource.Observer {

    public static AlbumFragmentType2 newInstance() {
        return new AlbumFragmentType2();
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
        albumLoader = new CateListRequest(2);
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
        // Depends on onCreateView having run first to set gridView.
        HeaderGridView headerGridView = gridView.getRefreshableView();
        int spacing = DisplayUtils.dpToPx(15.0F, getActivity());
        headerGridView.setHorizontalSpacing(spacing);
        headerGridView.setVerticalSpacing(spacing);
        headerGridView.setPadding(spacing, 0, spacing, 0);
        // Kept equal to the adapter's third argument below, 2, so the padded positions are exactly
        // the first row.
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
