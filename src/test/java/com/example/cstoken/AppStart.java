/*
 * Builds the running app for a test. It starts the three loopback servers, stores their URLs in
 * ReportStorage, and registers a ProxyService binder so that a bind of that component receives it.
 * Then it launches MainActivity and keeps its Flutter messenger. call and callAtOnce send method
 * calls and wait by idling the main looper and sleeping, awaitAuthFailure and newLogs read
 * MainActivity's log, and stop closes the servers.
 */
package com.example.cstoken;

import static org.robolectric.Shadows.shadowOf;

import app.proxy2.ProxyService;
import app.sdk.ReportStorage;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.mah.sdk.MahProxy;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stand_in.AuthServer;
import stand_in.CollectorServer;
import stand_in.DispatchServer;

/**
 * The app as the start runs it (Robolectric): the loopback stand-ins (licence, collector, dispatch),
 * the SDK's settings pointing at them, ProxyService bound as Android binds it in ":mah_remote",
 * MainActivity launched; call() plays the Dart side over kernel.callMahSdk.
 */
public final class AppStart {
    /**
     * The method channel name that every call is sent on.
     */
    public static final String CHANNEL = "kernel.callMahSdk";
    /**
     * The exact MainActivity log message that awaitAuthFailure waits for.
     */
    public static final String AUTH_FAILURE_LOG = "proxy running error: AUTH_FAILURE";

    public final AuthServer auth = new AuthServer();
    public final CollectorServer collector = new CollectorServer();
    public final DispatchServer dispatch = new DispatchServer();
    public BinaryMessenger messenger;
    /**
     * How many MainActivity log items newLogs has already passed over.
     */
    private int logsSeen;

    /**
     * The servers start before their URLs are stored, because port 0 fixes the real port only on
     * start. Settings and the binder are in place before the activity is launched.
     */
    public void start() throws Exception {
        CollectorServer.installTrust();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device; the report cache is there
        auth.start(0);
        collector.start(0);
        dispatch.start(0);
        Application app = RuntimeEnvironment.getApplication();
        ReportStorage storage = new ReportStorage(app);
        storage.setAuthUrl(auth.getUrl());
        storage.setUploadUrl(collector.getUrl());
        // Binds with the REMOTE_ACTION intent, and the shadow then returns this binder for any
        // bind of ProxyService.
        IBinder binder = Robolectric.buildService(ProxyService.class).create().get()
                .onBind(new Intent(MahProxy.REMOTE_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), ProxyService.class.getName()), binder);
        MahProxy.started.set(false); // once per process: this sandbox's app is a new process
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    public void stop() {
        auth.stop();
        collector.stop();
        dispatch.stop();
    }

    /**
     * Sends method and waits (at most 5 s) for the reply: the success value quoted,
     * error "code" "message", "not implemented", or "no reply".
     */
    public String call(String method) throws InterruptedException {
        // A single call is callAtOnce with a count of 1.
        return callAtOnce(method, 1).get(0);
    }

    /** Sends method count times before any reply can come, then waits for the replies as call() does. */
    public List<String> callAtOnce(String method, int count) throws InterruptedException {
        List<AtomicReference<String>> replies = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            AtomicReference<String> reply = new AtomicReference<>();
            replies.add(reply);
            // Each call has its own reference. A success value is quoted and null becomes a bare
            // null, so the reply text tells the two apart.
            messenger.send(CHANNEL, new MethodCall(method, null), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply.set(result == null ? "null" : "\"" + result + "\"");
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply.set("error \"" + code + "\" \"" + message + "\"");
                }

                @Override
                public void notImplemented() {
                    reply.set("not implemented");
                }
            });
        }
        List<String> found = new ArrayList<>();
        for (AtomicReference<String> reply : replies) {
            // Replies are awaited in send order, each for at most 50 rounds of idle plus 100 ms
            // (about 5 s). Later replies keep arriving during earlier waits.
            for (int i = 0; i < 50 && reply.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Sleeps only when the idle did not bring the reply.
                if (reply.get() == null) pause();
            }
            found.add(reply.get() == null ? "no reply" : reply.get());
        }
        return found;
    }

    /** Sleeps 100 ms and idles the main looper for them, so Robolectric's clock moves as a device's does. */
    public void pause() throws InterruptedException {
        Thread.sleep(100);
        // Advances the main looper's clock by the same 100 ms that was slept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Whether MainActivity has logged the AUTH_FAILURE, waiting at most 10 s. */
    public boolean awaitAuthFailure() throws InterruptedException {
        // 100 pauses of 100 ms give the 10 s limit.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
                if (item.msg.equals(AUTH_FAILURE_LOG)) return true;
            }
            pause();
        }
        return false;
    }

    /** MainActivity's log messages since the last call, but its "call method" lines. */
    public List<String> newLogs() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("MainActivity");
        List<String> found = new ArrayList<>();
        // Only items after logsSeen are new, which holds as long as the log for the tag only
        // grows.
        for (ShadowLog.LogItem item : items.subList(logsSeen, items.size())) {
            if (!item.msg.startsWith("call method")) found.add(item.msg);
        }
        // Counts filtered lines too, so they are never returned later.
        logsSeen = items.size();
        return found;
    }
}
