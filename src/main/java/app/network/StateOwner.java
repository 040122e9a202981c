/*
 * Base holder that Observer subclasses attach to; each observer keeps a reference to its current
 * owner.
 */
package app.network;

/**
 * Something observers attach to.
 */
public class StateOwner {

    public abstract static class Observer {
        public StateOwner owner;

        public abstract void attach(StateOwner owner);

        public abstract void detach();

        public void onAttached() {
        }
    }
}
