/*
 * Offers one shared scheduling service over a two-thread scheduled pool. Each schedule method
 * wraps the resulting future in a ScheduledTask. It returns null instead once shutdown has been
 * called or when the executor rejects the request. Shutdown is one-way: the atomic flag is set,
 * the pool is stopped with shutdownNow, and every later scheduling call returns null.
 */
package app.schedule;

import app.crypto.ThreadPools;

import app.logging2.Logs;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskScheduler {

   public static final String TAG = Logs.getTagFor("");

   public static final TaskScheduler INSTANCE = new TaskScheduler();

   public final ScheduledThreadPoolExecutor executor;

   public final AtomicBoolean shutdown;

   public TaskScheduler() {
      this.executor = ThreadPools.createScheduledPool("MahScheduled-Thread", 2);
      // Together with the next policy, this drops pending delayed and periodic tasks on shutdown
      // instead of running them.
      this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	  this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
	  this.shutdown = new AtomicBoolean(false);
   }

   /**
    * @return the shared scheduler
    */
   public static TaskScheduler getInstance() {
      return INSTANCE;
   }

   /**
    * @return whether the scheduler has been shut down
    */
   public final boolean isShutdown() {
      return this.shutdown.get();
   }

   /**
    * Shuts down the executor. This will cause
	* all tasks to be cancelled and executor
	* to shut down.
    */
   public void shutdown() {
      // compareAndSet lets only the first caller stop the pool; later calls do nothing.
      if (this.shutdown.compareAndSet(false, true)) {
         this.executor.shutdownNow();
      }
   }

   /**
    * Runs the task immediately and then every period milliseconds.
    *
    * @return the scheduled task, or null if it could not be scheduled
    */
   public ScheduledTask scheduleRepeating(final Runnable task, final int period) {
      if (isShutdown()) {
         return null;
      }
      // A null task throws rather than returning null, because this check sits outside the try.
      if (task == null) {
         throw new IllegalArgumentException("task can not be null");
      }
      try {
    	 // A zero initial delay runs the task on a pool thread at once. At a fixed rate, a run
    	 // that takes too long delays the next run instead of overlapping it.
    	 final ScheduledFuture<?> future = this.executor.scheduleAtFixedRate(
            task, 0, period, TimeUnit.MILLISECONDS
    	 );
         return new ScheduledTask(future, task);
      } catch (Exception e) {
         // A non-positive period raises IllegalArgumentException, and a pool that is already shut
         // down raises RejectedExecutionException; both end up as null.
         return null;
      }
   }

   /**
    * Runs the task at the delay and period (milliseconds) it supplies.
    *
	* @return the scheduled task, or null if it could not be scheduled
    */
   public ScheduledTask schedulePeriodic(final PeriodicTask task) {
      if (isShutdown()) {
         return null;
      }
      if (task == null) {
         throw new IllegalArgumentException("task can not be null");
      }
      try {
         // Delay and period are read from the task only here, so changing them later does not
         // affect this schedule.
         final ScheduledFuture<?> future = this.executor.scheduleAtFixedRate(
            task, task.getDelay(), task.getPeriod(), TimeUnit.MILLISECONDS
         );
         return new ScheduledTask(future, task);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Runs the task once after delay milliseconds.
    *
    * @return the scheduled task, or null if it could not be scheduled
    */
   public ScheduledTask scheduleDelayed(final Runnable task, final long delay) {
      if (isShutdown()) {
         return null;
      }
      if (task == null) {
         throw new IllegalArgumentException("task can not be null");
      }
      try {
         // Runs the task once, and the returned future is done after that single run.
         final ScheduledFuture<?> future = this.executor.schedule(
            task, delay, TimeUnit.MILLISECONDS
         );
         return new ScheduledTask(future, task);
      } catch (Exception e) {
         return null;
      }
   }
}
