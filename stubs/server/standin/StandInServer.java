/*
 * Stand-in for every server the app calls, on 127.0.0.1 in this process. A request for
 * https://<host>/<path> is routed here as /<host>/<path> (see Routing). Paths ending in ".json"
 * are the realtime database's REST face on one shared JsonTree (the app's database host and the
 * promo-code host alike); POST /actions is the sites' {"action","args"} face (Actions); audio
 * and pictures are the media face (Media); anything else answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StandInServer {

    private static final JsonTree TREE = new JsonTree();
    // The sites' own records (checkouts, memberships, sessions): never served over REST.
    private static final JsonTree RECORDS = new JsonTree();
    private static final String DATA_FILE = "stubs/server/standin-data.json";
    private static JSONObject data = new JSONObject();
    private static HttpServer server;

    private StandInServer() {}

    /** Starts the server once and routes the app's https hosts to it; returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            reset();
        }
        int port = server.getAddress().getPort();
        Routing.install(port);
        return port;
    }

    /** Stops answering; calls made meanwhile fail as they would with the server down. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static JsonTree tree() {
        return TREE;
    }

    public static JsonTree records() {
        return RECORDS;
    }

    /**
     * The operator's content, loaded from DATA_FILE by reset(): what no one in the app writes
     * (showcase, pinned topics, polls, catalogues). Its "tree" part seeds the database.
     */
    public static JSONObject data() {
        return data;
    }

    /** Forgets every stored thing and loads the operator's content afresh. */
    public static synchronized void reset() throws IOException {
        try {
            data = new JSONObject(new String(
                    Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            TREE.clear();
            TREE.put("/", data.optJSONObject("tree"));
            RECORDS.clear();
            Media.clear();
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String path = slash < 0 ? "/" : raw.substring(slash);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase();
            byte[] body = readAll(ex.getRequestBody());
            if (path.endsWith(".json")) {
                send(ex, 200, "application/json", database(method, path, body));
            } else if (path.equals("/actions") && "POST".equals(method)) {
                send(ex, 200, "application/json", Actions.handle(new String(body, StandardCharsets.UTF_8)));
            } else if (!Media.serve(ex, host, path)) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] database(String method, String path, byte[] body) throws Exception {
        StringBuilder p = new StringBuilder();
        for (String seg : path.substring(0, path.length() - ".json".length()).split("/")) {
            if (!seg.isEmpty()) p.append('/').append(URLDecoder.decode(seg, "UTF-8"));
        }
        String node = p.toString();
        String text = new String(body, StandardCharsets.UTF_8);
        Object echo;
        switch (method) {
            case "GET":
                echo = TREE.get(node);
                break;
            case "PUT":
                echo = parse(text);
                TREE.put(node, echo);
                break;
            case "PATCH":
                echo = new JSONObject(text);
                TREE.patch(node, (JSONObject) echo);
                break;
            case "POST":
                echo = new JSONObject().put("name", TREE.post(node, parse(text)));
                break;
            case "DELETE":
                TREE.put(node, null);
                echo = null;
                break;
            default:
                throw new IOException("Unsupported method " + method);
        }
        String out = echo == null ? "null"
                : echo instanceof String ? JSONObject.quote((String) echo) : echo.toString();
        return out.getBytes(StandardCharsets.UTF_8);
    }

    private static Object parse(String text) throws Exception {
        return new JSONTokener(text).nextValue();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }
}
