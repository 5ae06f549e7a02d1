/*
 * Feeds a paged list of teachers into reusable ServicerCardView rows, passing each one the current
 * sort type and whether details are shown. The adapter registers itself with the cache store's
 * listeners when it is built and removes itself in release. When countries finish loading it
 * redraws every row, so country-based content is refreshed.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.account.CountryManager;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.ServiceLocator;

public class ServicerAdapter extends BaseListAdapter<TeacherInfo> implements CountryManager.CountryListener {
    private int sortType = 0;
    private boolean showDetails = true;
    private int numColumns = 1;

    public ServicerAdapter(Context context, DataSource<TeacherInfo> dataSource) {
        super(context, dataSource);
        ServiceLocator.getCacheStore().addListener(this);
    }

    /**
     * A recycled row's card is recovered from the view's tag; otherwise a new card is built using
     * the base adapter's hint strings.
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ServicerCardView holder;
        TeacherInfo servicer = dataSource.getItem(position);
        if (convertView != null) {
            holder = (ServicerCardView) convertView.getTag();
        } else {
            holder = new ServicerCardView(context, emptyHint, loadingHint);
        }
        holder.bind(servicer, sortType, showDetails);
        return holder.getView();
    }

    @Override
    public void onCountriesLoaded() {
        notifyDataSetChanged();
    }

    /**
     * Changing the sort type or hiding details does not redraw anything by itself; the new value
     * only reaches rows on their next bind.
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public void release() {
        // Unregistering here is what ends the cache store's reference to this adapter, so release
        // must be called once the list is discarded.
        super.release();
        ServiceLocator.getCacheStore().removeListener(this);
    }

    public void hideDetails() {
        showDetails = false;
    }

    /**
     * Records how many cards share a row of the grid. The grid itself lays the columns out.
     */
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }
}
