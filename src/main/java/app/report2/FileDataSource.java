/*
 * Reads a log file as a report body, either whole or as a gzip of its tail bounded by maxBytes and
 * skip.
 */
package app.report2;

import app.crypto.FileUtils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * 文件日志数据
 *
 */
public class FileDataSource implements DataSource {
    public final File file;
    public final long maxBytes;
    public final long skip;


    public FileDataSource(File file){
        // A maxBytes of -1 with a skip of 0 marks a whole-file read, as checked by isWholeFile.
        this(file, -1, 0);
    }

    public FileDataSource(File file, long maxBytes, long skip){
        this.file = file;
        this.maxBytes = maxBytes;
        this.skip = skip;
    }

    @Override
    public byte[] read(String encoding) {
        // Only gzip is served; any other encoding, a null file or a missing file returns null,
        // which buildReport treats as nothing to report.
        if(!TextUtils.equals(encoding, ENCODING_GZIP)){
            return null;
        }
        if(file == null) {
            return null;
        }
        if (!file.exists()){
            return null;
        }
        byte[] data = null;
        if(isWholeFile()) {
            try {
                // An IOException leaves data null.
                data = FileUtils.readFileBytes(file);
            } catch (IOException e) {
            }
        } else{
            // Any other combination, e.g. maxBytes 4096 with skip 0, goes to
            // FileUtils.readTailGzip.
            data = FileUtils.readTailGzip(file, maxBytes, skip);
        }
        return data;
    }

    public final boolean isWholeFile(){
        return maxBytes == -1 && skip == 0;
    }
}
