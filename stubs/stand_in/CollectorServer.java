// Stand-in for the SDK's report collector, which cannot be had: an HTTPS server on loopback with a
// self-signed certificate for localhost made at run time (keytool). It takes the SDK's multipart
// uploads, un-gzips the file part and records channel (header "channel"), all request headers and
// the content; answers 200. "Down" is simulated by stop() and start() on the same port.
package stand_in;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CollectorServer {
    public static final String PASSWORD = "stand-in";
    private static File keyStore;
    private static File trustStore;

    public static class Upload {
        public final String channel;
        /** Request headers, names compared ignoring case. */
        public final Map<String, String> headers;
        public final String content;

        public Upload(String channel, Map<String, String> headers, String content) {
            this.channel = channel;
            this.headers = headers;
            this.content = content;
        }
    }

    private final List<Upload> uploads = new ArrayList<>();
    private HttpsServer server;
    private int port;

    /** Starts on the given port (0 picks a free one; the same port again after stop()). */
    public synchronized void start(int port) throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        s.createContext("/", this::handle);
        s.start();
        server = s;
        this.port = s.getAddress().getPort();
    }

    /** The port it listens on, or listened on last when stopped. */
    public synchronized int getPort() {
        return port;
    }

    /** An https URL of this server for the SDK's upload URL setting. */
    public String getUrl() {
        return "https://localhost:" + getPort() + "/upload";
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** The uploads on channel once there are count of them, or those there are after timeoutMs. */
    public List<Upload> waitFor(String channel, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (uploads) {
            while (true) {
                List<Upload> found = new ArrayList<>();
                for (Upload u : uploads) {
                    if (channel.equals(u.channel)) found.add(u);
                }
                long left = end - System.currentTimeMillis();
                if (found.size() >= count || left <= 0) return found;
                uploads.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = headers.getOrDefault("Content-Type", "");
        int at = type.indexOf("boundary=");
        byte[] file = at < 0 ? body : filePart(body, type.substring(at + 9).replace("\"", ""));
        if (file.length > 1 && (file[0] & 0xff) == 0x1f && (file[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(file))) {
                file = in.readAllBytes();
            }
        }
        synchronized (uploads) {
            uploads.add(new Upload(headers.get("channel"), headers, new String(file, StandardCharsets.UTF_8)));
            uploads.notifyAll();
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** Content of the multipart part that carries a file name (the empty array when there is none). */
    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).toLowerCase().contains("filename=")) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return new byte[0];
    }

    /** Path of a PKCS12 trust store holding the collector's certificate (made on first use). */
    public static synchronized String trustStorePath() throws Exception {
        makeCertificate();
        return trustStore.getPath();
    }

    /**
     * Makes this JVM trust the collector with verification kept on: sets the javax.net.ssl.trustStore
     * properties (for SSL contexts made later) and HttpsURLConnection's default socket factory (for
     * the SDK's uploads even when the default context is already made).
     */
    public static void installTrust() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static SSLContext serverContext() throws Exception {
        makeCertificate();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static synchronized void makeCertificate() throws Exception {
        if (trustStore != null) return;
        File dir = Files.createTempDirectory("collector-cert").toFile();
        dir.deleteOnExit();
        File keys = new File(dir, "server.p12");
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("localhost", load(keys).getCertificate("localhost"));
        File trustFile = new File(dir, "trust.p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        keyStore = keys;
        trustStore = trustFile;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
