/*
 * Keeps keyed values alive for a fixed number of scheduler ticks and reports them through a
 * listener. put schedules an ExpiryTask on the shared TaskScheduler, and every tick calls refresh.
 * refresh reports onUpdate until the tick count reaches the entry's timeout, then evicts the
 * entry, cancels its task and reports onEvict. remove and evict cancel an entry without notifying
 * the listener.
 */
package app.schedule;

import app.logging2.Logs;

import java.util.HashMap;
import java.util.Map;

public class ExpiringCache<T> {

   public static final String TAG = Logs.getTagFor("");

   public Listener<T> listener;

   public final Map<String, Entry<T>> entries;

   public ExpiringCache() {
      this.entries = new HashMap<>();
   }

   public void remove(final String key) {
      evict(key);
   }

   public void setListener(final Listener<T> listener) {
      this.listener = listener;
   }

   /**
    * Adds an entry that is reported every refresh milliseconds
    * until expiry ticks have passed.
    */
   public void put(
      final String key,
      final T data,
      final int expiry,
      final int refresh
   ) {
      // A key that is already present is left alone: its data, timeout and schedule are kept, and
      // the new values are dropped.
      if (!this.entries.containsKey(key)) {
         final ExpiryTask task = new ExpiryTask(key, refresh);
         final ScheduledTask scheduled = TaskScheduler.getInstance().schedulePeriodic(task);
         // Scheduling fails when the scheduler is shut down or rejects the period, for example a
         // refresh of 0. In that case the key is reported as evicted and nothing is stored.
         if (scheduled == null) {
            if (this.listener != null) {
               this.listener.onEvict(key);
            }
            return;
         }
         this.entries.put(key, new Entry<>(data, scheduled, expiry));
      }
   }

   public final void refresh(final String key, final int iteration) {
      final Entry<T> entry = this.entries.get(key);
      if (entry != null) {
         // The timeout counts ticks, not milliseconds. With expiry 3 and refresh 1000, the ticks
         // at 1s and 2s report updates and the tick at 3s evicts.
         if (iteration < entry.timeout) {
            if (this.listener != null) {
               this.listener.onUpdate(entry.value, key);
            }
         } else {
            evict(key);
            if (this.listener != null) {
               this.listener.onEvict(key);
            }
         }
      }
   }

   public final void evict(final String key) {
      final Entry<?> entry = this.entries.remove(key);
      if (entry != null) {
         entry.task.cancel();
      }
   }

   public static class Entry<T> {

      public final ScheduledTask task;

      public final T value;

      public final int timeout;

      public Entry(final T value, final ScheduledTask task, final int timeout) {
         this.task = task;
         this.value = value;
         this.timeout = timeout;
      }
   }

   public class ExpiryTask extends PeriodicTask {

      public final String key;

      public final int period;

      /**
       * Counts up from 1 at the first tick and is passed to refresh on every run.
       */
      public int iteration;

      public ExpiryTask(final String key, final int period) {
         this.key = key;
         this.period = period;
         this.iteration = 0;
      }

      @Override
      public long getDelay() {
         return this.period;
      }

      @Override
      public long getPeriod() {
         return this.period;
      }

      @Override
      public void onTick() {
         refresh(this.key, ++this.iteration);
      }
   }

   public interface Listener<T> {

      void onUpdate(final T data, final String key);

      void onEvict(final String key);
   }
}
