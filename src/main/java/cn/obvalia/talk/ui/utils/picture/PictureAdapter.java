/*
 * Feeds a grid of local pictures in the picker, where each cell is a PictureItemView bound to its
 * picture, the current thumbnail size and whether a check mark shows. setThumbSize and setPictures
 * replace that state and redraw the whole grid, and the list is held by reference rather than
 * copied.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import cn.cydevex.util.image.ImageLoader;

/**
 * 图片列表适配器
 */
class PictureAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PictureSource.LocalPicture> pictures;
    private ImageLoader loader;
    private int thumbSize;
    private boolean showCheck;

    public PictureAdapter(Context context, ArrayList<PictureSource.LocalPicture> pictures,
                          ImageLoader loader, int thumbSize, boolean showCheck) {
        this.context = context;
        this.pictures = pictures;
        this.loader = loader;
        this.thumbSize = thumbSize;
        this.showCheck = showCheck;
    }

    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
        notifyDataSetChanged();
    }

    public void setPictures(ArrayList<PictureSource.LocalPicture> pictures) {
        this.pictures = pictures;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == pictures ? 0 : pictures.size();
    }

    @Override
    public Object getItem(int position) {
        // No null check is needed here, because getCount returns 0 for a null list and so no
        // position is asked for.
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PictureItemView pictureItemView;

        // Every cell this adapter makes is a PictureItemView, so a recycled view can be cast and
        // rebound directly.
        if (null != convertView) {
            pictureItemView = (PictureItemView) convertView;
        } else {
            pictureItemView = new PictureItemView(context, loader);
        }

        pictureItemView.bind((PictureSource.LocalPicture) getItem(position), thumbSize, showCheck);
        return pictureItemView;
    }
}
