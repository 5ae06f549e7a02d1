/*
 * Shows a three-column grid of photos handed in through start, and opens a full-size viewer at the
 * tapped photo. start parks the photo list in a static soft reference and puts only the optional
 * title in the intent. initData reads the list back, and initViews builds the nav bar title with
 * the photo count and then wires the grid. Because the reference is soft, the list can be cleared
 * before the page is built, and initData then reports false.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CoursePhotoActivity extends BaseActivity {
    // The photo list is handed over through a static soft reference instead of the intent
    private static SoftReference<ArrayList<MediaInfo>> cachedPhotos;
    private ArrayList<MediaInfo> photos;
    private GridView photoGrid;
    private PhotoGridAdapter photoAdapter;

    private void setupGridView() {
        // 3 dp is converted to pixels for this display. The same value sets both grid gaps and is
        // given to the adapter with the column count, so cell size and spacing agree.
        int spacing = DisplayUtils.dpToPx(3, this);
        photoGrid.setNumColumns(3);
        photoGrid.setHorizontalSpacing(spacing);
        photoGrid.setVerticalSpacing(spacing);
        photoAdapter = new PhotoGridAdapter(this, photos);
        photoAdapter.updateItemSize(3, spacing);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every photo's original image is collected in adapter order, so the tapped
                // position points at the same photo in the full-size viewer.
                ArrayList<BitmapTask> bitmapTaskArrayList = new ArrayList<>();
                for (int i = 0; i < photoAdapter.getCount(); ++i) {
                    bitmapTaskArrayList.add(((MediaInfo) photoAdapter.getItem(i)).getOriginImage());
                }
                ShowBigPictureActivity.start(CoursePhotoActivity.this, bitmapTaskArrayList, position);
            }
        });
    }

    public static void start(Context context, ArrayList<MediaInfo> photoList) {
        start(context, photoList, null);
    }

    public static void start(Context context, ArrayList<MediaInfo> photoList, String actTitle) {
        Intent intent = new Intent(context, CoursePhotoActivity.class);
        intent.putExtra("title", actTitle);
        // Replaces any earlier list, so the latest call to start decides what the page shows.
        cachedPhotos = new SoftReference<>(photoList);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_course_picture;
    }

    @Override
    protected void getViews() {
        photoGrid = findViewById(R.id.gvPhotos);
    }

    @Override
    protected boolean initData() {
        // Null when start was never called or the soft reference was cleared. An empty list is
        // treated the same as no list.
        photos = null != cachedPhotos ? cachedPhotos.get() : null;
        return photos != null && photos.size() != 0;
    }

    @Override
    protected void initViews() {
        // The nav bar shows the title, or a default string when the title is null or empty,
        // followed by the count in parentheses. For example, a title with 12 photos gives the
        // title followed by (12).
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            getMNavBar().setLeftText(getString(R.string.my_course_pic_input_title) + "(" + (
                    photos != null ? photos.size() : 0) + ")");
        } else {
            getMNavBar().setLeftText(title + "(" + (
                    photos != null ? photos.size() : 0) + ")");
        }
        setupGridView();
    }

    @Override
    protected void registerListeners() {
    }
}
