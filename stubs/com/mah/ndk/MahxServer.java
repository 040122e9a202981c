// Stand-in for the SDK's native proxy engine (libmahjni), which cannot be had: a loopback HTTP proxy
// (absolute-URI requests and CONNECT tunnels) on three ports it picks (http, handshake, source),
// resolving target hosts through the resolver the SDK core hands it (system DNS otherwise), and
// appending one tab-separated line per request to <log directory>/access.log:
// time method host port status bytes millis error.
package com.mah.ndk;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class MahxServer {
    public static final String LOOPBACK = "127.0.0.1";
    public static final int TIMEOUT_MS = 60000;

    public interface Resolver {
        String[] resolve(String host);
    }

    private static volatile Resolver resolver;
    private static volatile String logDirectory;
    private static ServerSocket http;
    private static ServerSocket handshake;
    private static ServerSocket source;

    /** Address list for the dispatch host when nothing is cached: the stand-ins run on loopback. */
    public static String OooO0Oo() {
        return LOOPBACK;
    }

    /** Key the SDK's preference store encrypts with. */
    public static String getPreferenceKey() {
        return "mahx-stand-in-preference-key";
    }

    /** Opens the three listening ports; 0 when running, -1 when a port cannot be opened. */
    public static synchronized int start() {
        if (http != null) return 0;
        try {
            http = listen();
            handshake = listen();
            source = listen();
            return 0;
        } catch (IOException e) {
            stop();
            return -1;
        }
    }

    public static synchronized void stop() {
        for (ServerSocket s : new ServerSocket[] {http, handshake, source}) {
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
        }
        http = handshake = source = null;
    }

    public static synchronized int getHttpPort() {
        return http == null ? 0 : http.getLocalPort();
    }

    public static synchronized int getHandshakePort() {
        return handshake == null ? 0 : handshake.getLocalPort();
    }

    public static synchronized int getSourcePort() {
        return source == null ? 0 : source.getLocalPort();
    }

    public static void setLogDirectory(String dir) {
        logDirectory = dir;
    }

    public static void setResolver(Resolver r) {
        resolver = r;
    }

    private static ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client));
                } catch (IOException ignored) {
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "mahx-proxy");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket client) {
        long begin = System.currentTimeMillis();
        String method = "", host = "";
        int port = 0, status = 0;
        long[] bytes = {0};
        String error = "";
        Socket upstream = null;
        try {
            client.setSoTimeout(TIMEOUT_MS);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] head = readHead(in).split("\r\n");
            String[] line = head[0].split(" ");
            if (line.length < 3) return;
            method = line[0];
            boolean tunnel = method.equalsIgnoreCase("CONNECT");
            URI uri = URI.create(tunnel ? "//" + line[1] : line[1]);
            host = uri.getHost();
            port = uri.getPort() > 0 ? uri.getPort() : 80;
            try {
                upstream = connect(host, port);
            } catch (IOException e) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                throw e;
            }
            InputStream upIn = upstream.getInputStream();
            OutputStream upOut = upstream.getOutputStream();
            if (tunnel) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                status = 200;
            } else {
                StringBuilder request = new StringBuilder(method).append(' ')
                        .append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                        .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        .append(' ').append(line[2]).append("\r\n");
                for (int i = 1; i < head.length; i++) {
                    String name = head[i].split(":", 2)[0].trim().toLowerCase();
                    if (!name.startsWith("proxy-") && !name.equals("connection")) {
                        request.append(head[i]).append("\r\n");
                    }
                }
                request.append("Connection: close\r\n\r\n");
                upOut.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                upOut.flush();
            }
            Socket up = upstream;
            // Client to upstream (request body or tunnel) on its own thread; upstream to client here.
            Thread pump = new Thread(() -> {
                try {
                    relay(in, upOut, null);
                    up.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "mahx-proxy");
            pump.setDaemon(true);
            pump.start();
            if (!tunnel) {
                String[] response = readHead(upIn).split("\r\n");
                String[] statusLine = response[0].split(" ");
                status = statusLine.length > 1 ? Integer.parseInt(statusLine[1]) : 0;
                StringBuilder reply = new StringBuilder(response[0]).append("\r\n");
                for (int i = 1; i < response.length; i++) {
                    if (!response[i].toLowerCase().startsWith("connection:")) {
                        reply.append(response[i]).append("\r\n");
                    }
                }
                byte[] replyHead = reply.append("Connection: close\r\n\r\n").toString()
                        .getBytes(StandardCharsets.ISO_8859_1);
                out.write(replyHead);
                bytes[0] += replyHead.length;
            }
            relay(upIn, out, bytes);
        } catch (Exception e) {
            String message = e.getMessage() == null ? "" : ": " + e.getMessage();
            error = (e.getClass().getSimpleName() + message).replaceAll("[\t\r\n]", " ");
        } finally {
            close(upstream);
            close(client);
            if (!method.isEmpty()) {
                log(begin + "\t" + method + "\t" + host + "\t" + port + "\t" + status + "\t" + bytes[0] + "\t"
                        + (System.currentTimeMillis() - begin) + "\t" + error);
            }
        }
    }

    /** Connects to the first address the resolver gives (system DNS when it gives none). */
    private static Socket connect(String host, int port) throws IOException {
        Resolver r = resolver;
        // An IP literal needs no resolving.
        boolean literal = host.matches("[0-9.]+") || host.contains(":");
        String[] names = r == null || literal ? null : r.resolve(host);
        if (names == null || names.length == 0) names = new String[] {host};
        IOException last = null;
        for (String name : names) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(InetAddress.getByName(name), port), 10000);
                socket.setSoTimeout(TIMEOUT_MS);
                return socket;
            } catch (IOException e) {
                close(socket);
                last = e;
            }
        }
        throw last;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, last = 0;
        while (last != 0x0d0a0d0a) {
            if ((c = in.read()) == -1) throw new IOException("connection closed before the header ended");
            head.write(c);
            last = last << 8 | c;
        }
        return head.toString(StandardCharsets.ISO_8859_1.name()).trim();
    }

    private static void relay(InputStream in, OutputStream out, long[] count) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            out.flush();
            if (count != null) count[0] += n;
        }
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    private static synchronized void log(String line) {
        String dir = logDirectory;
        if (dir == null || dir.isEmpty()) return;
        try (FileWriter writer = new FileWriter(dir + "/access.log", true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {
        }
    }
}
