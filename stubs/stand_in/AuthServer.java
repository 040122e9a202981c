// Stand-in for the SDK's licence (auth) server, which cannot be had: a loopback HTTP server that
// ALWAYS refuses. Every request is answered with APPLICATION_NOT_REGISTERED in auth.InitResult's reply
// format; no key, setting or date makes it accept. It records the request bodies it received.
package stand_in;

import auth.InitResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AuthServer {
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    /** Starts on the given port (0 picks a free one). */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized int getPort() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    /** A URL of this server for the SDK's auth URL setting. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/auth";
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The request bodies received, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(body);
        }
        byte[] out = ("{\"code\":" + InitResult.Status.APPLICATION_NOT_REGISTERED.code
                + ",\"msg\":\"application not registered\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
