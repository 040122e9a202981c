/*
 * Keeps a process-wide list of named timing events, each holding a name, timestamp and duration.
 * The copy-on-write list lets threads add events while others iterate, and getEvents hands out the
 * live list itself, not a copy.
 */
package app.errors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventStats {
    public static final CopyOnWriteArrayList<Event> events = new CopyOnWriteArrayList<>();

    public static List<Event> getEvents(){
        return events;
    }

    public static void addEvent(String name, long timestamp, long duration){
        events.add(new Event(name, timestamp, duration));
    }


    public static class Event {
        public final String name;
        public final long timestamp;
        public final long duration;

        public Event(String name, long timestamp, long duration){
            this.name = name;
            this.timestamp = timestamp;
            this.duration = duration;
        }
    }
}
