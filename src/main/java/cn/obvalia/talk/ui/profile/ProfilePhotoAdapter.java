/*
 * Turns a list of photo records into square thumbnails for a three-column grid and opens a
 * full-screen viewer when one is tapped. getView inflates a cell only when no recycled view is
 * passed in, keeps a holder in the view's tag, sizes the cell from the screen width, and binds the
 * photo's tiny image. The click listener collects the original image of every photo in adapter
 * order and passes the tapped position, so the viewer opens on the same photo. pageTag only labels
 * the reported click event.
 */
package cn.obvalia.talk.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.image.PhotoRecord;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;

import java.util.ArrayList;

public class ProfilePhotoAdapter extends BaseAdapter {
    /**
     * Keeps the PictureView so that recycled cells skip the findViewById lookup.
     */
    private class PhotoViewHolder{
        private PictureView picture;
    }

    //图片列表
    private ArrayList<PhotoRecord> photos = new ArrayList<>();
    private String pageTag;

    public ProfilePhotoAdapter(ArrayList<PhotoRecord> photos, String tag){
        // The caller's list is held by reference, so later changes to that list change what this
        // adapter reports.
        this.photos = photos;
        this.pageTag = tag;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same id can refer to a different photo after the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Context context = parent.getContext();
        PhotoViewHolder viewHolder;
        if (view == null) {
            viewHolder = new PhotoViewHolder();
            // Inflating with no parent drops the root layout params from the XML, so
            // getLayoutParams can return null; the null branch below covers that.
            view = LayoutInflater.from(context).inflate(LayoutResources.view_profile_page_photo, null);
            viewHolder.picture = view.findViewById(IdResources.pvPicture);
            view.setTag(viewHolder);
            //gridview下view按照屏幕宽度和间距等比例调整
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
            // Subtracts two 5dp gaps and 30dp of outer margin from the screen width, then splits
            // it three ways; on a 1080px screen at density 3 this is (1080 - 30 - 90) / 3 = 320px,
            // and integer division drops any remainder.
            int width = (DisplayUtils.getScreenWidth(context) -
                    2 * DisplayUtils.dpToPx(5.0F, context)
                    - DisplayUtils.dpToPx(30.0F, context)) / 3;
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(width,
                        width);
            } else {
                layoutParams.height = width;
                layoutParams.width = width;
            }
            view.setLayoutParams(layoutParams);
        } else {
            viewHolder = (PhotoViewHolder)view.getTag();
        }
        PhotoRecord photo = (PhotoRecord)getItem(position);
        // Binding runs for both new and recycled cells, so a reused cell always gets the image for
        // its current position.
        viewHolder.picture.setData(photo.getTinyImage());
        //点击图片跳转
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(context, pageTag, "点击相册-外部图片");
                ArrayList<BitmapTask> tasks = new ArrayList<>();
                // The loop keeps adapter order, so the index passed to the viewer points at the
                // photo that was tapped.
                for (int i = 0; i < getCount(); i++) {
                    tasks.add(((PhotoRecord) getItem(i)).getOriginImage());
                }
                ShowBigPictureActivity.start(context, tasks, position);
            }
        });

        return view;
    }
}
