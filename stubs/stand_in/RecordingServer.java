// Part of the loopback stand-in servers (licence, IP dispatch): an HTTP server on loopback that
// records each request body and its headers before the stand-in answers it.
package stand_in;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves HTTP on loopback: each request body is read as UTF-8 and stored with its headers under
 * one lock, then handed to the subclass's reply; getPort gives 0 while stopped.
 */
public abstract class RecordingServer {
    private final List<String> requests = new ArrayList<>();
    private final List<Headers> headers = new ArrayList<>();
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

    /** The request headers received, in the order of requests(). */
    public List<Headers> headers() {
        synchronized (requests) {
            return new ArrayList<>(headers);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(body);
            headers.add(exchange.getRequestHeaders());
        }
        reply(exchange, body);
    }

    /** Answers one recorded request and closes the exchange. */
    protected abstract void reply(HttpExchange exchange, String body) throws IOException;
}
