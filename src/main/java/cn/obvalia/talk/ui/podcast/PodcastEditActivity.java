/*
 * Creates or edits a podcast through up to three upload stages followed by one publish call. The
 * publish button checks the title and the media, then uploads the pictures in the grid. Their info
 * array is handed to uploadAudio or uploadVideo, which upload the new recording, or the video and
 * a cover frame. Each successful path ends in sendPodcast, which adds or changes the podcast on
 * the server. When an edit has no new media, the podcast's stored URLs are sent again. A loading
 * dialog is shown from the first upload until the server reply or an upload failure dismisses it.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.upload.Uploader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.upload.client.UploadResult;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.AudioUploadApi;
import cn.obvalia.talk.ui.utils.api.LiveApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordClickAndWaitView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Composes an audio or video podcast (title, text, pictures, and a recording or a video file), or
 * edits an existing one. The caller gets RESULT_OK with the published podcast under "live".
 */
public class PodcastEditActivity extends BaseActivity {
    /**
     * Request code for the system content picker; onActivityResult reads the chosen video back
     * under it.
     */
    private static final int kPickVideo = 1;

    private EditText titleInput;
    private EditText contentInput;
    private GridView photoGrid;
    private VoiceRecordClickAndWaitView recordView;
    private TextView videoView;
    /**
     * Holds the existing podcast's pictures together with newly picked ones.
     */
    private InnerPhotoAdapter pictureAdapter;
    /**
     * Null for a new podcast. It decides between add and change in sendPodcast and supplies the
     * old media URLs when none are replaced.
     */
    private Podcast podcast;
    private Podcast.PodcastType type;
    /**
     * Path of a newly picked video. It stays null until a video is picked, which for an edit means
     * the old video is kept.
     */
    private String videoPath;
    private long createTime;

