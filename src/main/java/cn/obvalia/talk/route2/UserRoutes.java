/*
 * Registers the user profile deep link with the shared Router and chooses between a tutor profile
 * and a customer profile from the user type.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.profile.CustomerProfileActivity;
import cn.obvalia.talk.ui.profile.ServicerProfileActivity;

public class UserRoutes implements Callback {

    private void registerRoutes() {

        Router.getInstance().addRoute("/user/:type/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                boolean result = true;

                // type defaults to 1 when absent, junior defaults to false, and channel defaults
                // to the unknown module type.
                int type = paramMap.getInt("type", 1);
                long id = paramMap.getLong("id");
                boolean isJunior = paramMap.getBoolean("junior", false);
                int moduleType = paramMap.getInt("channel", HomeModuleType.kUnKnown.getValue());

                // An id or type of 0 is rejected. Otherwise a GroupMember built from both decides
                // through isTutor which profile opens, and only the tutor profile receives the
                // channel and the junior flag.
                if (id == 0 || type == 0) {
                    result = false;
                } else {
                    GroupMember member = new GroupMember(id, type);
                    if (member.isTutor()) {
                        ServicerProfileActivity.start(activity, member,
                                HomeModuleType.fromValue(moduleType), isJunior);
                    } else {
                        CustomerProfileActivity.start(activity, member);
                    }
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
