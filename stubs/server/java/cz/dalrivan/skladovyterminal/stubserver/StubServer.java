/*
 * Stub server: a small stand-in for the warehouse REST server that the app talks to through
 * RESTConnection.REST_SkladTerm_API. It serves the API's routes from an in-memory warehouse
 * (Warehouse) loaded at start from stubs/server/seed.json, checks the Authorization header against
 * the seed's API user and password, and prints one line per request.
 *
 * Start from the repository root, with the test class path (the app classes, Gson):
 *   java -cp <test class path> cz.dalrivan.skladovyterminal.stubserver.StubServer 8080
 * then point the app at http://127.0.0.1:8080/SKLAD/SkladTerm/ (any base path works).
 * From a test: StubServer s = StubServer.start(0); ... s.getBaseUrl() ... s.stop();
 * The seed file can be changed with -Dstubserver.seed=path.
 *
 * Route groups: each group class registers its routes in register(Router, Warehouse); add new
 * groups to GROUPS below.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.dalrivan.skladovyterminal.models.Models;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** Every route group; each registers its routes in the router. */
    static final List<RouteGroup> GROUPS = Arrays.<RouteGroup>asList(
            new BaseRoutes()
            , new StockRoutes()
            , new CustomerRoutes()
            , new WithoutDocRoutes()
            , new LookupRoutes(), new QueueRoutes()
            , new IvarRoutes()
            , new DobrovskyRoutes()
    );

    /** Same settings as RESTConnection's Gson. */
    public static final Gson GSON = new GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm").create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Warehouse warehouse;
    private final Router router = new Router();

    private StubServer(int port, Warehouse warehouse) throws IOException {
        this.warehouse = warehouse;
        for (RouteGroup group : GROUPS)
            group.register(router, warehouse);
        // The server binds to the loopback address only, so it is reachable only from this
        // machine. With port 0 the system picks a free port, and getPort reads it back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server with a fresh warehouse from the seed file; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Warehouse.load(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/SKLAD/SkladTerm/";
    }

    public Warehouse getWarehouse() {
        return warehouse;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** An answer sent as is (a picture), not as JSON. */
    public static class Binary {
        public final String contentType;
        public final byte[] bytes;

        public Binary(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public static Models.PlainResponse plain(String message) {
        Models.PlainResponse response = new Models.PlainResponse();
        response.message = message;
        return response;
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic "))
            return false;
        try {
            // Basic authentication takes the standard Base64 alphabet only (as curl -u sends it).
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(warehouse.apiUser + ":" + warehouse.apiPassword);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        String text;
        byte[] binary = null;
        try {
            String body = readBody(exchange.getRequestBody());
            Map<String, String> params = new HashMap<>();
            Router.Handler handler = router.find(method, path, params);
            // Authorization is checked before the missing-route test. A null handler is not an
            // OpenHandler, so an unknown route without valid credentials gets 401, not 404.
            if (!(handler instanceof Router.OpenHandler) && !authorized(exchange.getRequestHeaders().getFirst("Authorization")))
                throw new StubError(401, "Authorization: Error");
            if (handler == null)
                throw StubError.notFound("Neznámý požadavek: " + method + " " + path);
            Request request = new Request(method, path, params, body, exchange.getRequestHeaders());
            Object result;
            // One request at a time changes the warehouse.
            synchronized (warehouse) {
                result = handler.handle(request);
            }
            if (result instanceof Binary) {
                binary = ((Binary) result).bytes;
                contentType = ((Binary) result).contentType;
            }
            text = binary != null ? "" : GSON.toJson(result);
        } catch (StubError e) {
            status = e.status;
            contentType = "text/plain; charset=UTF-8";
            text = e.getMessage();
        } catch (Throwable e) {
            e.printStackTrace();
            status = 500;
            contentType = "text/plain; charset=UTF-8";
            text = e.toString();
        }
        byte[] out = binary != null ? binary : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Requested-Client-Version", warehouse.requestedClientVersion);
        // An empty answer is sent with length -1, which HttpExchange reads as "no body". A length
        // of 0 would mean a chunked body of unknown size.
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
        System.out.println(method + " " + path + " " + status);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("Stub server: " + server.getBaseUrl());
    }
}
