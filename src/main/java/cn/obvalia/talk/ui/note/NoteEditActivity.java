/*
 * Lets the user write a new note, edit a saved draft, or edit a published note. The mode comes
 * from the "note" extra: no note, a draft, or a published note. Publishing starts in
 * onNavBarRightViewClick, which checks the title and text and uploads the pictures. uploadNote
 * then calls changeNote or addNote, and onNoteSaved parses the server's reply, updates the media
 * service and drafts, and finishes. onBackPressed offers to save unsaved text as a draft. Pictures
 * chosen elsewhere arrive as kInnerPhotoSelected events and are added to the photo grid.
 */
package cn.obvalia.talk.ui.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.db.NoteDraftDao;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.NoteApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.core.ServiceLocator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteEditActivity extends BaseActivity {
    private EditText titleInput;
    private EditText contentInput;
    private GridView photoGrid;
    private View rootView;
    private NoteInfo note;
    /**
     * Holds the photos being edited. It is used both for uploading and for serialising draft
     * photos.
     */
    private InnerPhotoAdapter photoAdapter;

    /**
     * Launches the editor for an existing note and waits for a result under the given request
     * code. When a published note is saved, the result carries the updated note. Opening a draft
     * also records an analytics event.
     */
    public static void start(Activity activity, NoteInfo note, int code) {
        if (note.isDraft()) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "edit_draft", "页面进入");
        }
        Intent intent = new Intent(activity, NoteEditActivity.class);
        intent.putExtra("note", note);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Starts the editor with no note, which is new-note mode, and expects no result.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NoteEditActivity.class));
    }

    /**
     * Receives the picture JSON from the batch upload. A published note is changed in place by its
     * lid. A new note or a draft is added as a new note. Both callbacks dismiss the loading dialog
     * before handling the result, and on failure they show the error and keep the editor open.
     */
    private void uploadNote(JSONArray pictures) {
        if (note != null && !note.isDraft()) {
            LoadingDialog.show(this, true);
            NoteApi.changeNote(this, note.getLid(), titleInput.getText().toString(),
                    contentInput.getText().toString(),
                    pictures,
                    new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            LoadingDialog.dismiss(NoteEditActivity.this);
                            if (task.result.success) {
                                onNoteSaved(task.result.data);
                            } else {
                                ToastUtil.showToast(task.result.getErrorMessage());
                            }
                        }
                    });
        } else {
            LoadingDialog.show(this, true);
            NoteApi.addNote(this, titleInput.getText().toString(),
                    contentInput.getText().toString(),
                    pictures,
                    new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            LoadingDialog.dismiss(NoteEditActivity.this);
                            if (task.result.success) {
                                onNoteSaved(task.result.data);
                            } else {
                                ToastUtil.showToast(task.result.getErrorMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Expects the reply to hold the note under ent.info and its author as the first entry of
     * ext.users, and builds the local NoteInfo from them. Both branches refresh the call bus and
     * close the editor.
     */
    private void onNoteSaved(JSONObject jsonData) {
        if (photoAdapter != null) {
            // Passes the adapter's photos to PhotoUploader.deletePictures once the note has been
            // saved.
            PhotoUploader.deletePictures(photoAdapter.getPhotos());
        }

        // For an edited published note, the cached copy is replaced and RESULT_OK carries the new
        // note back to the caller of start(Activity, NoteInfo, int).
        if (note != null && !note.isDraft()) {
            NoteInfo noteInfo = new NoteInfo().parse(jsonData.optJSONObject("ent").optJSONObject("info"));
            noteInfo.setUser(new GroupMember().fromJson(jsonData.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));
            ServiceLocator.getMediaService().replaceNote(noteInfo);
            Intent result = new Intent();
            result.putExtra("note", noteInfo);
            setResult(RESULT_OK, result);
        } else {
            NoteInfo noteInfo = new NoteInfo().parse(jsonData.optJSONObject("ent").optJSONObject("info"));
            noteInfo.setUser(new GroupMember().fromJson(jsonData.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));
            ServiceLocator.getMediaService().addNote(noteInfo);
            // A draft that is published as a new note has its stored row removed, and the
            // draft-count event is posted so the draft lists update.
            if (note != null && note.isDraft()) {
                NoteDraftDao.deleteDraft(note.getLid());
                EnumHolder holder = new EnumHolder(NoteEvent.kDraftCountChanged);
                EventBus.getDefault().post(holder);
            }
            NoteShareActivity.start(this, noteInfo);
        }
        ServiceLocator.getCallBus().refresh();
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_note_edit;
    }

    @Override
    protected void getViews() {
        rootView = findViewById(AppResources.IdResources.rootView);
        titleInput = findViewById(AppResources.IdResources.etTitle);
        contentInput = findViewById(AppResources.IdResources.etDescription);
        photoGrid = findViewById(AppResources.IdResources.gvPhotos);
    }

    @Override
    protected boolean initData() {
        // The extra is null when the screen was opened with start(Context), and the editor then
        // works in new-note mode.
        note = (NoteInfo) getIntent().getSerializableExtra("note");
        photoAdapter = new InnerPhotoAdapter(this, null, 9);
        return true;
    }

    /**
     * The navigation title depends on the mode. Only published-note editing sets the right-hand
     * save text here.
     */
    @Override
    protected void initViews() {
        if (note == null) {
            getMNavBar().setLeftText(getString(AppResources.StringRes.take_notes));
        } else if (note.isDraft()) {
            getMNavBar().setLeftText(getString(AppResources.StringRes.edit_draft));
        } else {
            getMNavBar().setRightText(getString(AppResources.StringRes.save));
            getMNavBar().setLeftText(getString(AppResources.StringRes.edit_notes));
        }
        rootView.getRootView().setBackgroundColor(getResources().getColor(AppResources.ColorResources.bg_content));
        int dividerWidth = DisplayUtils.dipToPx(2, this);
        // The photo grid uses four columns with 2dp spacing in both directions.
        photoGrid.setNumColumns(4);
        photoGrid.setHorizontalSpacing(dividerWidth);
        photoGrid.setVerticalSpacing(dividerWidth);
        photoGrid.setAdapter(photoAdapter);

        if (note != null && note.getPictures() != null && note.getPictures().size() > 0) {
            photoAdapter.addPhotos(note.getPictures());
        }

        if (note != null) {
            titleInput.setText(note.getTitle());
            contentInput.setText(note.getText());
        } else {
            contentInput.setText("");
        }
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // A back press first closes any open alert dialog. The exit logic runs only when none was
        // open.
        if (!SDAlertDlg.dismissExisting(this)) {
            // With both fields empty, the screen closes without asking.
            if (TextUtils.isEmpty(contentInput.getText()) && TextUtils.isEmpty(titleInput.getText())) {
                super.onBackPressed();
            } else {
                ArrayList<XCEditSheet.SheetItem> orgList = new ArrayList<XCEditSheet.SheetItem>();
                orgList.add(new XCEditSheet.SheetItem(1, getString(AppResources.StringRes.save)));
                orgList.add(new XCEditSheet.SheetItem(2, getString(AppResources.StringRes.not_save)));
                orgList.add(new XCEditSheet.SheetItem(3, getString(AppResources.StringRes.cancel)));
                XCEditSheet.show(this, null, orgList, new XCEditSheet.EditSheetListener() {
                    @Override
                    public void onEditItemSelected(int index) {
                        // Option 1 saves. A new note is inserted as a draft, with the current time
                        // in seconds passed for three arguments. A draft is rewritten with its
                        // original creation time and an update time of now, and kUpdateDraft is
                        // posted. A published note goes through the normal publish flow instead.
                        if (1 == index) {
                            long timestamp = System.currentTimeMillis() / 1000;
                            if (note == null) {
                                NoteDraftDao.insertDraft(timestamp, titleInput.getText().toString(),
                                        contentInput.getText().toString(), timestamp, timestamp, photoAdapter.toJsonArray());
                                EnumHolder holder = new EnumHolder(NoteEvent.kDraftCountChanged);
                                EventBus.getDefault().post(holder);
                                NoteEditActivity.this.finish();
                            } else if (note.isDraft()) {
                                EventReporter.reportEvent(BaseApplication.getInstance(), "edit_draft", "点击保存");
                                NoteDraftDao.replaceDraft(note.getLid(), titleInput.getText().toString(),
                                        contentInput.getText().toString(), note.getCreateTime(), timestamp, photoAdapter.toJsonArray());
                                EnumHolder holder = new EnumHolder(NoteEvent.kUpdateDraft);
                                EventBus.getDefault().post(holder);
                                NoteEditActivity.this.finish();
                            } else {
                                onNavBarRightViewClick();
                            }
                        } else if (2 == index) {
                            if (note != null && note.isDraft()) {
                                EventReporter.reportEvent(BaseApplication.getInstance(), "edit_draft", "点击不保存");
                            }
                            NoteEditActivity.this.finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onEventMainThread(EnumHolder holder) {
        super.onEventMainThread(holder);
        // The event value is treated as a list of selected images, prepared by PhotoUploader and
        // then added to the grid.
        if (holder.getEnumValue() == PictureEvent.kInnerPhotoSelected) {
            photoAdapter.addPhotos(PhotoUploader.prepareImages((ArrayList) holder.getValue()));
        }
    }

    /**
     * When the keyboard shows, the photo area moves under the title group and the text box shrinks
     * to 120dp. When it hides, the photo area returns to the bottom and the text box is 350dp. The
     * photo area gets new RelativeLayout params each time, so rules from the previous state do not
     * stay.
     */
    @Override
    public void onKeyboardStateChange(boolean show) {
        super.onKeyboardStateChange(show);
        LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams) contentInput.getLayoutParams();
        RelativeLayout.LayoutParams photoParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (show) {
            photoParam.addRule(RelativeLayout.BELOW, AppResources.IdResources.vgTitle);
            textParam.height = DisplayUtils.dipToPx(120, this);
        } else {
            photoParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParam.height = DisplayUtils.dipToPx(350, this);
        }
        contentInput.setLayoutParams(textParam);
        findViewById(AppResources.IdResources.vgPhotos).setLayoutParams(photoParam);
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        if (note != null && note.isDraft()) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "edit_draft", "点击发布");
        }
        // The title is checked before the text, so only one error toast shows at a time, in
        // Chinese or English depending on DisplayUtils.isChinese().
        if (TextUtils.isEmpty(titleInput.getText())) {
            ToastUtil.showLongToast(DisplayUtils.isChinese() ? "请添加标题" : "Please add subject");
        } else if (TextUtils.isEmpty(contentInput.getText())) {
            ToastUtil.showLongToast(DisplayUtils.isChinese() ? "请添加内容" : "Please add context");
        } else {
            LoadingDialog.show(this);
            // The note itself goes to the server only after every picture has been uploaded,
            // through onAllUploaded.
            PhotoUploader.uploadPictures(this, photoAdapter.getPhotos(),
                    note,
                    false,
                    new PhotoUploader.BatchCallback() {
                        @Override
                        public void onAllUploaded(JSONArray pictures) {
                            uploadNote(pictures);
                        }
                    });
        }
    }
}
