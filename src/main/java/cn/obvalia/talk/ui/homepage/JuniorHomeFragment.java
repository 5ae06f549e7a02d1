/*
 * Shows the junior home page as a refreshable grid of picture-book products, with JuniorHomeHeader
 * as its header row. onCreateView only finds the grid. onActivityCreated then creates the
 * PictureBookExplainList, wires the header, adapter and data source to it, and observes it so the
 * header title shows the book count. Each advertise-ready callback from the header reloads the
 * product list again.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;

import com.alvevel.reading.product.data.PictureBookExplainList;

/**
 * 少儿端首页
 */
public class JuniorHomeFragment extends Fragment implements JuniorHomeHeader.AdvertiseListener {

	private QueryGridView gridView;
	private PictureBookExplainList productManager;
	private JuniorHomeHeader header;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.view_junior_home_page_server_list_fragment,
						container,
						false);
		gridView = rootView.findViewById(R.id.gridView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: the grid needs productManager as its data source, and the observer reads
		// the header that initGridView creates.
		initProductManager();
		initGridView();
		bindProductCount();
	}

	/**
	 * Needs onActivityCreated to have run, since header is created there.
	 */
	public void refreshContent() {
		gridView.refresh();
		header.refresh();
	}

	/**
	 * Any value other than VISIBLE, including INVISIBLE, hides the test entry with GONE; before
	 * the header exists the call does nothing.
	 */
	public void setTestEntryVisibility(int visibility) {
		if (header != null && header.getHeaderView() != null) {
			header.getHeaderView().findViewById(R.id.vgTest).setVisibility(
					visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
		}
	}

	private void initProductManager() {
		productManager = new PictureBookExplainList();
	}

	private void initGridView() {
		Context context = this.getActivity();
		HeaderGridView mGridView = this.gridView.getRefreshableView();

		header = new JuniorHomeHeader(context, mGridView);
		header.setListener(this);

		// 15dp side padding with clipping turned off lets children draw into the padding area of
		// both the inner grid and its wrapper.
		int paddingPixels = DisplayUtils.dpToPx(15, context);
		mGridView.setPadding(paddingPixels, 0, paddingPixels, 0);
		mGridView.setClipToPadding(false);
		mGridView.setClipChildren(false);
		gridView.setClipChildren(false);
		gridView.setClipToPadding(false);

		mGridView.addHeaderView(header.getHeaderView());

		PictureBookAdapter mAdapter = new PictureBookAdapter(context, productManager);

		gridView.setDataSource(productManager, mAdapter);
		gridView.setLoadMoreOnLastItemVisible(true);
		productManager.refresh();
	}

	@Override
	public void onAdvertiseReady() {
		// Reloads the product list each time the header finishes placing a non-empty advertise
		// list.
		productManager.refresh();
	}

	private void bindProductCount() {
		productManager.addObserver(new DataSource.Observer() {
			@Override
			public void onDataChanged() {
				TextView textView = header.getHeaderView().findViewById(R.id.tvTitle);
				// An empty list hides the title; otherwise the title shows getBookCount formatted
				// into explain_picturebook_lock_num.
				if (productManager.getCount() == 0) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setText(getString(R.string.explain_picturebook_lock_num,
							productManager.getBookCount()));
				}
			}
		});
	}

	public static JuniorHomeFragment newInstance() {
		return new JuniorHomeFragment();
	}
}
