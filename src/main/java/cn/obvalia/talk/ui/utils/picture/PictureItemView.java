package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.util.image.ImageLoader;
import cn.obvalia.talk.AppResources;

/**
 * 图片列表中的一张图片：缩略图和选中标记
 */
class PictureItemView extends FrameLayout implements ImageLoader.LoadCallback {
    private ImageView thumbnail;
    private CheckBox checkView;

    private PictureSource.LocalPicture picture;
    private ImageLoader imageLoader;

    public PictureItemView(Context context, ImageLoader imageLoader) {
        super(context);
        LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_picture_item, this, true);
        thumbnail = findViewById(AppResources.IdResources.imgThumbnail);
        checkView = findViewById(AppResources.IdResources.cbSelect);
        this.imageLoader = imageLoader;
    }

    /**
     * The row is a square of thumbSize. The old thumbnail is cleared first so a recycled row does
     * not show the previous picture while the new one loads; the picture itself is the load tag.
     * The check mark shows only when showCheck is set, and is ticked when the picture is among
     * the selecting screen's chosen ones.
     */
    public void bind(PictureSource.LocalPicture picture, int thumbSize, boolean showCheck) {
        this.picture = picture;
        setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
        thumbnail.setImageBitmap(null);
        imageLoader.loadImage(picture, false, picture.id, picture.path, this);
        if (showCheck) {
            checkView.setVisibility(VISIBLE);
            checkView.setChecked(getContext() instanceof SelectLocalPicturesActivity
                    && ((SelectLocalPicturesActivity) getContext()).isSelected(picture));
        } else {
            checkView.setVisibility(GONE);
        }
    }

    public void setChecked(boolean checked) {
        checkView.setChecked(checked);
    }

    @Override
    public void onBitmapLoaded(Object tag, Bitmap bmp) {
        // A bitmap for a picture this row no longer shows is dropped.
        if (bmp != null && picture == tag) {
            thumbnail.setImageBitmap(bmp);
        }
    }
}
