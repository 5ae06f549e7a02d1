/*
 * Lets the user record a new voice clip and upload it, either as their profile audio brief or,
 * when launched with the auto-reply flag, as the auto-reply audio. The record view reports its
 * status to onStatusChanged. When a recording succeeds, showNewRecording moves the file into the
 * account data directory and shows it in the play view. A non-empty recordingPath then marks a
 * new, unsaved clip. The nav-bar right button uploads the clip: in auto-reply mode through
 * AudioUploadApi and then SignApi.setAutoReply, otherwise through the request client's
 * uploadAudioBrief.
 */
package cn.obvalia.talk.ui.my.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.account.AccountManager;
import cn.cydevex.account.AudioBriefTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.AudioUploadApi;
import cn.obvalia.talk.ui.utils.api.SignApi;
import cn.obvalia.talk.ui.utils.media.MediaInfo;
import cn.obvalia.talk.ui.widget.voice.VoicePlayView;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordClickAndWaitView;

import java.io.File;

/**
 * 修改录音
 *
 */
public class ModifyRecordingActivity extends BaseActivity implements VoiceRecordClickAndWaitView.OnStatusChangeListener{

    private TextView noRecordTips;
    private TextView recordTipsView;
    private VoiceRecordClickAndWaitView recordView;
    private VoicePlayView voicePlayView;

    /**
     * Supplies the current audio URL and duration shown in brief mode; it is set in initData.
     */
    private AccountManager profile;
    /**
     * Stays null until the first successful recording. A non-empty value means a new clip is
     * waiting to be saved, which both onBackPressed and onNavBarRightViewClick check.
     */
    private String recordingPath;
    /**
     * Taken from the record view together with the clip and sent with either upload.
     */
    private int durationSecs;
    /**
     * Read from the "auto_radio" extra; it chooses between auto-reply mode and brief mode.
     */
    private boolean autoReply;

    /**
     * Gives each new recording the same file name in the data directory, deleting the earlier file
     * first so the rename does not collide with it. If renameTo fails, the recorder's own path is
     * kept, so the clip can still be played and uploaded.
     */
    private void showNewRecording() {
        recordingPath = ServiceLocator.getAccountStore().getDataDir() + "brief_new.amr";
        File target = new File(recordingPath);
        target.delete();
        File src = new File(recordView.getRecordPath());
        if (!src.renameTo(target)) {
            recordingPath = src.getPath();
        }

        // Runs only after the final path is settled, so the play view gets the file that will be
        // uploaded.
        durationSecs = recordView.getDurationSecs();
        noRecordTips.setVisibility(View.GONE);
        voicePlayView.setVisibility(View.VISIBLE);
        voicePlayView.setVoice(recordingPath, durationSecs);
    }

    /**
     * The "auto_radio" key must match the one read in initData. A missing extra there means brief
     * mode.
     */
    public static void launch(Context context, boolean autoReply) {
        context.startActivity(new Intent(context, ModifyRecordingActivity.class)
                .putExtra("auto_radio", autoReply));
    }

