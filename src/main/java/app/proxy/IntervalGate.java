/*
 * Returns true when at least 300000 ms have passed since the previous call, and every call resets
 * the clock; the first call compares against 0, so it returns true.
 */
package app.proxy;

public class IntervalGate {
    public static final int INTERVAL_MS = 300000;
    public long lastCheckTime = 0;

    public boolean isIntervalElapsed() {
        long currentTime = System.currentTimeMillis();
        long lastCheck = this.lastCheckTime;
        this.lastCheckTime = currentTime;
        return currentTime - lastCheck >= INTERVAL_MS;
    }
}
