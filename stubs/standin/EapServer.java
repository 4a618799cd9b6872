// Stand-in for the EAP server, which can't be had here: a small HTTP server on 127.0.0.1 serving
// the endpoints the app calls. Task endpoint: POST /v1/task/fetch answers the log tasks queued on
// it (by a test or the host program), each once, as the JSON list the task fetch parses.
package standin;

import com.oplus.cloudconfig.config.polling.EapTaskFetchService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EapServer {
    private final HttpServer server;
    private final List<String> queuedTasks = new ArrayList<>();

    public EapServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(EapTaskFetchService.TASK_PATH, this::fetchTasks);
        server.start();
    }

    /** The base URL, with no trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues one task, a JSON object of the task fields. */
    public synchronized void queueTask(String taskJson) {
        queuedTasks.add(taskJson);
    }

    public void stop() {
        server.stop(0);
    }

    private void fetchTasks(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = "[" + String.join(",", queuedTasks) + "]";
            queuedTasks.clear();
        }
        reply(exchange, 200, body);
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
