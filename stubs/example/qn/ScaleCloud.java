/*
 * A small working replacement for the QN scale cloud's device registration (a server no registry
 * serves): HTTP on this machine (loopback, a free port). It takes the POST to /device/register with
 * the JSON {app_id, mac, model_id}, registers the mac (once; a mac registered again is answered the
 * same) and answers {"code":"20000","mac":...}; a body without app_id, a mac of the form
 * AA:BB:CC:DD:EE:FF or a model_id gets {"code":"40000"}. A run points the SDK at it with the setting
 * RequestClient.CLOUD_URL_SETTING (qn.cloud.url) = url().
 */
package example.qn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ScaleCloud {

    private final HttpServer server;
    private final Set<String> macs = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ScaleCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/device/register", this::register);
    }

    /** Starts serving on a free loopback port. */
    public static ScaleCloud start() throws IOException {
        ScaleCloud cloud = new ScaleCloud();
        cloud.server.start();
        return cloud;
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The macs registered so far, in order. */
    public List<String> registered() {
        return new ArrayList<>(macs);
    }

    /** Every registration request body taken, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void register(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        requests.add(body);
        String answer = "{\"code\":\"40000\"}";
        try {
            JSONObject request = new JSONObject(body);
            String mac = request.optString("mac").toUpperCase();
            if (!request.optString("app_id").isEmpty() && !request.optString("model_id").isEmpty()
                    && mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
                macs.add(mac);
                answer = new JSONObject().put("code", "20000").put("mac", mac).toString();
            }
        } catch (JSONException e) {
            // not JSON: answered 40000
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
