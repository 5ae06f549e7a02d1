/*
 * Registers topic list and topic detail deep links with the shared Router, starting the screens
 * through their Kotlin Companion objects.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.topic.TopicDetailActivity;
import cn.obvalia.talk.ui.topic.TopicListActivity;

public class TopicRoutes implements Callback {

    private void registerRoutes() {

        // The list link takes no parameters and always reports handled.
        Router.getInstance().addRoute("/topic/list", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                TopicListActivity.Companion.start(activity);
                return true;
            }
        });

        Router.getInstance().addRoute("/topic/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {

                long id = paramMap.getLong("id");

                boolean handled;

                // An id of 0 returns false; any other id opens that topic's detail screen.
                if (id == 0) {
                    handled = false;
                } else {
                    TopicDetailActivity.Companion.start(activity, id);
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Registration runs only when this Callback entry point is invoked.
     */
    @Override
    public void execute() {
        registerRoutes();
    }
}
