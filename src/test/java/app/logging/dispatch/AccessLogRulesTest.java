/*
 * Unit checks for the access-log rules in MelmeLioLogger and for LogCollector. The records are
 * tab-separated: the fifth field holds the status, the seventh is compared with SLOW_MILLIS, and
 * an optional eighth holds an error text. The tests run lines through filter maps, drive the count
 * limit after parsing slash-separated configs, and feed events to a collector before draining it.
 */
package app.logging.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static melmelio.MelmeLioLogger.isWithinLimit;
import static melmelio.MelmeLioLogger.matchesFilters;

import app.report.LogCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import melmelio.InitResult;
import melmelio.MelmeLioLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessLogRulesTest {
    @Test
    public void filtersKeepAbnormalLinesAndVetoTheSdkHosts() {
        // buildFilters(null) gives the default map. A 200 answered in 30 ms matches nothing and is
        // dropped. A 404, a status 0 with an exception text, and a seventh field of exactly
        // SLOW_MILLIS each match and are kept.
        Map<String, InitResult.Filter> filters = MelmeLioLogger.buildFilters(null);
        assertFalse(matchesFilters("1\tGET\tapp.test\t80\t200\t10\t30", filters));
        assertTrue(matchesFilters("1\tGET\tapp.test\t80\t404\t10\t30", filters));
        assertTrue(matchesFilters("1\tGET\tapp.test\t80\t0\t0\t3\tConnectException: refused", filters));
        assertTrue(matchesFilters("1\tGET\tapp.test\t80\t200\t10\t" + InitResult.SLOW_MILLIS, filters));
        // These stay dropped whatever their numbers say: CONNECT lines and the telemetry.example
        // host are vetoed even at 60000 or with a 500.
        assertFalse(matchesFilters("1\tCONNECT\tapp.test\t443\t200\t10\t60000", filters));
        assertFalse(matchesFilters("1\tPOST\ttelemetry.example\t443\t500\t0\t3", filters));
        // A line the filters cannot read is kept.
        assertTrue(matchesFilters("garbage", filters));
    }

    @Test
    public void configLimitsAndSkipsFilters() {
        MelmeLioLogger logger = new MelmeLioLogger();
        // "2/3/status,unknown" yields threshold 2 and limit 3. The third field names filters to
        // leave out, so status is removed, unknown is ignored, and error and slow remain.
        logger.parseConfig("2/3/status,unknown");
        assertEquals(2, logger.threshold);
        assertEquals(3, logger.limit);
        assertEquals(new HashSet<>(Arrays.asList("error", "slow")), logger.filters.keySet());
        // With the status filter gone, the 404 line that matched the defaults no longer does.
        assertFalse(matchesFilters("1\tGET\tapp.test\t80\t404\t10\t30", logger.filters));
        assertFalse(isWithinLimit(0, 0, -1));
        assertTrue(isWithinLimit(2, 2, 3));
        assertFalse(isWithinLimit(2, 3, 3));

        // The batch shrinks so the total lands on the limit, which then stops the logger.
        logger.parseConfig("30/100");
        // With 80 counted against a limit of 100, 20 remain, so the threshold of 30 is cut to 20.
        // Adding those 20 reaches 100 and clears enabled.
        logger.addCount(80);
        assertEquals(20, logger.threshold);
        assertTrue(logger.enabled);
        logger.addCount(20);
        assertFalse(logger.enabled);
        // A config with a single field throws rather than keeping the earlier values.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> logger.parseConfig("5"));
    }

    @Test
    public void collectorDrainsAndJoinsRecords() {
        LogCollector collector = new LogCollector(null, null);
        // Events with an empty line, and null events, are skipped, so only a and b are drained.
        collector.onEvent(new LogEvent("a", "", 0));
        collector.onEvent(new LogEvent("", "", 0));
        collector.onEvent(null);
        collector.onEvent(new LogEvent("b", "", 0));
        ArrayList<String> drained = collector.drainRecords();
        collector.unregister();
        assertEquals(Arrays.asList("a", "b"), drained);
        assertEquals(3, collector.batchId);
        assertTrue(collector.records.isEmpty());
        // joinLines ends every record with a newline, including the last one.
        assertEquals("a\nb\n", collector.joinLines(drained));
    }
}
