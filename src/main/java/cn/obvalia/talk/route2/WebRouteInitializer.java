/*
 * Adds the "/web" route to the shared Router when execute is called. The route's handler turns a
 * percent-encoded "url" parameter into a WebViewActivity launch.
 */
package cn.obvalia.talk.route2;

import android.app.Activity;

import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebRouteInitializer implements Callback {

    /**
     * 注册路由
     */
    private void registerWebRoute() {
        Router.getInstance().addRoute("/web", new Router.Handler2() {
            @Override
            public boolean handle(Activity context, ParamMap paramMap) {
                // A missing or empty "url" returns false, which tells the Router that this handler
                // did not take the route.
                String url = paramMap.getString("url");
                if (url == null || url.length() == 0) {
                    return false;
                }
                try {
                    // Undoes percent-encoding, for example "a%2Fb" becomes "a/b"; UTF-8 is a
                    // charset every Java platform must support, so the wrapped exception cannot
                    // arise in practice.
                    url = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                if (url == null || url.length() == 0) {
                    return false;
                } else {
                    WebViewActivity.open(context, url);
                    return true;
                }
            }
        });
    }

    /**
     * Registration happens only through this Callback entry point, so the route exists only after
     * something calls execute.
     */
    @Override
    public void execute() {
        registerWebRoute();
    }

}
