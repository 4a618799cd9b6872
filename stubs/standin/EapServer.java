// Stand-in for the EAP server, which can't be had here: a small HTTP server on 127.0.0.1 serving
// the endpoints the app calls. Task endpoint: POST /v1/task/fetch answers the log tasks queued on
// it (by a test or the host program), each once, as the JSON list the task fetch parses. Upload
// check (CheckApi.CHECK_PATH) wants every file id of the request with no upload complete recorded;
// upload complete (CheckApi.COMPLETE_PATH) records the report key by file id in `completed`.
package standin;

import app.api.CheckApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oplus.cloudconfig.config.polling.EapTaskFetchService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EapServer {
    private final HttpServer server;
    private final List<String> queuedTasks = new ArrayList<>();
    /** The report key of each completed upload, by file id. */
    public final Map<String, String> completed = new ConcurrentHashMap<>();
    /** Test hooks for the check's error paths: HTTP status, body code, status; no data while noData. */
    public volatile int checkHttpStatus = 200, checkCode = 200, checkStatus = 1;
    public volatile boolean noData;

    public EapServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(EapTaskFetchService.TASK_PATH, this::fetchTasks);
        server.createContext(CheckApi.CHECK_PATH, this::check);
        server.createContext(CheckApi.COMPLETE_PATH, this::complete);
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

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void check(HttpExchange exchange) throws IOException {
        JsonArray wanted = new JsonArray();
        for (JsonElement file : body(exchange).getAsJsonArray("files")) {
            String fileId = file.getAsJsonObject().get("fileId").getAsString();
            if (!completed.containsKey(fileId)) {
                wanted.add(fileId);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", checkStatus);
        data.addProperty("message", "");
        data.add("fileIdList", wanted);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", checkCode);
        reply.addProperty("message", "ok");
        if (!noData) {
            reply.add("data", data);
        }
        reply(exchange, checkHttpStatus, reply.toString());
    }

    private void complete(HttpExchange exchange) throws IOException {
        JsonObject report = body(exchange);
        completed.put(report.get("fileId").getAsString(), report.get("reportKey").getAsString());
        reply(exchange, 200, "{\"code\":200}");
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
