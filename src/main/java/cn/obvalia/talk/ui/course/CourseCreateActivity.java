/*
 * Lets a teacher create a course or edit an existing one. A CourseCreateView presenter builds the
 * form and is placed as the header of a four-column photo grid. start puts the course and type
 * into the intent. initData reads them back and sets edit mode, initViews builds the presenter and
 * grid, and registerListeners wires both listeners, so that call order has to hold. Picked images
 * arrive as events: right after the add tile is tapped they go straight into the grid, otherwise
 * the first one is copied, cropped 5:3, compressed with a thumbnail and handed to the presenter.
 * Child-screen results are dispatched by request code. Submitting uploads the grid photos and
 * passes the returned list to presenter.uploadCover.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ugc.category.SubCategoryManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ImageCropper;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PhotosSortActivity;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 创建或编辑课程的页面
 */
public class CourseCreateActivity extends BaseActivity implements CourseCreateView.Listener {
    /**
     * Created in initViews from the state initData prepared, so every method that touches it
     * assumes initViews has already run.
     */
    private CourseCreateView presenter;
    private HeaderGridView photoGrid;
    private InnerPhotoAdapter photoAdapter;
    /**
     * Shared scratch file: a picked image is copied here, the cropper writes its output back here,
     * and addCameraPhoto compresses from here.
     */
    private File tempPhotoFile;
    /**
     * Timestamped copy of the image that is fed to the cropper as input; the previous copy is
     * deleted before a new one is made.
     */
    private File cropFile;
    private Course course;
    private View rootView;
    /**
     * 点击添加图片后置为 true, 此时选中的图片直接加入图片列表, 否则选中的图片用于裁剪
     */
    private boolean isPhotoPending = false;

    /**
     * Set by photo additions, sorting and camera photos; together with presenter.hasChanges it
     * decides whether submit is allowed and whether back asks to discard.
     */
    private boolean hasChanged = false;
    private CreateType createType;
    /**
     * True exactly when a Course arrived in the intent.
     */
    private boolean isEditing;
    /**
     * Holds the last return value of the presenter's setter rather than a sticky flag, so
     * re-picking an unchanged value can turn it back to false; category and sub-category share it.
     */
    private boolean categoryChanged = false;
    private boolean timeChanged = false;

    /**
     * Serializable so it can travel as the "create_type" extra.
     */
    public enum CreateType implements Serializable {
        kOrdinaryCourse,
        kClassCourse
    }

