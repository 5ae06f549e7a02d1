/*
 * Lets the user assemble courseware photos for a course, optionally per level, and upload them. An
 * UploadPhotoHeader sits above a 4-column HeaderGridView and reports level choice and sort taps
 * back here. Photos come from the server, from kInnerPhotoSelected picker events and from
 * reordering in PhotosSortActivity under request code 1234. The nav bar right action checks the
 * level and the photo count, uploads the photos through PhotoUploader, and saves the returned
 * array with CoursewareApi.setCourseware. Only after that save succeeds are the local pictures
 * deleted and the screen closed.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.CoursewareApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.picture.PhotosSortActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class OfficialCourseUploadPhotoActivity extends BaseActivity implements UploadPhotoHeader.OnUploadActionListener {

    private HeaderGridView photoGrid;

    private UploadPhotoHeader gridHelper;
    private InnerPhotoAdapter photoAdapter;
    private CourseLevel selectedLevel;
    /**
     * Null or empty means the course has no levels: no level must be picked and the save uses
     * level id 0.
     */
    private ArrayList<CourseLevel> levels = null;
    private long courseId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_official_course_upload_photo;
    }

    @Override
    protected void getViews() {
        photoGrid = findViewById(R.id.gvPhotos);
    }

    @Override
    protected boolean initData() {
        levels = (ArrayList<CourseLevel>) getIntent().getSerializableExtra("levels");
        courseId = getIntent().getLongExtra("course_id", 0);
        photoAdapter = new InnerPhotoAdapter(this, null, 500);
        return true;
    }

    @Override
    protected void initViews() {
        gridHelper = new UploadPhotoHeader(this, levels);
        photoGrid.setClipChildren(false);
        // The 2dp gap is used both between columns and between rows.
        int crossWidth = DisplayUtils.dpToPx(2.0f, this);
        photoGrid.setNumColumns(4);
        photoGrid.setHorizontalSpacing(crossWidth);
        photoGrid.setVerticalSpacing(crossWidth);
        // The header is added before setAdapter so the grid shows it above the photos.
        photoGrid.addHeaderView(gridHelper.getHeaderView());
        photoGrid.setAdapter(photoAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234) {
            // The result code is not checked, so the grid is redrawn even when sorting was
            // cancelled.
            photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            // Without levels the existing courseware is fetched at once with level 0; with levels,
            // loading waits for onLevelSelected.
            if (levels == null || levels.isEmpty()) {
                CoursewareApi.getCourseware(courseId, 0, 0,
                        new CoursewareApi.CoursewareListCallback() {
                            @Override
                            public void onFailure(String errorMessage) {
                                ToastUtil.showLongToast(errorMessage);
                            }

                            @Override
                            public void onSuccess(ArrayList<MediaInfo> photos) {
                                photoAdapter.addPhotos(photos);
                            }
                        });
            }
        }
    }

    @Override
    protected void registerListeners() {
        gridHelper.setListener(this);
    }

    @Override
    public void onEventMainThread(EnumHolder eventHolder) {
        super.onEventMainThread(eventHolder);
        if (eventHolder.getEnumValue() == PictureEvent.kInnerPhotoSelected) {
            // The event carries a raw list; prepareImages converts it and the result is appended
            // to the current photos rather than replacing them.
            ArrayList photos = (ArrayList) eventHolder.getValue();
            photoAdapter.addPhotos(PhotoUploader.prepareImages(photos));
        }
    }

    @Override
    public void onSortClick() {
        PhotosSortActivity.start(this, photoAdapter.getPhotos(), 1234);
    }

    @Override
    public void onLevelSelected(CourseLevel level) {
        this.selectedLevel = level;
        // Both outcomes clear the grid first, so photos from a previously chosen level never mix
        // with the new one; after a failure the grid is empty.
        CoursewareApi.getCourseware(courseId, level.getLevelId(), 0L,
                new CoursewareApi.CoursewareListCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        photoAdapter.clear();
                        ToastUtil.showLongToast(errorMessage);
                    }

                    @Override
                    public void onSuccess(ArrayList<MediaInfo> photos) {
                        photoAdapter.clear();
                        photoAdapter.addPhotos(photos);
                    }
                });
    }

    @Override
    protected void onNavBarRightViewClick() {
        // A level is required only when the course has levels; without levels the upload goes
        // ahead with level id 0.
        if (levels != null && !levels.isEmpty() && selectedLevel == null) {
            ToastUtil.showLongToast(R.string.official_course_select_level);
        } else {
            DisplayUtils.hideSoftInput(this);
            // At least 6 photos are needed, e.g. with 5 the toast shows and nothing is uploaded or
            // saved.
            if (photoAdapter.getPhotos().size() < 6) {
                ToastUtil.showLongToast(DisplayUtils.isChineseLanguage() ? "请至少添加6张图片"
                        : "Please add at least 6 pictures");
                return;
            }
            // The dialog is dismissed only inside the setCourseware callbacks, once the server
            // save finishes either way.
            LoadingDialog.show(this);
            PhotoUploader.uploadPictures(this, photoAdapter.getPhotos(), null, false, new PhotoUploader.BatchCallback() {
                @Override
                public void onAllUploaded(JSONArray array) {
                    // selectedLevel stays null for courses without levels, and 0 is sent as the
                    // level id.
                    CoursewareApi.setCourseware(courseId, selectedLevel == null ? 0 : selectedLevel.getLevelId(), array, new CoursewareApi.SimpleCallback() {
                        @Override
                        public void onSuccess() {
                            if (photoAdapter != null) {
                                // Local picture files are removed only after the server has stored
                                // the uploaded array.
                                PhotoUploader.deletePictures(photoAdapter.getPhotos());
                            }
                            LoadingDialog.dismiss(OfficialCourseUploadPhotoActivity.this);
                            finish();
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            LoadingDialog.dismiss(OfficialCourseUploadPhotoActivity.this);
                            ToastUtil.showLongToast(errorMessage);
                        }
                    });
                }
            });
        }
    }

    /**
     * Started without a result; the caller is not told whether the save succeeded.
     */
    public static void start(Context context, long courseId, ArrayList<CourseLevel> levels) {
        Intent intent = new Intent(context, OfficialCourseUploadPhotoActivity.class);
        intent.putExtra("levels", levels);
        intent.putExtra("course_id", courseId);
        context.startActivity(intent);
    }
}
