/*
 * Drives one TaskScheduler through a one-shot delay, a periodic task, cancelling both kinds and
 * scheduling after shutdown. Latches with five-second waits keep the test from hanging, and the
 * sleeps give a cancelled task time to show whether it still runs.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskSchedulerTest {

    @Test(timeout = 10000)
    public void delayedPeriodicAndCancel() throws Exception {
        TaskScheduler scheduler = new TaskScheduler();
        long start = System.nanoTime();
        CountDownLatch delayed = new CountDownLatch(1);
        scheduler.scheduleDelayed(delayed::countDown, 100);
        assertTrue(delayed.await(5, TimeUnit.SECONDS));
        // Elapsed time of at least 100 ms shows the task did not run before its delay.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));

        AtomicInteger ticks = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        ScheduledTask periodic = scheduler.schedulePeriodic(new PeriodicTask() {
            @Override public void onTick() { ticks.incrementAndGet(); three.countDown(); }
            @Override public long getDelay() { return 10; }
            @Override public long getPeriod() { return 20; }
        });
        assertTrue(three.await(5, TimeUnit.SECONDS));
        periodic.cancel();
        // The 50 ms wait lets a tick that was already running finish. The next 100 ms, five
        // periods of 20 ms, must then add no ticks.
        Thread.sleep(50);
        int afterCancel = ticks.get();
        Thread.sleep(100);
        assertEquals(afterCancel, ticks.get());

        AtomicInteger ran = new AtomicInteger();
        ScheduledTask later = scheduler.scheduleDelayed(ran::incrementAndGet, 200);
        // Cancelling before the 200 ms delay returns true, and 300 ms later the task has still not
        // run.
        assertTrue(later.cancel());
        Thread.sleep(300);
        assertEquals(0, ran.get());

        scheduler.shutdown();
        // After shutdown the scheduler refuses new work by returning null instead of a
        // ScheduledTask.
        assertNull(scheduler.scheduleDelayed(ran::incrementAndGet, 1));
    }
}
