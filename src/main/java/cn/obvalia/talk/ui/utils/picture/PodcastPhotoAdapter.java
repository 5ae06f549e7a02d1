/*
 * Shows a podcast's photos as a grid of thumbnails with an optional extra icon on each cell. When
 * there are exactly four photos, an empty cell is put in at index 2, which gives five cells, and
 * mapPosition turns a cell index back into a photo index. Tapping a thumbnail goes to the
 * ClickCallback if one is set, and otherwise opens the full-size viewer on all the photos at that
 * photo's index.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.image.MediaInfo;

import java.util.ArrayList;

public class PodcastPhotoAdapter extends BaseAdapter {
    private ArrayList<MediaInfo> photos;
    private Context context;
    private int thumbSize;
    private int iconResId;
    private ClickCallback clickListener;

    public PodcastPhotoAdapter(Context context, ArrayList<MediaInfo> photos) {
        // Thumbnail sizes are in dp and are converted with dpToPx; 106 is the default.
        this(context, photos, 106);
    }

    public PodcastPhotoAdapter(Context context, ArrayList<MediaInfo> photos, int thumbSize) {
        this(context, photos, thumbSize, 0, null);
    }

    public PodcastPhotoAdapter(Context context, ArrayList<MediaInfo> photos, int thumbSize,
                               int iconResId, ClickCallback listener) {
        this.context = context;
        this.photos = photos;
        // A size of 0 also falls back to the 106 dp default.
        this.thumbSize = thumbSize == 0 ? 106 : thumbSize;
        this.iconResId = iconResId;
        this.clickListener = listener;
    }

    /**
     * With four photos the cells 0, 1, 2, 3, 4 show photos 0, 1, none, 2, 3. So cell 3 maps to
     * photo 2, and every other count passes through unchanged.
     */
    private int mapPosition(int position) {
        return photos != null && photos.size() == 4 && position >= 3 ?
                position - 1 : position;
    }

    @Override
    public int getCount() {
        if (photos == null) {
            return 0;
        } else if (photos.size() == 4) {
            return 5;
        } else {
            return photos.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the empty spacer cell, and shifts later cells back by one to skip it.
        if (photos.size() == 4 && position == 2) {
            return null;
        } else if (photos.size() == 4 && position > 2) {
            return photos.get(position - 1);
        } else {
            return photos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder hold;

        if (convertView == null) {
            hold = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_podcast_photo, null);
            hold.picture = convertView.findViewById(R.id.pvImage);
            hold.icon = convertView.findViewById(R.id.imvExtraIcon);
            convertView.setTag(hold);
            // The cell size is fixed when a view is first inflated: a lone photo gets 150 dp, and
            // any other count gets thumbSize.
            if (getCount() != 1) {
                convertView.setLayoutParams(
                        new AbsListView.LayoutParams(
                                DisplayUtils.dpToPx(thumbSize, context),
                                DisplayUtils.dpToPx(thumbSize, context)));
            } else {
                convertView.setLayoutParams(
                        new AbsListView.LayoutParams(
                                DisplayUtils.dpToPx(150, context),
                                DisplayUtils.dpToPx(150, context)));
            }
        } else {
            hold = (ViewHolder) convertView.getTag();
        }

        final Object item = getItem(position);
        if (item != null) {
            hold.picture.setVisibility(View.VISIBLE);
            hold.picture.setData((((MediaInfo) item).getTinyImage()));
        } else {
            hold.picture.setVisibility(View.GONE);
        }

        hold.icon.setImageResource(iconResId);

        hold.picture.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A callback, when present, takes the place of the viewer entirely.
                if (clickListener != null) {
                    clickListener.onClick2();
                }  else if (null != photos){
                    ArrayList<BitmapTask> list = new ArrayList<>();
                    for (MediaInfo mediaInfo : photos) {
                        list.add(mediaInfo.getOriginImage());
                    }
                    ShowBigPictureActivity.start(context, list, mapPosition(position));
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        public PictureView picture;
        public ImageView icon;
    }

    public interface ClickCallback {
        void onClick2();
    }
}
