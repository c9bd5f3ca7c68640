package cz.dalrivan.skladovyterminal.stubserver;

import com.sun.net.httpserver.Headers;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One request as a handler sees it: path params, JSON body and the app's headers.
 */
public class Request {
    public final String method;
    public final String path;
    public final Map<String, String> params;
    public final String body;
    public final Headers headers;

    Request(String method, String path, Map<String, String> params, String body, Headers headers) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.body = body;
        this.headers = headers;
    }

    /** A path param by its name in the route, URL-decoded; "" for an empty segment. */
    public String param(String name) {
        String value = params.get(name);
        if (value == null)
            throw new IllegalArgumentException("Route has no param " + name);
        return value;
    }

    public int intParam(String name) {
        try {
            return Integer.parseInt(param(name));
        } catch (NumberFormatException e) {
            throw StubError.bad("Neplatné číslo: " + param(name));
        }
    }

    public BigDecimal decimalParam(String name) {
        try {
            return new BigDecimal(param(name));
        } catch (NumberFormatException e) {
            throw StubError.bad("Neplatné číslo: " + param(name));
        }
    }

    /** The JSON body read into one of the Models classes; 400 when it is missing. */
    public <T> T body(Class<T> cls) {
        T value = StubServer.GSON.fromJson(body, cls);
        if (value == null)
            throw StubError.bad("Chybí data požadavku.");
        return value;
    }

    public String header(String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value;
    }

    /** Globals.LoggedUser_ID of the app. */
    public String userId() {
        return header("UserID");
    }

    /** Globals.CurrentModuleCode of the app. */
    public String moduleCode() {
        return header("ModuleCode");
    }

    public String deviceId() {
        return header("DeviceID");
    }
}
