/*
 * Stand-in server, not product code: the outside servers the player talks to (the playback API
 * that the catalog fetches videos and playlists from, and the others below) cannot be had here, so
 * tests and examples run this small HTTP server on the loopback address instead. It is plain Java
 * (com.sun.net.httpserver) with a registry of handlers keyed by method and path pattern, so each
 * stand-in endpoint (PlaybackApi, MediaFiles, LicenseServer, ConcurrencyApi, AdServer) registers
 * itself with route(..). Every request is logged for the tests to read.
 */
package com.brightcove.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer implements AutoCloseable {

    /** Answers one request of a registered route. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** A received request: path parameters come from the route's {name} placeholders. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> pathParameters;
        public final Map<String, String> queryParameters;
        /** Header names ignore case. */
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> pathParameters,
                Map<String, String> queryParameters, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.pathParameters = pathParameters;
            this.queryParameters = queryParameters;
            this.headers = headers;
            this.body = body;
        }
    }

    public static final class Response {
        public final int code;
        public final String contentType;
        public final byte[] body;

        public Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int code, String json) {
            return new Response(code, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String pathPattern, Handler handler) {
            this.method = method;
            this.handler = handler;
            // "/accounts/{account}/videos/{id}" matches one path segment per placeholder.
            Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(pathPattern);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (matcher.find()) {
                regex.append(Pattern.quote(pathPattern.substring(last, matcher.start()))).append("([^/]+)");
                names.add(matcher.group(1));
                last = matcher.end();
            }
            regex.append(Pattern.quote(pathPattern.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    /** Binds 127.0.0.1 on the given port, or on a free one when port is 0. */
    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
    }

    /** Registers a handler; the first route whose method and whole path match answers. */
    public synchronized StubServer route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, pathPattern, handler));
        return this;
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT" followed by the given path prefix. */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            byte[] body = exchange.getRequestBody().readAllBytes();
            Route matched = null;
            Map<String, String> pathParameters = new LinkedHashMap<>();
            for (Route route : routesCopy()) {
                Matcher matcher = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    for (int i = 0; i < route.names.size(); i++) {
                        pathParameters.put(route.names.get(i), matcher.group(i + 1));
                    }
                    matched = route;
                    break;
                }
            }
            Request request = new Request(exchange.getRequestMethod(), path, pathParameters,
                    parseQuery(exchange.getRequestURI().getRawQuery()), headers, body);
            requests.add(request);
            Response response = matched != null ? matched.handler.handle(request)
                    : Response.json(404, "[{\"error_code\":\"NOT_FOUND\",\"message\":\"No route\"}]");
            if (response.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
            }
            exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
    }

    private synchronized List<Route> routesCopy() {
        return new ArrayList<>(routes);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Runs the catalog stand-in by hand: StubServer PORT ACCOUNT_FILE.json... (PORT 0 = any). */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]));
        PlaybackApi playbackApi = new PlaybackApi().register(server);
        for (int i = 1; i < args.length; i++) {
            playbackApi.addAccount(new File(args[i]));
        }
        server.start();
        System.out.println(server.url("") + " serves " + (args.length - 1) + " account file(s)");
    }
}
