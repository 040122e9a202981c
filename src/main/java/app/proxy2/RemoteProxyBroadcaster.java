/*
 * Implements ProxyBroadcaster on Android's RemoteCallbackList, which tracks binder listeners and
 * drops those whose process has died. Each broadcast holds the list's monitor, brackets its loop
 * with beginBroadcast and finishBroadcast, and skips null entries. A RemoteException from one
 * listener is ignored, so the remaining listeners are still called.
 */
package app.proxy2;

import app.ipc.AuthInfo;
import app.ipc.ServiceListener;
import app.logging2.Logs;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.mah.sdk.MahProxy;
import com.mah.sdk.MahProxyAddress;

public class RemoteProxyBroadcaster implements ProxyBroadcaster
{

	public static final String LOG_TAG = Logs.getTagFor("");

	public final RemoteCallbackList<ServiceListener> callbacks =
			new RemoteCallbackList<>();

	@Override
	public void register(ServiceListener listener)
	{
		synchronized (callbacks) {
			callbacks.register(listener);
		}
	}

	@Override
	public void unregister(ServiceListener listener)
	{
		synchronized (callbacks) {
			callbacks.unregister(listener);
		}
	}

	@Override
	public void broadcastProxyChanged(
			MahProxyAddress mainAddress,
			MahProxyAddress handshakeAddress,
			MahProxyAddress sourceAddress,
			MahProxy.ProxyChangedReason reason
	)
	{
		// RemoteCallbackList does not allow nested broadcasts, so holding this monitor keeps two
		// broadcasts from overlapping.
		synchronized (callbacks) {
			final int count = callbacks.beginBroadcast();
			try {
				for (int i = 0; i < count; i++) {
					ServiceListener listener = callbacks.getBroadcastItem(i);
					if (listener == null) {
						continue;
					}
					try {
						// The reason travels as its enum ordinal, so the receiver must decode it
						// with the same constant order.
						listener.onProxyChanged(
								mainAddress, handshakeAddress, sourceAddress,
								reason.ordinal()
						);
					} catch (RemoteException ignored) {}
				}
			} finally {
				// finishBroadcast in finally ends the broadcast even if a listener throws an
				// unchecked exception, so later broadcasts can still start.
				callbacks.finishBroadcast();
			}
		}
	}

	@Override
	public void broadcastExit()
	{
		synchronized (callbacks) {
			final int count = callbacks.beginBroadcast();
			try {
				for (int i = 0; i < count; i++) {
					ServiceListener listener = callbacks.getBroadcastItem(i);
					if (listener == null) {
						continue;
					}
					try {
						// The exit notice is sent as checkState with 0.
						listener.checkState(0);
					} catch (RemoteException ignored) {}
				}
			} finally {
				callbacks.finishBroadcast();
			}
		}
	}

	@Override
	public void broadcastEvent(AuthInfo info)
	{
		synchronized (callbacks) {
			final int count = callbacks.beginBroadcast();
			try {
				for (int i = 0; i < count; i++) {
					ServiceListener listener = callbacks.getBroadcastItem(i);
					if (listener == null) {
						continue;
					}

					try {
						// Hands the AuthInfo on unchanged to each listener.
						listener.onConfigUpdated(info);
					} catch (RemoteException ignored) {}
				}
			} finally {
				callbacks.finishBroadcast();
			}
		}
	}
}
