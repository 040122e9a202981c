/*
 * Serves an in-memory string as a gzip-compressed report body.
 */
package app.report2;

import app.crypto.FileUtils;

import android.text.TextUtils;

import java.io.IOException;

/**
 * 字符串日志数据
 *
 */
public class StringDataSource implements DataSource {

    public final String content;
    public StringDataSource(String content) {
        this.content = content;
    }

    @Override
    public byte[] read(String encoding) {
        // Any encoding but gzip returns null.
        if(!TextUtils.equals(encoding, ENCODING_GZIP)){
            return null;
        }

        byte[] data = null;
        try {
            // getBytes() uses the platform default charset; an IOException from compression leaves
            // data null.
            data = FileUtils.gzip(content.getBytes());
        } catch (IOException e) {
        }

        return data;
    }
}
