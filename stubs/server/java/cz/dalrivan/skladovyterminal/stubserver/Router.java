package cz.dalrivan.skladovyterminal.stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Routes are registered as "METHOD name/{A}/{B}", the paths of REST_SkladTerm_API. A route
 * matches the tail of the request path, so any base path prefix works; when several routes
 * match, the longest wins.
 */
public class Router {

    public interface Handler {
        /** Returns the object sent as JSON, or throws StubError. */
        Object handle(Request request) throws Exception;
    }

    /** A handler answered without the API's Authorization (a picture fetched by the image loader). */
    public interface OpenHandler extends Handler {
    }

    private static class Route {
        String method;
        String[] segments;
        Handler handler;
    }

    private final List<Route> routes = new ArrayList<>();

    public void add(String spec, Handler handler) {
        int space = spec.indexOf(' ');
        Route route = new Route();
        route.method = spec.substring(0, space);
        route.segments = spec.substring(space + 1).split("/", -1);
        route.handler = handler;
        routes.add(route);
    }

    /** Finds the handler for the raw path and puts the decoded path params into params. */
    public Handler find(String method, String rawPath, Map<String, String> params) {
        // -1 keeps a trailing empty segment: "listDocQueue/21/" gives Search = "".
        String[] raw = rawPath.split("/", -1);
        String[] path = new String[raw.length];
        try {
            // A '+' in a path is itself, not a space.
            for (int i = 0; i < raw.length; i++)
                path[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }

        Route best = null;
        for (Route route : routes) {
            int start = path.length - route.segments.length;
            if (!route.method.equals(method) || start < 1 || (best != null && best.segments.length >= route.segments.length))
                continue;
            boolean ok = true;
            for (int i = 0; i < route.segments.length && ok; i++)
                ok = route.segments[i].startsWith("{") || route.segments[i].equals(path[start + i]);
            if (ok)
                best = route;
        }
        if (best == null)
            return null;
        int start = path.length - best.segments.length;
        for (int i = 0; i < best.segments.length; i++) {
            String segment = best.segments[i];
            if (segment.startsWith("{"))
                params.put(segment.substring(1, segment.length() - 1), path[start + i]);
        }
        return best.handler;
    }
}
