/*
 * Shows a static list of photos in a draggable grid that is already in edit mode, and lets the
 * user reorder them. Callers must go through start, which stores the list in a static field before
 * launching the screen for a result. The grid's drag callbacks move items in that same list
 * object, so the caller's list holds the new order once the screen closes. Back and the nav bar's
 * right button both leave edit mode before finishing.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

import org.askerov.dynamicgrid.DynamicGridView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;

public class PhotosSortActivity extends BaseActivity {

    private DynamicGridView gridView;
    /**
     * This is shared by reference with the caller of start. Reorders happen in place and are not
     * copied back.
     */
    private static ArrayList<MediaInfo> photos;

    public static void start(Activity activity, final ArrayList<MediaInfo> items, int requestCode) {
        photos = items;
        Intent intent = new Intent(activity, PhotosSortActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photos_sort;
    }

    @Override
    protected void getViews() {
        gridView = findViewById(R.id.dynamic_grid);
    }

    @Override
    protected boolean initData() {
        // Reports false when start was never called or passed an empty list.
        return photos != null
                && photos.size() != 0;
    }

    @Override
    protected void initViews() {
        gridView.setAdapter(new SortPhotoAdapter(this, photos, 4));
        gridView.setEditModeEnabled(true);
        gridView.startEditMode();
    }

    @Override
    public void onBackPressed() {
        if (gridView.isEditMode()) {
            // Edit mode is ended before the activity finishes, so the grid does not stay in drag
            // state.
            gridView.stopEditMode();
        }
        super.onBackPressed();
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        onBackPressed();
    }

    @Override
    protected void registerListeners() {
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int startDragPosition) {

            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                // The item at the old index is moved to the new index. For example, [A,B,C] with
                // old 0 and new 2 becomes [B,C,A], which keeps the list in step with the grid's
                // order.
                MediaInfo item = photos.get(oldPosition);
                photos.remove(item);
                photos.add(newPosition, item);

            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                gridView.startEditMode(position);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(PhotosSortActivity.this, parent.getAdapter().getItem(position).toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
