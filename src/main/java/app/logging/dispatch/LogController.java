/*
 * Single owner of the current LogFileQueue and of the EventDispatcher it is built with, so events
 * from the queue reach the listeners added here. Callers open, then start; closeLogger stops and
 * clears the queue so another path can be opened.
 */
package app.logging.dispatch;

import app.logging2.Logs;

public class LogController {
    private static final String TAG = Logs.getTagFor("");
    private final EventDispatcher dispatcher;
    LogFileQueue logger;

    private LogController() {
        this.dispatcher = new EventDispatcher();
    }

    public static LogController getInstance() {
        return InstanceHolder.getInstance();
    }

    public boolean isDifferentPath(String path) {
        // A null queue counts as different, and case is ignored, so "Log/A.log" and "log/a.log"
        // match.
        return this.logger == null || !this.logger.getFilePath().equalsIgnoreCase(path);
    }

    public void removeListener(LogListener listener) {
        this.dispatcher.removeListener(listener);
    }

    public void openLogger(String logPath) {
        // An existing queue is kept and logPath is ignored.
        if (this.logger == null) {
            this.logger = new LogFileQueue(logPath, this.dispatcher);
        }
    }

    public void startLogger() {
        if (this.logger == null) {
            return;
        }
        this.logger.start();
    }

    public void addListener(LogListener logListener) {
        // Null listeners are dropped.
        if (logListener == null) {
            return;
        }
        dispatcher.addListener(logListener);
    }

    public void closeLogger() {
        if (logger == null) {
            return;
        }
        logger.stop();
        logger = null;
    }

    private static class InstanceHolder {
        private static final LogController INSTANCE = new LogController();

        static LogController getInstance() {
            return INSTANCE;
        }
    }
}
