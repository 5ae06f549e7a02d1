/*
 * Maps URL patterns to handlers and opens the first match with parameters taken from the URL.
 * addRoute parses a pattern into scheme, host and path segments. open parses the URL and tries the
 * rules in the order they were added. It collects :name segments and query pairs, merges them over
 * any caller parameters and calls the rule's handler. It returns the handler's result, or false.
 */
package cn.obvalia.talk.route;

import android.app.Activity;
import android.net.Uri;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.model.ParamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Router {
    private static Router instance = new Router();
    /**
     * Checked in the order routes were added; the first rule that matches wins.
     */
    private ArrayList<RouteRule> routes;

    private static class RouteRule {
        private String url;
        private Handler2 handler;
        private String scheme;
        private String host;
        private List<String> pathSegments;

        public RouteRule(String url, Handler2 handler) {
            this.url = url;
            this.handler = handler;
            int index = url.indexOf("://");
            if (index >= 0) {
                this.scheme = url.substring(0, index);
                url = url.substring(index + 3);
            }
            else {
                this.scheme = "";
            }
            String[] splits = url.split("/");
            this.host = splits[0];
            pathSegments = new ArrayList<>();
            int len = splits.length;
            for (int i = 1; i < len; i++) {
                pathSegments.add(splits[i]);
            }
        }

        public RouteTarget matches(Uri url) {
            String scheme = url.getScheme();
            // An empty scheme or host in the pattern acts as a wildcard and accepts any value in
            // the URL.
            if (this.scheme.length() > 0 && !this.scheme.equals(scheme)) {
                return null;
            }
            String host = url.getHost();
            if (this.host.length() > 0 && !this.host.equals(host)) {
                return null;
            }
            List<String> pathSegments = url.getPathSegments();
            int size = this.pathSegments.size();
            if (size != (pathSegments == null ? 0 : pathSegments.size())) {
                return null;
            }
            RouteTarget target = new RouteTarget();
            target.url = this.url;
            target.params = new HashMap<>();
            target.handler = handler;
            for (int i = 0, j = 0; i < size; i++, j++) {
                String rule = this.pathSegments.get(i);
                String subUrl = pathSegments.get(j);
                // A segment starting with ":" captures the URL segment under the name after the
                // colon, for example id=42; any other segment must match exactly.
                if (rule.startsWith(":")) {
                    target.params.put(rule.substring(1), subUrl);
                }
                else if (!rule.equals(subUrl)) {
                    return null;
                }
            }
            String query = url.getEncodedQuery();
            // Values stay percent-encoded because the encoded query is split as is. With no query,
            // splitting "" yields one empty string, so params gain key "" with value "".
            String[] queryStrings = (query == null ? "" : query).split("&");
            int queryStringLen = queryStrings == null ? 0 : queryStrings.length;
            for (int i = 0; i < queryStringLen; i++) {
                String[] keyValuePair = queryStrings[i].split("=");
                // Only the text between the first and second "=" is kept, so "a=b=c" stores a=b
                // and a bare "flag" stores flag="".
                String value = keyValuePair.length > 1 ? keyValuePair[1] : "";
                target.params.put(keyValuePair[0], value);
            }
            return target;
        }
    }

    private static class RouteTarget {
        private String url;
        private Map<String, Object> params;
        private Handler2 handler;
    }


    public static Router getInstance() {
        return instance;
    }

    public Router() {
        routes = new ArrayList<>();
    }

    private RouteTarget match(String url) {
        Uri uri = Uri.parse(url);
        int len = routes.size();
        for (int i = 0; i < len; i++) {
            RouteRule rule = routes.get(i);
            RouteTarget target = rule.matches(uri);
            if (target != null) {
                return target;
            }
        }
        return null;
    }
    public void addRoute(String url, Handler2 handler) {
        RouteRule rule = new RouteRule(url, handler);
        routes.add(rule);
    }

    public static interface Handler2 {
        boolean handle(Activity activity, ParamMap params);
    }

    public boolean open(Activity activity, String url) {
        return open(activity, url, null);
    }

    public boolean open(Activity activity, String url, ParamMap params) {
        boolean ret = false;
        RouteTarget target = match(url);
        if (target != null) {
            Map<String, Object> mergedParams = new HashMap<>();
            if (params != null) {
                mergedParams.putAll(params.getValues());
            }
            if (target.params != null) {
                // Added after the caller's map, so URL parameters overwrite caller parameters with
                // the same key.
                mergedParams.putAll(target.params);
            }
            try {
                ret = target.handler.handle(activity, new ParamMap(mergedParams));
            }
            catch (Exception e) {
                Logger.error("handle route exception:" + url);
            }
        }
        return ret;
    }
}
