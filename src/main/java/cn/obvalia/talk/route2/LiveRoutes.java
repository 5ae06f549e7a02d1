/*
 * Registers live-broadcast deep links with the shared Router: a home screen, a category screen and
 * a room detail screen.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.directbroadcasting.DirectBroadcastingDetailActivity;
import cn.obvalia.talk.ui.directbroadcasting.PalFishDirectBroadcastingActivity;
import cn.obvalia.talk.ui.directbroadcasting.PalFishDirectBroadcastingJuniorActivity;

public class LiveRoutes implements Callback {

    private void registerRoutes() {

        // The home link takes no parameters and always reports handled.
        Router.getInstance().addRoute("/live/home", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                PalFishDirectBroadcastingActivity.start(activity);
                return true;
            }
        });

        // The category id is passed on without checking, so even 0 reports handled.
        Router.getInstance().addRoute("/live/category/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                int id = paramMap.getInt("id");
                PalFishDirectBroadcastingJuniorActivity.start(activity, id);
                return true;
            }
        });

        // Room links need a nonzero id and forward an optional refer that defaults to 0. With id 7
        // and refer 3 it opens room 7 passing 3; without refer it passes 0.
        Router.getInstance().addRoute("/live/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                long id = paramMap.getLong("id");
                long refer = paramMap.getLong("refer", 0);
                boolean result;
                // An id of 0 returns false, so the link counts as unhandled.
                if (id == 0) {
                    result = false;
                } else {
                    DirectBroadcastingDetailActivity
                            .startByRoomId(activity, id, refer);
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
