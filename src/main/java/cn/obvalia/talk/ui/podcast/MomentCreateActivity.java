/*
 * Lets the user write a text-and-picture moment, either new or editing the podcast passed in the
 * launching intent, then uploads the pictures and posts or updates it on the server. Picture
 * selections arrive as events through onEventMainThread and are taken only when the shared
 * select-picture tag equals this instance's createTime. The nav bar right button checks the input
 * and calls publish, which uploads every picture first. The upload callback then runs sendMoment,
 * which calls addLive for a new moment or changeLive for an edit. On success, onPublished parses
 * the reply, reports the podcast, returns it as the activity result and finishes.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.LiveApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentCreateActivity extends BaseActivity {

    private EditText contentEditText;
    private GridView photoGrid;
    private InnerPhotoAdapter pictureAdapter;
    private Podcast podcast;
    /**
     * Creation timestamp that tags this screen instance, so picture-selection events meant for
     * another instance are ignored.
     */
    private long createTime;

    /**
     * A null podcast opens an empty new-moment screen; a non-null one pre-fills it and makes
     * sendMoment call changeLive with its id. The caller receives the result under requestCode.
     */
    public static void start(Activity activity, Podcast podCast, int requestCode) {
        Intent intent = new Intent(activity, MomentCreateActivity.class);
        intent.putExtra("podcast", podCast);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void getViews() {
        contentEditText = findViewById(R.id.etContent);
        photoGrid = findViewById(R.id.gvPhotos);
    }

    @Override
    protected boolean initData() {
        createTime = System.currentTimeMillis();
        // Writes this instance's tag to the shared Companion slot; onEventMainThread compares each
        // incoming picture event against it.
        Companion.setLongSelectPictureTag(createTime);
        podcast = (Podcast) getIntent().getSerializableExtra("podcast");
        pictureAdapter = new InnerPhotoAdapter(this, null, 9);
        return true;
    }

    @Override
    protected void initViews() {
        photoGrid.setNumColumns(4);
        int padding = DisplayUtils.dpToPx(2f, this);
        photoGrid.setHorizontalSpacing(padding);
        photoGrid.setVerticalSpacing(padding);
        photoGrid.setAdapter(pictureAdapter);
        // Edit mode pre-fills the text box and the grid with the podcast's existing text and
        // pictures.
        if (podcast != null) {
            contentEditText.setText(podcast.getText());
            pictureAdapter.addPhotos(podcast.getPictures());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the tag back on every resume, since another screen may have overwritten the shared
        // slot while this one was hidden.
        Companion.setLongSelectPictureTag(createTime);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_create_moment;
    }

    @Override
    protected void registerListeners() {
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    public void onKeyboardStateChange(boolean show) {
        // When the keyboard shows, the text box shrinks to 130dp and the photo group moves below
        // vgContent. When it hides, the text box is 350dp and the photo group is pinned to the
        // parent bottom. New RelativeLayout params are built on each call so rules from the
        // previous state do not carry over.
        super.onKeyboardStateChange(show);
        LinearLayout.LayoutParams contentParam =
                (LinearLayout.LayoutParams) contentEditText.getLayoutParams();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (show) {
            param.addRule(RelativeLayout.BELOW, R.id.vgContent);
            contentParam.height = DisplayUtils.dpToPx(130f, this);
        } else {
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contentParam.height = DisplayUtils.dpToPx(350f, this);
        }
        contentEditText.setLayoutParams(contentParam);
        findViewById(R.id.vgPhotos).setLayoutParams(param);
    }

    @Override
    public void onEventMainThread(EnumHolder holder) {
        super.onEventMainThread(holder);
        // Both checks must pass: the event must be an inner-photo selection, and its tag must
        // match, so only the screen that started the selection adds the pictures.
        if (holder.getEnumValue() == PictureEvent.kInnerPhotoSelected
                && Companion.getLongSelectPictureTag() == createTime) {
            ArrayList paths = (ArrayList) holder.getValue();
            pictureAdapter.addPhotos(PhotoUploader.prepareImages(paths));
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Text or at least one photo is enough; only when both are empty does it show the hint and
        // stop.
        if (TextUtils.isEmpty(contentEditText.getText()) && pictureAdapter.getPhotos().isEmpty()) {
            ToastUtil.showToast(R.string.moments_create_hint);
            return;
        }
        DisplayUtils.hideSoftInput(this);
        publish();
    }

    private void publish() {
        LoadingDialog.show(this);
        // Uploads every photo in the grid; sendMoment runs only from onAllUploaded, with the
        // server's info for the uploaded pictures.
        PhotoUploader.uploadPictures(this, pictureAdapter.getPhotos(), null, false,
                new PhotoUploader.BatchCallback() {
                    @Override
                    public void onAllUploaded(JSONArray picturesInfo) {
                        sendMoment(picturesInfo);
                    }
                });
    }

    private void sendMoment(JSONArray picturesInfo) {
        // Null podcast means a new moment (addLive); otherwise the existing podcast is updated
        // through changeLive.
        if (podcast == null) {
            LoadingDialog.show(this);
            LiveApi.addLive(this, null, contentEditText.getText().toString(),
                    null, 0, picturesInfo, null, null, new HttpTask.Callback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            // The dialog is dismissed before checking the result, so it closes on
                            // failure as well as success.
                            LoadingDialog.dismiss(MomentCreateActivity.this);
                            if (task.result.success) {
                                onMomentPublished(task.result.data);
                            } else {
                                ToastUtil.showToast(task.result.errorMessage());
                            }
                        }
                    });
        } else {
            LoadingDialog.show(this, true);
            // Only the podcast id, the text and the picture info carry data; the other fields are
            // sent as empty strings and 0.
            LiveApi.changeLive(this, podcast.getPodcastId(), "",
                    contentEditText.getText().toString(), "",
                    0, picturesInfo, "", "", new HttpTask.Callback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            LoadingDialog.dismiss(MomentCreateActivity.this);
                            if (task.result.success) {
                                onMomentPublished(task.result.data);
                            } else {
                                ToastUtil.showToast(task.result.errorMessage());
                            }
                        }
                    });
        }
    }

    private void onMomentPublished(JSONObject data) {
        onPublished(this, podcast, pictureAdapter, data);
    }

    /**
     * Also what PodcastEditActivity does with the same reply.
     */
    static void onPublished(Activity activity, Podcast podcast, InnerPhotoAdapter pictureAdapter, JSONObject data) {
        // Shared with other screens through this static method. After a successful publish it
        // removes the local picture files, builds the Podcast from the reply's ent.info, and sets
        // its user from the first entry of ext.users. If any of those keys is missing,
        // optJSONObject returns null and the next chained call throws a NullPointerException. A
        // new post opens the share screen and is added to the report service; an edit only updates
        // it. The podcast is returned under "live" with RESULT_OK before finishing.
        if (pictureAdapter != null) {
            PhotoUploader.deletePictures(pictureAdapter.getPhotos());
        }

        Podcast live = new Podcast().fromJson(data.optJSONObject("ent").optJSONObject("info"));
        live.setUser(new GroupMember().fromJson(data.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));
        if (podcast == null) {
            PodcastShareActivity.start(activity, live);
            ServiceLocator.getReportService().addPodcast(live);
        } else {
            ServiceLocator.getReportService().updatePodcast(live);
        }
        Intent intent = new Intent();
        intent.putExtra("live", live);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

}
