/*
 * Runs the proxy lifecycle inside the service. startProxy builds the report client, crash and log
 * handling and the network monitor, starts the native engine, publishes its loopback addresses
 * through ProxyManager2 and then starts authentication. Auth tasks call back into onSuccess,
 * onError or onFailed. A successful reply is parsed into an AppConfig, and applyConfig sets up
 * logging, host resolution, domain checks and periodic re-auth from it. The bypass state lives in
 * ProxyManager2, which forwards each change to the broadcaster. The synchronized methods serialise
 * start, stop, requests and config changes, while appConfig, hostResolver, running and ready are
 * volatile for readers that take no lock.
 */
package app.proxy2;

import app.config.AppConfig;
import app.config.AppConfigParser;
import app.crash.CrashHandler;
import app.crash.CrashReporter;
import app.crypto.ClientConfig;
import app.crypto.Environment2;
import app.dispatch.HostResolver;
import app.dispatch.HostTable;
import app.ipc.AuthInfo;
import app.ipc.ProxyStartConfig;
import app.logging.LogManager;
import app.logging2.Logs;
import app.network.NetworkMonitor;
import app.network.NetworkState;
import app.proxy.SdkPreferences;
import app.report2.Logger2;
import app.schedule.PeriodicTask;
import app.schedule.ScheduledTask;
import app.schedule.TaskScheduler;
import app.sdk.AddressType;
import app.sdk.AppInfo;
import app.sdk.ReportClient;
import app.sdk.SdkConstants;
import app.sdk.SdkService;
import app.service.ReportService;

import auth.AuthCallback;
import auth.AuthTask;
import auth.FileCache;
import auth.InitResult;
import auth.RequestType;

import android.content.Context;
import android.text.TextUtils;

import com.mah.ndk.MahxServer;
import com.mah.sdk.DeviceInfo;
import com.mah.sdk.MahProxy;
import com.mah.sdk.MahProxyAddress;
import com.mah.sdk.RetryPolicy;
import com.mah.sdk.SdkStorage;
import com.mah.sdk.SdkUtils;

import org.json.JSONObject;

/**
 * The SDK's core: starts the proxy engine, keeps its addresses in ProxyManager2, authenticates the
 * app and applies the configuration the auth reply carries.
 */
public class ProxyManager implements SdkService, AuthCallback
{
	public static final String LOG_TAG = Logs.getTagFor("");
	public static final String AUTH_CACHE_FILE = "auth_cache";
	public static final int PAYLOAD_VERSION = 1;

	public final Context context;
	public final boolean inProcess;
	public final ProxyBroadcaster broadcaster;
	public final ProxyManager2 proxyManager2;
	/**
	 * Non-null marks that startProxy has run; stopProxy never clears it, so a later startProxy
	 * only re-announces the state.
	 */
	public ProxyStartConfig transport;
	public ReportClient reportClient;
	public NetworkMonitor networkMonitor;
	public volatile HostResolver hostResolver;
	public volatile AppConfig appConfig;
	public AuthTask authTask;
	public ScheduledTask authSchedule;
	/**
	 * Stays RESULT_FAILURE until the engine has been started; after that it holds the engine's
	 * start result, which repeated startProxy calls return.
	 */
	public int statusCode = SdkConstants.RESULT_FAILURE;
	public volatile boolean running;
	public volatile boolean ready;

	public ProxyManager(Context context, boolean inProcess, ProxyBroadcaster broadcaster)
	{
		this.context = context.getApplicationContext();
		this.inProcess = inProcess;
		this.broadcaster = broadcaster;
		// Every address or bypass change in ProxyManager2 is forwarded to broadcastProxyChanged.
		this.proxyManager2 = new ProxyManager2(broadcaster::broadcastProxyChanged);
	}

	/**
	 * Starts once; a later call tells the listeners the current state again. Returns 0 or the
	 * engine's error code, in which case the app is bypassed with NDK_EXIT.
	 */
	public synchronized int startProxy(ProxyStartConfig config)
	{
		if (transport != null) {
			// Re-announces the current bypass state instead of starting again, so a later caller
			// still receives a proxy-changed event.
			proxyManager2.applyBypassState(proxyManager2.getBypassState(), true);
			return statusCode;
		}
		transport = config;
		SdkPreferences prefs = getSessionStore();
		long now = System.currentTimeMillis();
		// The pair is this start time and the previous run's stored start time, read before the
		// overwrite below; for example, a stored 1000 and a now of 2000 give ("2000", "1000").
		ClientConfig sessions = new ClientConfig(String.valueOf(now), String.valueOf(prefs.getSdkStartTime()));
		prefs.setSdkStartTime(now);
		reportClient = new ReportClient(context, config.appKey, config.packageName, sessions);
		reportClient.setEndpoint(DeviceInfo.getDeviceId(context));
		// The SDK's own traffic keeps its addresses while the app is bypassed.
		reportClient.setProxyProvider(proxyManager2::getAddress);
		CrashReporter.setInstance(new CrashHandler(context, true, this, false, reportClient));
		Logger2.getInstance().init(context, reportClient);
		networkMonitor = new NetworkMonitor(context);
		networkMonitor.registerListener(this::onNetworkChanged);
		// The log directory is chosen with false here because no configuration exists yet;
		// applyConfig sets it again from isUploadEnabled.
		SdkStorage.onLogDirectoryChanged(SdkStorage.getLogDirectory(context, false));
		statusCode = MahxServer.start();
		if (statusCode != SdkConstants.RESULT_OK) {
			// On failure, running stays false and no auth is started; later calls return the same
			// stored status.
			proxyManager2.setBypassState(BypassState.BYPASS_PROXY_EXIT);
			return statusCode;
		}
		running = true;
		// All three addresses share the loopback host and differ only in the engine's ports.
		proxyManager2.updateAddresses(localAddress(MahxServer.getHttpPort()),
				localAddress(MahxServer.getHandshakePort()), localAddress(MahxServer.getSourcePort()), true);
		// Auth reads reportClient and transport, both set above, so it has to come last.
		startAuth();
		return statusCode;
	}

