package cn.obvalia.talk.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordPressAndHoldView;

import java.util.ArrayList;

/**
 * The comment bar under a detail page's comment list. A comment is text with an optional picture,
 * or a voice recorded by holding the record button; it replies to the comment set with
 * setCurrentComment, or to the page itself. The owner sends what the listener gets: a recorded
 * voice arrives as a file (onAudioRecorded), and once the owner has uploaded it and called
 * setAudioUrl, the voice comment is submitted.
 */
public class CommentView extends FrameLayout implements
        VoiceRecordPressAndHoldView.OnStatusChangeListener {

    public interface CommentViewListener {
        /**
         * audioUrl is null for a text comment, text and imagePaths are null for a voice comment.
         */
        void onCommentSubmit(Comment replyTo, String audioUrl, int audioLength, String text,
                             ArrayList<String> imagePaths);

        void onAudioRecorded(String filePath);

        /**
         * The add-picture button was tapped; the owner answers with setImage.
         */
        default void onPickPictures() {
        }

        /**
         * The keyboard went down with nothing written, and the reply target was dropped.
         */
        default void onCommentDismissed() {
        }
    }

    private EditText inputEdit;
    private Button sendButton;
    private ImageView voiceButton;
    private Button recordButton;
    private ImageView addPhotoButton;
    private ImageView pictureView;
    private VoiceRecordPressAndHoldView recordView;

    private CommentViewListener listener;
    private Comment currentComment;
    private ArrayList<String> imagePaths;
    private int audioLength;
    private boolean audioEnabled;
    private boolean inputEnabled = true;
    private boolean voiceMode;
    private boolean inputShown;

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutResources.view_comment, this);
        inputEdit = findViewById(IdResources.etInput);
        sendButton = findViewById(IdResources.bnSend);
        voiceButton = findViewById(IdResources.imvVoiceControl);
        recordButton = findViewById(IdResources.btnRecord);
        addPhotoButton = findViewById(IdResources.ivAddPhoto);
        pictureView = findViewById(IdResources.imvPicture);
        recordView = findViewById(IdResources.recordView);

        recordButton.setOnTouchListener(recordView);
        recordView.setOnStatusChangeListener(this);

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitText();
            }
        });
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoiceMode(!voiceMode);
            }
        });
        addPhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onPickPictures();
                }
            }
        });
        // Tapping the picture takes it off the comment.
        pictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setImage(null);
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });

        updateModeViews();
        updateHint();
        setImage(null);
    }

    public void setCommentViewListener(CommentViewListener listener) {
        this.listener = listener;
    }

    /**
     * With audio enabled a button switches between writing and holding to record.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        updateModeViews();
    }

    /**
     * Without text input only voice comments can be made.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        updateModeViews();
    }

    public void setAddPhotoButtonImageDrawable(Drawable drawable) {
        addPhotoButton.setImageDrawable(drawable);
        addPhotoButton.setVisibility(VISIBLE);
    }

    /**
     * The comment replies to this comment; null replies to the page itself.
     */
    public void setCurrentComment(Comment comment) {
        currentComment = comment;
        updateHint();
    }

    /**
     * Attaches the picked pictures (local paths) to the text comment; the first is shown. Null or
     * empty removes them.
     */
    public void setImage(ArrayList<String> paths) {
        if (null == paths || paths.isEmpty()) {
            imagePaths = null;
            pictureView.setVisibility(GONE);
        } else {
            imagePaths = paths;
            pictureView.setVisibility(VISIBLE);
            ServiceLocator.getPushService().display("file://" + paths.get(0), pictureView);
        }
        updateSendButton();
    }

    /**
     * Switches to writing, puts the cursor in the input and brings up the keyboard.
     */
    public void focusInput(Activity activity) {
        inputShown = true;
        if (inputEnabled) {
            setVoiceMode(false);
            inputEdit.requestFocus();
            DisplayUtils.showKeyboard(inputEdit, activity);
        }
    }

    public boolean isInputShown() {
        return inputShown;
    }

    /**
     * Whether text or a picture is waiting to be sent.
     */
    public boolean hasContent() {
        return !TextUtils.isEmpty(inputEdit.getText().toString().trim())
                || (null != imagePaths && !imagePaths.isEmpty());
    }

    /**
     * With nothing written the input closes and the reply target is dropped; what is written stays.
     */
    public void onKeyboardHidden() {
        if (!hasContent()) {
            inputShown = false;
            inputEdit.clearFocus();
            if (null != currentComment) {
                currentComment = null;
                updateHint();
            }
            if (null != listener) {
                listener.onCommentDismissed();
            }
        }
    }

    /**
     * Empties the bar after a comment was sent.
     */
    public void clearInput() {
        inputEdit.setText("");
        currentComment = null;
        audioLength = 0;
        inputShown = false;
        setImage(null);
        updateHint();
    }

    /**
     * The recorded voice is uploaded: it is submitted as a voice comment with the recorded length.
     */
    public void setAudioUrl(String audioUrl) {
        if (null != listener && !TextUtils.isEmpty(audioUrl)) {
            listener.onCommentSubmit(currentComment, audioUrl, audioLength, null, null);
        }
    }

    private void submitText() {
        if (!hasContent() || null == listener) {
            return;
        }
        listener.onCommentSubmit(currentComment, null, 0,
                inputEdit.getText().toString().trim(), imagePaths);
    }

    @Override
    public void onStatusChanged(VoiceRecordPressAndHoldView.RecordStatus status) {
        switch (status) {
            case kRecording:
                recordButton.setText(getContext().getString(StringRes.release_to_end));
                recordButton.setPressed(true);
                break;
            case kRecordWaitCancel:
                recordButton.setText(getContext().getString(StringRes.release_to_cancel));
                recordButton.setPressed(true);
                break;
            default:
                recordButton.setText(getContext().getString(StringRes.hold_to_record));
                recordButton.setPressed(false);
                break;
        }
        if (VoiceRecordPressAndHoldView.RecordStatus.kRecordSucc == status && null != listener) {
            audioLength = recordView.getDurationSecs();
            listener.onAudioRecorded(recordView.getRecordFilePath());
        }
    }

    private void setVoiceMode(boolean voice) {
        voiceMode = voice;
        updateModeViews();
        if (voiceMode) {
            DisplayUtils.hideKeyboard(inputEdit, getContext());
        }
    }

    /**
     * Voice mode shows the record button instead of the input and send button. Without text input
     * the bar is always in voice mode; without audio it never is.
     */
    private void updateModeViews() {
        boolean voice = !inputEnabled || (audioEnabled && voiceMode);
        voiceButton.setVisibility(audioEnabled && inputEnabled ? VISIBLE : GONE);
        recordButton.setVisibility(voice ? VISIBLE : GONE);
        inputEdit.setVisibility(voice ? GONE : VISIBLE);
        sendButton.setVisibility(voice ? GONE : VISIBLE);
        recordButton.setText(getContext().getString(StringRes.hold_to_record));
    }

    private void updateSendButton() {
        sendButton.setEnabled(hasContent());
    }

    private void updateHint() {
        if (null != currentComment && null != currentComment.getSender()) {
            inputEdit.setHint(getContext().getString(StringRes.comment_reply_hint,
                    currentComment.getSender().getRemarkName()));
        } else {
            inputEdit.setHint(getContext().getString(StringRes.comment_hint));
        }
    }
}
