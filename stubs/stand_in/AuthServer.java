// Stand-in for the SDK's licence (auth) server, which cannot be had: a loopback HTTP server that
// ALWAYS refuses. Every request is answered with APPLICATION_NOT_REGISTERED in auth.InitResult's reply
// format; no key, setting or date makes it accept. It records the request bodies it received.
package stand_in;

import auth.InitResult;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AuthServer extends RecordingServer {
    /** A URL of this server for the SDK's auth URL setting. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/auth";
    }

    @Override
    protected void reply(HttpExchange exchange, String body) throws IOException {
        byte[] out = ("{\"code\":" + InitResult.Status.APPLICATION_NOT_REGISTERED.code
                + ",\"msg\":\"application not registered\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