	public static MahProxyAddress localAddress(int port)
	{
		return new MahProxyAddress(SdkConstants.LOOPBACK_HOST, port);
	}

	public synchronized void stopProxy(int reason)
	{
		Logs.info(LOG_TAG, "stop " + reason);
		// Cleared first, so onNetworkChanged no longer triggers auth while the stop proceeds.
		running = false;
		if (authSchedule != null) {
			authSchedule.cancel();
		}
		if (authTask != null) {
			authTask.cancel();
		}
		proxyManager2.setBypassState(BypassState.BYPASS_STOP);
		MahxServer.stop();
	}

	@Override
	public MahProxyAddress resolve(AddressType type)
	{
		return proxyManager2.getProxyAddress(type);
	}

	public final void startAuth()
	{
		// The payload is rebuilt on every call, so each re-auth carries the current endpoint;
		// reportClient and transport must already be set by startProxy, or this throws
		// NullPointerException.
		AppInfo info = reportClient.getAppInfo();
		RequestType.Payload payload = new RequestType.Payload(PAYLOAD_VERSION, transport.appKey,
				transport.packageName, info.getMetaPackageName(), info.getFingerprint(),
				reportClient.getEndpoint(), MahProxy.getVersion(), SdkUtils.getPlatform());
		sendRequest(payload, transport.name, RetryPolicy.getMaxRetries());
	}

	public final FileCache getAuthCache()
	{
		// The cache file lives in the app's data directory and is keyed by the engine's preference
		// key; each call creates a new FileCache over the same file.
		return new FileCache(reportClient.getAppInfo().getDataDir().getPath(), AUTH_CACHE_FILE,
				MahxServer.getPreferenceKey());
	}

	/**
	 * Runs one auth task in the background; a newer task cancels the one before it.
	 */
	@Override
	public synchronized void sendRequest(RequestType.Payload payload, String remoteName, int maxAttempts)
	{
		AuthTask task = Environment2.getCurrent().createRequest(payload, this, getAuthCache());
		task.setTag(remoteName);
		task.setCallback(this);
		// Only one auth task is kept: the older one is cancelled before the new one is stored and
		// then scheduled with no delay.
		if (authTask != null) {
			authTask.cancel();
		}
		authTask = task;
		TaskScheduler.getInstance().scheduleDelayed(task, 0L);
	}

	/**
	 * Sends the auth request as if body were the configuration last received.
	 */
	@Override
	public void sendJsonRequest(RequestType.Payload payload, JSONObject body)
	{
		getAuthCache().write(body);
		sendRequest(payload, transport.name, RetryPolicy.getMaxRetries());
	}

	@Override
	public void onFailed(AuthTask task, int errorCode, String responseStr)
	{
		// A failed request changes no state, so the bypass state and the current configuration
		// stay as they were until the next auth.
		Logs.info(LOG_TAG, "auth failed " + errorCode);
	}

	/**
	 * The server refused the app: the app is bypassed with AUTH_FAILURE.
	 */
	@Override
	public void onError(AuthTask task, InitResult result)
	{
		proxyManager2.setBypassState(BypassState.BYPASS_AUTH_FAILED);
	}

	@Override
	public void onSuccess(AuthTask task, InitResult result)
	{
		// A null parse result is dropped, and the previous configuration stays in force.
		AppConfig config = new AppConfigParser().parseAppConfig(result.getData());
		if (config != null) {
			applyConfig(config, result.getData());
		}
	}

