/*
 * Holds the playback state of a lesson: the lesson list, the loaded pages, the drawn comments and
 * a LessonRecord player that stores the current lesson id and part index. The current lesson is
 * never stored directly. Each call finds it in the lesson list by the player's lesson id.
 * Navigation methods change that id and then call loadPages. loadPages fetches pages through
 * CoursewareApi and passes them, with a selected index, to the PageListener. dispatchEvent turns
 * numeric events into changes to the comment list and calls on the PlayStateListener.
 */
package cn.obvalia.talk.call;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.api.CoursewareApi;

public class PlayController implements Serializable {

    private String roomKey;

    // 课件
    private ArrayList<MediaInfo> pages;
    private ArrayList<CourseWare> lessons;
    // 是否自动播放
    private boolean autoPlay = true;
    /**
     * Holds the current lesson id and part index. getCurrentLesson and the navigation methods read
     * and write it, so most of them need setPlayer to have been called first.
     */
    private LessonRecord player;
    private PageListener pageListener;
    private ViewRect summary;
    /**
     * Drawn comments collected by dispatchEvent. They are cleared on play start, by enterRoom and
     * by reset.
     */
    private ArrayList<DrawPath> comments = new ArrayList<>();
    private PlayStateListener stateListener;

    public String getRoomKey() {
        return roomKey;
    }

