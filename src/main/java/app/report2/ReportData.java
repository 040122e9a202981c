/*
 * Holds everything needed to send one report: channel, encoding, form field key, url, body, MIME
 * type, headers and priority type. It is Serializable so LogCache can store it on disk, and the
 * fixed serialVersionUID lets cached files be read back after compatible class changes.
 */
package app.report2;

import java.io.Serializable;
import java.util.Map;

public class ReportData implements Serializable {
    private static final long serialVersionUID = 4636121047422495320L;

    public final String channel;
    public final String encoding;
    public final String fileNameKey;
    public final String mimeType;
    public final String url;
    public final byte[] body;
    public final Map<String,String> headers;
    public final int type;

    public ReportData(String channel, String encoding, String fileNameKey, String url,
                      byte[] body, String mimeType, Map<String,String> headers, int type){
        this.channel = channel;
        this.encoding = encoding;
        this.fileNameKey = fileNameKey;
        this.mimeType = mimeType;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.type = type;
    }
}
