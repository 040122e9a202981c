/*
 * Unit checks for proxy pieces: ServiceBinder against a stub IMahService, RemoteProxyBroadcaster
 * against a stub ServiceListener, the BypassState to ProxyChangedReason mapping, NetworkState's
 * legacy-type mapping and comparison, and NetworkMonitor's repeat filter. Both stubs record into
 * calls, so each test asserts the exact sequence of invocations.
 */
package app.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ipc.AuthInfo;
import app.ipc.IMahService;
import app.ipc.ProxyStartConfig;
import app.ipc.ServiceListener;
import app.network.NetworkMonitor;
import app.network.NetworkState;
import app.proxy.ServiceBinder;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mah.sdk.MahProxy.ProxyChangedReason;
import com.mah.sdk.MahProxyAddress;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {
    /**
     * JUnit creates a new test instance for each test, so calls starts empty every time.
     */
    public final List<String> calls = new ArrayList<>();

    /**
     * Only release leaves a trace; the other service methods answer 0 or null.
     */
    public final IMahService.Stub service = new IMahService.Stub() {
        @Override
        public int sendRequest(ProxyStartConfig config) {
            return 0;
        }

        @Override
        public void registerCallback(ServiceListener listener) {
        }

        @Override
        public void unregisterCallback(ServiceListener listener) {
        }

        @Override
        public void release() {
            calls.add("release");
        }

        @Override
        public MahProxyAddress getAddress(int type) {
            return null;
        }
    };

    public final ServiceListener.Stub listener = new ServiceListener.Stub() {
        @Override
        public void onProxyChanged(MahProxyAddress main, MahProxyAddress handshake, MahProxyAddress source, int reason) {
            // Records the three ports and the reason name, looked up by its ordinal in
            // ProxyChangedReason.
            calls.add(main.port + "/" + handshake.port + "/" + source.port + "/" + ProxyChangedReason.values()[reason]);
        }

        @Override
        public void checkState(int state) {
            calls.add("exit");
        }

        @Override
        public void onConfigUpdated(AuthInfo info) {
            calls.add(info.config);
        }
    };

    @Test
    public void serviceBinderConnectsRemotelyAndDisconnectsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), service);
        // Binding reaches the stub service registered with the shadow application.
        ServiceBinder binder = new ServiceBinder(app, true);
        binder.setListener(new ServiceBinder.ConnectionListener() {
            @Override
            public void onConnected() {
                calls.add("connected");
            }

            @Override
            public void onDisconnected() {
                calls.add("disconnected");
            }
        });
        assertTrue(binder.connect());
        // Each connect or reconnect adds connected only once the main looper runs the bind
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(binder.reconnect());
        shadowOf(Looper.getMainLooper()).idle();
        // Two disconnects give a single release, and no disconnected is recorded. Afterwards
        // reconnect fails and no remote service is held.
        binder.disconnect(true);
        binder.disconnect(true);
        assertFalse(binder.reconnect());
        assertEquals(null, binder.getRemoteService());
        assertEquals(List.of("connected", "connected", "release"), calls);
    }

    @Test
    public void broadcasterReachesRegisteredListenersOnly() {
        RemoteProxyBroadcaster broadcaster = new RemoteProxyBroadcaster();
        broadcaster.register(listener);
        broadcaster.broadcastProxyChanged(new MahProxyAddress("127.0.0.1", 1), new MahProxyAddress("127.0.0.1", 2),
                new MahProxyAddress("127.0.0.1", 3), ProxyChangedReason.AUTH_FAILURE);
        broadcaster.broadcastEvent(new AuthInfo("{}"));
        broadcaster.broadcastExit();
        // After unregister, the second broadcastExit reaches no one, so exit appears once.
        broadcaster.unregister(listener);
        broadcaster.broadcastExit();
        assertEquals(List.of("1/2/3/AUTH_FAILURE", "{}", "exit"), calls);
    }

    @Test
    public void bypassStatesMapToReasons() {
        List<ProxyChangedReason> reasons = new ArrayList<>();
        // Mapping in values() order gives the expected list, and bypassing is true for every state
        // except BYPASS_NONE.
        for (BypassState state : BypassState.values()) {
            reasons.add(ProxyManager2.toChangedReason(state));
            assertEquals(state != BypassState.BYPASS_NONE, state.bypassing);
        }
        assertEquals(List.of(ProxyChangedReason.START_SUCCEED, ProxyChangedReason.SDK_STOP, ProxyChangedReason.NDK_EXIT,
                ProxyChangedReason.AUTH_FAILURE, ProxyChangedReason.NDK_CRASHED, ProxyChangedReason.SDK_DISABLE), reasons);
    }

    @Test
    public void networkStatesMapAndCompare() {
        // Legacy types -1, 1, 3 and 5 map to NONE, WIFI, 3G and 5G, and 9 falls to UNKNOWN. Type 0
        // gives a state that isSameAs a plain UNKNOWN one.
        assertEquals(NetworkState.TYPE_NONE, NetworkState.fromLegacyType(-1).getType());
        assertEquals(NetworkState.TYPE_WIFI, NetworkState.fromLegacyType(1).getType());
        assertEquals(NetworkState.TYPE_3G, NetworkState.fromLegacyType(3).getType());
        assertEquals(NetworkState.TYPE_5G, NetworkState.fromLegacyType(5).getType());
        assertEquals(NetworkState.TYPE_UNKNOWN, NetworkState.fromLegacyType(9).getType());
        NetworkState unknown = new NetworkState(NetworkState.TYPE_UNKNOWN);
        assertTrue(unknown.isSameAs(NetworkState.fromLegacyType(0)));
        // isSameAs looks beyond the type: an UNKNOWN state built with the name "Unknown" and false
        // is not the same.
        assertFalse(unknown.isSameAs(new NetworkState(NetworkState.TYPE_UNKNOWN, "Unknown", false)));
    }

    @Test
    public void monitorPassesRepeatsOnlyWhenTheQueriedStatusMoves() {
        // Robolectric's default network is a connected mobile one: NetworkStatus answers 2.
        NetworkMonitor monitor = new NetworkMonitor(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        monitor.stateListener = (state, isChange) -> seen.add(state.getName() + isChange);
        NetworkState lte = new NetworkState(NetworkState.TYPE_4G);
        // With lastType equal to the queried status 2, the first 4G update passes flagged true,
        // and its identical repeat is dropped.
        monitor.lastType.set(2);
        monitor.updateState(lte);
        monitor.updateState(lte);
        // With lastType 0, which differs from 2, the repeated 4G passes once flagged false, and
        // the call after it passes nothing.
        monitor.lastType.set(0);
        monitor.updateState(lte);
        monitor.updateState(lte);
        assertEquals(List.of("4Gtrue", "4Gfalse"), seen);
    }
}
