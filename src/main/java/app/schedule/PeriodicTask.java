/*
 * Base class for tasks given to TaskScheduler.schedulePeriodic, which reads getDelay and getPeriod
 * once when scheduling and calls onTick on every run.
 */
package app.schedule;

public abstract class PeriodicTask implements Runnable {

   /**
    * Called on every tick
    */
   public abstract void onTick();

   /**
    * @return initial delay in milliseconds
    */
   public abstract long getDelay();

   /**
    * @return period in milliseconds
    */
   public abstract long getPeriod();

   @Override
   public void run() {
      onTick();
   }
}
