/*
 * Android bound service that exposes the proxy engine through the IMahService binder. onCreate
 * builds the broadcaster, a ProxyManager with false as its second argument, and a Handler on the
 * main thread. Each binder method catches every Throwable, so failures never reach remote callers.
 * sendRequest turns them into -6 and getAddress into null. release stops the proxy, sends
 * listeners the exit signal and then ends the process.
 */
package app.proxy2;

import app.ipc.IMahService;
import app.ipc.ProxyStartConfig;
import app.ipc.ServiceListener;
import app.logging2.LogcatSink;
import app.logging2.Logs;
import app.sdk.AddressType;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.mah.sdk.MahProxyAddress;

public class ProxyService extends Service
{
	public static final String TAG = Logs.getTagFor("");

	public RemoteProxyBroadcaster broadcaster; //broadcaster
	public ProxyManager proxyCore; //main business logic
	public Handler handler;
	public final Binder binder =  new IMahService.Stub() {
		@Override
		public int sendRequest(ProxyStartConfig config)
		{
			int result;
			try {
				result = proxyCore.startProxy(config);
			} catch (Throwable e) {
				// A thrown error from startProxy is reported as the fixed result -6.
				result = -6;
			}
			return result;
		}

		@Override
		public void registerCallback(ServiceListener listener)
		{
			try {
				broadcaster.register(listener);
			} catch (Throwable e) {
			}
		}

		@Override
		public void unregisterCallback(ServiceListener listener)
		{
			try {
				broadcaster.unregister(listener);
			} catch (Throwable e) {
			}
		}

		@Override
		public void release()
		{
			try {
				proxyCore.stopProxy(0);
				broadcaster.broadcastExit();
			} catch (Throwable ignore) {
			}
			//exit the process after a 10 ms delay
			handler.postDelayed(
					new Runnable()
					{
						public void run()
						{
							System.exit(0);
						}
					}, 10
			);
		}

		@Override
		public MahProxyAddress getAddress(int type)
		{
			try {
				return proxyCore.resolve(AddressType.fromCode(type));
			} catch (Throwable e) {
				return null;
			}
		}
	};

	@Override public IBinder onBind(Intent intent) { return binder; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		initLogging(this);
		broadcaster = new RemoteProxyBroadcaster();
		proxyCore = new ProxyManager(this, false, broadcaster);
		handler = new Handler();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logs.info(TAG, "All process which use mah_remote has been exit, mah_remote process exit");
		//remote process exit when main process exit
		System.exit(0);
	}

	public static void initLogging(Context context)
	{
		if (Logs.isDebuggable(context)) {
			Logs.setSink(new LogcatSink());
		}
	}
}