    @Override
    public void onStatusChanged(VoiceRecordClickAndWaitView.RecordStatus status) {
        Logger.info("status: " + status);
        // Only these two statuses change the UI; any other status is only logged.
        switch (status) {
            case kRecordSucc:
                recordTipsView.setText(getString(AppResources.StringRes.click_to_record));
                recordTipsView.setCompoundDrawablesWithIntrinsicBounds(
                        0, AppResources.ImageResources.voice_record_free, 0, 0);
                break;
            case kRecording:
                recordTipsView.setText(getString(AppResources.StringRes.click_to_end));
                recordTipsView.setCompoundDrawablesWithIntrinsicBounds(
                        0, AppResources.ImageResources.voice_record_working, 0, 0);
                // Hides and stops the play view while recording, so the earlier clip does not keep
                // playing during a new recording.
                noRecordTips.setVisibility(View.GONE);
                voicePlayView.setVisibility(View.GONE);
                voicePlayView.stop();
                break;
        }

        // Runs after the switch has reset the tips label to its idle text.
        if (VoiceRecordClickAndWaitView.RecordStatus.kRecordSucc == status) {
            showNewRecording();
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_modify_recording;
    }

    @Override
    protected void getViews() {
        noRecordTips = findViewById(AppResources.IdResources.tvNoRecordTips);
        recordTipsView = findViewById(AppResources.IdResources.tvRecord);
        recordView = findViewById(AppResources.IdResources.recordView);
        voicePlayView = findViewById(AppResources.IdResources.viewVoicePlay);
    }

    @Override
    protected boolean initData() {
        autoReply = getIntent().getBooleanExtra("auto_radio", false);
        profile = ServiceLocator.getHttpClient();
        return true;
    }

    @Override
    protected void initViews() {
        // Auto-reply mode shows the servicer's existing auto-reply clip, if it has a URL. It
        // returns early, so setAutoReplyMode(false) is applied only in brief mode.
        if (autoReply) {
            this.noRecordTips.setText(getString(AppResources.StringRes.modify_auto_reply_tips));
            ServicerProfile.AutoReply autoReply = ServiceLocator.getServicerAccount().getAutoReply();
            if (autoReply.hasUrl()) {
                this.noRecordTips.setVisibility(View.GONE);
                this.voicePlayView.setVisibility(View.VISIBLE);
                this.voicePlayView.setVoice(autoReply.getUrl(), autoReply.getDuration());
            } else {
                this.voicePlayView.setVisibility(View.GONE);
            }

            return;
        }

        recordView.setAutoReplyMode(false);
        // With no stored audio URL, the player is hidden and the no-record tips stay visible.
        if (TextUtils.isEmpty(profile.getAudioUrl())) {
            voicePlayView.setVisibility(View.GONE);
        } else {
            noRecordTips.setVisibility(View.GONE);
            voicePlayView.setVisibility(View.VISIBLE);
            voicePlayView.setVoice(profile.getAudioUrl(), profile.getAudioDuration());
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes any open dialog; the checks below run only when no dialog was
        // open.
        if (!SDAlertDlg.dismissExisting(this)) {
            // When a new clip is pending, the user must confirm before leaving. Confirming
            // finishes the activity without uploading.
            if (!TextUtils.isEmpty(recordingPath)) {
                SDAlertDlg.showWithTitle(getString(AppResources.StringRes.prompt),
                        getString(AppResources.StringRes.recording_save_prompt),
                        this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    ModifyRecordingActivity.this.finish();
                                }
                            }
                        });
            } else {
                // With nothing pending, back is ignored while a recording is in progress, so the
                // screen cannot close mid-record.
                if (recordView.getStatus() != VoiceRecordClickAndWaitView.RecordStatus.kRecording) {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here (returns true) and routed to onBackPressed, so its checks
        // also cover the hardware key. Other keys get the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Saving is ignored while a recording is running.
        if (recordView.getStatus() == VoiceRecordClickAndWaitView.RecordStatus.kRecording) {
            return;
        }

        // Nothing new was recorded, so the activity closes without a request.
        if (TextUtils.isEmpty(recordingPath)) {
            finish();
            return;
        }

        if (autoReply) {
            LoadingDialog.show(this);
            // Saving takes two steps. First the file is uploaded; then the returned string is
            // parsed as MediaInfo JSON, and its URI is passed with durationSecs to setAutoReply.
            // The activity finishes only after both succeed. The loading dialog closes after the
            // upload, before setAutoReply runs.
            AudioUploadApi.uploadLiveAudio(this.recordingPath, new AudioUploadApi.UploadCallback() {
                @Override
                public void onSucceed(String url) {
                    LoadingDialog.dismiss(ModifyRecordingActivity.this);
                    MediaInfo mediaInfo = new MediaInfo().fromJson(url);
                    SignApi.setAutoReply(ModifyRecordingActivity.this.recordingPath, mediaInfo.getUri(), durationSecs, new SignApi.BoolStringCallback() {
                        @Override
                        public void onResult(boolean success, String error) {
                            if (success){
                                ModifyRecordingActivity.this.finish();
                            }else{
                                ToastUtil.showLongToast(error);
                            }
                        }
                    });
                }

                @Override
                public void onFailed(String err) {
                    LoadingDialog.dismiss(ModifyRecordingActivity.this);
                    ToastUtil.showLongToast(err);
                }
            });

            return;
        }

        LoadingDialog.show(this);
        // In brief mode one call uploads the path and duration. A failure shows a toast and keeps
        // the screen open, so the user can try again.
        ServiceLocator.getRequestClient().uploadAudioBrief(recordingPath, durationSecs, new AudioBriefTask.AudioBriefCallback() {
            @Override
            public void onResult(boolean success, String errMsg) {
                LoadingDialog.dismiss(ModifyRecordingActivity.this);
                if (success) {
                    ToastUtil.showToast(ModifyRecordingActivity.this.getString(AppResources.StringRes.save_recording_succ));
                    finish();
                } else {
                    ToastUtil.showToast(errMsg);
                }
            }
        });
    }

    @Override
    protected void registerListeners() {
        // Tapping the tips label passes the click to the record view, which starts or ends a
        // recording. Its status changes come back through onStatusChanged.
        recordTipsView.setOnClickListener(recordView);
        recordView.setOnStatusChangeListener(this);
    }
}
