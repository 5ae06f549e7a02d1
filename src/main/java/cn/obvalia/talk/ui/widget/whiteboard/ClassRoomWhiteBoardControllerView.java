/*
 * Shows the current courseware photo on a whiteboard image view with tool buttons, and keeps it in
 * step with a WhiteBoardPresenter. The presenter sends pages, page changes, remote strokes and
 * view-area changes in through the listener callbacks. Local strokes, size changes, clears and
 * page switches go out through addDrawAction, together with the photo URL, photo id and chapter
 * id. Navigation, the page counter, the tools and the voice button are shown only in the servicer
 * app. setWhiteBoardManager() connects the view: it loads the presenter's pages, registers this
 * view as a listener and installs the whiteboard callbacks.
 */
package cn.obvalia.talk.ui.widget.whiteboard;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.ClassRemark;
import cn.obvalia.talk.classroom.rtc.ClassRoomCourseWare;
import cn.obvalia.talk.classroom.rtc.DrawStateTracker;
import cn.obvalia.talk.classroom.rtc.WhiteBoardPresenter;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.api.CoursewareApi;

import java.util.ArrayList;

/**
 * 能响应图片操作（电子白板）的控制器
 */
public class ClassRoomWhiteBoardControllerView extends FrameLayout implements View.OnClickListener,
        WhiteBoardPresenter.DrawListener, WhiteBoardPresenter.PageChangeListener {
    /**
     * URL of the photo on display; loadPhoto() compares against it to skip reloading, and
     * getCurrentPhotoId() checks it against the page list.
     */
    private String currentPhotoUri = "";
    /**
     * Voice URL of the photo on display; updateControls() shows the voice button only when it is
     * non-empty.
     */
    private String currentVoiceUrl = "";

    /**
     * Page list from the presenter; onPagesLoaded() stores the list it is given, without copying
     * it.
     */
    private ArrayList<MediaInfo> photos = new ArrayList<>();
    /**
     * Position of the current page in photos; the draw and click paths check currentIndex <
     * photos.size() before using it with the presenter.
     */
    private int currentIndex = 0;
    private ChangePhotoListener mChangePhotoListener;

    private PhotoAudioListener photoAudioListener;

    private WhiteBoardImageView whiteBoard;
    private WhiteBoardPresenter mWhiteBoardManager;
    private ImageView cleanButton;
    private ImageView changePicButton;
    private ImageView paintButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView voicePlayButton;
    private ImageView remarkButton;
    private TextView remarkText;
    private TextView countText;
    private View toolsView;

    /**
     * Courseware state from the presenter; its chapter id is sent with every draw action, and its
     * photo index picks the first page when autoSelect is set.
     */
    private ClassRoomCourseWare status;

    /**
     * Set only in the servicer app, from the presenter's navigator; consulted at either end of the
     * page list to decide whether to show a toast.
     */
    private PageBoundaryListener pageBoundaryListener;

    public ClassRoomWhiteBoardControllerView(final Context context) {
        this(context, null);
    }

    public ClassRoomWhiteBoardControllerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout, looks up the views, applies the initial visibility and binds clicks;
     * with no pages yet, the servicer counter reads 1/0 until pages arrive.
     */
    public ClassRoomWhiteBoardControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
        getViews();

        updateControls();
        bindClickListeners();
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_class_room_white_board_controller, this);
    }

    /**
     * With a non-zero picture id, the page is found by id in photos (the last match wins) and
     * index is ignored; if nothing matches, currentIndex is kept. With id 0 the given index is
     * used. The image comes from the page at currentIndex but the voice URL comes from media. The
     * page is then saved with the presenter and its remark fetched; the remark button and text are
     * shown only for a non-empty remark, and are hidden and cleared otherwise or on failure.
     */
    private void showPhotoAt(MediaInfo media, int index) {
        if (null != media) {
            if (0 != media.getPictureId()) {
                for (MediaInfo temp : photos) {
                    if (temp.getPictureId() == media.getPictureId()) {
                        currentIndex = photos.indexOf(temp);
                    }
                }
            } else {
                currentIndex = index;
            }

            if (photos.size() > currentIndex && currentIndex >= 0) {
                loadPhoto(photos.get(currentIndex).getOriginUrl(), media.getAudioUrl());
            }
            if (currentIndex < photos.size()) {
                mWhiteBoardManager.savePage(photos.get(currentIndex), currentIndex);
                CoursewareApi.getCoursewareRemark(photos.get(currentIndex).getPictureId(), new CoursewareApi.RemarkCallback() {
                    @Override
                    public void onSuccess(ClassRemark remark) {
                        if (null != remark && !TextUtils.isEmpty(remark.getRemark())) {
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
                    public void onFailure(String msg) {
                        remarkButton.setVisibility(INVISIBLE);
                        remarkText.setVisibility(INVISIBLE);
                        remarkText.setText("");
                    }
                });
            }
        }
    }

    private void bindClickListeners() {
        cleanButton.setOnClickListener(this);
        changePicButton.setOnClickListener(this);
        paintButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
        voicePlayButton.setOnClickListener(this);
    }

    /**
     * Enables line drawing and reports each finished stroke as kAddDrawInfo, together with the
     * full stroke list and the view area. The servicer app also reports zoom or pan as kChangSize
     * and moves the tool bar along with the image.
     */
    private void setupWhiteBoard() {
        whiteBoard.setLineDrawing(true, BaseApplication.isServicerApp());
        updatePaintIcon();
        whiteBoard.setOnNewLineCreated(new WhiteBoardImageView.OnNewLineCreatedListener() {
            @Override
            public void onLineCreated(DrawPath draw) {
                // Without a loaded page there is no page to attach the stroke to, so nothing is
                // sent.
                if (currentIndex < photos.size()) {
                    mWhiteBoardManager.addDrawAction(
                            false,
                            draw,
                            whiteBoard.getDrawInfos(),
                            whiteBoard.getControlInfo(),
                            currentPhotoUri,
                            getCurrentPhotoId(),
                            status.getChapterId(),
                            DrawStateTracker.DrawAction.ActionType.kAddDrawInfo);
                }
            }

            @Override
            public void onLinesChanged(ArrayList<DrawPath> draws, ViewRect control) {

            }
        });

        if (BaseApplication.isServicerApp()) {
            whiteBoard.setOnNewDrawPositionControlInfo(new WhiteBoardImageView.OnNewDrawPositionListener() {
                @Override
                public void onDrawPositionChanged(ViewRect control) {
                    if (currentIndex < photos.size()) {
                        mWhiteBoardManager.addDrawAction(
                                false,
                                null,
                                whiteBoard.getDrawInfos(),
                                control,
                                currentPhotoUri,
                                getCurrentPhotoId(),
                                status.getChapterId(),
                                DrawStateTracker.DrawAction.ActionType.kChangSize);
                    }
                }
            });

            whiteBoard.setOnImageZoomListener(new WhiteBoardImageView.OnImageZoomListener() {
                @Override
                public void onMultiPointerDown() {
                    // Hides the tools during multi-touch; the next offset change shows them again.
                    toolsView.setVisibility(GONE);
                }

                @Override
                public void onImageOffsetChanged(int yOffset) {
                    // Negative offsets are clamped, then 10 dp of spacing is added: -40 px becomes
                    // 0 plus 10 dp, and 120 px becomes 120 px plus 10 dp.
                    yOffset = Math.max(yOffset, 0);
                    yOffset += DisplayUtils.dpToPx(10.0F, getContext());
                    // Expects the tool bar's parent to be a RelativeLayout; when it has no params
                    // yet, new ones are built as wrap-content by 35 dp, aligned right, with a 15
                    // dp right margin.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolsView.getLayoutParams();
                    if (null == params) {
                        params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                DisplayUtils.dpToPx(35.0F, getContext()));
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.setMargins(0,
                                yOffset,
                                DisplayUtils.dpToPx(15.0F, getContext()),
                                0);
                    } else {
                        params.topMargin = yOffset;
                    }
                    toolsView.setLayoutParams(params);
                    toolsView.setVisibility(VISIBLE);
                }
            });


        }
    }
    
    /**
     * The icon shows the mode a tap will switch to: zoom while drawing is on, pen while it is off.
     */
    private void updatePaintIcon() {
        if (whiteBoard.isCanDrawLines()) {
            paintButton.setImageResource(AppResources.DrawableResources.white_board_zoom);
        } else {
            paintButton.setImageResource(AppResources.DrawableResources.white_board_pen);
        }
    }

    /**
     * Returns the picture id only when the URL on display belongs to the page at currentIndex; an
     * image loaded by onImageChanged() that differs from that page gives 0.
     */
    private long getCurrentPhotoId() {
        return photos.size() > currentIndex && photos.get(currentIndex).getOriginUrl().equals(currentPhotoUri)
                ? photos.get(currentIndex).getPictureId()
                : 0L;
    }

    /**
     * The voice and remark controls start hidden; updateControls() and the remark callback show
     * them later.
     */
    private void getViews() {
        whiteBoard = findViewById(AppResources.IdResources.imvWhiteBoard);
        cleanButton = findViewById(AppResources.IdResources.imvClean);
        changePicButton = findViewById(AppResources.IdResources.imvChangePic);
        paintButton = findViewById(AppResources.IdResources.imvPaint);
        prevButton = findViewById(AppResources.IdResources.imvPrev);
        nextButton = findViewById(AppResources.IdResources.imvNext);
        voicePlayButton = findViewById(AppResources.IdResources.viewVoicePlay);
        remarkButton = findViewById(AppResources.IdResources.imvRemark);
        remarkText = findViewById(AppResources.IdResources.tvRemark);
        countText = findViewById(AppResources.IdResources.tvCount);
        toolsView = findViewById(AppResources.IdResources.vgWhiteBoardTools);

        voicePlayButton.setVisibility(View.INVISIBLE);
        remarkButton.setVisibility(View.INVISIBLE);
        remarkText.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the local strokes only; the image and view area stay as they are.
     */
    @Override
    public void onReset() {
        whiteBoard.clearDrawInfos();
    }

    /**
     * In the servicer app, a non-negative index becomes the current page. With changeUrl, the
     * switch is sent as kChangeUrl (reset flag true, no strokes) and shown through showPhotoAt(),
     * which also saves the page and loads its remark. Without changeUrl, or in the other app where
     * both arguments are ignored, the current page is only loaded locally, which needs a non-empty
     * photos list and an in-range currentIndex.
     */
    public void showPage(int index, boolean changeUrl) {
        if (BaseApplication.isServicerApp()) {
            if (index >= 0) {
                currentIndex = index;
            }
            if (photos.isEmpty()) {
                return;
            }
            if (changeUrl) {
                if (currentIndex < photos.size()) {
                    mWhiteBoardManager.addDrawAction(
                            true,
                            null,
                            null,
                            null,
                            photos.get(currentIndex).getOriginUrl(),
                            getCurrentPhotoId(),
                            status.getChapterId(),
                            DrawStateTracker.DrawAction.ActionType.kChangeUrl);

                    showPhotoAt(photos.get(currentIndex), currentIndex);
                }
                return;
            }
        }
        loadPhoto(photos.get(currentIndex).getOriginUrl(), photos.get(currentIndex).getAudioUrl());
    }

    /**
     * Page change coming from the presenter; shown the same way as a local one, without sending a
     * draw action.
     */
    @Override
    public void onPageChanged(MediaInfo media, int index) {
        showPhotoAt(media, index);
    }

    /**
     * Remote stroke from the presenter, added to the board without being reported back.
     */
    @Override
    public void onDrawInfoAdded(DrawPath path) {
        whiteBoard.addDrawInfo(path);
    }

    @Override
    public void onViewAreaChanged(ViewRect area) {
        whiteBoard.setControlInfo(area, true);
    }

    /**
     * An image set by URL alone carries no voice URL, so the voice button is hidden.
     */
    @Override
    public void onImageChanged(String uri) {
        loadPhoto(uri, "");
    }

    /**
     * Reloads when either URL is empty or the URLs differ; the same non-empty URL does nothing, so
     * strokes and the stored voice URL stay. A reload clears strokes and the view area, shows the
     * image through the push service and refreshes the controls.
     */
    public void loadPhoto(String uri, String voiceUrl) {
        if (TextUtils.isEmpty(currentPhotoUri) || TextUtils.isEmpty(uri) || !currentPhotoUri.equals(uri)) {
            currentPhotoUri = uri;
            currentVoiceUrl = voiceUrl;
            whiteBoard.clearDrawInfos();
            whiteBoard.resetControlInfo();
            ServiceLocator.getPushService().display(uri, whiteBoard);
            updateControls();
        }
    }

    @Override
    public void onPagesLoaded(ArrayList<MediaInfo> pages,
                              ClassRoomCourseWare status,
                              boolean fromBegin,
                              boolean showPage,
                              boolean autoSelect) {
        // The start page is chosen in this order: autoSelect takes the courseware's photo index,
        // otherwise fromBegin takes 0, otherwise the last page is taken (index 4 for 5 pages).
        // showPage is then called with the showPage flag as changeUrl. A null status or an empty
        // list clears the display, because loadPhoto() always reloads for an empty URL.
        photos = pages;
        this.status = status;
        if (null != status && !pages.isEmpty()) {
            if (autoSelect) {
                currentIndex = status.getPhotoIndex();
            } else if (fromBegin) {
                currentIndex = 0;
            } else {
                currentIndex = photos.size() - 1;
            }
            showPage(currentIndex, showPage);
        } else {
            loadPhoto("", "");
        }
    }

    /**
     * Other apps hide all navigation and tools. The servicer app shows them with a 1-based
     * counter: index 2 of 5 pages reads 3/5. The voice button needs Jelly Bean or later and a
     * non-empty voice URL, and the audio listener's reset() is called on each refresh.
     */
    public void updateControls() {
        if (!BaseApplication.isServicerApp()) {
            toolsView.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
            prevButton.setVisibility(INVISIBLE);
            countText.setVisibility(INVISIBLE);
            voicePlayButton.setVisibility(INVISIBLE);
        } else {
            toolsView.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);
            prevButton.setVisibility(VISIBLE);
            countText.setVisibility(VISIBLE);
            countText.setText(String.valueOf(currentIndex + 1) + "/" + photos.size());
            if (!DisplayUtils.isSdkVersionAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                voicePlayButton.setVisibility(INVISIBLE);
            } else {
                if (null != photoAudioListener) {
                    photoAudioListener.reset();
                }
                if (TextUtils.isEmpty(currentVoiceUrl)) {
                    voicePlayButton.setVisibility(INVISIBLE);
                } else {
                    voicePlayButton.setVisibility(VISIBLE);
                }
            }
        }
    }

    public void showPauseIcon() {
        voicePlayButton.setImageResource(AppResources.DrawableResources.photo_audio_pause);
    }

    public void showPlayIcon() {
        voicePlayButton.setImageResource(AppResources.DrawableResources.photo_audio_play);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.imvChangePic == id) {
            if (null != mChangePhotoListener) {
                mChangePhotoListener.onChangePhotoClicked();
            }
        } else if (AppResources.IdResources.imvClean == id) {
            // Clears locally first, then sends kClearDrawInfo with the current view area.
            if (currentIndex < photos.size()) {
                whiteBoard.clearDrawInfos();

                mWhiteBoardManager.addDrawAction(
                        false,
                        null,
                        null,
                        whiteBoard.getControlInfo(),
                        currentPhotoUri,
                        getCurrentPhotoId(),
                        status.getChapterId(),
                        DrawStateTracker.DrawAction.ActionType.kClearDrawInfo);
            }
        } else if (AppResources.IdResources.imvPaint == id) {
            // Toggles between drawing and zooming, then swaps the icon to match.
            whiteBoard.setCanDrawLines(!whiteBoard.isCanDrawLines() ? true : false);
            updatePaintIcon();
        } else if (AppResources.IdResources.imvRemark == id) {
            if (remarkText.getVisibility() == View.VISIBLE) {
                remarkText.setVisibility(INVISIBLE);
            } else {
                remarkText.setVisibility(VISIBLE);
            }
        } else if (AppResources.IdResources.imvPrev == id) {
            // At the first page nothing moves, and a toast may appear depending on
            // pageBoundaryListener; otherwise the new page is sent and shown through showPage with
            // changeUrl true.
            if (currentIndex > 0) {
                currentIndex --;
                showPage(currentIndex, true);
            } else {
                if (null != pageBoundaryListener && !pageBoundaryListener.hasNext()){
                    ToastUtil.showLongToast(AppResources.StringRes.white_board_first_photo);
                }
            }
        } else if (AppResources.IdResources.imvNext == id) {
            // Same handling for the last page and the next button.
            if (currentIndex < photos.size() - 1) {
                currentIndex ++;
                showPage(currentIndex, true);
            } else {
                if (null != pageBoundaryListener && !pageBoundaryListener.hasPrevious()){
                    ToastUtil.showLongToast(AppResources.StringRes.white_board_last_photo);
                }
            }
        } else if (AppResources.IdResources.viewVoicePlay == id) {
            if (null != photoAudioListener) {
                // The button is shown only after a page with a voice URL has been loaded.
                photoAudioListener.onPlayVoice(photos.get(currentIndex));
            }
        }
    }

    /**
     * Changes only the drawing mode; the paint icon is not refreshed here.
     */
    public void setCanDrawLines(boolean canDrawLines) {
        whiteBoard.setLineDrawing(canDrawLines, BaseApplication.isServicerApp());
    }

    public void setOnClickChangePhoto(ChangePhotoListener l) {
        mChangePhotoListener = l;
    }

    public void setOnPhotoAudioAction(PhotoAudioListener l) {
        photoAudioListener = l;
    }

    /**
     * Order matters: the boundary listener is taken first, then the presenter's current pages are
     * shown with autoSelect and without sending a page change, then this view registers for page
     * and draw events, and only then are the whiteboard callbacks that call the presenter
     * installed.
     */
    public void setWhiteBoardManager(WhiteBoardPresenter whiteBoardManager) {
        mWhiteBoardManager = whiteBoardManager;
        if (BaseApplication.isServicerApp()){
            pageBoundaryListener = mWhiteBoardManager.getNavigator();
        }

        onPagesLoaded(mWhiteBoardManager.getPages(), mWhiteBoardManager.getStatus(), true, false, true);
        mWhiteBoardManager.setPageChangeListener(this);
        mWhiteBoardManager.setDrawListener(this);
        setupWhiteBoard();
    }

    public interface ChangePhotoListener {
        void onChangePhotoClicked();
    }

    /**
     * Plays a page's voice; its reset() is called every time the controls are refreshed.
     */
    public interface PhotoAudioListener {
        void onPlayVoice(MediaInfo media);

        void reset();
    }

    /**
     * Consulted by the prev and next buttons when they reach either end of the page list.
     */
    public interface PageBoundaryListener{
        boolean hasPrevious();
        boolean hasNext();
    }
}