	public synchronized void applyConfig(AppConfig config, JSONObject data)
	{
		// appConfig and the re-auth timer are updated before the enable check, so even a disabling
		// config sets the next auth interval.
		appConfig = config;
		scheduleAuth(config);
		if (!config.enableSdk) {
			// Returning here leaves LogManager, any host resolver and the report schedule as an
			// earlier config set them.
			proxyManager2.setBypassState(BypassState.BYPASS_SDK_DISABLED);
			return;
		}
		if (!TextUtils.isEmpty(config.authUrl)) {
			reportClient.getStorage().setAuthUrl(config.authUrl);
		}
		SdkStorage.onLogDirectoryChanged(SdkStorage.getLogDirectory(context, config.isUploadEnabled()));
		LogManager logManager = LogManager.getInstance();
		// A running LogManager is refreshed with the new settings; the first enabled config starts
		// it instead.
		if (logManager.isEnabled()) {
			logManager.refreshAll();
		} else {
			logManager.start(this, reportClient);
		}
		logManager.updateSink();
		logManager.sendAccessLog();
		flushPending();
		// A resolver is created only when dispatch turns on and is torn down when a later config
		// turns it off; an unchanged setting keeps the existing resolver.
		if (config.enableIpDispatch && hostResolver == null) {
			final HostResolver resolver = new HostResolver(this, reportClient);
			resolver.initRefreshTask();
			MahxServer.setResolver(host -> {
				HostResolver.LookupResult found = resolver.resolve(host);
				return found.isSuccess() ? found.ips.split(";") : null;
			});
			// Published only after the refresh task and the engine hook are set, so readers of the
			// volatile field never see a half-set-up resolver.
			hostResolver = resolver;
		} else if (!config.enableIpDispatch && hostResolver != null) {
			hostResolver.cancelRefresh();
			MahxServer.setResolver(null);
			hostResolver = null;
		}
		ReportService reportService = ReportService.getInstance(this, reportClient);
		// The previous domain-check schedule is cancelled first, so each config leaves exactly
		// one.
		reportService.cancelTask();
		reportService.schedule(config.domainCheckConfig);
		broadcaster.broadcastEvent(new AuthInfo(data.toString()));
		// When the SDK goes from SDK_DISABLED to an enabled config, the bypass is lifted and
		// clients are told it is enabled again; other reasons, such as AUTH_FAILED, are left in
		// place.
		if (proxyManager2.getBypassState() == BypassState.BYPASS_SDK_DISABLED) {
			proxyManager2.resetBypassIfDisabled();
			proxyManager2.notifyEnabled();
		}
	}

	/**
	 * Authenticates again every authInterval minutes.
	 */
	public final void scheduleAuth(AppConfig config)
	{
		if (authSchedule != null) {
			authSchedule.cancel();
			authSchedule = null;
		}
		// A zero or negative interval means no periodic re-auth; the old schedule has already been
		// cancelled above.
		if (config.authInterval <= 0) {
			return;
		}
		// Minutes are converted to milliseconds in long arithmetic, so 30 gives 1,800,000;
		// getDelay returns the same value, so the first re-auth waits a full period.
		final long period = config.authInterval * 60_000L;
		authSchedule = TaskScheduler.getInstance().schedulePeriodic(new PeriodicTask() {
			@Override
			public void onTick()
			{
				startAuth();
			}

			@Override
			public long getDelay()
			{
				return period;
			}

			@Override
			public long getPeriod()
			{
				return period;
			}
		});
	}

	public final void onNetworkChanged(NetworkState state, boolean isChange)
	{
		AppConfig config = appConfig;
		// Only a real change, while running and with netChangeAuth on, re-authenticates; nothing
		// is sent before the first config arrives.
		if (isChange && running && config != null && config.netChangeAuth) {
			startAuth();
		}
	}

	/**
	 * The domain check: resolves each domain and reports one line per domain.
	 */
	@Override
	public void checkDomains(String[] hosts)
	{
		for (String host : hosts) {
			HostResolver resolver = hostResolver;
			String ips = resolver != null ? resolver.resolve(host).ips : HostResolver.resolveDirect(host).ips;
			ReportService.report(host + "\t" + ips);
		}
	}

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public SdkPreferences getSessionStore()
	{
		return SdkPreferences.getInstance(context);
	}

	@Override
	public boolean isRunning()
	{
		return running;
	}

	@Override
	public ProxyStartConfig getTransport()
	{
		return transport;
	}

	@Override
	public HostTable resolveChannel(int channelType)
	{
		HostResolver resolver = hostResolver;
		// Null until IP dispatch has been enabled by a config.
		return resolver == null ? null : resolver.getHostTable(channelType);
	}

	@Override
	public boolean isReady()
	{
		return ready;
	}

	@Override
	public void flushPending()
	{
		LogManager logManager = LogManager.getInstance();
		logManager.uploadLogs();
		logManager.flushLogs();
		logManager.flushWriter();
	}

	@Override
	public boolean isEnabled()
	{
		AppConfig config = appConfig;
		return config != null && config.enableSdk;
	}

	@Override
	public boolean isConnected()
	{
		// False before startProxy has created the monitor.
		return networkMonitor != null && networkMonitor.getState().hasNetwork();
	}

	@Override
	public AppConfig getAppConfig()
	{
		return appConfig;
	}

	@Override
	public void notifyReady()
	{
		ready = true;
	}

	@Override
	public NetworkState getNetworkState()
	{
		// Unlike isConnected, there is no null check here, so startProxy must have run first.
		return networkMonitor.getState();
	}

	@Override
	public Context getContext()
	{
		return context;
	}
}
