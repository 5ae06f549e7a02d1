/*
 * Registers the note detail deep link with the shared Router when execute runs.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.note.NoteDetailActivity;

public class NoteRoutes implements Callback {

    private void registerRoutes() {

        Router.getInstance().addRoute("/note/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                long id = paramMap.getLong("id");

                boolean handled;

                // A note id of 0 returns false and marks the link unhandled; any other id opens
                // that note's detail screen.
                if (id == 0) {
                    handled = false;
                } else {
                    NoteDetailActivity.start(activity, id);
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * execute is the Callback entry point that performs the registration.
     */
    @Override
    public void execute() {
        registerRoutes();
    }
}
