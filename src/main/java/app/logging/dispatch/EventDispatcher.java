/*
 * Keeps the listeners that receive log events and sends each event to all of them in order. Every
 * add, remove and dispatch locks the list, so changes wait until a dispatch finishes and never
 * alter the list during iteration.
 */
package app.logging.dispatch;

import app.logging2.Logs;

import java.util.ArrayList;
import java.util.List;

public final class EventDispatcher {
    private static final String TAG = Logs.getTagFor("");
    private final List<LogListener> listeners;

    EventDispatcher() {
        listeners = new ArrayList<>();
    }

    void dispatch(LogEvent event) {
        synchronized (this.listeners) {
            notifyListeners(event);
        }
    }

    private void notifyListeners(LogEvent event) {
        for (LogListener listener : this.listeners) {
            try {
                listener.onEvent(event);
            } catch (Throwable ignored) {
            }
        }
    }

    private void addUnlocked(LogListener listener) {
        this.listeners.add(listener);
    }

    void addListener(LogListener listener) {
        synchronized (this.listeners) {
            addUnlocked(listener);
        }
    }

    private void removeUnlocked(LogListener listener) {
        // Removes only the first match if the same listener was added twice.
        this.listeners.remove(listener);
    }

    void removeListener(LogListener listener) {
        synchronized (this.listeners) {
            removeUnlocked(listener);
        }
    }
}
