/*
 * Shows a list of MediaInfo photos as square grid cells that display each photo's tiny image, with
 * the flag icon always hidden. updateItemSize computes the cell side from the screen width, column
 * count and padding. It has to be called before cells are created, because the size is applied
 * only when a cell is inflated, and recycled cells reuse their holder.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.image.MediaInfo;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {


    private Context context;
    private ArrayList<MediaInfo> photos;
    private int itemSize = 0;
    public PhotoGridAdapter(Context context, ArrayList<MediaInfo> array) {
        this.context = context;
        this.photos = array;
    }

    public void updateItemSize(int columnCount, int itemPadding) {
        // Splits the width left after padding on both outer edges and between columns, for example
        // (1080 - 4 × 15) / 3 = 340 for three columns with 15 padding.
        itemSize = (DisplayUtils.getScreenWidth(context) - (columnCount + 1) * itemPadding) / columnCount;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_servicer_photo, null);
            holder.pictureView = view.findViewById(AppResources.IdResources.pvPicture);
            holder.flagView = view.findViewById(AppResources.IdResources.imvFlag);
            view.setTag(holder);

            // The view is inflated without a parent, so there may be no layout params, and new
            // square ones are created.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
            } else {
                layoutParams.height = itemSize;
                layoutParams.width = itemSize;
            }
            view.setLayoutParams(layoutParams);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MediaInfo mediaInfo = (MediaInfo) getItem(position);
        holder.flagView.setVisibility(View.GONE);
        holder.pictureView.setData(mediaInfo.getTinyImage());
        return view;
    }

    private class ViewHolder {
        private PictureView pictureView;
        private ImageView flagView;
    }
}
