/*
 * A list row for one local picture folder. bind fills in the folder name, a bracketed count such
 * as "(12)" and the background, then asks the shared ImageLoader for the cover, with this view as
 * the callback and the catalog object as the tag. onBitmapLoaded rounds the corners of the result
 * by 3dp and shows it only if the row is still bound to that same catalog, so a recycled row never
 * shows another folder's cover.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.cydevex.util.image.ImageLoader;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.utils.picture.PictureSource.LocalPictureCatalog;

/**
 * 图片目录视图
 */
class CatalogItemView extends LinearLayout implements ImageLoader.LoadCallback {
    private ImageView thumbnail;
    private TextView nameView;
    private TextView countView;

    private LocalPictureCatalog catalog;
    private ImageLoader imageLoader;

    public CatalogItemView(Context context, ImageLoader imageLoader) {
        super(context);
        LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_picture_catalog_item, this, true);
        thumbnail = findViewById(AppResources.IdResources.imgThumbnail);
        nameView = findViewById(AppResources.IdResources.textCatalogName);
        countView = findViewById(AppResources.IdResources.textPictureCount);
        this.imageLoader = imageLoader;
    }

    public void bind(LocalPictureCatalog catalog, int selectedBucketId, boolean firstRowItem) {
        this.catalog = catalog;
        // Cleared first so that a recycled row shows no old cover while the new one loads.
        thumbnail.setImageBitmap(null);
        imageLoader.loadImage(catalog, firstRowItem, catalog.coverId, catalog.coverPath, this);
        nameView.setText(catalog.name);
        countView.setText("(" + catalog.count + ")");
        // The currently chosen folder keeps the pressed colour; other folders get the selector
        // drawable, which reacts to touch.
        if (selectedBucketId == catalog.bucketId) {
            setBackgroundResource(AppResources.ColorResources.bg_picture_catalog_pressed);
        } else {
            setBackgroundResource(AppResources.DrawableResources.picture_catalog_selector);
        }
    }

    @Override
    public void onBitmapLoaded(Object tag, Bitmap bmp) {
        // This is an identity check on the tag, so a late result for a catalog bound earlier is
        // dropped.
        if (bmp != null && catalog == tag) {
            bmp = DrawableUtils.roundCorners(bmp, DisplayUtils.dp2px(3, getContext()), true);
            thumbnail.setImageBitmap(bmp);
        }
    }
}
