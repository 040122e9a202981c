package app.logging.dispatch;

import app.logging2.Logs;

import java.util.ArrayList;
import java.util.List;

/**
 * Every access to the listener list is synchronized on the list itself.
 */
public final class EventDispatcher {
    private static final String TAG = Logs.getTagFor("");
    private final List<LogListener> listeners;

    EventDispatcher() {
        listeners = new ArrayList<>();
    }

    /**
     * Listeners run with the lock held. A listener must not add or remove listeners from onEvent,
     * since that changes the list mid-iteration.
     */
    void dispatch(LogEvent event) {
        synchronized (this.listeners) {
            notifyListeners(event);
        }
    }

    private void notifyListeners(LogEvent event) {
        for (LogListener listener : this.listeners) {
            // A failing listener is skipped so the rest still get the event.
            try {
                listener.onEvent(event);
            } catch (Throwable ignored) {
            }
        }
    }

    private void addListener(LogListener listener) {
        this.listeners.add(listener);
    }

    void addListener2(LogListener listener) {
        synchronized (this.listeners) {
            addListener(listener);
        }
    }

    /**
     * Removes only the first matching entry.
     */
    private void removeListener(LogListener listener) {
        this.listeners.remove(listener);
    }

    void removeListener2(LogListener listener) {
        synchronized (this.listeners) {
            removeListener(listener);
        }
    }
}
