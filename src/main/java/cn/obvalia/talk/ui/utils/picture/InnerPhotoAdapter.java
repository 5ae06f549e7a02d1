/*
 * Backs a grid of chosen photos capped at maxCount, with one extra "add" tile after the photos
 * while there is still room. addPhotos trims each incoming batch to the remaining room and shows a
 * toast when some are dropped. getView binds one of two kinds of cell: the add tile, which opens
 * the local picture picker for the remaining count, or a thumbnail with a delete icon and a tap
 * that opens the full-size viewer. The list passed to the constructor is kept by reference, so
 * additions, deletions and clear act on the caller's own list, and toJsonArray serializes that
 * same list.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 多选图片的适配器
 */
public class InnerPhotoAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * When imageUrl is non-empty, every render of the add tile reports an event with imageUrl and
     * imageTag; with the default empty value nothing is reported.
     */
    protected String imageUrl = "";
    protected String imageTag = "";

    /**
     * May be null if the constructor got null; getCount and getItem treat null as empty, and
     * addPhotos creates the list on first use.
     */
    private ArrayList<MediaInfo> innerPhotos;
    private int maxCount;

    /**
     * The host is told after a photo is deleted, and after the add tile has launched the picker.
     */
    public interface PhotoListener {
        void onPhotoDeleted();
        void onAddClicked();
    }

    private PhotoListener listener;

    public InnerPhotoAdapter(Context context, ArrayList<MediaInfo> list, int maxCount) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        innerPhotos = list;
        this.maxCount = maxCount;
    }

    public void clear() {
        if (null != this.innerPhotos) {
            this.innerPhotos.clear();
            notifyDataSetChanged();
        }
    }

    public void setListener(PhotoListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty batch is ignored. Example: maxCount 9 with 7 held and 5 offered gives size =
     * min(5, 2) = 2, so a toast is shown and only the first 2 are appended.
     */
    public void addPhotos(ArrayList<MediaInfo> photos) {
        if (null != photos) {
            if (photos.size() < 1) {
                return;
            }

            if (null == innerPhotos) {
                innerPhotos = new ArrayList<>();
            }

            int size = Math.min(photos.size(), maxCount - innerPhotos.size());
            if (size < photos.size()) {
                ToastUtil.showLongToast(context.getString(R.string.select_x_pics_at_most, maxCount));
            }

            innerPhotos.addAll(photos.subList(0, size));
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, or a new empty list that is not stored, so adding to it has no effect
     * on the adapter.
     */
    public ArrayList<MediaInfo> getPhotos() {
        return null == this.innerPhotos ? new ArrayList<MediaInfo>() : this.innerPhotos;
    }

    /**
     * Items whose toJson throws are left out after the stack trace is printed; the array is still
     * returned.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        if (null != innerPhotos) {
            for (MediaInfo mediaInfo : innerPhotos) {
                try {
                    array.put(mediaInfo.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    @Override
    public int getCount() {
        // The extra row is the add tile. Example: maxCount 9 with 3 photos gives 4 rows; 9 photos
        // gives 9 rows and no add tile; a null list gives just the add tile.
        return null == innerPhotos ? 1 : innerPhotos.size() < maxCount ? innerPhotos.size() + 1 : innerPhotos.size();
    }

    @Override
    public Object getItem(int position) {
        // Any position at or past the end of the list, which is where the add tile sits, gets a
        // new empty MediaInfo.
        return null == innerPhotos || innerPhotos.isEmpty() ? new MediaInfo() :
                (position < innerPhotos.size() ? innerPhotos.get(position) : new MediaInfo());
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder hold;
        // Inflated views carry their ViewHolder as the tag so recycled rows skip the findViewById
        // calls.
        if (convertView == null) {
            hold = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_item_innerphoto_thumbnail, null);
            hold.deleteIcon = convertView.findViewById(R.id.delete);
            hold.picture = convertView.findViewById(R.id.image);
            convertView.setTag(hold);
        } else {
            hold = (ViewHolder) convertView.getTag();
        }

        final MediaInfo info = (MediaInfo) getItem(position);

        // A recycled row may have been a photo, so the delete icon is hidden and its listener
        // cleared here.
        if (info.isLocalPlaceholder()) {
            hold.picture.setImageResource(R.drawable.bn_select_image);
            hold.deleteIcon.setVisibility(View.GONE);
            hold.deleteIcon.setOnClickListener(null);
            hold.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PictureSelectOptions options = new PictureSelectOptions();
                    // The picker may only return the remaining room. Example: maxCount 9 with 4
                    // photos lets it pick 5.
                    options.maxCount = innerPhotos == null ? maxCount : maxCount -innerPhotos.size();
                    options.usage = PictureSelectOptions.Usage.kInnerPhoto;

                    // Requires the inflater's context to be an Activity, because the picker is
                    // started for a result with request code 0.
                    SelectLocalPicturesActivity.start((Activity) inflater.getContext(), options, 0);

                    if (null != listener) {
                        listener.onAddClicked();
                    }
                }
            });
            // The event fires on each bind of the add tile, not on each tap.
            if (!TextUtils.isEmpty(imageUrl)) {
                EventReporter.reportEvent(inflater.getContext(), imageUrl, imageTag);
            }
        } else {
            hold.deleteIcon.setVisibility(View.VISIBLE);

            // Local photos are turned into a file URI built from the tiny path; remote ones use
            // the tiny URL as it is.
            final String url = info.isLocal() ? Uri.fromFile(new File(info.getTinyUrl())).toString() :
                    info.getTinyUrl();
            hold.picture.setData(ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, url));
            hold.deleteIcon.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the photo from the shared list by equality, tells the listener, then
                    // redraws so the add tile can come back.
                    innerPhotos.remove(info);

                    if (null != listener) {
                        listener.onPhotoDeleted();
                    }
                    notifyDataSetChanged();
                }
            });
            hold.picture.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer gets the original images of all non-placeholder photos, and
                    // position is the start index; this works because the add tile always comes
                    // after the photos.
                    if (null != innerPhotos) {
                        ArrayList<BitmapTask> list = new ArrayList<>();
                        for (MediaInfo mediaInfo : innerPhotos) {
                            if (!mediaInfo.isLocalPlaceholder()) {
                                list.add(mediaInfo.getOriginImage());
                            }
                        }
                        ShowBigPictureActivity.start(context, list, position);
                    }
                }
            });
        }
        return convertView;
    }

    class ViewHolder {
        public PictureView picture;
        public ImageView deleteIcon;
    }
}
