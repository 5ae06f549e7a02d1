/*
 * Runs the live classroom screen: one video tile per participant, driven by a ClassRoomSession,
 * next to a shared whiteboard. The static start methods fetch lesson detail and then launch this
 * activity with the LessonRoom as an intent extra. initData builds the session and the whiteboard
 * presenter, initViews lays out the tiles and hands their render surfaces to the session, and
 * onCreate joins the session and registers this activity as its listeners. After that, session
 * callbacks keep each tile's online, video, audio, pen and star state current and move floating
 * video copies. Servicer builds get per-user control menus, dragging, mute-all and star-all; other
 * builds get an info dialog per user and a camera toggle. Floating positions go to and from the
 * session as fractions of the root view size.
 */
package cn.obvalia.talk.ui.course.classroom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.account.AccountManager;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.engine.EngineManager;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.classroom.rtc.ClassRoomEvent;
import cn.obvalia.talk.classroom.rtc.ClassRoomHolder;
import cn.obvalia.talk.classroom.rtc.ClassRoomSession;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.classroom.rtc.DrawStateTracker;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.classroom.rtc.WhiteBoardPresenter;
import cn.obvalia.talk.drawing.PathColorMap;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.ServicerStatusManager;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.SelectCourseWareActivity;
import cn.obvalia.talk.ui.dialog.TogetherInfoDialog;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.StarAnimationHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.api.UserLevelApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.widget.whiteboard.ClassRoomWhiteBoardControllerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for every session callback and for the tile, floating-video and whiteboard
 * widgets, so all UI updates for the room run through this one class.
 */