    // type 0: comment added, 1: play started, 2: quality info
    public void dispatchEvent(int type, String json) {
        // Type 0 parses the JSON into a DrawPath and keeps it; if parsing fails, the error is
        // printed and nothing is stored. Type 1 empties the comment list before listeners hear of
        // the start.
        if (type == 0) {
            try {
                addComment(new DrawPath().parse(new JSONObject(json)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            getComments().clear();
        }

        // Listeners get their own parsed objects: for type 0 the DrawPath passed on comes from a
        // second parse of the same JSON, not the stored instance. Type 2 reaches only the
        // listener, and any other type is ignored.
        if (this.stateListener != null) {
            try {
                if (type == 0) {
                    this.stateListener.onCommentAdded(new DrawPath().parse(new JSONObject(json)));
                } else if (type == 1) {
                    this.stateListener.onPlayStarted();
                } else if (type == 2) {
                    this.stateListener.onQualityChanged(new ViewRect().parse(new JSONObject(json)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface PageListener {
        void onPagesLoaded(ArrayList<MediaInfo> pages, int selectedIndex);
    }

    public interface PlayStateListener {
        void onCommentAdded(DrawPath comment);

        void onPlayStopped();

        void onPlayStarted();

        void onQualityChanged(ViewRect qualityInfo);
    }

    /**
     * Calls player directly, so setPlayer must come first. toLastPosition is true, so once the
     * pages load the listener is given partIndex as the selected page.
     */
    public void playLesson(Activity context, CourseWare lesson, int partIndex) {
        player.setPartIndex(partIndex);
        player.setLessonId(lesson.getLessonId());
        loadPages(context, false, true, true);
    }

    /**
     * Fetches pages for the current lesson's kid, class and lesson ids, and does nothing when
     * there is no current lesson. The dialog shows only with a non-null context. The listener is
     * told only when switchMode is true. Its index is the player's part index if toLastPosition is
     * set, else 0 if selectFirstPart is set, else the last page: 8 pages give 7, and an empty list
     * gives -1.
     */
    public void loadPages(final Activity context, final boolean selectFirstPart,
                          final boolean switchMode, final boolean toLastPosition) {
        if (context != null && getCurrentLesson() != null) {
            LoadingDialog.show(context);
        }

        if (getCurrentLesson() != null) {
            CoursewareApi.getCourseware(getCurrentLesson().getKid(),
                    getCurrentLesson().getClassId(), getCurrentLesson().getLessonId(),
                    new CoursewareApi.CoursewareListCallback() {
                        @Override
                        public void onFailure(String errMsg) {
                            // On failure the dialog is closed and the pages keep their old value.
                            if (context != null) {
                                LoadingDialog.dismiss(context);
                            }
                        }

                        @Override
                        public void onSuccess(ArrayList<MediaInfo> pages) {
                            if (context != null) {
                                LoadingDialog.dismiss(context);
                            }
                            // Stored even when switchMode is false, so getPages reflects the
                            // latest fetch.
                            PlayController.this.pages = pages;
                            if (pageListener != null && switchMode) {
                                if (toLastPosition) {
                                    pageListener.onPagesLoaded(pages, player.getPartIndex());
                                } else {
                                    if (selectFirstPart) {
                                        pageListener.onPagesLoaded(pages, 0);
                                    } else {
                                        pageListener.onPagesLoaded(pages, pages.size() - 1);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Moves the player to the lesson after the current one and opens its first page. Returns false
     * when there is no current lesson or the current one is last.
     */
    public boolean playNext(Activity context) {
        if (getCurrentLesson() == null) {
            return false;
        }
        // getCurrentLesson returns an element of lessons, so this lookup finds it. With three
        // lessons, index 2 is the last and stops here.
        int index = lessons.indexOf(getCurrentLesson());
        if (index == lessons.size() - 1) {
            return false;
        }

        CourseWare nextLesson = lessons.get(index + 1);
        player.setLessonId(nextLesson.getLessonId());

        loadPages(context, true, true, false);
        return true;
    }

    /**
     * Moves to the preceding lesson and, because selectFirstPart is false, opens its last page.
     * Returns false at index 0 or when there is no current lesson.
     */
    public boolean playPrevious(Activity context) {
        if (getCurrentLesson() == null) {
            return false;
        }

        int index = lessons.indexOf(getCurrentLesson());
        if (index <= 0) {
            return false;
        }

        CourseWare previousLesson = lessons.get(index - 1);
        player.setLessonId(previousLesson.getLessonId());

        loadPages(context, false, true, false);
        return true;
    }

    public void setLessons(ArrayList<CourseWare> lessons) {
        this.lessons = lessons;
    }

    public void setPages(ArrayList<MediaInfo> pages) {
        this.pages = pages;
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    /**
     * Also passes the key to the player's record text when a player is set.
     */
    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
        if (getPlayer() != null) {
            getPlayer().setRecordText(roomKey);
        }
    }

    /**
     * Clears the comments and sends listeners start, stop and a null quality, in that order. Pages
     * reload only when a current lesson exists and its id differs from lessonId. That reload shows
     * no dialog and, with switchMode false, only updates the stored pages.
     */
    public void enterRoom(String roomKey, long lessonId, long userId) {
        setRoomKey(roomKey);
        getComments().clear();
        if (this.stateListener != null) {
            stateListener.onPlayStarted();
            stateListener.onPlayStopped();
            stateListener.onQualityChanged(null);
        }
        if (getPlayer() != null) {
            getPlayer().setRecordText(roomKey);
        }

        if (getCurrentLesson() == null || getCurrentLesson().getLessonId() == lessonId) {
            return;
        }

        player.setLessonId(lessonId);
        loadPages(null, false, false, false);
    }

    public void addComment(DrawPath comment) {
        comments.add(comment);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public ViewRect getSummary() {
        return summary;
    }

    public void setSummary(ViewRect summary) {
        this.summary = summary;
    }

    /**
     * Returns the live list, so changes made by callers affect the stored comments.
     */
    public ArrayList<DrawPath> getComments() {
        return comments;
    }

    public LessonRecord getPlayer() {
        return player;
    }

    public void setPlayer(LessonRecord player) {
        this.player = player;
    }

    public ArrayList<CourseWare> getLessons() {
        return lessons;
    }

    /**
     * Gives 0 when no lesson list has been set.
     */
    public int getLessonCount() {
        return lessons == null ? 0 : lessons.size();
    }

    /**
     * Drops only the comments and summary; pages, lessons and the player stay.
     */
    public void reset() {
        comments.clear();
        summary = null;
    }

    public void setStateListener(PlayStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Returns null without a player, with lesson id 0, or with no lessons. Otherwise the search
     * starts at index 1 with lessons[0] as the fallback: ids [5, 7, 9] with player id 9 give the
     * third lesson, while id 4 gives the first.
     */
    public CourseWare getCurrentLesson() {
        if (this.player == null
                || this.player.getLessonId() == 0
                || this.lessons == null
                || this.lessons.size() < 1) {
            return null;
        }

        CourseWare lesson = this.lessons.get(0);
        for (int i = 1; i < this.lessons.size(); i++) {
            if (this.lessons.get(i).getLessonId() == this.player.getLessonId()) {
                lesson = this.lessons.get(i);
                break;
            }
        }
        return lesson;
    }

    /**
     * A missing list yields a new empty list that is not stored, so adding to it changes nothing
     * here.
     */
    public ArrayList<MediaInfo> getPages() {
        return pages == null ? (new ArrayList<MediaInfo>()) : pages;
    }
}
