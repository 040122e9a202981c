/*
 * Pairs a scheduler future with the Runnable it runs, so callers can cancel the task or check
 * whether it has finished.
 */
package app.schedule;

import java.util.concurrent.ScheduledFuture;

public class ScheduledTask {

   public final ScheduledFuture<?> future;

   public final Runnable task;

   public ScheduledTask(final ScheduledFuture<?> future, final Runnable task) {
      this.future = future;
      this.task = task;
   }

   /**
    * Cancels the task, interrupting it if running.
    */
   public boolean cancel() {
      // Returns false if the task had already finished or been cancelled.
      return this.future.cancel(true);
   }

   public Runnable getTask() {
      return this.task;
   }

   public boolean isDone() {
      return this.future.isDone();
   }
}
