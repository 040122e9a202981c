package app.logging.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static melmelio.MelmeLioLogger.exceedsLimit;
import static melmelio.MelmeLioLogger.matchesFilters;

import app.report.LogCollector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import melmelio.InitResult;
import melmelio.MelmeLioLogger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessLogRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filtersKeepAbnormalLinesAndVetoTheSdkHosts() {
        Map<String, InitResult.Filter> filters = MelmeLioLogger.buildFilters(null);
        assertFalse(matchesFilters("1\tGET\tapp.test\t80\t200\t10\t30", filters));
        assertTrue(matchesFilters("1\tGET\tapp.test\t80\t404\t10\t30", filters));
        assertTrue(matchesFilters("1\tGET\tapp.test\t80\t0\t0\t3\tConnectException: refused", filters));
        assertTrue(matchesFilters("1\tGET\tapp.test\t80\t200\t10\t" + InitResult.SLOW_MILLIS, filters));
        assertFalse(matchesFilters("1\tCONNECT\tapp.test\t443\t200\t10\t60000", filters));
        assertFalse(matchesFilters("1\tPOST\ttelemetry.example\t443\t500\t0\t3", filters));
        // A line the filters cannot read is kept.
        assertTrue(matchesFilters("garbage", filters));
    }

    @Test
    public void configLimitsAndSkipsFilters() {
        MelmeLioLogger logger = new MelmeLioLogger();
        logger.parseConfig("2/3/status,unknown");
        assertEquals(2, logger.threshold);
        assertEquals(3, logger.limit);
        assertEquals(new HashSet<>(Arrays.asList("error", "slow")), logger.filters.keySet());
        assertFalse(matchesFilters("1\tGET\tapp.test\t80\t404\t10\t30", logger.filters));
        assertFalse(exceedsLimit(0, 0, -1));
        assertTrue(exceedsLimit(2, 2, 3));
        assertFalse(exceedsLimit(2, 3, 3));

        // The batch shrinks so the total lands on the limit, which then stops the logger.
        logger.parseConfig("30/100");
        logger.addCount(80);
        assertEquals(20, logger.threshold);
        assertTrue(logger.enabled);
        logger.addCount(20);
        assertFalse(logger.enabled);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> logger.parseConfig("5"));
    }

    @Test
    public void queueReadsInBatchesAndMovesToTheNextSegment() throws Exception {
        File base = folder.newFile("access.log");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            lines.append(i).append('\n');
        }
        Files.write(base.toPath(), lines.toString().getBytes());
        Files.write(new File(base.getPath() + "_1").toPath(), "next\n".getBytes());
        List<String> read = new ArrayList<>();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.addListener2(event -> read.add(event.tag));
        LogFileQueue queue = new LogFileQueue(base.getPath(), dispatcher);
        queue.currentSegment = queue.segments.createFirstSegment();
        queue.onTick();
        assertEquals(10, read.size());
        for (int i = 0; i < 199; i++) {
            queue.onTick();
        }
        assertEquals("1999", read.get(1999));
        queue.onTick();
        queue.onTick();
        assertEquals(1, queue.currentSegment.index);
        assertEquals("next", read.get(2000));
        assertTrue(base.exists());
    }

    @Test
    public void collectorDrainsAndJoinsRecords() {
        LogCollector collector = new LogCollector(null, null);
        collector.onEvent(new LogEvent("a", "", 0));
        collector.onEvent(new LogEvent("", "", 0));
        collector.onEvent(null);
        collector.onEvent(new LogEvent("b", "", 0));
        ArrayList<String> drained = collector.drainRecords();
        collector.unregister();
        assertEquals(Arrays.asList("a", "b"), drained);
        assertEquals(3, collector.batchId);
        assertTrue(collector.records.isEmpty());
        assertEquals("a\nb\n", collector.joinLines(drained));
    }
}
