/*
 * A grid adapter for MediaInfo photos built on BaseDynamicGridAdapter, which holds the items and
 * the column count. Each cell shows the item's tiny image in a PictureView.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.image.MediaInfo;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import java.util.List;

public class SortPhotoAdapter extends BaseDynamicGridAdapter {

    /**
     * Creates new adapter instance
     */
    public SortPhotoAdapter(Context context, List<MediaInfo> items, int columnCount) {
        super(context, items, columnCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // New cells store a holder in their tag and recycled ones reuse it, so getTag yields a
        // holder here.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutResources.view_item_sort_photo, null);
            holder = new ViewHolder();
            holder.picture = convertView.findViewById(AppResources.IdResources.image);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        MediaInfo mediaInfo = (MediaInfo)this.getItem(position);

        // Set on every bind, because a recycled cell still shows the picture of its previous item.
        holder.picture.setData(mediaInfo.getTinyImage());
        return convertView;
    }

    private class ViewHolder {
        private PictureView picture;
    }
}