    /**
     * Opens an empty editor for a new podcast of the given type (kAudio or kVideo).
     */
    public static void start(Activity activity, Podcast.PodcastType type, int requestCode) {
        Intent intent = new Intent(activity, PodcastEditActivity.class);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the editor on an existing podcast; its type decides audio or video.
     */
    public static void start(Activity activity, Podcast podcast, int requestCode) {
        Intent intent = new Intent(activity, PodcastEditActivity.class);
        intent.putExtra("podcast", podcast);
        // The type is also put in on its own, so initData reads it the same way for both start
        // methods.
        intent.putExtra("type", podcast.getType());
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_podcast_edit;
    }

    @Override
    protected void getViews() {
        titleInput = findViewById(R.id.etTitle);
        contentInput = findViewById(R.id.etContent);
        photoGrid = findViewById(R.id.gvPhotos);
        recordView = findViewById(R.id.vRecord);
        videoView = findViewById(R.id.tvVideo);
    }

    @Override
    protected boolean initData() {
        // As in MomentCreateActivity, the creation time tells picture-selection events for this
        // screen from those of other instances.
        createTime = System.currentTimeMillis();
        Companion.setLongSelectPictureTag(createTime);
        podcast = (Podcast) getIntent().getSerializableExtra("podcast");
        type = (Podcast.PodcastType) getIntent().getSerializableExtra("type");
        // A caller that passes no type gets the audio editor.
        if (type == null) {
            type = Podcast.PodcastType.kAudio;
        }
        pictureAdapter = new InnerPhotoAdapter(this, null, 9);
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(type == Podcast.PodcastType.kVideo
                ? R.string.create_video_podcast : R.string.create_audio_podcast));
        photoGrid.setNumColumns(4);
        // Converts 2dp to pixels for the current density and uses the result for both gaps between
        // the four columns.
        int padding = DisplayUtils.dpToPx(2f, this);
        photoGrid.setHorizontalSpacing(padding);
        photoGrid.setVerticalSpacing(padding);
        photoGrid.setAdapter(pictureAdapter);
        if (type == Podcast.PodcastType.kVideo) {
            recordView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
        // Only the text and the pictures are prefilled. The old recording or video is not shown,
        // but the checks in onNavBarRightViewClick let an edit keep it.
        if (podcast != null) {
            titleInput.setText(podcast.getTitle());
            contentInput.setText(podcast.getText());
            pictureAdapter.addPhotos(podcast.getPictures());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume because the tag is shared. Another screen opened in between
        // may have replaced it, and this screen's picture events would then be dropped.
        Companion.setLongSelectPictureTag(createTime);
    }

    @Override
    protected void registerListeners() {
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                // ACTION_GET_CONTENT lets the user pick a video from any provider; the answer
                // returns under kPickVideo.
                startActivityForResult(intent, kPickVideo);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick leaves videoPath as it was.
        if (requestCode == kPickVideo && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            // The file name replaces the prompt text, so the user can see which file will be
            // uploaded.
            videoPath = pathOf(data.getData());
            videoView.setText(new File(videoPath).getName());
        }
    }

    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    return cursor.getString(0);
                }
            } finally {
                // Closing in finally releases the cursor on the early return as well.
                cursor.close();
            }
        }
        return uri.getPath();
    }

    @Override
    public void onEventMainThread(EnumHolder holder) {
        super.onEventMainThread(holder);
        // Both the event kind and the tag must match, so a selection made for another editor
        // instance is ignored.
        if (holder.getEnumValue() == PictureEvent.kInnerPhotoSelected
                && Companion.getLongSelectPictureTag() == createTime) {
            pictureAdapter.addPhotos(PhotoUploader.prepareImages((ArrayList) holder.getValue()));
        }
    }

    /**
     * A title is required; so is a recording or a video file, unless an existing podcast keeps the
     * one it has.
     */
    @Override
    protected void onNavBarRightViewClick() {
        if (TextUtils.isEmpty(titleInput.getText())) {
            ToastUtil.showToast(R.string.podcast_edit_title_hint);
            return;
        }
        if (type == Podcast.PodcastType.kVideo) {
            if (videoPath == null && podcast == null) {
                ToastUtil.showToast(R.string.podcast_edit_video_hint);
                return;
            }
        } else {
            // A tap during recording is ignored with no message; the user must stop recording
            // first.
            if (recordView.getStatus() == VoiceRecordClickAndWaitView.RecordStatus.kRecording) {
                return;
            }
            // Without a finished recording, only an edit may continue, because it keeps its old
            // audio.
            if (recordView.getStatus() != VoiceRecordClickAndWaitView.RecordStatus.kRecordSucc && podcast == null) {
                ToastUtil.showToast(R.string.podcast_edit_audio_hint);
                return;
            }
        }
        // The keyboard is hidden and the dialog is shown before the first upload. Each later
        // failure, or the final server reply, dismisses the dialog.
        DisplayUtils.hideSoftInput(this);
        LoadingDialog.show(this);
        // Pictures are uploaded first so their info array can be carried through the media step
        // into the publish call.
        PhotoUploader.uploadPictures(this, pictureAdapter.getPhotos(), null, false,
                new PhotoUploader.BatchCallback() {
                    @Override
                    public void onAllUploaded(JSONArray picturesInfo) {
                        if (type == Podcast.PodcastType.kVideo) {
                            uploadVideo(picturesInfo);
                        } else {
                            uploadAudio(picturesInfo);
                        }
                    }
                });
    }

    private void uploadAudio(final JSONArray picturesInfo) {
        // No finished recording here means an edit, as onNavBarRightViewClick ensured, so the old
        // audio URL and length are sent again.
        if (recordView.getStatus() != VoiceRecordClickAndWaitView.RecordStatus.kRecordSucc) {
            sendPodcast(picturesInfo, podcast.getAudioUrl(), podcast.getAudioLength(), null, null);
            return;
        }
        // Seconds, sent as the audio length together with the uploaded URI.
        final int duration = recordView.getDurationSecs();
        AudioUploadApi.uploadLiveAudio(recordView.getRecordPath(), new AudioUploadApi.UploadCallback() {
            @Override
            public void onSucceed(String result) {
                // The JSON reply is parsed for the stored file's URI, which becomes the podcast's
                // audio URL.
                String uri = new cn.obvalia.talk.ui.utils.media.MediaInfo().fromJson(result).getUri();
                sendPodcast(picturesInfo, uri, duration, null, null);
            }

            @Override
            public void onFailed(String reason) {
                LoadingDialog.dismiss(PodcastEditActivity.this);
                ToastUtil.showLongToast(reason);
            }
        });
    }

    /**
     * The video goes up through the chunked upload, then a frame of it goes up as the cover.
     */
    private void uploadVideo(final JSONArray picturesInfo) {
        // No new video means an edit, so the old video and cover URLs are sent unchanged.
        if (videoPath == null) {
            sendPodcast(picturesInfo, null, 0, podcast.getVideoUrl(), podcast.getCoverUrl());
            return;
        }
        // The MIME type is fixed as video/mp4 whatever the picked file is, and upload progress is
        // not shown.
        ServiceLocator.getLiveService().uploadVideo(videoPath, "video/mp4", new Uploader.UploadListener() {
            @Override
            public void onProgress(int total, int progress) {
            }

            @Override
            public void onSuccess(UploadResult result) {
                uploadCover(picturesInfo, result.getUri());
            }

            @Override
            public void onError(Exception ex) {
                LoadingDialog.dismiss(PodcastEditActivity.this);
                ToastUtil.showLongToast(ex.getMessage());
            }
        });
    }

    private void uploadCover(final JSONArray picturesInfo, final String videoUri) {
        // The file name ends in the current millisecond count, so successive covers do not
        // overwrite each other.
        String coverPath = ServiceLocator.getAccountStore().getPicDir() + "cover" + System.currentTimeMillis();
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        // If no frame can be taken or saved, the podcast is still published, with an empty cover
        // URL.
        if (frame == null || !saveBitmap(frame, coverPath)) {
            sendPodcast(picturesInfo, null, 0, videoUri, "");
            return;
        }
        // The saved frame is passed as both paths of the MediaInfo. The uploaded original URL
        // becomes the cover URL.
        PhotoUploader.uploadCover(null, new MediaInfo(coverPath, coverPath, true), new PhotoUploader.UploadCallback() {
            @Override
            public void onUploaded(MediaInfo info) {
                sendPodcast(picturesInfo, null, 0, videoUri, info.getOriginUrl());
            }

            @Override
            public void onFailure(String reason) {
                LoadingDialog.dismiss(PodcastEditActivity.this);
                ToastUtil.showLongToast(reason);
            }
        });
    }

    /**
     * Writes the bitmap as JPEG at quality 90. Any exception, including a failed open or close,
     * returns false, so uploadCover falls back to publishing with no cover.
     */
    private static boolean saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null podcast adds a new one; otherwise the existing one is changed by its id.
     */
    private void sendPodcast(JSONArray picturesInfo, String audioUrl, int audioLength,
                             String videoUrl, String coverUrl) {
        // One callback serves both add and change. It dismisses the dialog, then publishes on
        // success or shows the server's error.
        HttpTask.Callback callback = new HttpTask.Callback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(PodcastEditActivity.this);
                if (task.result.success) {
                    onPodcastPublished(task.result.data);
                } else {
                    ToastUtil.showToast(task.result.errorMessage());
                }
            }
        };
        // Read at send time, after all uploads, so text typed during the uploads is included.
        String title = titleInput.getText().toString();
        String text = contentInput.getText().toString();
        if (podcast == null) {
            // As the callers show, audio podcasts pass null video and cover, and video podcasts
            // pass a null audio URL with length 0.
            LiveApi.addLive(this, title, text, audioUrl, audioLength, picturesInfo, videoUrl,
                    coverUrl, callback);
        } else {
            LiveApi.changeLive(this, podcast.getPodcastId(), title, text, audioUrl, audioLength,
                    picturesInfo, videoUrl, coverUrl, callback);
        }
    }

    private void onPodcastPublished(JSONObject data) {
        // Hands the reply to MomentCreateActivity.onPublished, so both publish screens finish the
        // same way.
        MomentCreateActivity.onPublished(this, podcast, pictureAdapter, data);
    }
}
