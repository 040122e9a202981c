/*
 * Carries one text line plus the file path and offset given at construction; all fields are final.
 */
package app.logging.dispatch;

public class LogEvent {
    public final String line;
    final String filePath;
    final long offset;

    public LogEvent(String line, String filePath, long offset) {
        this.line = line;
        this.filePath = filePath;
        this.offset = offset;
    }
}
