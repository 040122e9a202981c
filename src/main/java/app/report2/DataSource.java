/*
 * Supplies report bytes for a requested encoding; null means no data.
 */
package app.report2;

import app.logging2.Logs;

/**
 * 数据源
 *
 */

public interface DataSource {
    String ENCODING_GZIP = "gzip";
    String TAG = Logs.getTagFor("");
    byte[] read(String encoding);
}
