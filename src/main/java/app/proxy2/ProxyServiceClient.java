/*
 * In-process counterpart of ProxyService that serves the same IMahService operations against a
 * ProxyManager created with true as its second argument. Unlike the service, exceptions reach the
 * caller. release only stops the proxy, with no exit broadcast and no process exit. getInstance
 * creates one shared instance on first use.
 */
package app.proxy2;

import app.ipc.IMahService;
import app.ipc.ProxyStartConfig;
import app.ipc.ServiceListener;
import app.sdk.AddressType;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import com.mah.sdk.MahProxyAddress;

public class ProxyServiceClient
{
	public final ProxyManager proxyCore;
	public final ProxyBroadcaster broadcaster = new RemoteProxyBroadcaster();
	public final Binder binder = new IMahService.Stub() {

		@Override
		public int sendRequest(ProxyStartConfig startConfig) throws RemoteException
		{
			return proxyCore.startProxy(startConfig);
		}

		@Override
		public void registerCallback(ServiceListener listener) throws RemoteException
		{
			broadcaster.register(listener);
		}

		@Override
		public void unregisterCallback(ServiceListener listener) throws RemoteException
		{
			broadcaster.unregister(listener);
		}

		@Override
		public void release() throws RemoteException
		{
			// Stops the proxy, but listeners get no exit signal and the process keeps running.
			proxyCore.stopProxy(0);
		}

		@Override
		public MahProxyAddress getAddress(int type) throws RemoteException
		{
			return proxyCore.resolve(AddressType.fromCode(type));
		}
	};
	public static ProxyServiceClient instance;

	public ProxyServiceClient(Context context)
	{
		proxyCore = new ProxyManager(context, true, broadcaster);
	}

	/**
	 * The context from the first call builds the instance. Contexts passed on later calls are
	 * ignored.
	 */
	public static ProxyServiceClient getInstance(Context context)
	{
		if (instance == null) {
			instance = new ProxyServiceClient(context);
		}

		return instance;
	}

	/**
	 * asInterface on a binder from this process returns the local stub, so calls through it run
	 * directly, not over IPC.
	 */
	public IMahService getBinder()
	{
		return IMahService.Stub.asInterface(binder);
	}
}
