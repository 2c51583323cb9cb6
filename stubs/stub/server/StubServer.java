/*
 * Stand-in for the app's REST server, which cannot be had here: a small working server on
 * loopback ports (one per city host, one state), built on the JDK's HttpServer. It keeps its
 * state in memory, seeded from seed.json beside this file, and answers in the JSON shapes the
 * app's DTOs read. Each area of the app registers its endpoints in its own Routes class; tests
 * and the start runner start it in-process on the ports the shipped settings' hosts name.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One request as the handlers see it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Matcher match;
        public final Map<String, List<String>> query;
        public final Map<String, String> form;
        public final String body;
        public final String authorization;
        /** The signed-in user for a valid Bearer token, else null. */
        public final JsonObject user;

        Call(String method, String path, Matcher match, Map<String, List<String>> query, String body, String authorization, JsonObject user) {
            this.method = method;
            this.path = path;
            this.match = match;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
            this.user = user;
            this.form = parseForm(body);
        }

        public String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public JsonObject json() {
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** What a handler answers: a status and a body (JSON unless a type is given). */
    public static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply json(Object value) {
            return status(200, value);
        }

        public static Reply status(int status, Object value) {
            String text = value == null ? "" : value instanceof JsonElement ? value.toString() : GSON.toJson(value);
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Reply error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("error", message);
            error.addProperty("message", message);
            return status(status, error);
        }

        public static Reply bytes(byte[] body, String type) {
            return new Reply(200, body, type);
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean needsUser;
        final Handler handler;

        Route(String method, Pattern pattern, boolean needsUser, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.needsUser = needsUser;
            this.handler = handler;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final StubState state;
    private final List<Route> routes = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public StubServer() {
        state = StubState.load();
        CoreRoutes.register(this);
        AuthRoutes.register(this);
        SyncRoutes.register(this);
        MapRoutes.register(this);
        CardsRoutes.register(this);
        ProfileRoutes.register(this);
        TrainRoutes.register(this);
        FareRoutes.register(this);
        MainRoutes.register(this);
        DashRoutes.register(this);
        TileRoutes.register(this);
    }

    /** Registers a handler for METHOD and a path regex (without the leading slash). */
    public void on(String method, String pathRegex, boolean needsUser, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), needsUser, handler));
    }

    /** Starts on the given loopback ports (one per city host; getUrl names the first); 0 takes a free one. */
    public StubServer start(int... ports) throws IOException {
        try {
            for (int port : ports) {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.createContext("/", this::dispatch);
                server.start();
                servers.add(server);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    public String getUrl() {
        return "http://localhost:" + servers.get(0).getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("//+", "/");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = state.userForToken(authorization);
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            if (route.needsUser && user == null) {
                return state.unauthorized(authorization);
            }
            Call call = new Call(method, path, matcher, parseQuery(exchange.getRequestURI().getRawQuery()), body, authorization, user);
            synchronized (state) {
                return route.handler.handle(call);
            }
        }
        return Reply.error(pathKnown ? 405 : 404, "No route for " + method + " /" + path);
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null || body.isEmpty() || body.trim().startsWith("{") || body.trim().startsWith("[")) {
            return form;
        }
        for (Map.Entry<String, List<String>> e : parseQuery(body).entrySet()) {
            form.put(e.getKey(), e.getValue().get(0));
        }
        return form;
    }

    static JsonObject readJson(InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
