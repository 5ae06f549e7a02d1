/*
 * Drives a shared whiteboard for a lesson room. Local and remote edits become `DrawAction`s queued
 * in a `DrawStateTracker` and are sent one at a time through `CallHelper.setMultiWhiteboard`, each
 * carrying the tracker's version. When the server rejects a send, the action is rebuilt on the
 * server's draw state and resent until a retry budget runs out, and later queued changes are
 * folded into it. Draw states from `onDrawState` reach the `DrawListener` only while nothing is in
 * flight. The presenter also tracks the current courseware and gets its pages from the courseware
 * or `CoursewareApi`. It preloads those pages, hands them to the `PageChangeListener`, and lets
 * the navigator step between coursewares.
 */
package cn.obvalia.talk.classroom.rtc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.CacheManager;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CoursewareApi;
import cn.obvalia.talk.ui.widget.whiteboard.ClassRoomWhiteBoardControllerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoardPresenter {


    private Activity activity;
    private DrawListener drawListener;
    private LessonRoom lessonRoom;

    /**
     * Number of rebuilt resends allowed after rejections. It is reset to 5 on success and when it
     * runs out.
     */
    private int skipBudget = 5;
    private CourseWare currentCourseware;
    /**
     * Set by a rejection. While set, a success folds the next queued change into the acknowledged
     * action and resends it instead of sending the queued action alone. It is cleared once the
     * queue is empty.
     */
    private boolean remoteMode = false;
    private DrawStateTracker drawStateTracker;
    private ClassRoomCourseWare status;
    private PageChangeListener pageChangeListener;
    private ArrayList<String> pendingUrls;
    private ArrayList<CourseWare> coursewares;
    private ArrayList<MediaInfo> pages;
    /**
     * Courseware whose pages were last delivered. A failed page fetch falls back to it.
     */
    private CourseWare loadedCourseware;
    private ClassRoomWhiteBoardControllerView.PageBoundaryListener navigator;

    /**
     * Takes the courseware list, current courseware and status from the room. No pages load until
     * `loadCoursewarePages` is called.
     */
    public WhiteBoardPresenter(Activity act, final LessonRoom lessonRoom) {
        this.activity = act;
        this.lessonRoom = lessonRoom;
        coursewares = lessonRoom.getCoursewares();
        currentCourseware = lessonRoom.getCurrentCourseware();
        status = lessonRoom.getCoursewareStatus();
        drawStateTracker = new DrawStateTracker();
        pendingUrls = new ArrayList<>();

        navigator = new ClassRoomWhiteBoardControllerView.PageBoundaryListener() {
            @Override
            public boolean hasPrevious() {
                boolean ret;
                // Steps to the courseware at the next higher index and loads it with
                // auto-jump-to-end. In a list of 3, index 1 moves to 2 and returns true, and index
                // 2 returns false. If the current courseware is not in a non-empty list, `indexOf`
                // gives -1 and it moves to index 0.
                if (coursewares.indexOf(currentCourseware) == coursewares.size() - 1) {
                    ret = false;
                } else {
                    currentCourseware = coursewares.get(coursewares.indexOf(currentCourseware) + 1);
                    status.setChapterId(currentCourseware.getLessonId());
                    loadCoursewarePages(true, true, false);
                    ret = true;
                }
                return ret;
            }

            @Override
            public boolean hasNext() {
                boolean ret;
                // Steps to the courseware at the next lower index. Returns false at index 0 or
                // when the current courseware is not in the list.
                if (coursewares.indexOf(currentCourseware) <= 0) {
                    ret = false;
                } else {
                    currentCourseware = coursewares.get(coursewares.indexOf(currentCourseware) - 1);
                    status.setChapterId(currentCourseware.getLessonId());
                    loadCoursewarePages(false, true, false);
                    ret = true;
                }
                return ret;
            }
        };
    }

    /**
     * Sends the action's full snapshot with the tracker's version. A local action shows a loading
     * dialog, which the callbacks dismiss.
     */
    private void sendDrawAction(final DrawStateTracker.DrawAction action) {
        if (action.isLocal()) {
            LoadingDialog.show(WhiteBoardPresenter.this.activity);
        }
        CallHelper.setMultiWhiteboard(WhiteBoardPresenter.this.lessonRoom.getRoomId(), action.getDrawInfos(),
                action.getViewArea(), action.getImageUrl(), action.getCoursewareId(), action.getPageId(),
                drawStateTracker.getVersion(), new CallHelper.WhiteboardMultiCallback() {
                    @Override
                    public void onOk(String result) {
                        LoadingDialog.dismiss(WhiteBoardPresenter.this.activity);
                        skipBudget = 5;
                        try {
                            int newVersion = new JSONObject(result).optInt("version");
                            drawStateTracker.setVersion(newVersion);

                            // The busy flag stays set across this chain of sends, so
                            // `addDrawAction` only queues until the queue drains.
                            DrawStateTracker.DrawAction pendingAction = drawStateTracker.pollAction();
                            if (null == pendingAction) {
                                drawStateTracker.setBusy(false);
                                // With the queue empty, busy is released first so `onDrawState`
                                // applies the draw state the server returned.
                                remoteMode = false;
                                onDrawState(newVersion, new JSONObject(result).optString("drawstate"));
                            } else {
                                // The acknowledged action already holds the accepted snapshot, so
                                // folding the queued change onto it and resending it carries both.
                                if (remoteMode) {
                                    applyAction(pendingAction, action);
                                    sendDrawAction(action);
                                } else {
                                    sendDrawAction(pendingAction);
                                }
                            }

                        } catch (JSONException e) {
                            //nothing to do
                        }
                    }

                    @Override
                    public void onRejected(String result) {
                        remoteMode = true;
                        try {
                            drawStateTracker.setVersion(new JSONObject(result).optInt("version"));
                            JSONObject drawStateJson = new JSONObject(new JSONObject(result).optString("drawstate"));

                            // rebuild the action on top of the server's draw state and send it again
                            ViewRect viewArea = action.getViewArea();
                            // From server state, "coursewareid" fills pageId and "pid" fills
                            // coursewareId.
                            long pageId = action.getPageId();
                            String url = action.getImageUrl();
                            long coursewareId = action.getCoursewareId();

                            JSONArray pathsInfoJson = null;
                            // `paths` holds a JSON array as a string, and each element is itself a
                            // JSON object in string form.
                            if (drawStateJson.has("paths")) {
                                pathsInfoJson = new JSONArray(drawStateJson.optString("paths"));
                            }

                            // Only a non-servicer app takes the view area, page, image URL and
                            // courseware id from the server. A servicer app keeps the action's own
                            // values and takes only the paths.
                            if (!BaseApplication.isServicerApp()) {
                                viewArea = drawStateJson.has("viewarea") ? new ViewRect().parse(drawStateJson.optJSONObject("viewarea")) : null;
                                pageId = drawStateJson.optLong("coursewareid");
                                url = drawStateJson.optString("imageurl");
                                coursewareId = drawStateJson.optLong("pid");
                            }

                            ArrayList<DrawPath> pathInfo = new ArrayList<>();
                            if (pathsInfoJson != null && pathsInfoJson.length() > 0) {
                                for (int i = 0; i < pathsInfoJson.length(); i++) {
                                    pathInfo.add(new DrawPath().parse(new JSONObject(pathsInfoJson.getString(i))));
                                }
                            }

                            // Replays this action's change on the server paths: an add appends the
                            // stroke and a clear empties the list. URL and size changes leave the
                            // paths as the server has them.
                            if (action.getType() == DrawStateTracker.DrawAction.ActionType.kAddDrawInfo) {
                                pathInfo.add(action.getDrawInfo());

                            } else if (action.getType() == DrawStateTracker.DrawAction.ActionType.kClearDrawInfo) {
                                pathInfo.clear();

                            } else if (action.getType() == DrawStateTracker.DrawAction.ActionType.kChangeUrl) {

                            } else if (action.getType() == DrawStateTracker.DrawAction.ActionType.kChangSize) {

                            }
                            DrawStateTracker.DrawAction newAction = new DrawStateTracker.DrawAction(action.isLocal(), pathInfo, action.getDrawInfo(), viewArea, url, coursewareId, pageId, action.getType());
                            // With 5 in the budget, five rejections in a row each rebuild and
                            // resend. The sixth goes to the branch below.
                            if (skipBudget > 0) {
                                skipBudget--;
                                sendDrawAction(newAction);
                            } else {
                                LoadingDialog.dismiss(WhiteBoardPresenter.this.activity);
                                skipBudget = 5;
                                DrawStateTracker.DrawAction pendingAction = drawStateTracker.pollAction();
                                if (null == pendingAction) {
                                    drawStateTracker.setBusy(false);
                                    remoteMode = false;
                                    applyLatestState();
                                } else {
                                    applyAction(pendingAction, newAction);
                                    sendDrawAction(newAction);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        // The in-flight action is dropped. Queued actions stay until the next
                        // `addDrawAction` sends the head.
                        LoadingDialog.dismiss(WhiteBoardPresenter.this.activity);
                        drawStateTracker.setBusy(false);
                    }
                });
    }

    /**
     * Merges the source's change into the target snapshot. An add appends the stroke and makes it
     * current, and a clear empties the paths. A URL change copies the image URL, courseware id and
     * page id, and a size change copies the view area. The target takes the source's type, so a
     * later rejection replays the right change.
     */
    private void applyAction(DrawStateTracker.DrawAction sourceAction, DrawStateTracker.DrawAction targetAction) {
        if (sourceAction.getType() == DrawStateTracker.DrawAction.ActionType.kAddDrawInfo) {
            targetAction.getDrawInfos().add(sourceAction.getDrawInfo());
            targetAction.setDrawInfo(sourceAction.getDrawInfo());

        } else if (sourceAction.getType() == DrawStateTracker.DrawAction.ActionType.kClearDrawInfo) {
            targetAction.getDrawInfos().clear();

        } else if (sourceAction.getType() == DrawStateTracker.DrawAction.ActionType.kChangeUrl) {
            targetAction.setImageInfo(sourceAction.getImageUrl(), sourceAction.getCoursewareId(), sourceAction.getPageId());

        } else if (sourceAction.getType() == DrawStateTracker.DrawAction.ActionType.kChangSize) {
            targetAction.setViewArea(sourceAction.getViewArea());
        }
        targetAction.setType(sourceAction.getType());
    }

    /**
     * Preloads pages one at a time. Each callback, success or not, removes the head and recurses.
     * The passed list is used up, so callers hand in a copy. In a servicer app each page's audio
     * is preloaded as well.
     */
    private void downloadPages(final ArrayList<MediaInfo> pages) {
        if (pages != null && !pages.isEmpty()) {
            final MediaInfo page = pages.get(0);
            if (BaseApplication.isServicerApp()) {
                CacheManager.getInstance().preload(page.getAudioUrl());
            }
            ServiceLocator.getPushService().preload(page.getOriginUrl(), new ImageLoader.LoadListener() {
                @Override
                public void onLoaded(boolean succeeded, Bitmap bitmap) {
                    if (succeeded) {
                        Logger.info("download photo success : " + page.getOriginUrl());
                    }
                    pages.remove(0);
                    downloadPages(pages);
                }
            });
        }
    }

    /**
     * Does nothing when the stored state is older than the tracked version. Otherwise it takes
     * that version and switches the current courseware if `coursewareid` names another lesson in
     * the list. It then redraws through the listener, if one is set.
     */
    private void applyLatestState() {
        DrawStateTracker.VersionedDrawState actualState = drawStateTracker.getCurrentState();
        if (actualState != null) {
            try {
                drawStateTracker.setVersion(actualState.getVersion());
                JSONObject drawStateJson = new JSONObject(actualState.getDrawState());
                long coursewareId = drawStateJson.optLong("coursewareid");
                String imageUrl = drawStateJson.optString("imageurl");
                if (currentCourseware.getLessonId() != coursewareId) {
                    for (CourseWare courseWare : coursewares) {
                        if (courseWare.getLessonId() == coursewareId) {
                            currentCourseware = courseWare;
                            // The status is rebuilt from the room's class id and the new chapter
                            // id rather than changed in place.
                            status = new ClassRoomCourseWare(lessonRoom.getClassId(), currentCourseware.getLessonId());
                            break;
                        }
                    }
                }

                if (drawListener != null) {
                    drawListener.onImageChanged(imageUrl);
                    String pathsInfoStr = drawStateJson.optString("paths");
                    JSONArray pathsInfoJson = null;
                    if (!TextUtils.isEmpty(pathsInfoStr)) {
                        pathsInfoJson = new JSONArray(pathsInfoStr);
                    }

                    // The reset comes after the image change and before the paths, so the strokes
                    // are redrawn onto an empty board.
                    drawListener.onReset();

                    if (pathsInfoJson != null && pathsInfoJson.length() > 0) {
                        for (int i = 0; i < pathsInfoJson.length(); i++) {
                            drawListener.onDrawInfoAdded(new DrawPath().parse(new JSONObject(pathsInfoJson.getString(i))));
                        }
                    }

                    if (drawStateJson.has("viewarea")) {
                        drawListener.onViewAreaChanged(new ViewRect().parse(drawStateJson.optJSONObject("viewarea")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public CourseWare getCurrentCourseware() {
        return currentCourseware;
    }

    /**
     * Always records the state, subject to the version rule in `setLatestState`. It is applied
     * only when idle. Otherwise it waits until the queue drains after a rejection run.
     */
    public void onDrawState(int version, String drawState) {
        drawStateTracker.setLatestState(new DrawStateTracker.VersionedDrawState(version, drawState));
        if (!drawStateTracker.isBusy()) {
            applyLatestState();
        }
    }

    /**
     * For another courseware, it finds a match by lesson id, sets the status chapter and page
     * index, and loads pages as master. If there is no match, nothing happens. For the same
     * courseware, it queues a URL change and tells the listener.
     */
    public void switchToPage(CourseWare courseWare, MediaInfo pageInfo, int index) {
        if (courseWare.getLessonId() != currentCourseware.getLessonId()) {
            for (CourseWare candidate : coursewares) {
                if (candidate.getLessonId() == courseWare.getLessonId()) {
                    currentCourseware = candidate;
                    status.setChapterId(currentCourseware.getLessonId());
                    status.setPhotoIndex(index);
                    loadCoursewarePages(false, true, true);
                    break;
                }
            }
        } else {
            // The picture id goes into the `coursewareId` slot and the lesson id into the `pageId`
            // slot.
            addDrawAction(true, null, null, null, pageInfo.getOriginUrl(),
                    pageInfo.getPictureId(), courseWare.getLessonId(), DrawStateTracker.DrawAction.ActionType.kChangeUrl);
            if (drawListener != null) {
                drawListener.onPageChanged(pageInfo, index);
            }
        }
    }

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Stores the page position on the server. Both outcomes are ignored.
     */
    public void savePage(MediaInfo link, int index) {
        CoursewareApi.setCoursewareStatus(status.getClassId(), status.getChapterId(), lessonRoom.getLessonId(),
                link.getPictureId(), index, new CoursewareApi.SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        //ignore
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        //ignore
                    }
                });
    }

    /**
     * Queues the action. When idle, it sends the queue head, which can be an older action left
     * over after `onError`, and then marks the tracker busy. A non-servicer app reports an
     * analytics event for a stroke only when it is sent immediately.
     */
    public void addDrawAction(boolean isLocal,
                              DrawPath curPath,
                              ArrayList<DrawPath> drawInfos,
                              ViewRect viewArea,
                              String imageUrl,
                              long coursewareId,
                              long pageId,
                              DrawStateTracker.DrawAction.ActionType type) {

        drawStateTracker.addAction(new DrawStateTracker.DrawAction(isLocal, drawInfos, curPath, viewArea, imageUrl, coursewareId, pageId, type));
        if (!drawStateTracker.isBusy()) {
            sendDrawAction(drawStateTracker.pollAction());
            drawStateTracker.setBusy(true);
            if (!BaseApplication.isServicerApp()) {
                if (type == DrawStateTracker.DrawAction.ActionType.kAddDrawInfo) {
                    EventReporter.reportEvent(activity, "Mini_Classroom", "学生画笔使用");
                }
            }
        }
    }

    /**
     * Does nothing without a current courseware. Pages already inside the courseware are used
     * directly. Otherwise they are fetched, and on success they are stored, preloaded and
     * delivered with the flags unchanged.
     */
    public void loadCoursewarePages(final boolean isAutoJumpToEnd, final boolean isAnimation, final boolean isMaster) {
        if (null != currentCourseware) {
            if (currentCourseware.getCoursewares().isEmpty()) {
                LoadingDialog.show(WhiteBoardPresenter.this.activity);
                // Captured so the callbacks can tell whether the user moved to another courseware
                // while the request was running.
                final CourseWare requestedCourseware = currentCourseware;
                CoursewareApi.getCourseware(currentCourseware.getKid(), currentCourseware.getClassId(), currentCourseware.getLessonId(), new CoursewareApi.CoursewareListCallback() {
                    @Override
                    public void onFailure(String errorMsg) {
                        LoadingDialog.dismiss(WhiteBoardPresenter.this.activity);
                        // Falls back only when pages were delivered before and the current
                        // courseware has not changed since the request.
                        if (loadedCourseware != null && currentCourseware == requestedCourseware
                                && currentCourseware != loadedCourseware) {
                            currentCourseware = loadedCourseware;
                            status.setChapterId(loadedCourseware.getLessonId());
                        }
                    }

                    @Override
                    public void onSuccess(ArrayList<MediaInfo> pages) {
                        LoadingDialog.dismiss(WhiteBoardPresenter.this.activity);
                        WhiteBoardPresenter.this.pages = pages;
                        loadedCourseware = requestedCourseware;
                        downloadPages(new ArrayList<>(WhiteBoardPresenter.this.pages));
                        if (pageChangeListener != null) {
                            pageChangeListener.onPagesLoaded(pages, status, isAutoJumpToEnd, isAnimation, isMaster);
                        }
                    }
                });
            } else {
                pages = currentCourseware.getCoursewares();
                loadedCourseware = currentCourseware;
                downloadPages(new ArrayList<>(pages));
                if (pageChangeListener != null) {
                    pageChangeListener.onPagesLoaded(pages, status, isAutoJumpToEnd, isAnimation, isMaster);
                }
            }


        }
    }

    /**
     * Never returns null. Before any load it gives a fresh empty list.
     */
    public ArrayList<MediaInfo> getPages() {
        return null == pages ? new ArrayList<MediaInfo>() : pages;
    }

    public ClassRoomWhiteBoardControllerView.PageBoundaryListener getNavigator() {
        return navigator;
    }

    public ClassRoomCourseWare getStatus() {
        return status;
    }

    /**
     * Receives each loaded page list with the status and the three flags given to
     * `loadCoursewarePages`.
     */
    public interface PageChangeListener {
        void onPagesLoaded(ArrayList<MediaInfo> pages, ClassRoomCourseWare status, boolean isAutoJumpToEnd, boolean isAnimation, boolean isMaster);
    }

    /**
     * Receives redraw calls: `onReset` clears the board before the paths are replayed.
     */
    public interface DrawListener {
        void onReset();

        void onPageChanged(MediaInfo pageInfo, int index);

        void onDrawInfoAdded(DrawPath path);

        void onViewAreaChanged(ViewRect viewArea);

        void onImageChanged(String imageUrl);
    }
}
