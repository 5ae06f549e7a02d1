/*
 * Shows one member's avatar and photos in a three-column grid backed by a PhotoList, and lets the
 * owner add photos or replace the avatar. initData reads the member from the intent and may report
 * an entry event, then initViews attaches the adapter and starts loading the list. A grid tap
 * branches on the tapped record: a record with user id 0 opens the local picture picker, cell 1 of
 * the user's own album goes to the avatar picker inherited from PhotoCropActivity, and every other
 * cell opens the big-picture viewer. Picked pictures return through onActivityResult and are
 * uploaded as a batch. The list reloads after the batch finishes and again when a new avatar is
 * ready.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.image.PhotoList;
import cn.obvalia.talk.image.PhotoRecord;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.photo.PhotoCropActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * 相册：一个用户的头像和照片。For the user's own album the first cell adds photos and the avatar
 * cell changes the avatar; any other photo opens the big-picture viewer. An event id and label,
 * when given, are reported as the screen opens.
 */
public class ServicerPhotoActivity extends PhotoCropActivity {

    /**
     * Request code for the local picture picker. onActivityResult matches it to keep this result
     * apart from the requests that PhotoCropActivity handles.
     */
    private static final int kRequestAddPhotos = 2000;
    /**
     * The same count goes to the adapter for cell sizing and to the grid, so the cell widths match
     * the columns.
     */
    private static final int kColumns = 3;

    private GroupMember member;
    private PhotoList photoList;
    private ServicerPhotoAdapter photoAdapter;
    private GridView photoGrid;

    /**
     * Opens the album with no event to report, passing request code 0 to startActivityForResult.
     */
    public static void start(Activity activity, GroupMember member) {
        start(activity, member, null, null, 0);
    }

    /**
     * Same as the two-argument start.
     */
    public static void open(Activity activity, GroupMember member) {
        start(activity, member);
    }

    /**
     * eventId and eventLabel may be null. initData reports an event only when eventId is
     * non-empty.
     */
    public static void start(Activity activity, GroupMember member, String eventId, String eventLabel,
                             int requestCode) {
        Intent intent = new Intent(activity, ServicerPhotoActivity.class);
        intent.putExtra("member", member);
        intent.putExtra("event_id", eventId);
        intent.putExtra("event_label", eventLabel);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_servicer_photo;
    }

    @Override
    protected void getViews() {
        photoGrid = findViewById(AppResources.IdResources.gvPhotos);
    }

    @Override
    protected boolean initData() {
        // PhotoCropActivity's setup runs before the member is read.
        super.initData();
        member = (GroupMember) getIntent().getSerializableExtra("member");
        // Without a member the method returns false, and no list is built.
        if (member == null) {
            return false;
        }
        String eventId = getIntent().getStringExtra("event_id");
        // The label is sent as given and may be null.
        if (!TextUtils.isEmpty(eventId)) {
            EventReporter.reportEvent(this, eventId, getIntent().getStringExtra("event_label"));
        }
        // The owner's avatar leads the list, after the add cell when the album is the user's own.
        photoList = new PhotoList(member, true);
        return true;
    }

    @Override
    protected void initViews() {
        photoAdapter = new ServicerPhotoAdapter(this, photoList);
        // The adapter sizes cells for three columns with a 2 dp gap, converted to pixels for this
        // screen's density.
        photoAdapter.calcItemSize(kColumns, DisplayUtils.dpToPx(2, this));
        photoGrid.setNumColumns(kColumns);
        photoGrid.setAdapter(photoAdapter);
        // The list starts loading only after the adapter is attached to the grid.
        photoList.refresh();
    }

    private boolean isSelf() {
        // Compares the shown member's id with the logged-in user's id. The tap handler uses this
        // to decide whether cell 1 is the avatar.
        return member.getId() == ServiceLocator.getHttpClient().getUserId();
    }

    @Override
    protected void registerListeners() {
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // photoList is also the adapter's data, so the grid position indexes it directly.
                PhotoRecord record = (PhotoRecord) photoList.getItem(position);
                // User id 0 marks the add cell. It is checked first, so the add cell never reaches
                // the other branches.
                if (record.getUserId() == 0) {
                    addPhotos();
                } else if (isSelf() && position == 1) {
                    pickPicture();
                } else {
                    showPhotos(position);
                }
            }
        });
    }

    private void addPhotos() {
        PictureSelectOptions options = new PictureSelectOptions();
        // One pick is limited to nine pictures.
        options.maxCount = 9;
        SelectLocalPicturesActivity.start(this, options, kRequestAddPhotos);
    }

    /**
     * The viewer gets every photo but the add cell, opened at the tapped one.
     */
    private void showPhotos(int position) {
        // The viewer list skips the add cell, so the start index is recomputed. For example, with
        // [add, avatar, p1, p2] and a tap on 3, the avatar lands at 0 and p1 at 1, so index
        // becomes 2, which is p2.
        ArrayList<BitmapTask> images = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < photoList.getCount(); i++) {
            PhotoRecord record = (PhotoRecord) photoList.getItem(i);
            if (record.getUserId() == 0) {
                continue;
            }
            if (i == position) {
                index = images.size();
            }
            images.add(record.getOriginImage());
        }
        ShowBigPictureActivity.start(this, images, index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (kRequestAddPhotos == requestCode) {
            // A cancel or a missing intent ends here and uploads nothing.
            if (RESULT_OK == resultCode && data != null) {
                @SuppressWarnings("unchecked")
                ArrayList<PictureSource.LocalPicture> pictures = (ArrayList<PictureSource.LocalPicture>) data
                        .getSerializableExtra("pics");
                // The extra may be absent, giving null. uploadPictures returns early on null or
                // empty.
                uploadPictures(pictures);
            }
        } else {
            // Other request codes belong to the avatar pick and crop flow in PhotoCropActivity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies the picked pictures, uploads them one after another to the album, then reloads it.
     */
    private void uploadPictures(ArrayList<PictureSource.LocalPicture> pictures) {
        if (pictures == null || pictures.isEmpty()) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (PictureSource.LocalPicture picture : pictures) {
            paths.add(picture.getPath());
        }
        // mediaList is final so the callback can reach it. The callback checks it for null before
        // deleting.
        final ArrayList<MediaInfo> mediaList = PhotoUploader.prepareImages(paths);
        // The callback runs once, after the whole batch. The null and false arguments are passed
        // through as given.
        PhotoUploader.uploadPictures(this, mediaList, null, false, new PhotoUploader.BatchCallback() {
            @Override
            public void onAllUploaded(JSONArray uploaded) {
                if (mediaList != null) {
                    // Deletes the files prepared for the upload, not the user's originals.
                    PhotoUploader.deletePictures(mediaList);
                }
                // Reloads the list so the new photos show up.
                photoList.refresh();
            }
        });
    }

    /**
     * The new avatar is uploaded by PhotoCropActivity; the album reloads.
     */
    @Override
    protected void onPictureReady(Bitmap bitmap) {
        // The bitmap is not used. The list reloads to show the new avatar.
        photoList.refresh();
    }
}
