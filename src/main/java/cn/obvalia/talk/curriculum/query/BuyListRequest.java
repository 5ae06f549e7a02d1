/*
 * Loads an owner's purchase history as a list of PurchaseEvent items from the path given by
 * getKey, sending owner, strategy, course type and an optional limit with each request. parseExt
 * gathers each response's side arrays into id-keyed maps, and parsePurchaseEvent joins every order
 * item to its buyer, course, teacher offer, class, service status and the single reserved lesson.
 * parseEnt appends group-buy events from the same response unless skipGroupItems is set. The maps
 * are only added to, never cleared, so ids seen on an earlier page still resolve on later ones.
 * updateBuyLimit edits an order already in the list and notifies observers.
 */
package cn.obvalia.talk.curriculum.query;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.Course.CourseOffer;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.GroupBuyInfo;
import cn.obvalia.talk.course.PurchaseEvent;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.schedule.Lesson;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyListRequest extends JsonCache<PurchaseEvent> {

    private long owner;
    /**
     * Sent as "strategy" on every request; the one-argument constructor uses 0.
     */
    private int strategy;
    /**
     * Sent only when positive, so the default 0 leaves the field out of the request.
     */
    private int limit;
    private boolean skipGroupItems;
    /**
     * Lesson built from the first "reserves" entry of the latest response, or null; every order
     * parsed after that response gets this same object as its schedule.
     */
    private Lesson reserve;
    /**
     * Service status per user id, from the response's "status" array.
     */
    private HashMap<Long, Integer> statuses;
    private HashMap<Long, GroupMember> users;
    private HashMap<Long, Course> curriculums;
    private HashMap<Long, CourseClass> classInfos;
    /**
     * Course offers keyed by the offer's user id, but looked up by a course's teacher id.
     */
    private HashMap<Long, CourseOffer> durations;

    public BuyListRequest(long owner) {
        this(owner, 0);
    }

    public BuyListRequest(long owner, int strategy) {
        this.users = new HashMap<>();
        this.curriculums = new HashMap<>();
        this.statuses = new HashMap<>();
        this.classInfos = new HashMap<>();
        this.durations = new HashMap<>();
        this.owner = owner;
        this.strategy = strategy;
        this.limit = 0;
        this.skipGroupItems = false;
    }

    @Override
    protected PurchaseEvent parseItem(JSONObject jsonItem) {
        return parsePurchaseEvent(jsonItem);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    /**
     * Finds the first kPurchase event whose ClassOrder has the given order id, calls
     * deductLeftMinutes with lessonCount on it, notifies once and stops; with no match nothing
     * changes and observers are not notified.
     */
    public void updateBuyLimit(long orderId, int lessonCount) {
        Iterator<PurchaseEvent> iterator = items.iterator();
        while (iterator.hasNext()) {
            PurchaseEvent event = iterator.next();
            // Group-buy events hold GroupBuyInfo, not ClassOrder, so they must be skipped before
            // the cast below.
            if (event.getType() != PurchaseEvent.PurchaseType.kPurchase) {
                continue;
            }

            if (((ClassOrder)event.getData()).getOrderId() == orderId) {
                ((ClassOrder) event.getData()).deductLeftMinutes(lessonCount);
                notifyObservers();
                break;
            }
        }
    }

    public void setSkipGroupItems(boolean skipGroupItems) {
        this.skipGroupItems = skipGroupItems;
    }

    public void setLimit(int limit) {
        this.limit =limit;
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        // JSON errors from these puts are printed and not rethrown; fields after the failing put
        // are not added.
        try {
            req.put("owner", owner);
            req.put("strategy", strategy);
            req.put("ctype", CourseType.kAll.getValue());

            if (limit > 0) {
                req.put("limit", limit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseExt(JSONObject resp) {
        // Users are parsed first because the curriculum loop below sets each course's teacher from
        // this map; a teacher id not in it gives a null teacher.
        JSONArray userArray = resp.optJSONArray("users");
        if (null != userArray && userArray.length() > 0) {
            for (int i = 0; i < userArray.length(); ++i) {
                Logger.info("user" + userArray.optJSONObject(i));
                GroupMember temp = new GroupMember().fromJson(userArray.optJSONObject(i));
                users.put(temp.getId(), temp);
            }
        }

        JSONArray tempArray = resp.optJSONArray("curriculums");
        if (null != tempArray && tempArray.length() > 0) {
            for (int i = 0; i < tempArray.length(); ++i) {
                Course course = new Course().parseWithStatus(tempArray.optJSONObject(i));
                course.setTeacher(users.get(course.getTeacherId()));
                curriculums.put(course.getCourseId(), course);
            }
        }

        tempArray = resp.optJSONArray("status");
        if (null != tempArray && tempArray.length() > 0) {
            for (int i = 0; i < tempArray.length(); ++i) {
                JSONObject statusObject = tempArray.optJSONObject(i);
                statuses.put(statusObject.optLong("uid"), statusObject.optInt("status"));
            }
        }

        tempArray = resp.optJSONArray("durs");
        if (null != tempArray && tempArray.length() > 0) {
            for (int i = 0; i < tempArray.length(); ++i) {
                Course.CourseOffer courseOffer = new Course.CourseOffer().parse(tempArray.optJSONObject(i));
                durations.put(courseOffer.getUserId(), courseOffer);
            }
        }

        // Only index 0 is used; an absent or empty array clears a reserve left by an earlier
        // response.
        tempArray = resp.optJSONArray("reserves");
        if (null != tempArray && tempArray.length() > 0) {
            reserve = new Lesson().parse(tempArray.optJSONObject(0));
        } else {
            reserve = null;
        }

        tempArray = resp.optJSONArray("classinfos");
        if (null != tempArray && tempArray.length() > 0) {
            for (int i = 0; i < tempArray.length(); ++i) {
                CourseClass courseClass = new CourseClass().fromJson(tempArray.optJSONObject(i));
                // Entries with class id 0 are dropped, so an order with class id 0 gets no class
                // info.
                if (0 != courseClass.getClassId()) {
                    classInfos.put(courseClass.getClassId(), courseClass);
                }
            }
        }
    }

    /**
     * Group-buy events are appended with charge type 0; entries with group id 0 are dropped, and a
     * course id missing from curriculums leaves the course null.
     */
    @Override
    protected void parseEnt(JSONObject resp) {
        if (!skipGroupItems && null != resp) {
            JSONArray groupItems = resp.optJSONArray("groupitems");
            if (null != groupItems && groupItems.length() > 0) {
                for (int i = 0; i < groupItems.length(); ++i) {
                    GroupBuyInfo groupBuyInfo = new GroupBuyInfo().fromJson(groupItems.optJSONObject(i));
                    if (0 != groupBuyInfo.getGroupId()) {
                        groupBuyInfo.setCourse(curriculums.get(groupBuyInfo.getCourseId()));
                        items.add(new PurchaseEvent(PurchaseEvent.PurchaseType.kGroupBuy, 0, groupBuyInfo));
                    }
                }
            }
        }
    }

    // Returns null when the order's course is not part of the response
    protected PurchaseEvent parsePurchaseEvent(JSONObject jsonItem) {
        // The buyer is looked up by the order's user id. The offer is set on the shared Course
        // object, so every order for course 7 taught by user 3 uses curriculums[7] with
        // durations[3] as its offer.
        ClassOrder temp = new ClassOrder().fromJson(jsonItem);
        temp.setUserInfo(users.get(temp.getUserId()));

        PurchaseEvent event = null;

        Course course = curriculums.get(temp.getCourseId());
        if (null != course) {
            course.setOffer(durations.get(course.getTeacherId()));
            temp.setCourse(course);
            temp.setCourseClass(classInfos.get(temp.getClassId()));
            // Without a status entry for the user, the order keeps the service type it had after
            // fromJson.
            if (statuses.containsKey(temp.getUserId())) {
                temp.setServiceType(statuses.get(temp.getUserId()));
            }

            temp.setSchedule(reserve);
            // The event's charge type comes from the order itself.
            event = new PurchaseEvent(PurchaseEvent.PurchaseType.kPurchase, temp.getChargeType(), temp);
        }
        return event;
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/buylist";
    }
}
