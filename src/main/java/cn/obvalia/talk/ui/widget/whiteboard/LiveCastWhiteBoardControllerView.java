/*
 * Hosts a whiteboard image with drawing and zoom tools for a broadcast room, and keeps the board
 * in step with the room through DirectBroadcastManager. Until setRoom is called the room is null,
 * so the toolbar stays hidden; setRoom loads the board image, sets up drawing and listeners, and
 * then refreshes the tools. Finished lines go to the room as a full list each time they change.
 * Clearing sends an empty path list first, and the local board is wiped only after the room
 * confirms. The picture and page buttons only forward to WhiteBoardChangeListener.
 */
package cn.obvalia.talk.ui.widget.whiteboard;

import android.content.Context;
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
import cn.obvalia.talk.broadcast.DirectBroadcastManager;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.cydevex.util.DisplayUtils;

import java.util.ArrayList;

public class LiveCastWhiteBoardControllerView extends FrameLayout implements View.OnClickListener {

    /**
     * The view keeps no page state, so the change-picture, previous and next buttons just call
     * these methods and leave paging to the listener.
     */
    public interface WhiteBoardChangeListener {
        void onChangePicture();

        void onPrevPage();

        void onNextPage();
    }

    private WhiteBoardImageView whiteBoard;
    private ImageView cleanButton, changePicButton, paintButton, nextButton, prevButton;
    private TextView tvCount;
    private String whiteBoardImageUrl;
    private WhiteBoardChangeListener changeListener;
    /**
     * Assigned only by setRoom. Until then it is null, and hasCourseware reads a null room as
     * having no courseware.
     */
    private DirectBroadcastManager room;
    private View toolsView;

    public LiveCastWhiteBoardControllerView(Context context) {
        this(context, null);
    }

    public LiveCastWhiteBoardControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come before getViews so findViewById can find the children.
     * updateToolsVisibility runs here with no room yet, so the tools start invisible.
     */
    public LiveCastWhiteBoardControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
        getViews();
        updateToolsVisibility();
        bindClickListeners();
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(
                AppResources.LayoutResources.view_live_cast_white_board_controller, this);
    }

    private void bindClickListeners() {
        cleanButton.setOnClickListener(this);
        changePicButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        paintButton.setOnClickListener(this);
    }

    /**
     * Requires room and its room info to be non-null. isAnchor is true when the room's uid matches
     * the logged-in user's id, and that one flag is passed as both arguments to setLineDrawing.
     */
    private void setupWhiteBoard() {
        boolean isAnchor = room.getRoomInfo().getUid() ==
                ServiceLocator.getHttpClient().getUserId();
        whiteBoard.setLineDrawing(isAnchor, isAnchor);
        updatePaintIcon();

        whiteBoard.setOnNewLineCreated(new WhiteBoardImageView.OnNewLineCreatedListener() {
            @Override
            public void onLineCreated(DrawPath drawPath) {

            }

            @Override
            public void onLinesChanged(ArrayList<DrawPath> lines, ViewRect controlInfo) {
                // The usage event is counted only while drawing mode is on.
                if (whiteBoard.isCanDrawLines()) {
                    EventReporter.reportEvent(getContext(), "tab_live_cast_anchor", "标记功能使用");
                }
                room.sendDrawPaths(lines, controlInfo, new LivecastApi.WhiteboardCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String reason) {
                        ToastUtil.showLongToast(reason);
                    }
                });
            }
        });
        // Only the room owner gets the zoom listener, so for anyone else gestures never hide or
        // move the toolbar.
        if (isAnchor) {
            whiteBoard.setOnImageZoomListener(new WhiteBoardImageView.OnImageZoomListener() {
                @Override
                public void onMultiPointerDown() {
                    // Hides the toolbar during a multi-finger gesture. The next offset change
                    // shows it again.
                    toolsView.setVisibility(GONE);
                }

                @Override
                public void onImageOffsetChanged(int offsetHeight) {
                    // GONE here means a pinch has just hidden the toolbar, so this offset change
                    // counts as zoom use.
                    if (toolsView.getVisibility() == GONE) {
                        EventReporter.reportEvent(getContext(), "tab_live_cast_anchor", "放大缩小功能使用");
                    }
                    // Negative offsets are clamped to 0 before 10dp of padding is added. For
                    // example, an offset of -30 gives 10dp in pixels, and an offset of 120 gives
                    // 120 plus 10dp.
                    int marginTop = Math.max(offsetHeight, 0) +
                            DisplayUtils.dpToPx(10, getContext());
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) toolsView.getLayoutParams();
                    // Fallback used when the toolbar has no params yet: wrap-content width, 35dp
                    // high, aligned to the parent's right with a 15dp right margin.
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

    /**
     * True only when the room, its info and its courseware exist, the courseware has at least one
     * picture, and the current user owns the room. Viewers therefore never see the tools.
     */
    private boolean hasCourseware() {
        return room != null && room.getRoomInfo() != null &&
                room.getRoomInfo().getCourseware() != null && room.getRoomInfo().getCourseware().getPictures().size() >= 1
                && room.getRoomInfo().getUid() ==
                ServiceLocator.getHttpClient().getUserId();
    }

    private void updatePaintIcon() {
        // Shows the zoom drawable while drawing is enabled and the pen drawable otherwise.
        if (whiteBoard.isCanDrawLines()) {
            paintButton.setImageResource(AppResources.DrawableResources.white_board_zoom);
        } else {
            paintButton.setImageResource(AppResources.DrawableResources.white_board_pen);
        }
    }

    private void getViews() {
        whiteBoard = findViewById(AppResources.IdResources.imvWhiteBoard);
        cleanButton = findViewById(AppResources.IdResources.imvClean);
        changePicButton = findViewById(AppResources.IdResources.imvChangePic);
        paintButton = findViewById(AppResources.IdResources.imvPaint);
        prevButton = findViewById(AppResources.IdResources.imvPrev);
        nextButton = findViewById(AppResources.IdResources.imvNext);
        tvCount = findViewById(AppResources.IdResources.tvCount);
        toolsView = findViewById(AppResources.IdResources.vgWhiteBoardTools);
    }

    /**
     * Clears only the local board and does not call sendDrawPaths.
     */
    public void clearWhiteBoard() {
        whiteBoard.clearDrawInfos();
    }

    /**
     * Adds one path to the board without sending anything to the room itself.
     */
    public void drawLine(DrawPath drawPath) {
        whiteBoard.addDrawInfo(drawPath);
    }

    /**
     * Must be called again whenever the room or its courseware changes. Prev, next and the counter
     * always share the toolbar's visibility.
     */
    public void updateToolsVisibility() {
        if (!hasCourseware()) {
            toolsView.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
            tvCount.setVisibility(INVISIBLE);
        } else {
            toolsView.setVisibility(VISIBLE);
            prevButton.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);
            tvCount.setVisibility(VISIBLE);
        }
    }

    public TextView getTvCount() {
        return tvCount;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (AppResources.IdResources.imvChangePic == vId) {
            if (null != changeListener) {
                changeListener.onChangePicture();
            }
        } else if (AppResources.IdResources.imvClean == vId) {
            EventReporter.reportEvent(getContext(), "tab_live_cast_anchor", "黑板擦功能使用");
            // A null path list with the current viewport acts as a clear request. The local board
            // is wiped only in onSuccess, so it stays as it was when the room rejects the clear.
            room.sendDrawPaths(null,
                    whiteBoard.getControlInfo()
                    , new LivecastApi.WhiteboardCallback() {

                        @Override
                        public void onSuccess() {
                            whiteBoard.clearDrawInfos();
                        }

                        @Override
                        public void onFailure(String reason) {
                            ToastUtil.showLongToast(reason);
                        }
                    });
        } else if (AppResources.IdResources.imvPaint == vId) {
            EventReporter.reportEvent(getContext(), "tab_live_cast_anchor", "画笔按钮点击");
            // Toggles between drawing and zooming, then updates the icon to match the new mode.
            whiteBoard.setCanDrawLines(!whiteBoard.isCanDrawLines());
            updatePaintIcon();
        } else if (AppResources.IdResources.imvPrev == vId) {
            if (null != changeListener) {
                changeListener.onPrevPage();
            }
        } else if (AppResources.IdResources.imvNext == vId) {
            if (null != changeListener) {
                changeListener.onNextPage();
            }
        }
    }

    public void setChangeWhiteBoardButtonClick(WhiteBoardChangeListener listener) {
        this.changeListener = listener;
    }


    /**
     * Applies the viewport locally only; nothing is sent to the room.
     */
    public void setDrawPositionControlInfo(ViewRect info) {
        whiteBoard.setControlInfo(info, true);
    }

    /**
     * The order matters: the room is stored first, because setupWhiteBoard and
     * updateToolsVisibility both read it.
     */
    public void setRoom(DirectBroadcastManager room) {
        this.room = room;
        this.setWhiteBoardImageUrl(room.getWhiteboard());
        setupWhiteBoard();
        updateToolsVisibility();
    }

    public void setWhiteBoardImageUrl(String url) {
        // The image reloads unless both URLs are non-empty and equal. For example, a stored "a"
        // with a new "a" is skipped, while a new "b" or an empty URL is displayed again and
        // stored.
        if (TextUtils.isEmpty(whiteBoardImageUrl) || TextUtils.isEmpty(url) ||
                !whiteBoardImageUrl.equals(url)) {
            ServiceLocator.getPushService().display(url, whiteBoard);
            whiteBoardImageUrl = url;
        }
    }

}
