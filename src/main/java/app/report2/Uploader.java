/*
 * Performs the HTTP POST for one cached report. It opens a connection to the client's upload URL
 * through the proxy handshake address from the client's proxy provider, adds the headers and
 * writes a multipart body built by hand. The returned status decides what happens to the cache
 * file, and every exception is turned into -1.
 */
package app.report2;

import app.network.HttpConnection;
import app.sdk.AddressType;
import app.sdk.ReportClient;

import android.content.Context;

import com.mah.sdk.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Sends one cached report to the upload URL through the local proxy's handshake address, as
 * multipart/form-data: the headers of the report and its channel as request headers, the gzip body
 * as the part fileNameKey with the file name url.
 */
public class Uploader {
    public static final int TIMEOUT_MS = 15000;
    public final ReportClient client;
    public final Context context;

    public Uploader(ReportClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    /**
     * Returns the HTTP status, or -1 when nothing answered (no connection, timeout, reset), which
     * keeps the cache file for a later attempt.
     */
    public int upload(ReportData data) {
        // A fresh random UUID is used as the multipart boundary for each upload, which makes a
        // clash with the body's bytes unlikely.
        String boundary = UUID.randomUUID().toString();
        HttpConnection connection = null;
        try {
            connection = SdkUtils.openConnection(client.getUploadUrl(),
                    client.getProxyProvider().resolve(AddressType.ADDRESS_TYPE_PROXY_HANDSHAKE));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.addHeader("channel", data.channel);
            for (Map.Entry<String, String> header : data.headers.entrySet()) {
                connection.addHeader(header.getKey(), header.getValue());
            }
            connection.write(buildBody(data, boundary));
            return connection.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                // Disconnect runs on both success and failure, after the status code has been
                // read.
                connection.disconnect();
            }
        }
    }

    public static byte[] buildBody(ReportData data, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For boundary b and key k, the body is "--b\r\nContent-Disposition: form-data; name="k";
        // filename="<url>"\r\nContent-Type: <mime>\r\n\r\n", then the body bytes, then
        // "\r\n--b--\r\n".
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + data.fileNameKey + "\"; filename=\"" + data.url + "\"\r\n"
                + "Content-Type: " + data.mimeType + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(data.body);
        // The trailing "--" after the boundary marks the end of the multipart message.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
