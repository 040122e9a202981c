/*
 * Checks how Logs routes its eight level methods through the installed sink, reading what reached
 * logcat from Robolectric's ShadowLog. The sink is static state set through Logs.setSink, so
 * restore puts the release sink back after each test.
 */
package app.logging2;

import static org.junit.Assert.assertEquals;

import app.proxy2.ProxyService;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @After
    public void restore() {
        Logs.setSink(new ReleaseLogSink());
    }

    static List<Integer> levelsAfterAllCalls(String tag) {
        ShadowLog.clear();
        Logs.error(tag, "e");
        Logs.info(tag, "i");
        Logs.warn(tag, "w");
        Logs.detail(tag, "d");
        Logs.fault(tag, "f");
        Logs.verbose(tag, "v");
        Logs.caution(tag, "c");
        Logs.debug(tag, "g");
        List<Integer> levels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            levels.add(item.type);
        }
        return levels;
    }

    @Test
    public void sinkDecidesWhichLevelsReachLogcat() {
        Logs.setSink(new ReleaseLogSink());
        // The release sink passes only error, info and warn.
        assertEquals(List.of(Log.ERROR, Log.INFO, Log.WARN), levelsAfterAllCalls("rel"));

        Logs.setSink(new LogcatSink());
        // Passing null keeps the LogcatSink installed, as the next assertion shows. That sink
        // passes all eight calls, mapping detail to INFO, fault to ERROR and caution to WARN.
        Logs.setSink(null);
        assertEquals(List.of(Log.ERROR, Log.INFO, Log.WARN, Log.INFO, Log.ERROR, Log.VERBOSE, Log.WARN, Log.DEBUG),
                levelsAfterAllCalls("cat"));

        ShadowLog.clear();
        // A 7000-character message is split into 3072-character pieces: 3072 + 3072 + 856.
        Logs.debug("long", "x".repeat(7000));
        List<Integer> sizes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("long")) {
            sizes.add(item.msg.length());
        }
        assertEquals(List.of(3072, 3072, 856), sizes);
    }

    @Test
    public void proxyServiceLogsToLogcatInADebuggableApp() {
        Application app = RuntimeEnvironment.getApplication();
        // A non-debuggable app gets the release levels. After FLAG_DEBUGGABLE is set and
        // initLogging runs again, the eighth call (debug) reaches logcat at DEBUG.
        ProxyService.initLogging(app);
        assertEquals(List.of(Log.ERROR, Log.INFO, Log.WARN), levelsAfterAllCalls("app"));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ProxyService.initLogging(app);
        assertEquals(Log.DEBUG, (int) levelsAfterAllCalls("debuggable").get(7));
    }
}
