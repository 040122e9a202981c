/*
 * Starts a CollectorServer on a free loopback port and points the report upload URL at it. It then
 * binds the Logger2 singleton to this test's app again. start must run before await, because await
 * polls the collector that start stores in the static field.
 */
package app.report2;

import static org.robolectric.Shadows.shadowOf;

import app.crypto.ClientConfig;
import app.sdk.ReportClient;
import app.sdk.ReportStorage;

import android.content.Context;
import android.os.Environment;

import com.mah.ndk.MahxServer;
import com.mah.sdk.MahProxyAddress;

import java.time.Duration;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stand_in.CollectorServer;
import stand_in.CollectorServer.Upload;

/**
 * Robolectric tests: the proxy stand-in and a fresh collector on loopback, and Logger2
 * set up for this test's app, its upload URL setting pointing at the collector.
 */
public final class CollectorFixture {
    public static final String APP_VERSION = "3.1.4";
    public static CollectorServer collector;

    public static ReportClient start() throws Exception {
        // Trust setup and the engine start run only on the first call in a process. Later calls
        // stop the previous collector instead.
        if (collector == null) {
            CollectorServer.installTrust();
            MahxServer.start();
        } else {
            collector.stop();
        }
        collector = new CollectorServer();
        collector.start(0);
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the report cache is on external storage
        // Setting versionName makes reports carry APP_VERSION, which the crash tests compare with
        // the appVersion header.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = APP_VERSION;
        new ReportStorage(context).setUploadUrl(collector.getUrl());
        ReportClient client = new ReportClient(context, "app-key", context.getPackageName(), new ClientConfig("session", "previous"));
        // Every request is routed through the engine's handshake port on its loopback address.
        client.setProxyProvider(type -> new MahProxyAddress(MahxServer.LOOPBACK, MahxServer.getHandshakePort()));
        // The dispatcher is a process singleton: bind it to this test's app again.
        Logger2 dispatcher = Logger2.getInstance();
        // Clearing initialized and ready lets init run again, and the retry delay starts over at
        // INITIAL_DELAY_MS.
        dispatcher.initialized.set(false);
        dispatcher.ready.set(false);
        Logger2.retryDelayMs = Logger2.INITIAL_DELAY_MS;
        dispatcher.init(context, client);
        // Waits up to five seconds, in 50 ms steps, for the dispatcher to be ready, then returns
        // regardless.
        for (int i = 0; i < 100 && !dispatcher.isReady(); i++) {
            Thread.sleep(50);
        }
        return client;
    }

    /**
     * The uploads on channel once there are count of them, or those there are after the given
     * seconds of Robolectric's clock, moved on one second per 200 ms so the dispatcher's delayed
     * checks come due.
     */
    public static List<Upload> await(String channel, int count, int seconds) throws InterruptedException {
        // With seconds 5, this waits at most six times for 200 ms each and moves the clock five
        // seconds.
        List<Upload> found = collector.waitFor(channel, count, 200);
        for (int i = 0; i < seconds && found.size() < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            found = collector.waitFor(channel, count, 200);
        }
        return found;
    }
}
