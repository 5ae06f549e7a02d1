/*
 * Exercises Router's path matching, where routes are patterns with :name placeholders. open()
 * passes the captured segments plus the link's query values to the first matching handler. It
 * returns false when no route matches or the handler throws.
 */
package cn.obvalia.talk.route;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.obvalia.talk.model.ParamMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouterTest {
    /**
     * The params received by the handler that was called most recently.
     */
    private ParamMap seen;

    /**
     * Builds a handler that stores its params in seen and returns the given result.
     */
    private Router.Handler2 recording(final boolean result) {
        return new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap params) {
                seen = params;
                return result;
            }
        };
    }

    @Test
    public void linkOpensFirstMatchingRouteWithPathAndQueryParams() {
        Router router = new Router();
        router.addRoute("/picturebook/product/:product_id", recording(true));
        // This route also matches the same link, but it names its placeholder other; seen holding
        // product_id 42 shows the first route handled the link and this one was not reached.
        router.addRoute("/picturebook/product/:other", recording(false));

        ParamMap extra = new ParamMap();
        // The activity is null, and the scheme and host are not part of the route; screen=2 is
        // read back with getInt and view=detail with getString.
        assertTrue(router.open(null, "palfish://app/picturebook/product/42?screen=2&view=detail", extra));
        assertEquals(42L, seen.getLong("product_id"));
        assertEquals(2, seen.getInt("screen"));
        assertEquals("detail", seen.getString("view"));
    }

    @Test
    public void unmatchedOrFailingRoutesAreNotHandled() {
        Router router = new Router();
        router.addRoute("/note/:id", recording(true));
        router.addRoute("/boom/:id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap params) {
                throw new IllegalStateException("handler failed");
            }
        });

        // Segment counts and fixed parts must match exactly.
        assertFalse(router.open(null, "palfish://app/note"));
        assertFalse(router.open(null, "palfish://app/note/1/2"));
        assertFalse(router.open(null, "palfish://app/Note/1"));
        // A handler that throws leaves the link unhandled.
        assertFalse(router.open(null, "palfish://app/boom/1"));
    }
}
