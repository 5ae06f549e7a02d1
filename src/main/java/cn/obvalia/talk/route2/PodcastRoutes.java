/*
 * Registers the podcast detail deep link with the shared Router when execute runs.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.podcast.PodcastDetailActivity;

public class PodcastRoutes implements Callback {

    private void registerRoutes() {

        Router.getInstance().addRoute("/podcast/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                boolean result;

                long id = paramMap.getLong("id");

                // An id of 0 returns false and leaves the link unhandled; otherwise the podcast
                // screen opens for that id.
                if (id == 0) {
                    result = false;
                } else {
                    PodcastDetailActivity.startById(activity, id);
                    result = true;
                }

                return result;
            }
        });
    }

    /**
     * Registration happens only through this Callback entry point.
     */
    @Override
    public void execute() {
        registerRoutes();
    }
}
