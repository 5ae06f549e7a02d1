/*
 * Lets the owner edit an existing live room's title, description, category, cover image, lesson
 * schedule and courseware photos, then submit the changes. start passes a RoomInfo in the intent,
 * initData reads it, and initViews fills the header form and the photo grid from it. A picked
 * cover image is copied into coverFile, cropped through request 1003, then compressed into the
 * picture directory and added to the one-slot cover adapter. The pickingPhotos flag is shared
 * between the two adapters' listeners and the picture event handler, and decides whether selected
 * images go to the courseware grid or to the cover. Submitting validates the form, uploads the
 * cover, then the grid photos, then calls LivecastApi.updateDetails, and on success returns
 * RESULT_OK to the caller.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.cache.FileUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.LessonItem;
import cn.obvalia.talk.broadcast.LiveCategory;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.MaxLengthInputFilter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ImageCropper;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PhotosSortActivity;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;
import cn.obvalia.talk.ui.widget.TextInputView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class DirectBroadcastingEditActivity extends BaseActivity {

    /**
     * Scratch file under the account's temp path; it receives the copy of a picked cover image and
     * is also the crop output that addCoverPhoto later compresses.
     */
    private File coverFile;
    /**
     * Timestamped copy of coverFile used as the crop source, so the crop can read one file while
     * writing coverFile; it is deleted when replaced and in onDestroy.
     */
    private File croppedFile;

    private FrameLayout photoContainer;
    private EditText descriptionEdit;
    private TextView photoSortText;
    private LiveCategory category;
    private TextInputView categoryInput;
    private TextInputView titleInput;

    private HeaderGridView photoGrid;
    private InnerPhotoAdapter photoAdapter;
    /**
     * Holds the single cover image (created with 1 where the grid adapter gets 50); its item view
     * is placed into photoContainer by hand rather than shown in the grid.
     */
    private InnerPhotoAdapter coverPhotos;

    private DirectBroadcastingEditHeader header;

    /**
     * Set true by the grid's add button and false by the cover's add button; onEventMainThread
     * reads it to route the next picture selection, and resets it after a grid add.
     */
    private boolean pickingPhotos = false;

    private RoomInfo roomInfo;

    /**
     * Current schedule; starts as the room's lessons and is replaced by the schedule editor's
     * result (request 1004).
     */
    private ArrayList<LessonItem> lessons;

    private View startTimeLayout;
    private TextInputView startTimeInput;

    /**
     * Begin times are multiplied by 1000L to get millisecond longs for DateUtils; with three
     * lessons the text gets the first lesson's date, the last lesson's date and the count 3. With
     * no lessons only the hint is set.
     */
    private void updateStartTimeText() {
        if (lessons != null && !lessons.isEmpty()) {
            startTimeInput.setText(getString(R.string.live_duration_date,
                    DateUtils.formatTime(lessons.get(0).getBeginTime() * 1000L, "MM/dd"),
                    DateUtils.formatTime(lessons.get(lessons.size() - 1).getBeginTime() * 1000L,
                            "MM/dd"), lessons.size()));
        } else {
            startTimeInput.setHint(getString(R.string.live_schedule_hint));
        }
    }


    /**
     * The caller gets RESULT_OK under requestCode only after a successful submit in submitRoom.
     */
    public static void start(Activity activity, RoomInfo roomInfo, int requestCode) {
        Intent intent = new Intent(activity, DirectBroadcastingEditActivity.class);
        intent.putExtra("room_info", roomInfo);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_direct_broadcasting_edit;
    }

    @Override
    protected void getViews() {
        header = new DirectBroadcastingEditHeader(this);
        photoAdapter = new InnerPhotoAdapter(this, null, 50);
        photoGrid = findViewById(R.id.gvPhotos);

        // The form widgets live in the grid's header view, not in the activity layout, so they are
        // looked up from it.
        View headerView = header.getView();
        photoContainer = headerView.findViewById(R.id.vgPhoto);
        descriptionEdit = headerView.findViewById(R.id.etDescription);
        titleInput = headerView.findViewById(R.id.tiTitle);
        categoryInput = headerView.findViewById(R.id.tiCategory);
        startTimeLayout = headerView.findViewById(R.id.vgStartTime);
        startTimeInput = headerView.findViewById(R.id.tiTimeStart);
        photoSortText = headerView.findViewById(R.id.tvPhotoSort);
    }

    @Override
    protected boolean initData() {
        // Without a room there is nothing to edit, so initData reports failure.
        roomInfo = (RoomInfo) getIntent().getSerializableExtra("room_info");
        if (roomInfo == null) {
            return false;
        }
        // A category of 0 means none is set; category then stays null and onNavBarRightViewClick
        // refuses to submit until one is picked through request 1005.
        if (roomInfo.getCategory() != 0) {
            category = new LiveCategory(roomInfo.getCategory(), roomInfo.getSCategory());
        } else {
            category = null;
        }

        lessons = roomInfo.getLessons();

        coverFile = new File(ServiceLocator.getAccountStore().getTempPath());
        coverPhotos = new InnerPhotoAdapter(this, null, 1);
        return true;
    }

    @Override
    protected void initViews() {
        int itemMargin = DisplayUtils.dpToPx(2.f, this);
        photoGrid.setClipChildren(false);
        photoGrid.setNumColumns(4);
        photoGrid.setHorizontalSpacing(itemMargin);
        photoGrid.setVerticalSpacing(itemMargin);
        // The form becomes the grid header, so it scrolls together with the courseware photos in
        // four columns spaced 2dp apart.
        photoGrid.addHeaderView(header.getView());
        photoGrid.setAdapter(photoAdapter);

        titleInput.setInputFilters(new InputFilter[]{new MaxLengthInputFilter(30)});
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT);
        descriptionEdit.setText(roomInfo.getDesc());
        titleInput.setText(roomInfo.getTitle());
        // Places the cursor after the existing title.
        titleInput.setSelection(roomInfo.getTitle().length());

        ArrayList<MediaInfo> coverPhotoList = new ArrayList<>();
        // The room's current avatar becomes the initial cover, with the same URL given for both
        // image paths, so the cover check on submit passes unless it is deleted.
        coverPhotoList.add(new MediaInfo(roomInfo.getAvatar(), roomInfo.getAvatar(), false));
        coverPhotos.addPhotos(coverPhotoList);

        // The schedule row is shown only for lesson type 1; otherwise lessons is still passed
        // nowhere but kept.
        if (roomInfo.getLessonType() == 1) {
            startTimeLayout.setVisibility(View.VISIBLE);
            updateStartTimeText();
        } else {
            startTimeLayout.setVisibility(View.GONE);
        }

        categoryInput.setDrawableRight(R.drawable.change_page);
        categoryInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LiveCategorySelectActivity.start(DirectBroadcastingEditActivity.this, 1005);
            }
        });

        if (category != null) {
            categoryInput.setText(category.getTitle());
        }

        refreshCoverView();

        // Existing courseware pictures are preloaded into the grid so an unchanged list is
        // uploaded again on submit.
        if (roomInfo.getCourseware() != null) {
            ArrayList<MediaInfo> coursewarePhotos = roomInfo.getCourseware().getPictures();
            photoAdapter.addPhotos(coursewarePhotos);
        }
    }

    /**
     * Request codes: 1003 is the cover crop, 1004 the schedule, 1005 the category and 1234 photo
     * sorting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1003 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The crop wrote into coverFile, which addCoverPhoto now compresses.
                addCoverPhoto();
            }
        } else if (1004 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK from the schedule editor is expected to carry the new lessons list
                // in the intent.
                lessons = (ArrayList<LessonItem>) data.getSerializableExtra("result_lessons");
                updateStartTimeText();
            }
        } else if (1005 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                category = (LiveCategory) data.getSerializableExtra("category");
                if (category != null) {
                    categoryInput.setText(category.getTitle());
                }
            }
        } else if (requestCode == 1234) {
            // The sort screen receives the adapter's photo list; the grid is refreshed whatever
            // the result code.
            photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open dialog; otherwise the page leaves at once only when
        // description, title and cover are all empty, and since the cover is seeded from the
        // avatar, the discard prompt usually appears.
        if (!SDAlertDlg.dismissExisting(this)) {
            if (TextUtils.isEmpty(descriptionEdit.getText()) && TextUtils.isEmpty(titleInput.getText())
                    && coverPhotos.getPhotos().size() <= 0) {
                super.onBackPressed();
            } else {
                SDAlertDlg.showWithTitle(getString(R.string.prompt), getString(R.string.target_discard_tip), this, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (croppedFile != null && croppedFile.exists()) {
            croppedFile.delete();
        }
    }

    @Override
    public void onEventMainThread(EnumHolder eventInfo) {
        // When not picking for the grid, only the first selected path is used: it is copied into
        // coverFile and, if the copy succeeds, sent to cropping.
        if (eventInfo.getEnumValue() == PictureEvent.kInnerPhotoSelected) {
            if (pickingPhotos) {
                ArrayList<String> selectedPhotoPaths = (ArrayList<String>) eventInfo.getValue();
                ArrayList<MediaInfo> selectedPhotos = PhotoUploader.prepareImages(selectedPhotoPaths);
                photoAdapter.addPhotos(selectedPhotos);
                pickingPhotos = false;
            } else {
                ArrayList<String> paths = (ArrayList<String>) eventInfo.getValue();
                if (paths != null && paths.size() > 0) {
                    boolean result = FileUtils.copyFile(new File(paths.get(0)), coverFile);
                    if (result) {
                        cropPhoto(coverFile);
                    }
                }
            }
        } else {
            super.onEventMainThread(eventInfo);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Checks run in order category, description, title, cover, and only the first failing one
        // shows a toast.
        if (category == null) {
            ToastUtil.showLongToast(R.string.direct_broadcasting_select_category_tip);

        } else if (TextUtils.isEmpty(descriptionEdit.getText())) {
            ToastUtil.showLongToast(getString(R.string.direct_broadcasting_input_intro_toast));

        } else if (TextUtils.isEmpty(titleInput.getText())) {
            ToastUtil.showLongToast(getString(R.string.direct_broadcasting_input_title_toast));

        } else if (coverPhotos.getPhotos().size() == 0) {
            ToastUtil.showLongToast(getString(R.string.direct_broadcasting_input_cover_toast));

        } else {
            LoadingDialog.show(this);
            // Starts the upload chain: cover pictures first, then uploadCoverAndSubmit handles the
            // grid photos before the room is updated.
            PhotoUploader.uploadPictures(this, coverPhotos.getPhotos(), null,
                    false, new PhotoUploader.BatchCallback() {
                        @Override
                        public void onAllUploaded(JSONArray coverPictures) {
                            uploadCoverAndSubmit(coverPictures);
                        }
                    });
        }
    }

    /**
     * With no courseware photos the room is submitted with a null photo list; otherwise those
     * photos are uploaded first and both resulting arrays are passed on.
     */
    private void uploadCoverAndSubmit(final JSONArray coverPictures) {
        if (photoAdapter.getPhotos().isEmpty()) {
            submitRoom(coverPictures, null);

        } else {
            LoadingDialog.show(this);
            PhotoUploader.uploadPictures(this, photoAdapter.getPhotos(), null, false, new PhotoUploader.BatchCallback() {
                @Override
                public void onAllUploaded(JSONArray photoPictures) {
                    submitRoom(coverPictures, photoPictures);
                }
            });
        }
    }

    private void submitRoom(final JSONArray coverPictures, JSONArray photoPictures) {
        // Only the first uploaded cover entry (index 0) is sent as the cover.
        LivecastApi.updateDetails(roomInfo.getLid(), titleInput.getText(),
                descriptionEdit.getText().toString(),
                new MediaInfo().fromJson(coverPictures.optJSONObject(0)), category, photoPictures,
                new LivecastApi.UpdateCallback() {
                    @Override
                    public void onSuccess() {
                        // After a successful update the local picture files are deleted, the event
                        // is reported and the page closes with RESULT_OK; a failure only shows the
                        // reason.
                        if (coverPhotos != null) {
                            PhotoUploader.deletePictures(coverPhotos.getPhotos());
                        }
                        if (photoAdapter != null) {
                            PhotoUploader.deletePictures(photoAdapter.getPhotos());
                        }
                        EventReporter.reportEvent(DirectBroadcastingEditActivity.this,
                                "tab_live_cast_detail", "编辑直播信息（完成才算）");
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(String reason) {
                        ToastUtil.showLongToast(reason);
                    }
                });
    }

    @Override
    protected void registerListeners() {
        startTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the schedule editor with the current lessons and the room's duration; its
                // result comes back as request 1004.
                SeriesDirectBroadcastingTimeScheduleActivity.start(DirectBroadcastingEditActivity.this, lessons, roomInfo.getDurationMinutes(), false, 1004);
            }
        });

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The description lives in the grid header, so the grid adapter is refreshed after
                // each edit.
                photoAdapter.notifyDataSetChanged();
            }
        });

        photoAdapter.setListener(new InnerPhotoAdapter.PhotoListener() {
            @Override
            public void onPhotoDeleted() {
            }

            @Override
            public void onAddClicked() {
                pickingPhotos = true;
            }
        });

        photoSortText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotosSortActivity.start(DirectBroadcastingEditActivity.this, photoAdapter.getPhotos(), 1234);
            }
        });

        coverPhotos.setListener(new InnerPhotoAdapter.PhotoListener() {
            @Override
            public void onPhotoDeleted() {
                refreshCoverView();
            }

            @Override
            public void onAddClicked() {
                pickingPhotos = false;
            }
        });
    }

    private void refreshCoverView() {
        // The cover adapter's first item view is rebuilt without a recycled view on each call,
        // replacing the container's contents; the grid is then refreshed because the container
        // sits in its header.
        photoContainer.removeAllViews();
        photoContainer.addView(coverPhotos.getView(0, null, null));
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Compresses coverFile to <picDir><millis>, then makes a thumbnail at that path plus "thumb";
     * if either step fails nothing is added and no message is shown.
     */
    private void addCoverPhoto() {
        ArrayList<MediaInfo> addedPhotos = new ArrayList<>();
        long time = System.currentTimeMillis();
        String picPath = ServiceLocator.getAccountStore().getPicDir() + time;

        boolean result = DrawableUtils.compressImage(coverFile, new File(picPath),
                DrawableUtils.compressFormat);
        if (result) {
            String thumbPath = picPath + "thumb";
            boolean rst = PictureUploader.compressPicture(new File(picPath), new File(thumbPath));
            if (rst) {
                addedPhotos.add(new MediaInfo(thumbPath, picPath));
                coverPhotos.addPhotos(addedPhotos);
                refreshCoverView();
            }
        }
    }

    /**
     * The previous crop copy is deleted first, and a new copy named like <path>.<millis> becomes
     * the crop source while coverFile is the destination, with the result returned as request
     * 1003.
     */
    public void cropPhoto(File path) {
        if (croppedFile != null) {
            croppedFile.delete();
        }

        croppedFile = new File(path.getPath() + "." + System.currentTimeMillis());
        FileUtils.copyFile(path, croppedFile);
        boolean result = ImageCropper.cropImage(this, 40, 17, Uri.fromFile(croppedFile),
                Uri.fromFile(coverFile), 1003);

        if (!result) { // cropping could not start: use the image as it is
            addCoverPhoto();
        }
    }
}
