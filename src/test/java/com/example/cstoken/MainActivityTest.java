package com.example.cstoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.crash.CrashReporter;
import app.proxy2.ProxyCoreTest.ShadowFailingMahxServer;
import app.report2.ReportRequest;

import com.mah.sdk.MahProxy.ProxyChangedReason;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stand_in.CollectorServer.Upload;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The whole channel in one run (MahProxy starts once per process): startMahSdk replies the
     * https proxy address (to each of two starts sent at once), the licence stand-in's refusal
     * bypasses the proxy, a later start replies "", the getters reply the null-address error, and
     * an unknown method is not implemented. A crash report made while the app runs reaches the
     * collector.
     */
    @Test
    public void channelAnswersEachMethod() throws Exception {
        AppStart app = new AppStart();
        app.start();
        try {
            // Both starts are sent before either can reply, and both must get the same address.
            List<String> starts = app.callAtOnce("startMahSdk", 2);
            String first = starts.get(0);
            // The reply is a quoted loopback host:port.
            assertTrue(first, first.matches("\"127\\.0\\.0\\.1:\\d+\""));
            assertEquals(first, starts.get(1));
            // Waits for the refusal before the next start, so that the "" reply is the one given
            // after the bypass.
            assertTrue(app.awaitAuthFailure());
            assertTrue(app.auth.requests().get(0).contains("cstoken-app-key"));
            assertEquals("\"\"", app.call("startMahSdk"));
            for (String getter : new String[] {"getMahHttpsProxyAddress", "getMahHttpProxyAddress", "getMahAddress"}) {
                // The getter name is the assertion message, so a failure shows which getter
                // replied differently.
                assertEquals(getter, "error \"1\" \"proxy address is null\"", app.call(getter));
            }
            assertEquals("not implemented", app.call("fooBar"));
            CrashReporter.getInstance().report(new IllegalStateException("while running"));
            // The upload goes out in the background, so this polls up to 100 pauses (about 10 s)
            // for a crash upload.
            List<Upload> crashes = app.collector.waitFor(ReportRequest.CRASH_CHANNEL, 1, 0);
            for (int i = 0; i < 100 && crashes.isEmpty(); i++) {
                app.pause();
                crashes = app.collector.waitFor(ReportRequest.CRASH_CHANNEL, 1, 0);
            }
            // The failure message lists what the collector received.
            assertTrue(crashes.toString(), !crashes.isEmpty() && crashes.get(0).content.contains("while running"));
        } finally {
            app.stop();
        }
    }

    /** A proxy that could not start is not reported as running: a start asked again gets the failure again. */
    @Test
    @Config(shadows = ShadowFailingMahxServer.class, instrumentedPackages = "com.mah.ndk")
    public void failedStartIsAskedAgain() throws Exception {
        AppStart app = new AppStart();
        app.start();
        try {
            // The error code is NDK_EXIT's ordinal and the message is its name.
            String failed = "error \"" + ProxyChangedReason.NDK_EXIT.ordinal() + "\" \"NDK_EXIT\"";
            assertEquals(failed, app.call("startMahSdk"));
            // The second start gets the same failure, not a running proxy's reply.
            assertEquals(failed, app.call("startMahSdk"));
        } finally {
            app.stop();
        }
    }
}
