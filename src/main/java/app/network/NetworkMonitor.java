/*
 * Tracks the network state and tells one StateListener about it. NetworkCallbacks delivers legacy
 * type codes to the listener built in registerListener, and dispatchState turns them into
 * NetworkState values. A "none" state is applied only after a shared DNS probe fails to resolve
 * every host. The synchronized updateState swaps currentState and decides whether to notify. It
 * uses lastType to pass on repeats of the same state when the NetworkStatus query result moves.
 */
package app.network;

import app.logging2.Logs;
import app.schedule.ScheduledTask;
import app.schedule.TaskScheduler;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkMonitor {

    public static final String TAG = Logs.getTagFor("");

    public final Context context;
    public StateListener stateListener;

    public final AtomicReference<NetworkState> currentState;

    /**
     * Holds the last NetworkStatus.query result, not a NetworkState type code. It is seeded in
     * registerListener and then updated only on the repeat-state path.
     */
    public final AtomicInteger lastType = new AtomicInteger();

    public NetworkCallbacks.TypeListener networkListener;

    public interface StateListener {
        void onStateChanged(NetworkState state, boolean isChange);
    }

    /**
     * One instance is shared by all monitors through the static probe field, so a dispatch on any
     * monitor cancels another monitor's pending probe.
     */
    public static class NetworkProbe {
        public ScheduledTask pendingTask;

        public void runProbe(ProbeCallback callback) {
            // Reports true only when none of the hosts can be resolved, confirming there is no network
            Runnable runnable = () -> {
                // The chain stops at the first host that resolves. In that case the callback is
                // never called, so the pending "none" state is dropped.
                boolean allUnresolvable = true;
                if (!isHostUnresolvable("www.baidu.com")) {
                    allUnresolvable = false;
                } else if (!isHostUnresolvable("www.qq.com")) {
                    allUnresolvable = false;
                } else if (!isHostUnresolvable("www.163.com")) {
                    allUnresolvable = false;
                }
                if (allUnresolvable && callback != null) {
                    callback.onResult(true);
                }
            };
            // If the scheduler returns no task, the probe can't run, so the callback is told true
            // at once and "none" is applied unchecked.
            pendingTask = TaskScheduler.getInstance().scheduleDelayed(runnable, 1L);
            if (pendingTask == null) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }

        public void cancel() {
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
        }

        /**
         * Only UnknownHostException counts as unresolvable; any other Throwable is treated as
         * resolved. The lookup blocks the calling thread.
         */
        public final boolean isHostUnresolvable(String hostname) {
            boolean unresolvable = false;
            try {
                InetAddress.getByName(hostname);
            } catch (UnknownHostException e) {
                unresolvable = true;
            } catch (Throwable e) {
            }
            return unresolvable;
        }

        public interface ProbeCallback {
            void onResult(boolean success);
        }
    }

    public static final NetworkProbe probe = new NetworkProbe();

    public NetworkMonitor(Context context) {
        this.context = context;
        this.stateListener = null;
        // Starts as a valid TYPE_UNKNOWN, so any first state other than a valid unknown is
        // reported as a change.
        this.currentState = new AtomicReference<>(
                new NetworkState(NetworkState.TYPE_UNKNOWN));
        NetworkCallbacks.init(context);
    }

    public static String getTag() {
        return TAG;
    }


    public NetworkState getState() {
        return currentState.get();
    }


    public void unregisterListener() {
        NetworkCallbacks.removeListener(networkListener);
    }

    public void registerListener(StateListener listener) {
         // The callback listener is added before stateListener is set, so events arriving in
         // between update currentState without notifying anyone.
         networkListener = legacyType -> {
             NetworkState state = NetworkState.fromLegacyType(legacyType);
             dispatchState(state);
         };
        NetworkCallbacks.addListener(networkListener);
        NetworkCallbacks.register();
        NetworkState s = getState();
        lastType.set(com.mah.sdk.NetworkStatus.query(context, s.isWifi()));
        stateListener = listener;
    }

    public final synchronized void updateState(NetworkState targetState) {
        NetworkState old = currentState.get();
        // For example, 4G followed by WIFI stores WIFI and reports isChange true, while WIFI
        // followed by WIFI falls through to the status check.
        if (!targetState.isSameAs(old)) {
            currentState.set(targetState);
            StateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChanged(targetState, true);
            }
        } else {
            int lastStatus = lastType.get();
            int status = com.mah.sdk.NetworkStatus.query(context, targetState.isWifi());
            // A repeat of the same state is still passed on (with isChange false) when the queried
            // status differs from the last one, or is neither STATUS_WIFI nor STATUS_MOBILE.
            if (lastStatus == status && (lastStatus == com.mah.sdk.NetworkStatus.STATUS_WIFI
                    || lastStatus == com.mah.sdk.NetworkStatus.STATUS_MOBILE)) {
                // For example, two WIFI events that both query STATUS_WIFI stop here silently.
                return;
            }
            lastType.set(status);
            StateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChanged(targetState, false);
            }
        }
    }


    public final void dispatchState(NetworkState targetState) {
        // Every dispatch cancels the pending probe task first, so a later non-none state
        // supersedes an earlier "none" still being probed.
        if (targetState.getType() == NetworkState.TYPE_NONE) {
            probe.cancel();
            probe.runProbe(success -> {
                if (success) {
                    updateState(targetState);
                }
            });
        } else {
            probe.cancel();
            updateState(targetState);
        }
    }
}
