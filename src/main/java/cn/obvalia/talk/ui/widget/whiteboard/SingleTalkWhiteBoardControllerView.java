/*
 * Drives a whiteboard for a one-to-one call: it shows a list of photos, sends new strokes and
 * viewport changes through CallHelper, and keeps them in the current call's PlayController so the
 * board can be rebuilt. restoreWhiteBoard must run first, because it sets the session, preferences
 * and saved page index that showing photos, clearing and the buttons rely on. Paging stays within
 * the local photo list and asks the session for the previous or next lesson at either end. In the
 * servicer app, each page change is saved to preferences keyed by photo set, reported to the
 * listener and the server, and followed by a remark lookup.
 */
package cn.obvalia.talk.ui.widget.whiteboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.PlayController;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.ClassRemark;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CoursewareApi;
import cn.cydevex.util.DisplayUtils;

import java.util.ArrayList;

public class SingleTalkWhiteBoardControllerView extends FrameLayout implements View.OnClickListener {

    /**
     * onPhotoIndexChanged fires after a page is shown in the servicer app. onChangePicture fires
     * from the change-picture button.
     */
    public interface PhotoIndexChangedListener {
        void onPhotoIndexChanged(String photoFileName, long lessonId, long pictureId);

        void onChangePicture();
    }

    private WhiteBoardImageView whiteBoard;
    private ImageView cleanButton, changePicButton, paintButton, nextButton, prevButton,
            remarkButton;
    private TextView tvCount;
    private PhotoIndexChangedListener photoIndexListener;
    /**
     * The list is replaced by setPhotosAndShow but refilled in place by setPhotoListAndSelect.
     * currentIndex points into it.
     */
    private ArrayList<MediaInfo> photos = new ArrayList<>();
    /**
     * -1 means no page is known yet, so loadPhotoSession falls back to the saved index for
     * photoSetId.
     */
    private int currentIndex = -1;
    /**
     * Used as the preference key (its decimal string) for the saved page, and sent with each
     * courseware record.
     */
    private long photoSetId = 0;
    private SharedPreferences photoIndexPrefs;
    /**
     * photoSession and lessonSession are set only in loadPhotoSession. Methods that use them throw
     * a NullPointerException before restoreWhiteBoard has run.
     */
    private PlayController photoSession;
    private CallSession lessonSession;
    private View toolsView;

    private TextView remarkText;

    public SingleTalkWhiteBoardControllerView(Context context) {
        this(context, null);
    }

    public SingleTalkWhiteBoardControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The tools are not refreshed here. The caller must call updateToolsVisibility once the
     * session and photos are set.
     */
    public SingleTalkWhiteBoardControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
        getViews();
        bindClickListeners();
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(
                AppResources.LayoutResources.view_single_talk_white_board_controller, this);
    }

    private void bindClickListeners() {
        cleanButton.setOnClickListener(this);
        changePicButton.setOnClickListener(this);
        paintButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
    }

    /**
     * Reads the call monitor's current session, so a call must already be active. A saved index
     * replaces currentIndex only while it is still negative; with no saved value the page defaults
     * to 0.
     */
    private void loadPhotoSession() {
        lessonSession = ServiceLocator.getCallMonitor().getCurrentSession();
        photoSession = lessonSession.getStats();
        photoIndexPrefs = getContext().getSharedPreferences("white_photo_index", Context.MODE_PRIVATE);
        if (currentIndex < 0) {
            currentIndex = photoIndexPrefs.getInt(Long.toString(photoSetId), 0);
        }
    }

    private void getViews() {
        whiteBoard = findViewById(AppResources.IdResources.imvWhiteBoard);
        cleanButton = findViewById(AppResources.IdResources.imvClean);
        changePicButton = findViewById(AppResources.IdResources.imvChangePic);
        paintButton = findViewById(AppResources.IdResources.imvPaint);
        nextButton = findViewById(AppResources.IdResources.imvNext);
        prevButton = findViewById(AppResources.IdResources.imvPrev);
        tvCount = findViewById(AppResources.IdResources.tvCount);
        toolsView = findViewById(AppResources.IdResources.vgWhiteBoardTools);
        remarkText = findViewById(AppResources.IdResources.tvRemark);
        remarkButton = findViewById(AppResources.IdResources.imvRemark);

        // The remark views start hidden and are shown only once a remark lookup succeeds with
        // text.
        remarkText.setVisibility(GONE);
        remarkButton.setVisibility(GONE);
    }

    private void setupWhiteBoard() {
        // The first argument comes from the session's auto-play flag, which the paint button
        // writes. This lets the drawing mode survive a restore.
        whiteBoard.setLineDrawing(photoSession.getAutoPlay(), true);
        updatePaintIcon();

        whiteBoard.setOnNewLineCreated(new WhiteBoardImageView.OnNewLineCreatedListener() {
            @Override
            public void onLineCreated(final DrawPath drawPath) {
                // Each new stroke is sent on its own. It is added to the session's comments only
                // after a successful send, so a failed stroke is not replayed by
                // restoreWhiteBoard.
                CallHelper.sendWhiteboardPath(lessonSession.getSessionId(), 0,
                        drawPath, new CallHelper.WhiteboardDrawCallback() {
                            @Override
                            public void onSuccess() {
                                photoSession.addComment(drawPath);
                            }

                            @Override
                            public void onError(String reason) {
                                ToastUtil.showLongToast(reason);
                            }
                        });
            }

            @Override
            public void onLinesChanged(ArrayList<DrawPath> lines, ViewRect controlInfo) {

            }
        });

        whiteBoard.setOnNewDrawPositionControlInfo(new WhiteBoardImageView.OnNewDrawPositionListener() {

            @Override
            public void onDrawPositionChanged(final ViewRect drawPositionControlInfo) {
                // Only the servicer app sends viewport changes. The saved summary is updated only
                // after the send succeeds.
                if (BaseApplication.isServicerApp()) {
                    CallHelper.sendWhiteboardDraw(lessonSession.getSessionId(),
                            2, drawPositionControlInfo, new CallHelper.WhiteboardDrawCallback() {
                                @Override
                                public void onSuccess() {
                                    photoSession.setSummary(drawPositionControlInfo);

                                    EventReporter.reportEvent(getContext(), "call", "缩放功能使用");
                                }

                                @Override
                                public void onError(String reason) {
                                    ToastUtil.showLongToast(reason);
                                }
                            });
                }
            }
        });

        // Only the servicer app moves or hides the toolbar on zoom gestures.
        if (BaseApplication.isServicerApp()) {
            whiteBoard.setOnImageZoomListener(new WhiteBoardImageView.OnImageZoomListener() {
                @Override
                public void onMultiPointerDown() {
                    toolsView.setVisibility(GONE);
                }

                @Override
                public void onImageOffsetChanged(int offsetHeight) {
                    // An offset below 0 is clamped to 0 before 10dp is added. For example, -50
                    // gives 10dp in pixels, and 80 gives 80 plus 10dp.
                    int marginTop = Math.max(offsetHeight, 0) +
                            DisplayUtils.dpToPx(10, getContext());
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) toolsView.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                                .WRAP_CONTENT, DisplayUtils.dpToPx(35, getContext()));
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.setMargins(0, marginTop,
                                DisplayUtils.dpToPx(15, getContext()), 0);
                    }
                    layoutParams.topMargin = marginTop;
                    toolsView.setLayoutParams(layoutParams);
                    toolsView.setVisibility(VISIBLE);

                }
            });
        }
    }

    private void updatePaintIcon() {
        if (whiteBoard.isCanDrawLines()) {
            paintButton.setImageResource(AppResources.DrawableResources.white_board_zoom);
        } else {
            paintButton.setImageResource(AppResources.DrawableResources.white_board_pen);
        }
    }

    /**
     * Rebuilds the board from the session: the image from getRoomKey, the saved viewport, the
     * saved strokes in order, and then the listeners. The viewport is posted to the view's message
     * queue instead of being applied right away. setupWhiteBoard runs last, after the strokes are
     * replayed.
     */
    public void restoreWhiteBoard() {
        loadPhotoSession();
        setWhiteBoardImageUrl(photoSession.getRoomKey());
        if (photoSession.getSummary() != null) {
            whiteBoard.post(new Runnable() {
                @Override
                public void run() {
                    whiteBoard.setControlInfo(photoSession.getSummary(), true);
                }
            });
        }
        for (DrawPath path : photoSession.getComments()) {
            whiteBoard.addDrawInfo(path);
        }
        setupWhiteBoard();
    }

    /**
     * Adds a stroke to the board only. It is neither sent nor added to the session's comments.
     */
    public void drawLine(DrawPath drawPath) {
        whiteBoard.addDrawInfo(drawPath);
    }

    /**
     * Keeps the caller's list instance and then shows and syncs the given page.
     */
    public void setPhotosAndShow(ArrayList<MediaInfo> photos, int index) {
        this.photos = photos;
        showPhoto(true, index);
    }

    /**
     * Resets the page to 0, copies the new photos into the existing list unless the caller passes
     * that same list or null, and selects the first photo whose origin URL matches selectFileName.
     * For example, with URLs [a, b, c] and "b", the page becomes 1; with no match it stays 0.
     * Nothing is shown.
     */
    public void setPhotoListAndSelect(ArrayList<MediaInfo> photos, long setId, String selectFileName) {
        photoSetId = setId;
        currentIndex = 0;
        if (photos != null && photos != this.photos) {
            this.photos.clear();
            this.photos.addAll(photos);
        }
        if (!TextUtils.isEmpty(selectFileName)) {
            for (MediaInfo media : this.photos) {
                if (media.getOriginUrl().equals(selectFileName)) {
                    currentIndex = this.photos.indexOf(media);
                    break;
                }
            }
        }
    }

    public void showPhoto(boolean syncIndex, int index) {
        showPhotoAt(syncIndex, index, null);
    }

    /**
     * A courseware whose lesson differs from the player's hands off to playLesson and returns
     * without touching the local page. Otherwise a negative index keeps the current page. The
     * save, notify, record and remark steps run only in the servicer app with a non-empty list.
     * currentIndex must then be below photos.size(), because get is not range-checked.
     */
    public void showPhotoAt(boolean syncIndex, int index, CourseWare courseWare) {
        if (courseWare != null && courseWare.getLessonId() != photoSession.getPlayer().getLessonId()) {
            photoSession.playLesson((Activity) getContext(), courseWare, index);
        } else {
            if (index >= 0) {
                currentIndex = index;
            }
            if (!photos.isEmpty() && BaseApplication.isServicerApp()) {
                SharedPreferences.Editor editor = photoIndexPrefs.edit();
                editor.putInt(Long.toString(photoSetId), currentIndex);
                // commit writes the preference synchronously before the listener and network
                // calls.
                editor.commit();
                if (photoIndexListener != null) {
                    photoIndexListener.onPhotoIndexChanged(photos.get(currentIndex).getOriginUrl(),
                            photoSession.getPlayer().getLessonId(),
                            photos.get(currentIndex).getPictureId());
                }

                // The server is told about the page only when syncIndex is true. The listener and
                // the remark lookup run either way.
                if (syncIndex) {
                    CoursewareApi.recordCourseware(photoSetId, photos.get(currentIndex).getOriginUrl(),
                            photoSession.getPlayer().getLessonId(),
                            photos.get(currentIndex).getPictureId(), currentIndex);
                }

                CoursewareApi.getCoursewareRemark(photos.get(currentIndex).getPictureId(),
                        new CoursewareApi.RemarkCallback() {
                            @Override
                            public void onSuccess(ClassRemark remark) {
                                // A null remark or empty text hides both the button and the text,
                                // so the last photo's remark is not left on screen.
                                if (remark != null && !TextUtils.isEmpty(remark.getRemark())) {
                                    remarkButton.setVisibility(VISIBLE);
                                    remarkText.setVisibility(VISIBLE);
                                    remarkText.setText(remark.getRemark());
                                } else {
                                    remarkButton.setVisibility(INVISIBLE);
                                    remarkText.setVisibility(INVISIBLE);
                                    remarkText.setText("");
                                }
                            }

                            @Override
                            public void onFailure(String reason) {
                                remarkButton.setVisibility(INVISIBLE);
                                remarkText.setVisibility(INVISIBLE);
                                remarkText.setText("");
                            }
                        });
            }
        }
    }

    public void clearWhiteBoard() {
        whiteBoard.clearDrawInfos();
        // Empties the session's stroke list too, so a later restoreWhiteBoard does not bring the
        // strokes back.
        photoSession.getComments().clear();
    }

    /**
     * The photo sequence counts only with a session whose getVideoHeight returns 3 and a non-empty
     * photo list.
     */
    public boolean isPhotoSequenceActive() {
        return lessonSession != null
                && lessonSession.getVideoHeight() == 3
                && !photos.isEmpty();
    }

    /**
     * There are three cases: outside the servicer app everything is hidden; with an active photo
     * sequence the full paging tools are shown; otherwise only the toolbar is shown. The counter
     * is 1-based, so index 0 of 5 photos reads "1/5", because currentIndex + 1 is added as numbers
     * before the string is joined.
     */
    public void updateToolsVisibility() {
        if (!BaseApplication.isServicerApp()) {
            toolsView.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
            tvCount.setVisibility(INVISIBLE);
        } else if (isPhotoSequenceActive()) {
            toolsView.setVisibility(VISIBLE);
            prevButton.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);
            tvCount.setVisibility(VISIBLE);
            tvCount.setText(currentIndex + 1 + "/" + photos.size());
        } else {
            toolsView.setVisibility(VISIBLE);
            prevButton.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
            tvCount.setVisibility(INVISIBLE);
        }
    }

    public void showFirstPhoto() {
        showPhoto(true, 0);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public ArrayList<MediaInfo> getPhotos() {
        return photos;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (AppResources.IdResources.imvChangePic == vId) {
            if (null != photoIndexListener) {
                photoIndexListener.onChangePicture();
            }
        } else if (AppResources.IdResources.imvClean == vId) {
            // The clear is sent first. The view and the session's strokes are wiped only after it
            // succeeds.
            CallHelper.sendWhiteboardPath(lessonSession.getSessionId(), 1,
                    null, new CallHelper.WhiteboardDrawCallback() {
                        @Override
                        public void onSuccess() {
                            photoSession.getComments().clear();
                            clearWhiteBoard();
                        }

                        @Override
                        public void onError(String reason) {
                            ToastUtil.showLongToast(reason);
                        }
                    });
        } else if (AppResources.IdResources.imvPrev == vId) {
            // Inside the list it steps back locally. At the first photo it asks the session for
            // the previous item, and a false result means there is none, so a toast is shown.
            if (currentIndex > 0) {
                --currentIndex;
                showPhoto(true, currentIndex);
            } else {
                if (!photoSession.playPrevious((Activity) getContext())) {
                    ToastUtil.showLongToast(AppResources.StringRes.white_board_first_photo);
                }
            }
        } else if (AppResources.IdResources.imvNext == vId) {
            // This mirrors prev. Past the last photo it asks the session to play the next item,
            // and shows a toast when that returns false.
            if (currentIndex < photos.size() - 1) {
                ++currentIndex;
                showPhoto(true, currentIndex);
            } else {
                if (!photoSession.playNext((Activity) getContext())) {
                    ToastUtil.showLongToast(AppResources.StringRes.white_board_last_photo);
                }
            }
        } else if (AppResources.IdResources.imvPaint == vId) {
            EventReporter.reportEvent(getContext(), "call", "画笔按钮点击");
            whiteBoard.setCanDrawLines(!whiteBoard.isCanDrawLines());
            // The new mode is stored in the session's auto-play flag so that setupWhiteBoard can
            // restore it later.
            photoSession.setAutoPlay(whiteBoard.isCanDrawLines());
            updatePaintIcon();
        } else if (AppResources.IdResources.imvRemark == vId) {
            // Toggles only the remark text; the remark button's own visibility does not change.
            if (remarkText.getVisibility() == VISIBLE) {
                remarkText.setVisibility(INVISIBLE);
            } else {
                remarkText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Applies the viewport and saves it in the session for restoreWhiteBoard, without sending it.
     */
    public void setDrawPositionControlInfo(ViewRect info) {
        whiteBoard.setControlInfo(info, true);
        photoSession.setSummary(info);
    }

    public void setOnPhotoIndexChanged(PhotoIndexChangedListener listener) {
        this.photoIndexListener = listener;
    }


    /**
     * Unlike the live-cast view, this never skips a repeated URL, so the image is displayed again
     * on every call.
     */
    public void setWhiteBoardImageUrl(String url) {
        ServiceLocator.getPushService().display(url, whiteBoard);
    }
}
