// Stand-in statistics server (stubs/stats-server): answers the app's statistics server
// (http://stats.example/base/...) and news feed (http://feed.example/nsapp/index.jhtml) on
// 127.0.0.1:80, with answers computed from the files in stubs/stats-server/data. Plain JDK only.
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StatsServer {
    /** Prefix of the statistics endpoints' paths. */
    public static final String BASE = "/base/service/statistical/";
    public static final String LOGIN = "/base/padLoginServlet";
    public static final String FEED = "/nsapp/index.jhtml";

    /** Path to endpoint. Every path but LOGIN and FEED needs a known sessionId. */
    static final Map<String, Handler> routes = new HashMap<String, Handler>();
    /** sessionId to loginName, filled by the login endpoint. */
    static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    static {
        CoreEndpoints.register(routes);
        SchoolSpaceEndpoints.register(routes);
        TeachingEndpoints.register(routes);
    }

    private StatsServer() {
    }

    /** Starts the server and keeps running. */
    public static void main(String[] args) {
        try {
            start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("stats server on http://127.0.0.1:80/");
    }

    /**
     * Starts the server once per JVM (guarded by a System property, as test class loaders may
     * each load this class), on daemon threads; a port already taken means it already runs.
     */
    public static synchronized void startOnce() {
        if (System.getProperty("statsserver.started") != null) return;
        System.setProperty("statsserver.started", "true");
        final IOException[] failure = new IOException[1];
        // The server's dispatcher thread inherits daemon from the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    start();
                } catch (BindException e) {
                    // already running
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new UncheckedIOException(failure[0]);
    }

    private static void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", StatsServer::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request r = new Request(exchange.getRequestURI().getRawQuery(), body);
            Handler handler = routes.get(path);
            int status = 200;
            Json answer;
            if (handler == null) {
                status = 404;
                answer = Json.obj().put("result", "404");
            } else if (!path.equals(LOGIN) && !path.equals(FEED) && !sessions.containsKey(r.param("sessionId"))) {
                answer = Json.obj().put("result", "-1");
            } else {
                try {
                    answer = handler.handle(r);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    answer = Json.obj().put("result", "500");
                }
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }
}
