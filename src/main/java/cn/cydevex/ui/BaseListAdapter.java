/*
 * List adapter whose count and items come from a DataSource and which refreshes the list whenever
 * that source notifies it. Subclasses build rows in getItemView. Rows that implement Recyclable
 * are remembered, so release can free every row handed out and unregister the adapter from the
 * source. Until release is called, the source keeps notifying this adapter.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;

import cn.cydevex.b.paging.DataSource;

/**
 * A BaseAdapter implementation backed by a data source object
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements DataSource.Observer, Recyclable {
    protected String emptyHint = "";
    protected String loadingHint = "";
    protected DataSource<? extends T> dataSource;
    protected Context context;
    /**
     * A set, so a recycled row view reused for many positions is recorded and released only once.
     */
    private HashSet<Recyclable> boundItems = new HashSet<Recyclable>();

    public BaseListAdapter(Context context, DataSource<? extends T> dataSource){
        this.context = context;
        this.dataSource = dataSource;
        // Registering here means changes reach the list from construction until release.
        this.dataSource.addObserver(this);
    }

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    public void setHints(String emptyHint, String loadingHint) {
        this.emptyHint = emptyHint;
        this.loadingHint = loadingHint;
    }

    @Override
    public void release() {
        for(Recyclable item : boundItems){
            item.release();
        }
        boundItems.clear();
        dataSource.removeObserver(this);
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSource.getCount();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = getItemView(position, convertView, parent);
        if(v instanceof Recyclable) {
            boundItems.add((Recyclable)v);
        }
        return v;
    }
}
