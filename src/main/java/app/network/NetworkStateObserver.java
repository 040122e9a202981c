/*
 * Stores its owner when attached, then calls onAttached; detaching does nothing.
 */
package app.network;

public class NetworkStateObserver extends StateOwner.Observer {

    @Override
    public void attach(StateOwner owner) {
        this.owner = owner;
        onAttached();
    }

    @Override
    public void detach() {
    }
}
