/*
 * Registers course deep-link patterns with the shared Router when execute runs. Each handler opens
 * a course screen from the parameters the Router passes in. A handler returns false to mark the
 * link as unhandled, here when a required id is 0, and returns true after starting an activity.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.course.CategoryDetailActivity;
import cn.obvalia.talk.ui.course.LessonGroupDetailActivity;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;

public class CourseRoutes implements Callback {

    private void registerRoutes() {

        // Category links need a nonzero integer id.
        Router.getInstance().addRoute("/course/cate/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                boolean result;
                int id = paramMap.getInt("id");
                if (id == 0) {
                    result = false;
                } else {
                    CategoryDetailActivity.start(activity, id);
                    result = true;
                }

                return result;
            }
        });

        // Group links always report handled and pass the type string through without checking it.
        Router.getInstance().addRoute("/course/group/:type", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                String type = paramMap.getString("type");
                LessonGroupDetailActivity.start(activity, type);
                return true;
            }
        });

        // Optional channel and refer default to the unknown module type and 0. With id 42, type 1
        // and no extras, it opens course 42 typed by CourseType.fromValue(1), with module type
        // kUnKnown and refer 0.
        Router.getInstance().addRoute("/course/:type/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                int type = paramMap.getInt("type");
                long id = paramMap.getLong("id");
                int moduleType = paramMap.getInt("channel", HomeModuleType.kUnKnown.getValue());
                long refer = paramMap.getLong("refer", 0);

                boolean result;

                if (id == 0) {
                    result = false;
                } else {
                    // The detail state carries the entry channel and the referrer into the detail
                    // screen.
                    CourseDetailState detailState = new CourseDetailState();
                    detailState.courseType = HomeModuleType.fromValue(moduleType);
                    detailState.refer = refer;
                    CourseDetailActivity.start(activity, new Course(id, CourseType.fromValue(type)), detailState);
                    result = true;
                }

                return result;
            }
        });
    }

    @Override
    public void execute() {
        registerRoutes();
    }
}
