/*
 * Shows the device's pictures in a grid, lets the user choose from them, and returns the choice to
 * the caller. start passes the serialized PictureSelectOptions. initViews builds the grid and
 * starts a PictureSource, whose onPicturesLoaded fills allPictures and catalogs. showBucket then
 * filters allPictures into the adapter. Taps change selectedPictures, which PictureItemView reads
 * back through isSelected. finishWithPictures posts an event for inner-photo use and always sets
 * the "pics" result before finishing.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.cydevex.EnumHolder;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.ImageLoader;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 从本机相册选择图片
 * <p>
 * Shows the device's pictures in a grid, newest first, with a catalog list to narrow them to one
 * bucket. With single choice a tap returns that picture; otherwise taps tick up to maxCount
 * pictures and the navigation bar's right text returns them. The result carries the chosen
 * pictures as an ArrayList of PictureSource.LocalPicture under "pics".
 */
public class SelectLocalPicturesActivity extends BaseActivity implements PictureSource.PictureLoadCallback {
    /**
     * The thumbnail width is the screen width divided by this value, so all four columns fill the
     * row exactly.
     */
    private static final int COLUMNS = 4;

    private PictureSelectOptions options;
    private GridView gridView;
    private TextView catalogText;
    private ViewGroup rootView;
    private CatalogPopupLayout catalogPopup;

    private ImageLoader imageLoader;
    private PictureAdapter pictureAdapter;
    private PictureSource pictureSource;

    /**
     * Holds every loaded picture; showBucket filters the grid from this list.
     */
    private ArrayList<PictureSource.LocalPicture> allPictures = new ArrayList<>();
    /**
     * Index 0 is the synthetic "all pictures" entry added in onPicturesLoaded, so list positions
     * match the catalog popup's rows.
     */
    private ArrayList<PictureSource.LocalPictureCatalog> catalogs = new ArrayList<>();
    /**
     * Kept in tap order and passed as is to finishWithPictures.
     */
    private ArrayList<PictureSource.LocalPicture> selectedPictures = new ArrayList<>();
    /**
     * 0 shows the pictures of every bucket.
     */
    private int selectedBucketId = 0;

    /**
     * The caller receives the pictures in onActivityResult under this requestCode.
     */
    public static void start(Activity activity, PictureSelectOptions options, int requestCode) {
        Intent intent = new Intent(activity, SelectLocalPicturesActivity.class);
        intent.putExtra("options", options);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_select_local_pictures;
    }

    @Override
    protected boolean initData() {
        options = (PictureSelectOptions) getIntent().getSerializableExtra("options");
        // Returns false when the intent carries no "options" extra; every later method reads
        // options without a null check.
        return null != options;
    }

