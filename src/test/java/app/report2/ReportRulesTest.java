/*
 * Checks three report rules: how the retry delay grows and resets, the order in which LogCache
 * hands back saved reports by priority folder, and when a ReportRequest builds no report at all.
 * The cache test works in a JUnit temporary folder, so each run starts with three empty
 * directories.
 */
package app.report2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nextDelayGrowsInTenSecondStepsUpToAMinuteAndResetsOnSuccess() {
        // Traced from INITIAL_DELAY_MS, each failed attempt adds 10000 ms (10000, 20000 … 60000),
        // and the seventh failure stays at 60000, which shows the cap holds.
        int delay = Logger2.INITIAL_DELAY_MS;
        for (int expected : new int[] {10000, 20000, 30000, 40000, 50000, 60000, 60000}) {
            delay = Logger2.nextDelay(false, delay);
            assertEquals(expected, delay);
        }
        // A success returns INITIAL_DELAY_MS whatever the current delay is, here the capped 60000.
        assertEquals(Logger2.INITIAL_DELAY_MS, Logger2.nextDelay(true, delay));
    }

    @Test
    public void cacheGivesHighThenLowThenNormalWithUnknownTypesAsNormal() throws Exception {
        File normal = tmp.newFolder("normal");
        File low = tmp.newFolder("low");
        File high = tmp.newFolder("high");
        LogCache cache = new LogCache(normal, low, high);
        // Saves in the order normal, an unknown type 7, low, high, so the read order below cannot
        // simply follow the save order. Type 7 is expected to land in the normal folder.
        for (int type : new int[] {LogCache.PRIORITY_NORMAL, 7, LogCache.PRIORITY_LOW, LogCache.PRIORITY_HIGH}) {
            assertTrue(cache.saveReport(new ReportData("c", "gzip", "f", "u", new byte[] {1}, "m", new HashMap<>(), type)));
        }
        // Each file is deleted after it is found, so that findCachedFile moves on to the next one.
        // The two normal entries are the NORMAL report and the type-7 one, and once all four are
        // gone the cache returns null.
        for (File dir : new File[] {high, low, normal, normal}) {
            File file = cache.findCachedFile();
            assertEquals(dir, file.getParentFile());
            assertTrue(file.delete());
        }
        assertNull(cache.findCachedFile());
    }

    /**
     * The anonymous subclass returns its own sessionId header and adds nothing to the extension.
     * The test below can then show which values buildReport actually uses.
     */
    static ReportRequest request(DataSource source) {
        return new ReportRequest("c", "f.gzip", source, 0, "session") {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("sessionId", "from subclass");
                return headers;
            }

            @Override
            public void putExtension(JSONObject ex) {
            }
        };
    }

    @Test
    public void requestWithoutBodyBuildsNoReport() {
        // A null body and an empty body both yield no report.
        assertNull(request(encoding -> null).buildReport());
        assertNull(request(encoding -> new byte[0]).buildReport());
        ReportData data = request(encoding -> new byte[] {1}).buildReport();
        // The built headers carry the constructor's "session", not the subclass's "from subclass".
        // The extension is "{}" because putExtension added nothing to it.
        assertEquals("session", data.headers.get("sessionId"));
        assertEquals("{}", data.headers.get("extension"));
    }
}
