package com.example.cstoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.crash.CrashReporter;
import app.report2.ReportRequest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stand_in.CollectorServer.Upload;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The whole channel in one run (MahProxy starts once per process): startMahSdk replies the
     * https proxy address, the licence stand-in's refusal bypasses the proxy, a second start
     * replies "", the getters reply the null-address error, and an unknown method is not
     * implemented. A crash report made while the app runs reaches the collector.
     */
    @Test
    public void channelAnswersEachMethod() throws Exception {
        AppStart app = new AppStart();
        app.start();
        try {
            String first = app.call("startMahSdk");
            assertTrue(first, first.matches("\"127\\.0\\.0\\.1:\\d+\""));
            assertTrue(app.awaitAuthFailure());
            assertTrue(app.auth.requests().get(0).contains("cstoken-app-key"));
            assertEquals("\"\"", app.call("startMahSdk"));
            for (String getter : new String[] {"getMahHttpsProxyAddress", "getMahHttpProxyAddress", "getMahAddress"}) {
                assertEquals(getter, "error \"1\" \"proxy address is null\"", app.call(getter));
            }
            assertEquals("not implemented", app.call("fooBar"));
            CrashReporter.getInstance().report(new IllegalStateException("while running"));
            List<Upload> crashes = app.collector.waitFor(ReportRequest.CRASH_CHANNEL, 1, 0);
            for (int i = 0; i < 100 && crashes.isEmpty(); i++) {
                app.pause();
                crashes = app.collector.waitFor(ReportRequest.CRASH_CHANNEL, 1, 0);
            }
            assertTrue(crashes.toString(), !crashes.isEmpty() && crashes.get(0).content.contains("while running"));
        } finally {
            app.stop();
        }
    }
}
