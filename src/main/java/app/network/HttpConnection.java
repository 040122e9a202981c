/*
 * Wraps an HttpURLConnection opened through the given proxy. Callers set timeouts and headers,
 * optionally write a POST body, read the status and reply body, then disconnect. Headers and
 * timeouts must be set before write or getResponseCode, because those calls establish the
 * connection. Every I/O step passes its IOException through retryable, so timeouts and socket
 * errors arrive as RetryableException and other failures keep their type.
 */
package app.network;

import app.crypto.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * One HTTP request over an HttpURLConnection (through the given proxy): headers, a POST body, the
 * status and the body of the reply. Timeouts and broken connections surface as RetryableException.
 */
public class HttpConnection {

    /**
     * A timeout, refused or reset connection: the same request may succeed when tried again.
     */
    public static class RetryableException extends IOException {
        public RetryableException(IOException cause) {
            super(cause);
        }
    }

    public final HttpURLConnection connection;

    public HttpConnection(String url, Proxy proxy) throws IOException {
        this.connection = (HttpURLConnection) new URL(url).openConnection(proxy);
    }

    public void setConnectTimeout(int millis) {
        connection.setConnectTimeout(millis);
    }

    public void setReadTimeout(int millis) {
        connection.setReadTimeout(millis);
    }

    public void addHeader(String name, String value) {
        connection.addRequestProperty(name, value);
    }

    /**
     * Sends body as the request's POST body.
     */
    public void write(byte[] body) throws IOException {
        OutputStream out = null;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the body unbuffered with a Content-Length of
            // body.length; writing more or fewer bytes than that fails.
            connection.setFixedLengthStreamingMode(body.length);
            out = connection.getOutputStream();
            out.write(body);
            out.flush();
        } catch (IOException e) {
            throw retryable(e);
        } finally {
            // The output stream is closed even when a step fails; closing it does not end the
            // connection, whose reply is read afterwards.
            IoUtils.closeQuietly(out);
        }
    }

    public int getResponseCode() throws IOException {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw retryable(e);
        }
    }

    public byte[] readBytes() throws IOException {
        InputStream in = null;
        try {
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw retryable(e);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public void disconnect() {
        connection.disconnect();
    }

    public static IOException retryable(IOException e) {
        // ConnectException is a SocketException, so refused connections also count as retryable;
        // an UnknownHostException is not one and passes through unchanged.
        if (e instanceof SocketTimeoutException || e instanceof SocketException) {
            return new RetryableException(e);
        }
        return e;
    }
}
