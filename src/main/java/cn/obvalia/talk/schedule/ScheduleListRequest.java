/*
 * Loads a mixed schedule from a URL the caller gives and keeps it as ScheduleItem entries, sorted
 * by time whenever observers are notified. parseExt first builds maps by id for user statuses,
 * teachers, courses, course orders and lesson schedules. parseEnt and parseSchedule then wrap each
 * entry and attach the course, teacher or order found in those maps. Entries from the entity
 * object are appended straight to the item list, and each regular item becomes a kSchedule entry.
 */
package cn.obvalia.talk.schedule;

import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.LessonInfo;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.classroom.rtc.LessonSchedule;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.net.UserStatus;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleListRequest extends JsonCache<ScheduleItem> {
    private String url;
    /**
     * These maps are never cleared here, so they grow across pages, and a repeated id replaces the
     * earlier value.
     */
    private HashMap<Long, Course> curriculums = new HashMap<Long, Course>();
    private HashMap<Long, TeacherInfo> teachers = new HashMap<Long, TeacherInfo>();
    private HashMap<Long, ClassOrder> sells = new HashMap<Long, ClassOrder>();
    private HashMap<Long, UserStatus> statuses = new HashMap<Long, UserStatus>();
    private HashMap<Long, LessonSchedule> distLessInfos = new HashMap<Long, LessonSchedule>();
    private int limit = 0;

    @Override
    protected ScheduleItem parseItem(JSONObject jsonObject) {
        return parseSchedule(jsonObject);
    }

    public ScheduleListRequest(String url) {
        this.url = url;
    }

    @Override
    public void notifyObservers() {
        // Sorts by ScheduleItem.compareTo, ascending by time, so entries appended from different
        // sections end up interleaved in time order.
        Collections.sort(items);
        super.notifyObservers();
    }

    public void addLoadListener(ScheduleItem item) {
        // Removes the item by equality and then notifies, which also re-sorts the list.
        items.remove(item);
        notifyObservers();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws JSONException {
        super.putOffset(jsonObject);
        try {
            // When BaseApplication.isServicerApp() is true, the HTTP client's user id is sent as
            // owner.
            if (BaseApplication.isServicerApp()) {
                jsonObject.put("owner", ServiceLocator.getHttpClient().getUserId());
            }

            // Only a positive limit is sent; 0 or a negative value leaves the key out.
            if (limit > 0) {
                jsonObject.put("limit", limit);
            }

        } catch (JSONException exception) {
            throw rethrow(exception);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        // Statuses are parsed first so the teacher loop below can attach each teacher's status. A
        // teacher with no status entry gets null.
        JSONArray statusesArray = jsonObject.optJSONArray("status");
        if (null != statusesArray && statusesArray.length() > 0) {
            for (int i = 0; i < statusesArray.length(); ++i) {
                UserStatus uStatus = new UserStatus().fromJson(statusesArray.optJSONObject(i));
                statuses.put(uStatus.getUid(), uStatus);
            }
        }

        JSONArray userArray = jsonObject.optJSONArray("users");
        if (null != userArray && userArray.length() > 0) {
            for (int i = 0; i < userArray.length(); ++i) {
                TeacherInfo teacherInfo = new TeacherInfo(
                        new GroupMember().fromJson(userArray.optJSONObject(i)));
                teacherInfo.setUserStatus(statuses.get(teacherInfo.getId()));
                teachers.put(teacherInfo.getId(), teacherInfo);
                // Each teacher is also stored in the shared record store.
                ServiceLocator.getRecordStore().updateMember(teacherInfo);
            }
        }

        // Courses must be loaded before sells, because each order looks up its course by course
        // id.
        JSONArray curriculumArray = jsonObject.optJSONArray("curriculums");
        if (null != curriculumArray) {
            for (int i = 0; i < curriculumArray.length(); ++i) {
                Course course = new Course().parse(curriculumArray.optJSONObject(i));
                curriculums.put(course.getCourseId(), course);
            }
        }

        JSONArray sellArray = jsonObject.optJSONArray("sells");
        if (null != sellArray && sellArray.length() > 0) {
            for (int i = 0; i < sellArray.length(); ++i) {
                ClassOrder classOrder = new ClassOrder().fromJson(sellArray.optJSONObject(i));
                classOrder.setCourse(curriculums.get(classOrder.getCourseId()));
                // Orders are keyed by course id, so two sells for one course leave only the last.
                sells.put(classOrder.getCourseId(), classOrder);
            }
        }

        // Courses without a sell entry get a default order
        for (Course curriculum : curriculums.values()) {
            if (sells.get(curriculum.getCourseId()) == null) {
                ClassOrder order = new ClassOrder(curriculum.getCourseId(), curriculum.getCourseType());
                order.setCourse(curriculum);
                sells.put(curriculum.getCourseId(), order);
            }
        }

        // Indexed by lesson id for parseSchedule only. parseEnt reads its own "distlessinfos"
        // array to create items.
        JSONArray distLessArray = jsonObject.optJSONArray("distlessinfos");
        if (null != distLessArray && distLessArray.length() > 0) {
            for (int i = 0; i < distLessArray.length(); ++i) {
                LessonSchedule lessonSchedule = new LessonSchedule()
                        .parse(distLessArray.optJSONObject(i));
                distLessInfos.put(lessonSchedule.getLessonId(), lessonSchedule);
            }
        }
    }

    @Override
    protected void parseEnt(JSONObject jsonObject) {
        // A null entity object adds no entries.
        if (null == jsonObject) {
            return;
        }

        JSONArray lessInfosArray = jsonObject.optJSONArray("lessinfos");
        if (null != lessInfosArray && lessInfosArray.length() > 0) {
            for (int i = 0; i < lessInfosArray.length(); ++i) {
                LessonRoom lessonRoomInfo;
                try {
                    // An entry that LessonRoom fails to parse is skipped and the loop goes on; a
                    // null result is skipped as well.
                    lessonRoomInfo = LessonRoom
                            .parseInfo(lessInfosArray.optJSONObject(i));
                } catch (JSONException e) {
                    continue;
                }
                if (null != lessonRoomInfo) {
                    // The course is looked up by kid and the teacher by uid, and ids missing from
                    // the maps attach null. Sorting uses getBeginTs.
                    lessonRoomInfo.setCurriculum(curriculums.get(lessonRoomInfo.getKid()));
                    lessonRoomInfo.putUser(teachers.get(lessonRoomInfo.getUid()));
                    items.add(new ScheduleItem(ScheduleItem.ScheduleType.kCourseClass,
                            lessonRoomInfo.getBeginTs(), lessonRoomInfo));
                }
            }
        }

        JSONArray roomInfosArray = jsonObject.optJSONArray("castinfos");
        if (null != roomInfosArray && roomInfosArray.length() > 0) {
            for (int i = 0; i < roomInfosArray.length(); ++i) {
                RoomInfo roomInfo = new RoomInfo().parse(roomInfosArray.optJSONObject(i));
                if (null != roomInfo) {
                    // Live casts take their teacher by uid and are sorted by getBeginTime.
                    roomInfo.setTeacher(teachers.get(roomInfo.getUid()));
                    items.add(new ScheduleItem(ScheduleItem.ScheduleType.kLiveCast,
                            roomInfo.getBeginTime(), roomInfo));
                }
            }
        }

        JSONArray distLessArray = jsonObject.optJSONArray("distlessinfos");
        if (null != distLessArray && distLessArray.length() > 0) {
            for (int i = 0; i < distLessArray.length(); ++i) {
                LessonSchedule lessonSchedule = new LessonSchedule().parse(distLessArray.optJSONObject(i));
                if (lessonSchedule != null) {
                    // Official classes take their course by kid and teacher by teaId, and are
                    // timed by getStamp.
                    lessonSchedule.setCurriculum(curriculums.get(lessonSchedule.getKid()));
                    lessonSchedule.setTeacher(teachers.get(lessonSchedule.getTeaId()));
                    items.add(new ScheduleItem(ScheduleItem.ScheduleType.kOfficialClass,
                            lessonSchedule.getStamp(), lessonSchedule));
                }
            }
        }


        JSONArray classInfosArray =
                jsonObject.optJSONArray("classroominfos");

        if (null != classInfosArray && classInfosArray.length() > 0) {
            for (int i = 0; i < classInfosArray.length(); ++i) {
                JSONObject classInfo = classInfosArray.optJSONObject(i);
                LessonInfo lessonInfo =
                        new LessonInfo().parseFromJson(classInfo);
                if (lessonInfo != null) {
                    // Single classes attach course and teacher the same way, and null parse
                    // results are skipped.
                    lessonInfo.setCourse(curriculums.get(lessonInfo.getKid()));
                    lessonInfo.setTeacher(teachers.get(lessonInfo.getTeaId()));
                    items.add(new ScheduleItem(ScheduleItem.ScheduleType.kSingleClass,
                            lessonInfo.getStamp(), lessonInfo));
                }
            }
        }
    }

    /**
     * Every regular item becomes a kSchedule entry timed by the lesson's stamp. In the servicer
     * app the user comes from the teacher map by occupy id, and otherwise by uid. The order found
     * by the lesson's kid becomes its course, and the lesson schedule found by lesson id is passed
     * to setTeacher. Any id missing from its map sets null.
     */
    protected ScheduleItem parseSchedule(JSONObject jsonObject) {
        Lesson lesson = new Lesson().parse(jsonObject);

        if (BaseApplication.isServicerApp()) {
            lesson.setUser(teachers.get(lesson.getOccupy()));
        } else {
            lesson.setUser(teachers.get((lesson.getUid())));
        }
        lesson.setCourse(sells.get(lesson.getKid()));

        lesson.setTeacher(distLessInfos.get(lesson.getLessonId()));
        return new ScheduleItem(ScheduleItem.ScheduleType.kSchedule,
                lesson.getStamp(), lesson);
    }

    @Override
    protected String getKey() {
        return url;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