    /**
     *
     * @param activity activity
     * @param course 需要编辑的课程, 如果为空, 表示新建课程
     * @param createType 课程类型
     * @param requestCode startActivityForResult 的请求码
     */
    public static void start(Activity activity, Course course, CreateType createType, int requestCode) {
        // The extra keys here must match those read in initData; with a null course no "Course"
        // extra is put, so initData reads null and treats the screen as a new course.
        Intent intent = new Intent(activity, CourseCreateActivity.class);
        if (course != null) {
            intent.putExtra("Course", course);
        }
        intent.putExtra("create_type", createType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Ordinary courses can always be submitted; a class course only when the form, photos,
     * category or time changed, otherwise the right button just closes the screen.
     */
    private boolean canSubmit() {
        return createType == CreateType.kOrdinaryCourse ||
                presenter.hasChanges() || hasChanged || categoryChanged || timeChanged;
    }

    /**
     * Compresses tempPhotoFile into the picture directory under a millisecond name, then writes a
     * thumbnail next to it; for imgId 123 the files are picDir+"123" and picDir+"123thumb".
     */
    private void addCameraPhoto() {
        hasChanged = true;
        ArrayList<MediaInfo> photos = new ArrayList<>();
        long imgId = System.currentTimeMillis();
        String origin = ServiceLocator.getAccountStore().getPicDir()
                + imgId;
        // If either compression fails nothing reaches the presenter, although hasChanged has
        // already been set.
        if (DrawableUtils.compressToFile(tempPhotoFile,
                new File(origin), DrawableUtils.format)) {
            String thumbnail = origin
                    + "thumb";
            if (PictureUploader.compressPicture(
                    new File(origin), new File(thumbnail))) {
                photos.add(new MediaInfo(thumbnail, origin));

                // The presenter receives a one-element list holding only this photo; the grid
                // adapter is not touched.
                presenter.setPhotos(photos);
            }
        }
    }

    /**
     * Only a confirmed answer finishes the screen; cancelling leaves the edits in place.
     */
    private void showDiscardDialog() {
        SDAlertDlg.showWithTitle(getString(AppResources.StringRes.prompt),
                getString(AppResources.StringRes.target_discard_tip),
                this,
                new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onPhotoSortClick() {
        // Request code 1234 is handled in onActivityResult whatever result code comes back.
        PhotosSortActivity.start(this, photoAdapter.getPhotos(), 1234);
    }

    @Override
    public void onCourseSaved(Course course) {
        this.course = course;
        if (createType == CreateType.kClassCourse) {
            EventReporter.reportEvent(this, "Lesson_List_Page", "创建小班课成功");
        } else {
            EventReporter.reportEvent(this, "Lesson_List_Page", "创建普通课程成功");
        }

        // The saved course goes to the sync service and the call bus refreshes before RESULT_OK is
        // set, so the caller's list can already show it.
        ServiceLocator.getSyncService().addCourse(this.course);
        ServiceLocator.getCallBus().refresh();
        setResult(RESULT_OK);
        finish();
    }

    public void cropPhoto(File fileCropTo) {
        if (cropFile != null) {
            cropFile.delete();
        }

        // The crop output is tempPhotoFile, which is also what the event handler passes in, so the
        // input needs its own file; the timestamp suffix gives each crop a fresh name.
        cropFile = new File(fileCropTo.getPath() + "." + System.currentTimeMillis());

        FileUtils.copyFile(fileCropTo, cropFile);
        // 无法裁剪时直接使用原图
        if (!ImageCropper.cropImage(this, 5, 3, Uri.fromFile(cropFile),
                Uri.fromFile(tempPhotoFile), 1003)) {
            addCameraPhoto();
        }
    }

    @Override
    public void onDataChanged() {
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_create;
    }

    @Override
    protected void getViews() {
        rootView = findViewById(AppResources.IdResources.rootView);
        photoGrid = findViewById(AppResources.IdResources.gvPhotos);
    }

    @Override
    protected boolean initData() {
        course = (Course) getIntent()
                .getSerializableExtra("Course");
        EventReporter.reportEvent(this, "create_lesson", "页面进入");

        if (course == null) {
            isEditing = false;
        } else {
            isEditing = true;
        }
        createType = (CreateType) getIntent().getSerializableExtra("create_type"
        );

        // Fixed path from the account store, reused for every pick and crop.
        tempPhotoFile =
                new File(ServiceLocator.getAccountStore().getTempPath());
        photoAdapter = new InnerPhotoAdapter(this, null, 500);

        return true;
    }

    @Override
    protected void initViews() {
        if (isEditing) {
            getMNavBar().setLeftText(getString(AppResources.StringRes.my_course_update_course));
            getMNavBar().setRightText(getString(AppResources.StringRes.my_course_success));
        } else {
            getMNavBar().setLeftText(getString(AppResources.StringRes.my_course_create_title));
            getMNavBar().setRightText(getString(AppResources.StringRes.create));
        }

        // Needs course, createType and isEditing, which initData set.
        presenter = new CourseCreateView(this, course, createType, isEditing);

        photoGrid.setClipChildren(false);
        rootView.getRootView().setBackgroundColor(
                getResources().getColor(AppResources.ColorResources.bg_content));

        int pixels = DisplayUtils.dipToPx(2.0F, this);
        photoGrid.setNumColumns(4);
        photoGrid.setHorizontalSpacing(pixels);
        photoGrid.setVerticalSpacing(pixels);

        // The presenter's form becomes the grid header, so it scrolls together with the photo
        // cells below it.
        photoGrid.addHeaderView(presenter.getView());
        photoGrid.setAdapter(photoAdapter);
        // In edit mode the grid starts with the course's existing pictures.
        if (course != null) {
            photoAdapter.addPhotos(course.getPictures());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            int timeSpan = 0;
            int timeIndex = 0;
            // If no time extra is returned, both values stay 0 and are still passed on.
            if (data.hasExtra("time_length")) {
                timeSpan = data.getIntExtra("time_length", 0);
                timeIndex = data.getIntExtra("index", 0);
            }
            timeChanged = presenter.setTimeLength(timeSpan, timeIndex);
        } else if (requestCode == 1234) {
            hasChanged = true;
            photoAdapter.notifyDataSetChanged();
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("category")) {
                EventReporter.reportEvent(this, "create_lesson", "大类选择成功");
                categoryChanged = presenter.setCategory(data.getIntExtra("category", -1));
            }
        } else if (1002 == requestCode && RESULT_OK == resultCode) {
            if (data != null && data.hasExtra("sub_category")) {
                EventReporter.reportEvent(this, "create_lesson", "小类选择成功");

                // The returned id is resolved through SubCategoryManager before reaching the
                // presenter; an absent extra yields -1 for the lookup.
                categoryChanged = presenter.setSubCategory(SubCategoryManager
                        .getInstance().getSubCategory(data
                                .getIntExtra("sub_category", -1)));
            }
        } else if (1003 == requestCode) {
            if (RESULT_OK == resultCode) {
                addCameraPhoto();
            }
        } else if (1005 == requestCode && RESULT_OK == resultCode) {
            try {
                JSONArray array = new JSONArray(data.getStringExtra("course_class_titles"));
                presenter.setSchedule(array);
            } catch (JSONException e) {
                // Malformed JSON clears the schedule instead of keeping an old one.
                presenter.setSchedule((JSONArray) null);
            }
        } else if (RESULT_OK == resultCode && 1006 == requestCode) {
            CourseClass courseClass = (CourseClass) data.getSerializableExtra("result_course_class");
            if (null != courseClass) {
                presenter.addClass(courseClass);
            }
        } else if (RESULT_OK == resultCode && 1007 == requestCode) {
            ArrayList lessons = (ArrayList) data.getSerializableExtra("result_lesson");
            // A missing class id arrives as 0.
            long classId = data.getLongExtra("result_class_id", 0);
            presenter.setClasses(lessons, classId);
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes a dialog that is showing. Otherwise only
        // presenter.hasChanges and hasChanged decide between leaving at once and asking to
        // discard.
        if (!SDAlertDlg.dismissExisting(this)) {
            if (!presenter.hasChanges() && !hasChanged) {
                super.onBackPressed();
            } else {
                showDiscardDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (photoAdapter != null) {
            // Runs on every destroy, after a save and after a discard alike, passing the grid
            // photos to PhotoUploader.deletePictures.
            PhotoUploader.deletePictures(photoAdapter.getPhotos());
        }
    }

    @Override
    public void onEventMainThread(EnumHolder holder) {
        if (holder.getEnumValue() == PictureEvent.kInnerPhotoSelected) {
            // After the add tile is tapped, every selected path goes into the grid and the flag is
            // cleared, so the next selection goes to cropping again.
            if (isPhotoPending) {
                hasChanged = true;
                photoAdapter.addPhotos(PhotoUploader.prepareImages((ArrayList<String>) holder.getValue()));
                isPhotoPending = false;
            } else {
                // Otherwise only the first selected path is used, and a null or empty list is
                // ignored.
                if (holder.getValue() != null && ((ArrayList<String>) holder.getValue()).size
                        () > 0) {

                    String path = ((ArrayList<String>) holder.getValue()).get(0);
                    File file = new File(path);
                    // cropPhoto runs only when the copy to tempPhotoFile succeeds.
                    if (FileUtils.copyFile(file, tempPhotoFile)) {
                        cropPhoto(tempPhotoFile);
                    }
                }
            }
        } else {
            super.onEventMainThread(holder);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        if (isEditing || course == null) {
            if (canSubmit()) {
                // Even when the form validates, fewer than 6 grid photos stop submission; for
                // example, with 5 photos a toast naming the minimum of 6 is shown.
                if (presenter.validate()) {
                    DisplayUtils.hideKeyboard(this);
                    if (photoAdapter.getPhotos().size() < 6) {
                        ToastUtil.showLongToast(getString(AppResources.StringRes
                                .my_course_photo_limit_tip, 6));
                    } else {
                        LoadingDialog.show(this);
                        EventReporter.reportEvent(this, "create_lesson", "课程图片上传");
                        // The presenter takes over once every photo is uploaded, receiving the
                        // returned picture array for the cover upload.
                        PhotoUploader.uploadPictures(this, photoAdapter.getPhotos(), course, false, new PhotoUploader.BatchCallback() {
                            @Override
                            public void onAllUploaded(JSONArray pictures) {
                                EventReporter.reportEvent(CourseCreateActivity.this, "create_lesson", "上传图片成功");
                                presenter.uploadCover(pictures);
                            }
                        });
                    }
                }
            } else {
                finish();
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    protected void registerListeners() {
        presenter.setListener(this);
        photoAdapter.setListener(new InnerPhotoAdapter.PhotoListener() {
            @Override
            public void onPhotoDeleted() {

            }

            @Override
            public void onAddClicked() {
                // Routes the next kInnerPhotoSelected event into the grid instead of the crop
                // path.
                isPhotoPending = true;
            }
        });
    }
}
