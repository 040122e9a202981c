/*
 * Creates and starts a HandlerThread named with the MAH_ prefix, then builds a Handler on its
 * looper. Posted work runs on that thread, optionally through the callback, until quit stops the
 * looper.
 */
package app.proxy;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkerThread {
    public static final String THREAD_PREFIX = "MAH_";
    public final Handler handler;
    public final HandlerThread thread;

    public WorkerThread(String name) {
        this(name, null);
    }

    public WorkerThread(String name, Handler.Callback callback) {
        this.thread = new HandlerThread(THREAD_PREFIX + name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), callback);
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public void quit() {
        this.thread.quit();
    }
}
