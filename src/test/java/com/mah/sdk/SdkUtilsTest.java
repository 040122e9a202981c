/*
 * Checks SdkUtils' address rules and the AddressType code mapping, then drives
 * SdkUtils.openConnection against a throwaway loopback ServerSocket that plays the proxy. In the
 * first proxy test a server thread records the request line, reads the body by its Content-Length
 * and echoes it in a 200 reply. The test then checks both the echoed bytes and that the request
 * reached the proxy in absolute-URI form. In the second test the proxy socket never accepts, so
 * only the client's read timeout can end the exchange.
 */
package com.mah.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.network.HttpConnection;
import app.sdk.AddressType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SdkUtilsTest {

    @Test
    public void addressRules() {
        assertTrue(SdkUtils.isValidAddress(new MahProxyAddress("127.0.0.1", 8080)));
        // A null address must give false, not an exception, and so must an empty host. Ports 0 and
        // 65536 both lie outside the TCP port range and are refused.
        assertFalse(SdkUtils.isValidAddress(null));
        assertFalse(SdkUtils.isValidAddress(new MahProxyAddress("", 8080)));
        assertFalse(SdkUtils.isValidAddress(new MahProxyAddress("127.0.0.1", 0)));
        assertFalse(SdkUtils.isValidAddress(new MahProxyAddress("127.0.0.1", 65536)));
        // A round trip through code for every constant also proves that no two constants share a
        // code, since fromCode could return only one of them.
        for (AddressType type : AddressType.values()) {
            assertEquals(type, AddressType.fromCode(type.code));
        }
        // A code that matches no constant is rejected with an exception rather than a null result;
        // 42 must match none.
        assertThrows(IllegalArgumentException.class, () -> AddressType.fromCode(42));
    }

    @Test(timeout = 10000)
    public void openConnectionGoesThroughProxy() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the fake proxy
        // local to the test.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Carries the request line from the server thread to the test thread, which reads it
            // only after join.
            AtomicReference<String> requestLine = new AtomicReference<>();
            Thread server = new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    requestLine.set(in.readLine());
                    int length = 0;
                    // Header lines are read up to the blank line that ends them; only
                    // Content-Length is kept, its value taken after the 15-character name.
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    char[] body = new char[length];
                    // read may return fewer chars than asked, so n advances by each count until
                    // the whole body is in.
                    for (int n = 0; n < length; n += in.read(body, n, length - n)) {
                    }
                    OutputStream out = s.getOutputStream();
                    // Echoes the body with the same length and Connection: close, so the client
                    // reads exactly the bytes it sent.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n" + new String(body)).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            server.start();
            MahProxyAddress address = new MahProxyAddress("127.0.0.1", proxy.getLocalPort());
            // dispatch.test is never contacted: the proxy answers the request itself.
            HttpConnection connection = SdkUtils.openConnection("http://dispatch.test/d", address);
            // Bounds the client's wait, so a proxy that hangs fails the test instead of blocking
            // it until the JUnit timeout.
            connection.setReadTimeout(5000);
            connection.write("ping".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, connection.getResponseCode());
            assertArrayEquals("ping".getBytes(StandardCharsets.UTF_8), connection.readBytes());
            connection.disconnect();
            server.join(5000);
            // The absolute URI in the request line is the form an HTTP proxy receives, so this
            // shows the request went to the proxy address. POST is expected because a body was
            // written.
            assertEquals("POST http://dispatch.test/d HTTP/1.1", requestLine.get());
        }
    }

    @Test(timeout = 10000)
    public void silentProxyIsRetryable() throws Exception {
        // Nothing calls accept, yet the system completes the connection into the backlog, so the
        // client connects and writes but never gets a reply.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpConnection connection = SdkUtils.openConnection("http://dispatch.test/d",
                    new MahProxyAddress("127.0.0.1", proxy.getLocalPort()));
            // A 300 ms read timeout makes the silent proxy fail fast; the test expects that
            // timeout to surface as RetryableException.
            connection.setReadTimeout(300);
            try {
                connection.write(new byte[] {1});
                connection.getResponseCode();
                // Reached only if getResponseCode returned; an exception of any other type also
                // fails the test.
                throw new AssertionError("expected RetryableException");
            } catch (HttpConnection.RetryableException expected) {
            } finally {
                connection.disconnect();
            }
        }
    }
}