    @Override
    protected void getViews() {
        rootView = findViewById(AppResources.IdResources.rootView);
        gridView = findViewById(AppResources.IdResources.gvPictures);
        catalogText = findViewById(AppResources.IdResources.tvCatalog);
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.select_local_pictures));
        imageLoader = new ImageLoader(this);
        // For example, a 1080 px wide screen gives 1080 / 4 = 270 px square thumbnails.
        int thumbSize = DisplayUtils.getScreenWidth(this) / COLUMNS;
        gridView.setNumColumns(COLUMNS);
        // The adapter starts with no pictures until loading finishes; check marks are shown only
        // in multi-choice mode.
        pictureAdapter = new PictureAdapter(this, null, imageLoader, thumbSize, !isSingleChoice());
        gridView.setAdapter(pictureAdapter);
        catalogText.setText(getString(AppResources.StringRes.all_pictures));
        // Sets the right-hand count text to zero selected before any picture is tapped.
        updateSelectCount();

        pictureSource = new PictureSource(getContentResolver(), true, this);
        // The result arrives later through onPicturesLoaded.
        pictureSource.execute();
    }

    @Override
    protected void registerListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid's row views come from PictureAdapter, so the cast gives the tapped
                // PictureItemView, whose tick is updated in onPictureClick.
                onPictureClick((PictureItemView) view, (PictureSource.LocalPicture) pictureAdapter.getItem(position));
            }
        });
        catalogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The catalog text toggles the overlay; a non-null catalogPopup means it is
                // currently shown.
                if (null == catalogPopup) {
                    showCatalogs();
                } else {
                    hideCatalogs();
                }
            }
        });
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Tapping done with nothing chosen does nothing, so an empty result is never returned from
        // here.
        if (!selectedPictures.isEmpty()) {
            finishWithPictures(selectedPictures);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Landscape is requested on every resume, not only once at creation.
        if (options.landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onDestroy() {
        if (null != pictureSource) {
            // Stops the picture load so it does not keep running after the screen is gone.
            pictureSource.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPicturesLoaded(ArrayList<PictureSource.LocalPicture> pictures,
                                 ArrayList<PictureSource.LocalPictureCatalog> catalogs) {
        // The loaded list replaces the empty one; its first picture becomes the cover of the "all"
        // entry.
        allPictures = pictures;
        // The first catalog stands for all pictures, under bucket id 0.
        PictureSource.LocalPictureCatalog all = new PictureSource.LocalPictureCatalog();
        all.name = getString(AppResources.StringRes.all_pictures);
        all.count = pictures.size();
        // With no pictures the "all" entry keeps a count of 0 and no cover.
        if (!pictures.isEmpty()) {
            all.coverId = pictures.get(0).id;
            all.coverPath = pictures.get(0).path;
        }
        this.catalogs = new ArrayList<>();
        this.catalogs.add(all);
        this.catalogs.addAll(catalogs);
        // A finished load always resets the grid to all pictures.
        showBucket(0);
    }

    boolean isSelected(PictureSource.LocalPicture picture) {
        // Looks the picture up with contains, so it matches whatever equality LocalPicture
        // defines.
        return selectedPictures.contains(picture);
    }

    /**
     * Called by the catalog overlay when a touch lands outside its list.
     */
    public void hideCatalogs() {
        if (null != catalogPopup) {
            // Removing the overlay and clearing the field lets the next tap on the catalog text
            // reopen it.
            rootView.removeView(catalogPopup);
            catalogPopup = null;
        }
    }

    private boolean isSingleChoice() {
        // Any one condition forces single choice; for example, maxCount 1 with multi-select
        // allowed still returns on the first tap.
        return options.singleChoice || !options.allowMultiSelect || options.maxCount == 1;
    }

    private void onPictureClick(PictureItemView view, PictureSource.LocalPicture picture) {
        if (isSingleChoice()) {
            ArrayList<PictureSource.LocalPicture> pictures = new ArrayList<>();
            pictures.add(picture);
            finishWithPictures(pictures);
            return;
        }
        // A second tap on a chosen picture unselects it.
        if (selectedPictures.remove(picture)) {
            view.setChecked(false);
        } else if (options.maxCount <= 0 || selectedPictures.size() < options.maxCount) {
            selectedPictures.add(picture);
            view.setChecked(true);
        }
        updateSelectCount();
    }

    private void updateSelectCount() {
        if (isSingleChoice()) {
            return;
        }
        // The string is formatted with the chosen count and maxCount.
        getMNavBar().setRightText(getString(AppResources.StringRes.select_pictures_done,
                selectedPictures.size(), options.maxCount));
    }

    private void showBucket(int bucketId) {
        // Stored so CatalogAdapter can pass the current bucket to each catalog row.
        selectedBucketId = bucketId;
        ArrayList<PictureSource.LocalPicture> pictures = new ArrayList<>();
        for (PictureSource.LocalPicture picture : allPictures) {
            // Bucket id 0 is the "all" entry and keeps every picture.
            if (0 == bucketId || picture.bucketId == bucketId) {
                pictures.add(picture);
            }
        }
        pictureAdapter.setPictures(pictures);
    }

    private void showCatalogs() {
        catalogPopup = new CatalogPopupLayout(this, this);
        catalogPopup.getListCatalog().setAdapter(new CatalogAdapter());
        catalogPopup.getListCatalog().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup's adapter reads the same catalogs list, so the row position indexes it
                // directly.
                PictureSource.LocalPictureCatalog catalog = catalogs.get(position);
                catalogText.setText(catalog.name);
                showBucket(catalog.bucketId);
                hideCatalogs();
            }
        });
        // The overlay covers the whole root view; CatalogPopupLayout gets this activity so outside
        // touches can call hideCatalogs.
        rootView.addView(catalogPopup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void finishWithPictures(ArrayList<PictureSource.LocalPicture> pictures) {
        // Inner-photo grids (InnerPhotoAdapter) take their pictures as the paths in a
        // kInnerPhotoSelected event.
        if (options.usage == PictureSelectOptions.Usage.kInnerPhoto) {
            ArrayList<String> paths = new ArrayList<>();
            for (PictureSource.LocalPicture picture : pictures) {
                paths.add(picture.path);
            }
            EnumHolder holder = new EnumHolder(PictureEvent.kInnerPhotoSelected);
            holder.setValue(paths);
            de.greenrobot.event.EventBus.getDefault().post(holder);
        }
        Intent intent = new Intent();
        // The list of LocalPicture objects goes into the extra as a Serializable.
        intent.putExtra("pics", pictures);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class CatalogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return catalogs.size();
        }

        @Override
        public Object getItem(int position) {
            return catalogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; otherwise a new CatalogItemView sharing the grid's
            // ImageLoader is made.
            CatalogItemView itemView = null != convertView ? (CatalogItemView) convertView
                    : new CatalogItemView(SelectLocalPicturesActivity.this, imageLoader);
            itemView.bind(catalogs.get(position), selectedBucketId, position < 8);
            return itemView;
        }
    }
}
