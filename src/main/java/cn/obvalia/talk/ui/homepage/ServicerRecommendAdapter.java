/*
 * Feeds paged teachers into ServicerRecommendHolder rows, passing each one the current sort type
 * and the details flag on every bind. The adapter listens to the cache store from construction
 * until release and redraws all rows once the country list has loaded.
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

public class ServicerRecommendAdapter extends BaseListAdapter<TeacherInfo> implements CountryManager.CountryListener{
    private int sortType = 0;
    private boolean showDetails = true;

    public ServicerRecommendAdapter(Context context, DataSource<TeacherInfo> dataSource) {
        super(context, dataSource);
        ServiceLocator.getCacheStore().addListener(this);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ServicerRecommendHolder holder;
        TeacherInfo servicer = dataSource.getItem(position);
        if (convertView != null) {
            holder = (ServicerRecommendHolder) convertView.getTag();
        } else {
            holder = new ServicerRecommendHolder(context, emptyHint, loadingHint);
        }
        holder.bind(servicer, sortType, showDetails);
        return holder.getItemView();
    }

    @Override
    public void onCountriesLoaded() {
        notifyDataSetChanged();
    }

    /**
     * This takes effect only when rows are next bound, because no redraw is triggered here.
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public void release() {
        // Removing the listener pairs with the registration in the constructor and ends the cache
        // store's reference to this adapter.
        super.release();
        ServiceLocator.getCacheStore().removeListener(this);
    }
}