public class ClassRoomActivity extends BaseActivity implements ClassRoomSession.AudioStateListener, ClassRoomSession.VideoPositionListener,
        ClassRoomSession.MemberCallback, ClassRoomSession.ClassRoomListener,
        ClassRoomSession.UpdateListener, ClassRoomSession.WhiteboardListener, ClassRoomUserView.VideoFloatListener, FloatingVideoView.CloseFloatingVideoListener,
        FloatingVideoView.FloatingVideoMoveListener, ClassRoomWhiteBoardControllerView.ChangePhotoListener, ClassRoomWhiteBoardControllerView.PhotoAudioListener {

    /**
     * Static, so it is shared by all instances; it is marked busy in onCreate and cleared after a
     * successful leave, and start() refuses to open a room while it reports busy.
     */
    private static ServicerStatusManager statusManager = ServiceLocator.getServicerStatus();
    private LessonRoom lessonRoom;
    private ImageView backButton;
    private ImageView previewButton;
    private TextView titleView;
    private TextView muteAllText;
    private ViewGroup userViewContainer;
    private ViewGroup contentView;
    private ViewGroup multiStarLayout;
    private ViewGroup muteAllLayout;
    private ImageView cameraButton;

    private ClassRoomWhiteBoardControllerView whiteBoardView;

    private ClassRoomSession session;

    private AccountManager accountManager = ServiceLocator.getHttpClient();
    /**
     * Docked tiles keyed by user id, filled by createUserView; onUpdated walks these keys to
     * refresh every tile.
     */
    private Map<Long, ClassRoomUserView> userViews = new HashMap<>();
    /**
     * Floating video frames keyed by user id; onVideoFloat creates one the first time a user's
     * video floats and reuses it after that.
     */
    private Map<Long, FloatingVideoView> floatingViews = new HashMap<>();
    /**
     * User level strings filled asynchronously by loadUserLevels; a missing or empty entry simply
     * leaves the level off the action sheet title.
     */
    private HashMap<Long, String> userLevels = new HashMap<>();
    /**
     * True while a local servicer drag has floated a tile; moveVideoToPosition then ignores remote
     * positions, and onVideoFloat publishes the new position to the session. Remote-driven floats
     * reset it to false.
     */
    private boolean isLongPressed = false;
    /**
     * Blocks repeated star-all taps until the 3000 ms reset posted in initViews runs.
     */
    private boolean starCooldown = false;

    private WhiteBoardPresenter whiteBoardPresenter;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the title timer every 500 ms; removing pending callbacks before re-posting keeps
     * at most one copy of this runnable queued.
     */
    private Runnable timeUpdater = new Runnable() {
        public void run() {
            updateTimeDisplay();
            handler.removeCallbacks(timeUpdater);
            handler.postDelayed(timeUpdater, 500);
        }
    };

    /**
     * Shared tap handler for tiles. In servicer builds it is called directly from touchListener on
     * ACTION_UP, because that listener consumes every event.
     */
    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ClassRoomUserView userView = (ClassRoomUserView) view;
            final GroupMember member = userView.getUser();
            final long userId = member.getId();
            // Servicer path: shows a control sheet only for users the session reports as members;
            // offline users just get a toast.
            if (BaseApplication.isServicerApp()) {
                if (!session.isMember(userId)) {
                    ToastUtil.showToast(R.string.class_room_not_on_line);
                } else {
                    // Sheet item ids map to actions in the callback below: 1 sends a star, 2 and 3
                    // open and close audio, 4 and 5 close and open the pen. The menu shows only
                    // the toggle that matches the current state.
                    ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                    items.add(new XCEditSheet.SheetItem(1, getString(R.string.class_room_send_star)));
                    if (session.isPaintbrushClosed(userId)) {
                        items.add(new XCEditSheet.SheetItem(5, getString(R.string.class_room_open_pen)));
                    } else {
                        items.add(new XCEditSheet.SheetItem(4, getString(R.string.class_room_close_pen)));
                    }
                    if (session.isAudioClosed(userId)) {
                        items.add(new XCEditSheet.SheetItem(2, getString(R.string.class_room_open_audio)));
                    } else {
                        items.add(new XCEditSheet.SheetItem(3, getString(R.string.class_room_close_audio)));
                    }
                    // Appends the level in parentheses when one is known, e.g. name plus level "3"
                    // gives "name(3)"; with no level, only the name shows.
                    String title = member.getName() + (TextUtils.isEmpty(userLevels.get(userId)) ? "" : ("(" + userLevels.get(userId) + ")"));
                    XCEditSheet.show(ClassRoomActivity.this, title, items, new XCEditSheet.EditSheetListener() {
                        @Override
                        public void onEditItemSelected(int itemId) {
                            if (itemId == 3) {
                                session.muteAudio(userId, true);
                            } else if (itemId == 2) {
                                session.muteAudio(userId, false);
                            } else if (itemId == 1) {
                                session.addStar(userId);
                            } else if (itemId == 4) {
                                session.setPaintbrush(userId, true);
                            } else if (itemId == 5) {
                                session.setPaintbrush(userId, false);
                            }
                        }
                    });
                }
            } else {
                // Non-servicer path: tapping your own tile does nothing; other tiles log an event
                // and then open a dialog with that user's shared-lesson info.
                if (userId == ServiceLocator.getHttpClient().getUserId()) {
                    return;
                }
                if (member.isTutor()) {
                    EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                            "老师头像点击");
                } else {
                    EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                            "学生头像点击");
                }
                CurriculumApi.getTogetherSectionInfo(lessonRoom.getLessonId(), userId, new CurriculumApi.TogetherInfoCallback() {
                    @Override
                    public void onLoaded(int count, boolean flag, long uid) {
                        // Shows the dialog only if the response's uid matches the tapped user.
                        if (userId == uid) {
                            TogetherInfoDialog.show(ClassRoomActivity.this,
                                    member, count, flag);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        }
    };

    /**
     * Used for render surfaces, docked tiles and floating frames in servicer builds. x, y and
     * eventTime persist between events of one gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        float x, y;
        long eventTime;

        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            final View targetView;
            // Render surfaces carry their owning tile or floating frame as a tag (set in
            // createUserView, onClose and onVideoFloat), so touches on the surface act on that
            // container.
            if (v instanceof SurfaceView) {
                targetView = (View) v.getTag();
            } else {
                targetView = v;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getRawX();
                    y = event.getRawY();
                    eventTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (targetView instanceof FloatingVideoView) {
                        float deltaX = event.getRawX() - x;
                        float deltaY = event.getRawY() - y;
                        // Ignores jitter of 10 px or less. x and y only advance after an applied
                        // move, so small motions add up until they pass the threshold.
                        if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                            // Clamps the move so the frame stays inside the root view. For
                            // example, with root width 1000, right edge 950 and deltaX 80, deltaX
                            // becomes 50 and the frame stops flush with the right edge.
                            if (targetView.getRight() + deltaX > getMRootView().getMeasuredWidth()) {
                                deltaX = getMRootView().getWidth() - targetView.getRight();
                            } else if (targetView.getLeft() + deltaX < 0) {
                                deltaX = 0 - targetView.getLeft();
                            }
                            if (targetView.getBottom() + deltaY > getMRootView().getMeasuredHeight()) {
                                deltaY = getMRootView().getHeight() - targetView.getBottom();
                            } else if (targetView.getTop() + deltaY < 0) {
                                deltaY = 0 - targetView.getTop();
                            }
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                            if (params != null) {
                                // The float delta is added to the int margin by compound
                                // assignment, so fractions are dropped, e.g. a delta of 12.7 moves
                                // the frame by 12.
                                params.leftMargin += deltaX;
                                params.topMargin += deltaY;
                                targetView.setLayoutParams(params);
                                x = event.getRawX();
                                y = event.getRawY();
                            }
                        }
                    } else if (targetView instanceof ClassRoomUserView) {
                        ClassRoomUserView userView = (ClassRoomUserView) targetView;
                        // Moving a tile after holding it for more than 500 ms detaches its video
                        // into a floating frame.
                        if (System.currentTimeMillis() - eventTime > 500) {
                            isLongPressed = true;
                            userView.moveVideoToFloat();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (targetView instanceof ClassRoomUserView) {
                        ClassRoomUserView userView = (ClassRoomUserView) targetView;
                        // A release within 500 ms of ACTION_DOWN counts as a tap; a later release
                        // floats the video, the same as a long-press move.
                        if (System.currentTimeMillis() - eventTime < 500) {
                            userClickListener.onClick(targetView);
                        } else {
                            isLongPressed = true;
                            userView.moveVideoToFloat();
                        }
                    } else if (targetView instanceof FloatingVideoView) {
                        ((FloatingVideoView) targetView).notifyVideoMoved();
                    }
                    break;
            }
            // Consuming every event keeps the view's own click handling from firing, which is why
            // taps are dispatched manually above.
            return true;
        }
    };

    /**
     * 根据人数获取可用宽度
     */
    private int getBaseWidth(int count) {
        // Width of the large top tile and of the tile column. It starts from the screen width
        // minus the 58 dp border strip and the navigation bar height, then scales by participant
        // count. Example: 1920 px screen, density 3 (174 px strip, 9 px margin), 126 px bar gives
        // 1620. For 0–1 users: (1620-9)*2/3 = 1074. For 2: (1620*2-9)*2/5 = 1292. For 3–4:
        // (1620-9)/2 = 805. For 5+: (1620*8-45)/10 = 1291.
        int baseWidth = DisplayUtils.getScreenWidth(this);
        final int borderLayoutWidth = DisplayUtils.dpToPx(58, this);
        baseWidth = baseWidth - borderLayoutWidth - DisplayUtils.getNavigationBarHeight(this);
        final int margin = DisplayUtils.dpToPx(3, this);
        if (count == 1 || count == 0) {
            baseWidth -= margin;
            baseWidth *= 2;
            baseWidth /= 3;
        } else if (count == 2) {
            baseWidth *= 2;
            baseWidth -= margin;
            baseWidth *= 2;
            baseWidth /= 5;
        } else if (count == 4 || count == 3) {
            baseWidth -= margin;
            baseWidth /= 2;
        } else {
            baseWidth *= 8;
            baseWidth -= margin * 5;
            baseWidth /= 10;
        }
        return baseWidth;
    }

    /**
     * 根据人数获取视频高度
     */
    private int getVideoHeight(int width, int count) {
        // Height from width: 4:3 for up to two users (1074 gives 805), square for three or four,
        // and 16:9 for five or more (1291 gives 726).
        if (count == 1 || count == 0) {
            width *= 3;
            width /= 4;
        } else if (count == 2) {
            width *= 3;
            width /= 4;
        } else if (count == 4 || count == 3) {

        } else {
            width *= 9;
            width /= 16;
        }
        return width;
    }

    /**
     * 创建用户视图
     */
    private ClassRoomUserView createUserView(final GroupMember user) {
        // Each tile wraps a render view from the default engine; the view is tagged with its tile
        // so touch events can find it.
        View surfaceView = EngineManager.getInstance().getDefaultEngine().createRenderView();
        final ClassRoomUserView userView = ClassRoomUserView.create(this, userViewContainer, surfaceView);
        surfaceView.setTag(userView);
        userViewContainer.addView(userView);
        userViews.put(user.getId(), userView);
        userView.setOnVideoFloatListener(this);
        userView.setCameraSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EngineManager.getInstance().getDefaultEngine().switchCamera2();
            }
        });
        userView.setVideoSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                        "摄像头开关点击");
                session.setVideoEnabled(!userView.getShowVideo());
            }
        });
        userView.setUser(user);
        // In servicer builds both the surface and the tile get the touch listener, since the
        // surface covers most of the tile. Other builds use plain clicks.
        if (BaseApplication.isServicerApp()) {
            surfaceView.setOnTouchListener(touchListener);
            userView.setOnTouchListener(touchListener);
        } else {
            userView.setOnClickListener(userClickListener);
        }
        return userView;
    }

    public static void start(Activity activity, long lessonId) {
        // Single-id entry point: opens the lesson as an ordinary class.
        start(activity, new ClassroomParams(lessonId, CourseType.kOrdinaryClass));
    }

    public static void start(final Activity activity, final ClassroomParams params) {
        // A busy servicer cannot open a second room. Otherwise the lesson detail endpoint and its
        // key name are chosen by course type: ordinary classes query by class id, official and
        // single classes by lesson id.
        if (BaseApplication.isServicerApp() && statusManager.isBusy()) {
            ToastUtil.showToast(R.string.class_room_busy_tip);
        } else {
            LoadingDialog.show(activity);
            String action = "/ugc/curriculum/class/lesson/detail";
            String keyVar = "classid";
            if (params.getCourseType() == CourseType.kOfficialClass) {
                action = "/ugc/curriculum/section/lesson/detail";
                keyVar = "lessonid";
            } else if (params.getCourseType() == CourseType.kSingleClass) {
                action = "/ugc/curriculum/classroom/lesson/detail";
                keyVar = "lessonid";
            }
            CurriculumApi.loadLessonByKey(params.getCourseId(), action, keyVar, new CurriculumApi.LessonDetailCallback() {
                @Override
                public void onLoaded(LessonRoom lessonRoom) {
                    LoadingDialog.dismiss(activity);
                    Intent intent = new Intent(activity, ClassRoomActivity.class);
                    intent.putExtra("ExtraKeyLesson", lessonRoom);
                    activity.startActivity(intent);
                }

                @Override
                public void onFailure(String message) {
                    LoadingDialog.dismiss(activity);
                    ToastUtil.showToast(message);
                }
            });
        }
    }

    public static void start(
            Activity activity, boolean isOfficialClass, long lessonId) {
        // Maps the boolean flag to a course type: official when true, ordinary otherwise.
        if (isOfficialClass) {
            start(activity, new ClassroomParams(lessonId, CourseType.kOfficialClass));
        } else {
            start(activity, lessonId);
        }
    }

    /**
     * Move video to corresponding position
     *
     * @param view View to be moved
     */
    private void moveVideoToPosition(View view, float x, float y) {
        // Animates a floating frame to a position given as fractions of the root size. The frame
        // size matches onVideoFloat: a five-or-more item plus padding on every side. Subtracting
        // half the item and the padding centres the frame on the point, e.g. x 0.5 on a 2000 px
        // root centres it at 1000.
        if (view == null || (BaseApplication.isServicerApp() && isLongPressed)) {
            return;
        }
        int removeWidth = getItemWidth(6);
        int height = getItemHeight(removeWidth, 6);
        int padding = DisplayUtils.dpToPx(10, ClassRoomActivity.this);
        int left = (int) (getMRootView().getWidth() * x - removeWidth / 2 - padding);
        int top = (int) (getMRootView().getHeight() * y - height / 2 - padding);
        view.animate().setDuration(200).x(left).y(top).start();
    }

    /**
     * 播放得星星动画
     */
    private void playStarAnimation(final ClassRoomUserView userView, final int count) {
        // Converts the tile's star point into root coordinates by adding the content and container
        // offsets, because the flying star is added to the root view.
        final Point position = userView.getStarLocation(contentView.getLeft() + userViewContainer.getLeft(), contentView.getTop() + userViewContainer.getTop());
        final ImageView imageView = createStarIcon();
        getMRootView().addView(imageView);
        StarAnimationHelper.playStarFlyAnimation(this, position, imageView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the flight ends, the temporary star is hidden and only then is the new
                // count applied, so the count changes as the star arrives.
                imageView.setVisibility(View.GONE);
                userView.setStarCount(count);
                userView.showStarAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 上传本地图片
     */
    private void uploadLocalPicture(PictureSource.LocalPicture source) {
        if (source != null) {
            // Compresses the picked file into the cache directory under a current-millis name; if
            // compression fails it returns without showing any dialog.
            long currentTime = System.currentTimeMillis();
            String assetPath = ServiceLocator.getAccountStore().getCacheDir() + currentTime;
            File dst = new File(assetPath);
            if (!DrawableUtils.compressImage(new File(source.getPath()), dst,
                    DrawableUtils.DEFAULT_CONFIG)) {
                return;
            }
            LoadingDialog.show(this);
            PictureUploader.uploadPicture(new PictureContent(assetPath, assetPath).toJson().toString(),
                    new PictureUploader.UploadCallback() {
                        @Override
                        public void onSuccess(String url) {
                            LoadingDialog.dismiss(ClassRoomActivity.this);
                            PictureContent content = new PictureContent().fromJson(url);
                            whiteBoardView.loadPhoto(content.getOriginUrl(), "");
                            whiteBoardPresenter.addDrawAction(false, null, null, null, content.getOriginUrl(),
                                    0, whiteBoardPresenter.getCurrentCourseware().getLessonId(), DrawStateTracker.DrawAction.ActionType.kChangeUrl);
                        }

                        @Override
                        public void onFailure(String error) {
                            LoadingDialog.dismiss(ClassRoomActivity.this);
                            ToastUtil.showLongToast(error);
                        }
                    });
        }
    }

    /**
     * 获取用户等级
     */
    private void loadUserLevels(final List<Long> userIds) {
        // Fetches levels one user at a time. Each callback removes the head of the list and
        // recurses until it is empty, so the list passed in is used up. Failed lookups are skipped
        // without storing a level.
        if (userIds == null || userIds.size() == 0) {
            return;
        }
        final long userId = userIds.get(0);
        UserLevelApi.getUserLevel(userId, new UserLevelApi.LevelCallback() {
            @Override
            public void onLevel(String level) {
                ClassRoomActivity.this.userLevels.put(userIds.get(0), level);
                userIds.remove(0);
                loadUserLevels(userIds);
            }

            @Override
            public void onError(String message) {
                userIds.remove(0);
                loadUserLevels(userIds);
            }
        });
    }

    /**
     * 根据人数获取每个View的高度
     */
    private int getItemHeight(int width, int count) {
        // Grid item height: 4:3 when there are at most one user, square otherwise.
        if (count == 0 || count == 1) {
            width *= 3;
            width /= 4;
        }
        return width;
    }

    /**
     * 根据人数获取每个View的宽度
     */
    private int getItemWidth(int count) {
        // Splits the base width into grid columns: one column for 0–1 users, two columns less one
        // margin for 2–4, three columns less two margins for 5+. For example, base 1291 with a 9
        // px margin gives (1291-18)/3 = 424.
        int margin = DisplayUtils.dpToPx(3, this);
        int baseWidth = getBaseWidth(count);
        if (count == 0 || count == 1) {
            return baseWidth;
        }
        if (count == 2 || count == 4 || count == 3) {
            baseWidth -= margin;
            return baseWidth /= 2;
        }
        baseWidth -= margin * 2;
        return baseWidth /= 3;
    }

    /**
     * 更新摄像头图标
     */
    private void updateCameraIcon(boolean videoOff) {
        cameraButton.setImageResource(videoOff ? R.drawable.class_close_camera : R.drawable.class_open_camera);
    }

    /**
     * 获取每行可以容纳的摄像头个数
     */
    private int getColumnCount(int suidCount) {
        // Must agree with the splits in getItemWidth, since layoutUserViews wraps rows by this
        // count.
        int column = 3;
        if (suidCount == 0 || suidCount == 1) {
            column = 1;
        } else if (suidCount == 2 || suidCount == 3 || suidCount == 4) {
            column = 2;
        }
        return column;
    }

    /**
     * 初始化当前用户摄像头视图
     */
    private void initCurrentUserView() {
        // Builds the large top tile sized by getBaseWidth and getVideoHeight. It is tappable only
        // when the room's uid differs from the signed-in user.
        int suidCount = lessonRoom.getSuidCount();
        int width = getBaseWidth(suidCount);
        int height = getVideoHeight(width, suidCount);
        ClassRoomUserView userView = createUserView(lessonRoom.getCurrentUser());
        userView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        if (lessonRoom.getUid() != ServiceLocator.getHttpClient().getUserId()) {
            userView.setOnClickListener(userClickListener);
        }
    }

    /**
     * 排列距离
     */
    private void layoutUserViews() {
        // Grid starts one margin below the large top tile. Users that lessonRoom cannot resolve
        // are skipped and take no cell.
        int suidCount = lessonRoom.getSuidCount();
        int itemWidth = getItemWidth(suidCount);
        int itemHeight = getItemHeight(itemWidth, suidCount);
        int margin = DisplayUtils.dpToPx(3, this);
        int top = margin + getVideoHeight(getBaseWidth(suidCount), suidCount);
        int left = 0;

        // 将本地用户放到首个位置
        ArrayList<Long> suids = new ArrayList<>();
        for (int i = 0; i < suidCount; ++i) {
            long suid = lessonRoom.getSuids().get(i);
            if (suid != accountManager.getUserId()) {
                suids.add(suid);
            } else {
                suids.add(0, suid);
            }
        }

        int column = getColumnCount(suidCount);
        for (int i = 0; i < suidCount; ++i) {
            long suid = suids.get(i);
            GroupMember user = lessonRoom.getUser(suid);
            if (user != null) {
                ClassRoomUserView userView = createUserView(user);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
                layoutParams.topMargin = top;
                layoutParams.leftMargin = left;
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                userView.setLayoutParams(layoutParams);
                // Wraps rows by column count, e.g. with 3 columns the tiles at i = 0, 1, 2 share a
                // row and i = 3 starts a new row at left 0.
                if ((i + 1) % column == 0) {
                    top += margin + itemHeight;
                    left = 0;
                } else {
                    left += margin + itemWidth;
                }
            }
        }
    }

    /**
     * 设置视频视图
     */
    private void setSurfaceViews() {
        // Hands every tile's render view to the session keyed by user id, so it must run after all
        // tiles are created.
        Set<Long> keys = userViews.keySet();
        Map<Long, SurfaceView> videoViews = new HashMap<>();
        for (Long key : keys) {
            SurfaceView view = (SurfaceView) userViews.get(key).getVideoView();
            videoViews.put(key, view);
        }
        session.setSurfaceViews(videoViews);
    }

    private ImageView createStarIcon() {
        ImageView starView = new ImageView(this);
        starView.setImageDrawable(DrawableUtils.getDrawable(this, R.drawable.talk_gloria_star));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        starView.setLayoutParams(layoutParams);
        return starView;
    }

    /**
     * 更新上课计时器
     */
    void updateTimeDisplay() {
        // Positive diff shows elapsed time since the offset, e.g. 125000 ms gives 2 min 5 s.
        // Negative diff shows a countdown.
        String title = null;
        String time;
        if (lessonRoom != null) {
            title = lessonRoom.getTitle();
        }
        long diff = System.currentTimeMillis() - lessonRoom.getTimeOffset();
        if (diff > 0) {
            long min = diff / 1000 / 60;
            long sec = diff / 1000 % 60;
            time = getString(R.string.class_room_time, min, sec);
        } else {
            long timeAbs = Math.abs(diff);
            String duration;
            // Under one day, the countdown shows h : m : s when hours exist, e.g. 3725000 ms gives
            // "1 : 2 : 5", otherwise m : s. From one day up, it shows whole days with a singular
            // or plural unit.
            if (timeAbs < 1000 * 60 * 60 * 24) {
                long min = timeAbs / 1000 / 60;
                long hour = min / 60;
                long sec = timeAbs / 1000 % 60;
                String format = "%d : %d";
                if (hour > 0) {
                    format = "%d : %d : %d";
                    duration = String.format(format, hour, min % 60, sec);
                } else {
                    duration = String.format(format, min, sec);
                }
            } else {
                int days = (int) (timeAbs / (86400 * 1000));
                duration = days + (days > 1 ? getString(R.string.days_unit) : getString(R.string.day_unit));
            }
            time = getString(R.string.class_room_time_before, duration);
        }
        // Falls back to the curriculum title when the lesson title is empty.
        titleView.setText(String.format("%s %s", TextUtils.isEmpty(title) && lessonRoom.getCurriculum() != null
                ? lessonRoom.getCurriculum().getTitle() : title, time));
    }

    @Override
    public void onRoomError(int error, String msg) {
        // Codes 1 and 4 show the session's message, code 2 shows the audio permission prompt, and
        // code 3 is ignored.
        if (error == 1) {
            ToastUtil.showToast(msg);
        } else if (error == 2) {
            ToastUtil.showToast(R.string.call_audio_permission_prompt);
        } else if (error == 3) {

        } else if (error == 4) {
            ToastUtil.showToast(msg);
        }
    }

    @Override
    public void onPositionChanged(long uid, float x, float y) {
        // Positions arrive as root-size fractions. A zero in either coordinate (x * y == 0), e.g.
        // (0.3, 0), closes an open floating video instead of moving it. Special users are never
        // moved here.
        ClassRoomUserView userView = userViews.get(uid);
        FloatingVideoView floatingVideoView = floatingViews.get(uid);
        // Move floating view
        if (floatingVideoView != null && floatingVideoView.getVideoView() != null && !floatingVideoView.isSpecialUser()) {
            if (x * y == 0) {
                floatingVideoView.closeVideo();
            } else {
                moveVideoToPosition(floatingVideoView, x, y);
            }
            return;
        }
        // User view follow float if need
        if (userView != null && userView.getVideoView() != null && !userView.isSpecialUser() && x * y != 0) {
            // A remote position clears the local long-press flag so moveVideoToPosition is not
            // blocked. If the floating frame does not exist yet, that call returns on null.
            isLongPressed = false;
            userView.moveVideoToFloat();
            moveVideoToPosition(floatingViews.get(uid), x, y);
        }
    }

    @Override
    public void onMemberUpdated(long uid, int starCount, boolean showAnimation) {
        // Star counts only go up: an equal or lower count is ignored. The animation plays only
        // when the session asks for it.
        ClassRoomUserView userView = userViews.get(uid);
        if (userView != null && userView.getStarCount() < starCount) {
            if (showAnimation) {
                playStarAnimation(userView, starCount);
            } else {
                userView.setStarCount(starCount);
            }
        }
    }

    @Override
    public void onMove(long uid, Point position) {
        // Publishes a drag result as fractions, e.g. x 600 on a 2000 px root sends 0.3, so other
        // screen sizes can map it back.
        float x = position.x * 1.f / getMRootView().getWidth();
        float y = position.y * 1.f / getMRootView().getHeight();
        session.setVideoPosition(uid, x, y);
    }

    @Override
    public void onClose(View parentView, View view, long uid) {
        // Returns the render view to its docked tile and re-tags it so later touches target the
        // tile. A servicer also resets the shared position for that user.
        ClassRoomUserView userView = userViews.get(uid);
        if (userView != null) {
            userView.setUpVideoView(view);
            view.setTag(userView);
        }
        if (BaseApplication.isServicerApp()) {
            session.resetVideoPosition(uid);
        }
    }

    @Override
    public void onVideoFloat(View view, GroupMember user, Point start) {
        // start is the desired centre. The frame is a five-or-more grid item plus padding on each
        // side, positioned by margins so its centre lands on start.
        int removeWidth = getItemWidth(6);
        int height = getItemHeight(removeWidth, 6);
        int padding = DisplayUtils.dpToPx(10, ClassRoomActivity.this);

        int left = start.x - removeWidth / 2 - padding;
        int top = start.y - height / 2 - padding;
        FloatingVideoView floatingVideoView = floatingViews.get(user.getId());
        if (floatingVideoView == null) {
            floatingVideoView = new FloatingVideoView(this);
            floatingVideoView.setOnCloseFloatingVideo(this);
            floatingVideoView.setOnFloatingVideoMove(this);
            floatingVideoView.setShowCloseButton(BaseApplication.isServicerApp());
            floatingViews.put(user.getId(), floatingVideoView);
            // New frames are inserted right after contentView in the root, so they sit above the
            // classroom content. Close buttons and dragging are only enabled for servicers.
            getMRootView().addView(floatingVideoView, getMRootView().indexOfChild(contentView) + 1);
            if (BaseApplication.isServicerApp()) {
                floatingVideoView.setOnTouchListener(touchListener);
            }
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(removeWidth + padding * 2, height + padding * 2);
        layoutParams.setMargins(left, top, 0, 0);
        floatingVideoView.setLayoutParams(layoutParams);
        floatingVideoView.setVideo(view, user);
        if (view != null) {
            view.setTag(floatingVideoView);
        }
        // Only a local servicer long-press publishes the position; floats triggered by remote
        // positions do not send it back.
        if (BaseApplication.isServicerApp() && isLongPressed) {
            float x = start.x * 1.f / getMRootView().getWidth();
            float y = start.y * 1.f / getMRootView().getHeight();
            session.setVideoPosition(user.getId(), x, y);
        }
    }

    @Override
    public void onUpdated(ClassRoomSession session) {
        // Re-syncs every tile from the session. Non-members' floating videos are closed, and the
        // signed-in user's tile also drives the camera button icon.
        Iterator<Long> userIt = userViews.keySet().iterator();
        while (userIt.hasNext()) {
            long uid = userIt.next();
            boolean isMember = this.session.isMember(uid);
            FloatingVideoView floatingVideoView = floatingViews.get(uid);
            if (floatingVideoView != null && floatingVideoView.getVideoView() != null) {
                if (!isMember) {
                    floatingVideoView.closeVideo();
                } else {
                    floatingVideoView.setVideoOn(this.session.hasVideo(uid));
                }
            }
            ClassRoomUserView userView = userViews.get(uid);
            userView.setOnLine(isMember);
            userView.setShowVideo(this.session.isVideoEnabled(uid));
            if (uid == ServiceLocator.getHttpClient().getUserId()) {
                updateCameraIcon(!userView.getShowVideo());
            }
            userView.setAudioClosed(this.session.isAudioClosed(uid));
            userView.setPaintClosed(this.session.isPaintbrushClosed(uid));
            userView.setPaintColor(this.session.getUserColor(uid));
        }
    }

    @Override
    public void onWhiteboardUpdated(ClassRoomSession session, int version, String state) {
        // The shared path colour map is updated from the session before the presenter applies the
        // new drawing state. Drawing is then enabled only if the local user's pen is open.
        PathColorMap.getInstance().setColors(this.session.getUserColors());
        whiteBoardPresenter.onDrawState(version, state);
        whiteBoardView.setCanDrawLines(!this.session.isPaintbrushClosed(ServiceLocator.getHttpClient().getUserId()));
    }

    @Override
    public void onPlayVoice(MediaInfo mediaInfo) {
        session.togglePlayback(mediaInfo);

    }

    @Override
    public void onError(String message) {
        ToastUtil.showLongToast(message);
    }

    @Override
    public void onAudioStateChanged(boolean isAudioMuted) {
        // The label names the action the button will perform next: unmute-all while muted,
        // mute-all otherwise.
        if (isAudioMuted) {
            muteAllText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start_all, 0, 0, 0);
            muteAllText.setText(getString(R.string.class_room_unmute_all));
        } else {
            muteAllText.setText(getString(R.string.class_room_mute_all));
            muteAllText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mute_all, 0, 0, 0);
        }
    }

    @Override
    public void onChatMessage(String message) {
        // Shows the message in a dialog with only a confirm button.
        SDAlertDlg dlg = SDAlertDlg.show(message, this, null);
        dlg.setCancelVisible(false);
        dlg.setConfirmColor(R.color.main_green);
        dlg.setConfirmText(getString(R.string.dialog_button_i_see));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_course_room;
    }

    @Override
    protected void getViews() {
        backButton = findViewById(R.id.imvBack);
        previewButton = findViewById(R.id.imvPreView);
        titleView = findViewById(R.id.tvTitle);
        muteAllText = findViewById(R.id.tvMuteAll);
        userViewContainer = (FrameLayout) findViewById(R.id.vgUserViews);
        contentView = findViewById(R.id.content);
        multiStarLayout = findViewById(R.id.vgMultiStar);
        muteAllLayout = findViewById(R.id.vgMuteAll);
        cameraButton = findViewById(R.id.imvCameraHandle);
        whiteBoardView = findViewById(R.id.vgWhiteBoard);
        ((ImageView) findViewById(R.id.imvBackGround)).setImageDrawable(DrawableUtils.getDrawable(this, R.drawable.white_board_bg));
    }

    @Override
    protected boolean initData() {
        // Returns false when the intent has no lesson. The session, presenter and level loading
        // all depend on the lesson fields.
        lessonRoom = (LessonRoom) getIntent().getSerializableExtra("ExtraKeyLesson");
        if (lessonRoom == null) {
            return false;
        }
        session = new ClassRoomSession(lessonRoom.getRoomId(), lessonRoom.getUid(), lessonRoom.getSuidCount());
        whiteBoardPresenter = new WhiteBoardPresenter(this, lessonRoom);
        whiteBoardPresenter.loadCoursewarePages(true, false, true);
        loadUserLevels(lessonRoom.getSuids());
        return true;
    }

    @Override
    protected void initViews() {
        // The tile column is as wide as the large tile. The tiles must exist before
        // setSurfaceViews hands their surfaces to the session.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) userViewContainer.getLayoutParams();
        layoutParams.width = getBaseWidth(lessonRoom.getSuidCount());
        userViewContainer.setLayoutParams(layoutParams);
        initCurrentUserView();
        layoutUserViews();
        setSurfaceViews();
        updateTimeDisplay();
        if (BaseApplication.isServicerApp()) {
            cameraButton.setVisibility(View.GONE);
            muteAllLayout.setVisibility(View.VISIBLE);
            multiStarLayout.setVisibility(View.VISIBLE);
            multiStarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends stars to everyone at most once per 3000 ms; taps during the cooldown
                    // are dropped.
                    if (!starCooldown) {
                        starCooldown = true;
                        session.addStarAll();
                        multiStarLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                starCooldown = false;
                            }
                        }, 3000);
                    }
                }
            });
            muteAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The logged event reflects the state before toggling, i.e. the action about
                    // to be taken.
                    if (session.isAllAudioMuted()) {
                        EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                                "全部开麦按钮点击");
                    } else {
                        EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                                "全部关麦按钮点击");
                    }
                    session.toggleAllAudio();
                }
            });
        } else {
            cameraButton.setVisibility(View.VISIBLE);
            muteAllLayout.setVisibility(View.GONE);
            multiStarLayout.setVisibility(View.GONE);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips local video from the signed-in user's tile state; onUpdated then
                    // updates the icon from the session.
                    session.setVideoEnabled(!userViews.get(ServiceLocator.getHttpClient().getUserId()).getShowVideo());
                }
            });
        }
        whiteBoardView.setWhiteBoardManager(whiteBoardPresenter);
        // Starts the periodic title refresh; onDestroy removes it.
        handler.postDelayed(timeUpdater, 500);
        if (BaseApplication.isServicerApp()) {
            previewButton.setVisibility(View.GONE);
        } else {
            previewButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            // 1000 is the request code passed by onChangePhotoClicked. A page index of 0 or more
            // switches to that courseware page; the -1 default means a single photo.
            if (requestCode == 1000) {
                MediaInfo photo = (MediaInfo) data.getSerializableExtra("selected_course_ware_photo");
                CourseWare courseWare = (CourseWare) data.getSerializableExtra("selected_course_ware");
                int pageIndex = data.getIntExtra("selected_course_ware_position", -1);
                if (pageIndex >= 0) {
                    whiteBoardPresenter.switchToPage(courseWare, photo, pageIndex);
                } else {
                    // Local photos are uploaded before being shared. Remote photos load right away
                    // with their audio URL and are recorded as a kChangeUrl action.
                    if (photo.isLocal()) {
                        uploadLocalPicture(new PictureSource.LocalPicture(photo.getOriginUrl()));
                    } else {
                        whiteBoardView.loadPhoto(photo.getOriginUrl(), photo.getAudioUrl());
                        whiteBoardPresenter.addDrawAction(false, null, null, null, photo.getOriginUrl(),
                                0, whiteBoardPresenter.getCurrentCourseware().getLessonId(), DrawStateTracker.DrawAction.ActionType.kChangeUrl);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a dialog already open, back behaves normally. Otherwise an exit confirmation
        // appears.
        if (SDAlertDlg.isShowing(this)) {
            super.onBackPressed();
        } else {
            EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                    "离开教室二次确认框弹出");
            SDAlertDlg.show(getString(R.string.class_room_exit_tip), this, new SDAlertDlg.ResultListener() {
                @Override
                public void onResult(boolean confirmed) {
                    if (confirmed) {
                        EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                                "二次确认框确认按钮点击");
                        // The activity finishes right after requesting leave without waiting for
                        // it. A successful leave posts an exit-classroom event with the room id
                        // and curriculum, and clears the servicer busy flag.
                        session.leave(new ClassRoomSession.LeaveCallback() {
                            @Override
                            public void onLeaveSucceeded(long roomId) {
                                EnumHolder holder = new EnumHolder(ClassRoomEvent.kEventExitClassRoom);
                                holder.setValue(new ClassRoomHolder(roomId, lessonRoom.getCurriculum()));
                                de.greenrobot.event.EventBus.getDefault().post(holder);
                                if (BaseApplication.isServicerApp()) {
                                    statusManager.setBusyFromFlag(false);
                                }
                            }

                            @Override
                            public void onLeaveFailed(String msg) {
                                ToastUtil.showLongToast(msg);
                            }
                        });
                        ClassRoomActivity.this.finish();
                    } else {
                        EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                                "二次确认框取消按钮点击");
                    }
                }
            }).setMessageGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public void reset() {
        // Stops any audio playback started through onPlayVoice.
        session.stopPlayback();
    }

    @Override
    public void onChangePhotoClicked() {
        // Opens the courseware picker with request code 1000. The last flag is true unless the
        // lesson's curriculum is an official class.
        SelectCourseWareActivity.start(this, lessonRoom.getCoursewares(), whiteBoardPresenter.getCurrentCourseware(),
                1000, true, true,
                lessonRoom.getCurriculum() == null || lessonRoom.getCurriculum().getCourseType() != CourseType.kOfficialClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins and registers listeners only when a session was created. A servicer is marked busy
        // from here until a successful leave.
        if (session != null) {
            session.join();
            session.setListener(this);
            session.setReadyListener(this);
            session.setMemberCallback(this);
            session.setAudioStateListener(this);
            session.setVideoPositionListener(this);
            if (BaseApplication.isServicerApp()) {
                statusManager.setBusyFromFlag(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer, leaves without a callback and clears the shared path colours so later
        // screens do not reuse them.
        handler.removeCallbacks(timeUpdater);
        if (session != null) {
            session.leave(null);
        }
        PathColorMap.getInstance().setColors(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen is kept on only while this activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void registerListeners() {
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(ClassRoomActivity.this, "Mini_Classroom",
                        "预习按钮点击");
                // Builds the preview list from the whiteboard pages' origin URLs and opens it at
                // the first page.
                ArrayList<PictureSource.LocalPicture> previewPictures = new ArrayList<>();
                ArrayList<MediaInfo> pages = whiteBoardPresenter.getPages();
                for (int i = 0; i < pages.size(); ++i) {
                    previewPictures.add(new PictureSource.LocalPicture(pages.get(i).getOriginUrl()));
                }
                ShowBigPictureActivity.startWithPictures(ClassRoomActivity.this, previewPictures, 0, false, true,
                        null, 0, 0);
            }
        });
        session.setWhiteboardListener(this);
        // The pause icon shows while playback runs and the play icon while it is paused.
        session.setPlaybackListener(new ClassRoomSession.PlaybackListener() {
            @Override
            public void onResume() {
                whiteBoardView.showPauseIcon();
            }

            @Override
            public void onPause() {
                whiteBoardView.showPlayIcon();
            }
        });
        whiteBoardView.setOnClickChangePhoto(this);
        whiteBoardView.setOnPhotoAudioAction(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
