// Stand-in replacing the app's backend services, because they can't be had here: a small HTTP
// server on 127.0.0.1 that routes by path alone and computes its answers from the request and
// from its data files (stubs/backend/data, on the test class path under /backend/).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class BackendServer {

    /** Answers one path: returns the body, or null for 404. */
    public interface Route {
        String answer(Request request) throws Exception;
    }

    public static class Request {
        public String path;
        /** Query parameters, URL-decoded. */
        public Map<String, String> query;
        /** The body as UTF-8 text ("" for GET). */
        public String body;
    }

    /** Exact paths, and prefixes written as "/some/path/*". */
    private final Map<String, Route> routes = new HashMap<String, Route>();

    public BackendServer() {
        route("/app/chinatrain/trainStation.txt", new Route() {
            @Override
            public String answer(Request request) throws Exception {
                return new JSONObject(data("stations.json")).toString();
            }
        });
        route("/appTrain/getCountryList", new Route() {
            @Override
            public String answer(Request request) throws Exception {
                return new JSONObject(data("countries.json")).toString();
            }
        });
        route("/appTrain/spical.htm", new Route() {
            @Override
            public String answer(Request request) throws Exception {
                // Each period is sent as JSON text inside the outer object.
                JSONObject special = new JSONObject(data("special.json"));
                JSONObject result = new JSONObject();
                Iterator<String> it = special.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    result.put(key, special.getJSONObject(key).toString());
                }
                return result.toString();
            }
        });
        AccountRoutes.register(this);
        SearchRoutes.register(this);
        BookingRoutes.register(this);
        GuideRoutes.register(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Starts on a free port and returns the base address, e.g. "http://127.0.0.1:40123". */
    public String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Route find(String path) {
        Route route = routes.get(path);
        if (route != null) {
            return route;
        }
        int longest = -1;
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String key = entry.getKey();
            String stem = key.substring(0, key.length() - 1);
            if (key.endsWith("*") && stem.length() > longest && path.startsWith(stem)) {
                route = entry.getValue();
                longest = stem.length();
            }
        }
        return route;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getPath();
        request.query = parseQuery(exchange.getRequestURI().getRawQuery());
        request.body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        int code = 200;
        String answer;
        try {
            Route route = find(request.path);
            answer = route == null ? null : route.answer(request);
            if (answer == null) {
                code = 404;
                answer = "Not found: " + request.path;
            }
        } catch (Exception e) {
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<")
                ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Parses "a=1&b=x%20y" into a map, URL-decoded. */
    public static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null && raw.length() > 0) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    /** The JSON in the BookInfo element of a SOAP 1.2 request body. */
    public static JSONObject bookInfo(Request request) throws Exception {
        Document envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.body.getBytes("UTF-8")));
        return new JSONObject(envelope.getElementsByTagName("BookInfo").item(0).getTextContent());
    }

    /** Reads a data file (stubs/backend/data/name) as UTF-8 text. */
    public static String data(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name);
        if (in == null) {
            throw new IOException("No data file " + name);
        }
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
