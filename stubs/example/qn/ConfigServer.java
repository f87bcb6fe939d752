/*
 * Stand-in for the QN config server (a licence server): HTTP on this machine (loopback, a free
 * port) that refuses every request with 403 and no config. A run may point the SDK at it with the
 * setting RequestClient.CONFIG_URL_SETTING (qn.config.url) = url().
 */
package example.qn;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ConfigServer {

    private final HttpServer server;

    private ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
    }

    /** Starts refusing on a free loopback port. */
    public static ConfigServer start() throws IOException {
        ConfigServer config = new ConfigServer();
        config.server.start();
        return config;
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
