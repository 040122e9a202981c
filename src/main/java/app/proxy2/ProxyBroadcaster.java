/*
 * Declares how proxy events reach registered service listeners: listeners are added and removed,
 * and three broadcasts carry address changes, an exit signal and an AuthInfo event.
 */
package app.proxy2;

import app.ipc.AuthInfo;
import app.ipc.ServiceListener;

import com.mah.sdk.MahProxy;
import com.mah.sdk.MahProxyAddress;

public interface ProxyBroadcaster
{
	void register(ServiceListener listener);

	void unregister(ServiceListener listener);

	void broadcastProxyChanged(
			MahProxyAddress main,
			MahProxyAddress handshake,
			MahProxyAddress source,
			MahProxy.ProxyChangedReason reason
	);

	void broadcastExit();

	void broadcastEvent(AuthInfo info);
}
