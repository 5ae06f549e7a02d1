/*
 * Scans the MediaStore for images or videos on a background thread and groups them by storage
 * bucket into folders. doInBackground fills the photos and catalogs fields through loadPictures.
 * Then onPostExecute hands both lists to the callback on the main thread, unless the task was
 * cancelled. Pictures end up newest first, and a camera folder, when one is found, is moved to the
 * head of the folder list.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PictureSource extends AsyncTask<Void, Void, Void> {

    /**
     * Written by the background step and read after it finishes, when the lists are passed to the
     * callback.
     */
    private final ArrayList<LocalPicture> photos = new ArrayList<>();
    private final ArrayList<LocalPictureCatalog> catalogs = new ArrayList<>();
    private ContentResolver resolver;
    private PictureLoadCallback callback;
    /**
     * Chooses between the Images and Video MediaStore columns and content URI.
     */
    private boolean isImage;

    public PictureSource(ContentResolver contentResolver, boolean image, PictureLoadCallback pictureLoadCallback) {
        resolver = contentResolver;
        callback = pictureLoadCallback;
        isImage = image;
    }

    private void sortPictures() {
        // Sorts by dateAdded, descending. For 200 against 100 the comparator returns -1, so the
        // later picture comes first.
        Collections.sort(photos, new Comparator<LocalPicture>() {
            public int compareByDate(LocalPicture lhs, LocalPicture rhs) {
                return lhs.dateAdded == rhs.dateAdded ? 0 : lhs.dateAdded < rhs.dateAdded ? 1 : -1;
            }

            @Override
            public int compare(LocalPicture lhs, LocalPicture rhs) {
                return compareByDate(lhs, rhs);
            }
        });
        // Moves only the first camera folder to the front. The break ends the loop right after the
        // list changes, before the iterator is used again.
        for (LocalPictureCatalog catalog : catalogs) {
            if (catalog.isCamera()) {
                catalogs.remove(catalog);
                catalogs.add(0, catalog);
                break;
            }
        }
    }

    protected Void loadPictures(Void... params) {

        // A local map from bucket id to folder, used for lookups. It hides the field, so the
        // ordered list is reached as this.catalogs.
        SparseArray<LocalPictureCatalog> catalogs = new SparseArray<>();
        final String MEDIA_ID = isImage ? MediaStore.Images.Media._ID : MediaStore.Video.Media._ID;
        final String MEDIA_DATA = isImage ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA;
        final String MEDIA_DATE = isImage ? MediaStore.Images.Media.DATE_ADDED : MediaStore.Video.Media.DATE_ADDED;
        final String MEDIA_BUCKET = isImage ? MediaStore.Images.Media.BUCKET_ID : MediaStore.Video.Media.BUCKET_ID;
        final String MEDIA_BUCKET_NAME = isImage ? MediaStore.Images.Media.BUCKET_DISPLAY_NAME : MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
        final String MEDIA_TYPE = isImage ? MediaStore.Images.Media.MIME_TYPE : MediaStore.Video.Media.MIME_TYPE;

        String[] projection =
                {
                        MEDIA_ID,
                        MEDIA_DATA,
                        MEDIA_DATE,
                        MEDIA_BUCKET,
                        MEDIA_BUCKET_NAME,
                        MEDIA_TYPE,
                };
        Uri external = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // The query has no selection and no sort order, so rows arrive in the provider's order.
        Cursor cursor = resolver.query(external, projection, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MEDIA_ID);
            int dataColumn = cursor.getColumnIndex(MEDIA_DATA);
            int dateColumn = cursor.getColumnIndex(MEDIA_DATE);
            int bucketIdColumn = cursor.getColumnIndex(MEDIA_BUCKET);
            int bucketNameColumn = cursor.getColumnIndex(MEDIA_BUCKET_NAME);
            int typeColumn = cursor.getColumnIndex(MEDIA_TYPE);


            int bucketId;
            do {
                bucketId = cursor.getInt(bucketIdColumn);

                LocalPicture localPicture = new LocalPicture();
                localPicture.id = cursor.getInt(idColumn);
                localPicture.bucketId = bucketId;
                localPicture.path = cursor.getString(dataColumn);
                localPicture.mimeType = cursor.getString(typeColumn);

                // Rows with no path, or whose file is missing, are skipped. In a do-while,
                // continue still runs the cancel check and moveToNext.
                if (TextUtils.isEmpty(localPicture.path) || !new File(localPicture.path).exists()) {
                    continue;
                }

                localPicture.dateAdded = cursor.getLong(dateColumn);
                photos.add(localPicture);

                // A folder is created on its first kept row and added to the ordered list in
                // first-seen order.
                LocalPictureCatalog catalog = catalogs.get(bucketId);
                if (null == catalog) {
                    catalog = new LocalPictureCatalog();
                    catalog.bucketId = bucketId;
                    catalog.name = cursor.getString(bucketNameColumn);
                    catalogs.put(bucketId, catalog);
                    this.catalogs.add(catalog);
                }

                catalog.count++;
                // The cover is overwritten on each row, so it ends as the folder's last kept row
                // in cursor order, not its newest picture.
                catalog.coverId = localPicture.id;
                catalog.coverPath = localPicture.path;
            } while (!isCancelled() && cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }

        // Sorting is skipped after cancellation, because the results will not be delivered then.
        if (!isCancelled()) {
            sortPictures();
        }
        return null;
    }

    protected void onLoadFinished(Void aVoid) {
        if (!isCancelled()) {
            callback.onPicturesLoaded(photos, catalogs);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadPictures(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onLoadFinished(aVoid);
    }

    public interface PictureLoadCallback {
        void onPicturesLoaded(ArrayList<LocalPicture> pictures,
                              ArrayList<LocalPictureCatalog> catalogs);
    }

    public static class LocalPictureCatalog {
        int bucketId;
        String name;
        String coverPath;
        int count;
        int coverId;

        /**
         * True only for a folder named Camera whose cover lies under /DCIM/Camera/.
         */
        boolean isCamera() {
            return name != null && coverPath != null &&
                    name.equals("Camera") && coverPath.contains("/DCIM/Camera/");
        }
    }

    public static class LocalPicture implements Serializable {
        int id;
        int bucketId;
        String path;
        private String mimeType;
        private long dateAdded;
        private boolean enabled;

        /**
         * Pictures are enabled unless built with the two-argument constructor.
         */
        public LocalPicture() {
            enabled = true;

        }

        public LocalPicture(String path) {
            this.path = path;
            enabled = true;
        }

        public LocalPicture(String path, boolean enabled) {
            this.path = path;
            this.enabled = enabled;
        }

        public String getPath() {
            return path;
        }

        public String getMimeType() {
            return mimeType;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
