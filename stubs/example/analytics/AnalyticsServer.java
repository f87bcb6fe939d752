/*
 * A small working replacement for the analytics server (hlw.analytics.example and its dev and
 * test hosts), which no registry serves: HTTPS on this machine only (127.0.0.1, port 443). It takes
 * the POST to /dataAPI/kafka/send, reads the JSON (traceId, platform, userId, staffId,
 * eventInfoList), keeps and prints the events of each upload and answers {"code":200}; a body that
 * is not such JSON gets {"code":400}. Its certificate is the JVM's key store
 * (javax.net.ssl.keyStore), which a run's trust store (javax.net.ssl.trustStore) trusts.
 */
package example.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

public class AnalyticsServer {

    /** The port of the upload hosts' https URLs. */
    public static final int PORT = 443;

    private final HttpsServer server;
    private final Consumer<String> printer;
    private final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<>());

    private AnalyticsServer(Consumer<String> printer) throws Exception {
        this.printer = printer;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/dataAPI/kafka/send", this::send);
    }

    /** Starts serving; each upload it takes prints through the printer. */
    public static AnalyticsServer start(Consumer<String> printer) throws Exception {
        AnalyticsServer analytics = new AnalyticsServer(printer);
        analytics.server.start();
        return analytics;
    }

    public void stop() {
        server.stop(0);
    }

    /** Every upload taken, in order. */
    public List<JSONObject> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    private void send(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        String reply;
        try {
            JSONObject upload = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            JSONArray events = upload.getJSONArray("eventInfoList");
            List<String> lines = new ArrayList<>();
            lines.add("analytics-upload traceId=" + upload.getString("traceId") + " platform="
                    + upload.getString("platform") + " userId=" + upload.optString("userId", null)
                    + " staffId=" + upload.optString("staffId", null) + " events=" + events.length());
            for (int i = 0; i < events.length(); i++) {
                lines.add("analytics-event " + events.getJSONObject(i));
            }
            uploads.add(upload);
            for (String line : lines) {
                printer.accept(line);
            }
            reply = "{\"code\":200,\"msg\":\"ok\"}";
        } catch (JSONException e) {
            printer.accept("analytics-refused " + e.getMessage());
            reply = "{\"code\":400,\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
