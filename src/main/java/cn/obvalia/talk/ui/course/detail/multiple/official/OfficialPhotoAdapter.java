/*
 * Supplies course description photos to a list. Each row loads its image through the push
 * service's preload and sizes it to the screen width minus 30 dp, keeping the aspect ratio.
 * Tapping a photo opens the full-screen viewer over all photos, starting at the tapped index.
 * maxCount caps how many rows are shown.
 */
package cn.obvalia.talk.ui.course.detail.multiple.official;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.widget.FlexibleHeightImageView;

import java.util.ArrayList;

/**
 * 课程介绍图片列表的适配器
 */
public class OfficialPhotoAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MediaInfo> photos;
    private int maxCount = 0;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param photos  照片
     * @param maxCount 最多显示的图片个数, 为0时全部显示
     */
    public OfficialPhotoAdapter(Context context, ArrayList<MediaInfo> photos, int maxCount) {
        this.context = context;
        this.photos = photos;
        this.maxCount = maxCount;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (null != photos) {
            // For example, maxCount 3 with 5 photos gives 3 rows, maxCount 0 gives all 5, and null
            // photos give 0.
            count = this.maxCount == 0 ? this.photos.size() : Math.min(this.maxCount, this.photos.size());
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_official_class_desc_photo, null);
            holder.photoView = convertView.findViewById(R.id.imvPhoto);
            holder.photoView.setEnableFlexibility(true);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        MediaInfo mediaInfo = (MediaInfo) getItem(position);

        // Records which row this possibly recycled view now shows, so that the load callback can
        // drop a bitmap that arrives for an older position.
        holder.position = position;
        // 加载图片, 按屏幕宽度缩放显示
        ServiceLocator.getPushService().preload(mediaInfo.getOriginUrl(),new ImageLoader.LoadListener(){

            @Override
            public void onLoaded(boolean succss, Bitmap bmp) {
                if (succss && null != bmp && holder.position == position) {
                    // For example, a 1080 px screen at density 3 gives 1080 − 90 = 990 px. An
                    // 800×600 bitmap then gets 990 × 600 / 800 = 742 px of height, since integer
                    // division drops the fraction.
                    final int maxWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(30, context);
                    int maxHeight = maxWidth * bmp.getHeight() / bmp.getWidth();
                    holder.photoView.setImageBitmap(bmp);
                    holder.photoView.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, maxHeight));
                }
            }
        });

        // 点击图片后查看大图
        holder.photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The viewer receives every photo, not only the first maxCount, so the start index
                // lines up with the full list.
                ArrayList<BitmapTask> bitmapTasks = new ArrayList<>();
                for (int i = 0; i < photos.size(); i++) {
                    bitmapTasks.add(photos.get(i).getOriginImage());
                }
                ShowBigPictureActivity.start(context, bitmapTasks, position);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        private FlexibleHeightImageView photoView;
        private int position;
    }
}
