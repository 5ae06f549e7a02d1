/*
 * Registers program and album deep links with the shared Router: two fixed list pages and two
 * detail pages keyed by a long id. The detail handlers report false for an id of 0 and true after
 * starting the screen. The list handlers always report true.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.album.AlbumDetailActivity;
import cn.obvalia.talk.ui.album.AlbumListActivity;
import cn.obvalia.talk.ui.album.ProgramDetailActivity;
import cn.obvalia.talk.ui.album.ProgramListActivity;

public class ProgramRoutes implements Callback {

    private void registerRoutes() {

        // Opens the full program list and takes no parameters.
        Router.getInstance().addRoute("/program/all", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                ProgramListActivity.start(activity);
                return true;
            }
        });

        // Opens the full album list and takes no parameters.
        Router.getInstance().addRoute("/program/album/all", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                AlbumListActivity.start(activity);
                return true;
            }
        });

        // A nonzero id such as 15 opens the detail screen for program 15.
        Router.getInstance().addRoute("/program/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {

                boolean result;

                long id = paramMap.getLong("id");

                if (id == 0) {
                    result = false;
                } else {
                    ProgramDetailActivity.startWithProgramId(activity, id);
                    result = true;
                }

                return result;
            }
        });

        // Follows the same id rule as the program route but opens the album detail screen.
        Router.getInstance().addRoute("/program/album/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {

                boolean result;

                long id = paramMap.getLong("id");

                if (id == 0) {
                    result = false;
                } else {
                    AlbumDetailActivity.startWithAlbumId(activity, id);
                    result = true;
                }

                return result;
            }
        });
    }

    /**
     * Performs all four registrations at once.
     */
    @Override
    public void execute() {
        registerRoutes();
    }
}
