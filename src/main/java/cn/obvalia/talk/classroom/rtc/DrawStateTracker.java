/*
 * Orders whiteboard updates so only one is in flight at a time. Pending `DrawAction`s wait in a
 * first-in, first-out queue, and a busy flag marks that a send is running. The tracker also keeps
 * the version last taken from the server and the newest draw state seen. `WhiteBoardPresenter`
 * adds an action, polls and sends the head when not busy, then sets busy. Server replies update
 * the version and drain the queue. `getCurrentState` releases the stored state only if it is not
 * older than the tracked version.
 */
package cn.obvalia.talk.classroom.rtc;

import java.util.ArrayList;

import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;

public class DrawStateTracker {

    /**
     * Version from the latest server reply. It is sent with every request and compared against
     * `latestState`.
     */
    private int version;

    private VersionedDrawState latestState;

    private ArrayList<DrawAction> pendingActions;

    private boolean busy;

    public DrawStateTracker() {
        pendingActions = new ArrayList<>();
        version = 0;

    }

    /**
     * Returns the state only when its version is at least the tracked one. For example, state 7
     * with version 8 gives null, and state 8 with version 8 returns the state. `latestState`
     * starts null, so `setLatestState` must have run first.
     */
    public VersionedDrawState getCurrentState() {
        return latestState.getVersion() >= version ? latestState : null;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Keeps equal or newer states and drops older ones. With stored version 5, an incoming 4 is
     * ignored and an incoming 5 replaces the stored state.
     */
    public void setLatestState(VersionedDrawState latestState) {
        if (this.latestState == null || this.latestState.getVersion() <= latestState.getVersion()) {
            this.latestState = latestState;
        }
    }

    public void addAction(DrawAction action) {
        pendingActions.add(action);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Takes the head of the queue, or returns null when the queue is empty.
     */
    public DrawAction pollAction() {
        DrawAction action = null;
        if (!pendingActions.isEmpty()) {
            action = pendingActions.get(0);
            pendingActions.remove(action);
        }
        return action;
    }

    public boolean isBusy() {
        return busy;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Pairs a server version with the raw JSON text of the whiteboard state at that version.
     */
    public static class VersionedDrawState {
        private int version;

        private String drawState;

        public VersionedDrawState(int version, String drawState) {
            this.version = version;
            this.drawState = drawState;
        }

        public int getVersion() {
            return version;
        }

        public String getDrawState() {
            return drawState;
        }
    }

    /**
     * One whiteboard change, together with the full snapshot fields sent to the server. The
     * setters let `WhiteBoardPresenter` fold later queued changes into an existing action.
     */
    public static class DrawAction {
        public enum ActionType {
            kAddDrawInfo, kChangSize, kClearDrawInfo, kChangeUrl
        }
        /**
         * When true, sending this action shows a loading dialog.
         */
        private boolean isLocal;
        private ArrayList<DrawPath> drawInfos;
        private ViewRect viewArea;
        private String imageUrl;
        private long coursewareId;
        private long pageId;
        private DrawPath drawInfo;
        private ActionType type;

        public DrawAction(boolean isLocal, ArrayList<DrawPath> drawInfos, DrawPath drawInfo, ViewRect viewArea, String imageUrl,
                          long coursewareId, long pageId, ActionType type) {
            this.isLocal = isLocal;
            this.drawInfos = drawInfos;
            this.viewArea = viewArea;
            this.imageUrl = imageUrl;
            this.coursewareId = coursewareId;
            this.pageId = pageId;
            this.drawInfo = drawInfo;
            this.type = type;
        }

        public void setType(ActionType type) {
            this.type = type;
        }

        public void setImageInfo(String imageUrl, long coursewareId, long pageId) {
            this.imageUrl = imageUrl;
            this.coursewareId = coursewareId;
            this.pageId = pageId;
        }

        public void setDrawInfo(DrawPath drawInfo) {
            this.drawInfo = drawInfo;
        }

        public void setViewArea(ViewRect viewArea) {
            this.viewArea = viewArea;
        }

        public boolean isLocal() {
            return isLocal;
        }

        /**
         * Creates the list on first use, so callers can add to or clear it without a null check.
         * Changes go into the stored list and persist.
         */
        public ArrayList<DrawPath> getDrawInfos() {
            if (null == drawInfos) {
                drawInfos = new ArrayList<>();
            }
            return drawInfos;
        }

        public ViewRect getViewArea() {
            return viewArea;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public long getCoursewareId() {
            return coursewareId;
        }

        public long getPageId() {
            return pageId;
        }

        public DrawPath getDrawInfo() {
            return drawInfo;
        }

        public ActionType getType() {
            return type;
        }
    }
}
