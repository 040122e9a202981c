/*
 * Provides one shared cached pool for fire-and-forget tasks and a factory for named scheduled
 * pools, all on daemon threads so they never keep the JVM alive.
 */
package app.crypto;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static final ExecutorService SHARED = Executors.newCachedThreadPool(daemonFactory("MahPool-Thread"));

    public static ScheduledThreadPoolExecutor createScheduledPool(String name, int corePoolSize) {
        return new ScheduledThreadPoolExecutor(corePoolSize, daemonFactory(name));
    }

    public static void execute(Runnable task) {
        SHARED.execute(task);
    }

    /**
     * Daemon threads named name-1, name-2, ...
     */
    public static ThreadFactory daemonFactory(final String name) {
        // Each factory gets its own counter, so two pools with the same name both start at name-1.
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
