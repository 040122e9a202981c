/*
 * Tests LogFileQueue, which on each onTick reads complete lines from the current segment and hands
 * each one to an EventDispatcher. After the base file comes the segment named base plus _1. Each
 * test writes files in a temporary folder, builds the queue through queueOn and ticks by hand.
 */
package app.logging.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void writeLines(File file, String prefix, int count) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add(prefix + i);
        }
        Files.write(file.toPath(), lines);
    }

    /** A queue reading base from its first segment, each dispatched line added to seen. */
    static LogFileQueue queueOn(File base, List<String> seen) {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.addListener(event -> seen.add(event.line));
        LogFileQueue queue = new LogFileQueue(base.getPath(), dispatcher);
        // The test sets currentSegment itself so that the first onTick has a segment to read.
        queue.currentSegment = queue.segments.createFirstSegment();
        return queue;
    }

    @Test
    public void readsLinesInBatchesThenMovesToNextSegment() throws Exception {
        File base = new File(tmp.getRoot(), "access.log");
        writeLines(base, "a", 1996);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        LogFileQueue queue = queueOn(base, seen);

        // A tick reads at most ten lines, so 1996 lines take 200 ticks, and the last tick reads
        // six.
        queue.onTick();
        assertEquals(10, seen.size());
        assertEquals("a9", seen.get(9));
        for (int i = 0; i < 199; i++) {
            queue.onTick();
        }
        assertEquals(1996, seen.size());
        // At the end of a segment with no next file, the queue stays on index 0.
        queue.onTick();
        assertEquals(0, queue.currentSegment.index);

        writeLines(new File(base.getPath() + "_1"), "b", 3);
        // Once base_1 exists, the next tick switches to it without deleting the base file, and the
        // tick after that reads its three lines.
        queue.onTick();
        assertEquals(1, queue.currentSegment.index);
        assertTrue(base.exists());
        queue.onTick();
        assertEquals(List.of("b0", "b1", "b2"), seen.subList(1996, 1999));
        // getFilePath still reports the base path while a later segment is being read.
        assertEquals(base.getPath(), queue.getFilePath());
    }

    @Test
    public void lineWithoutItsNewlineWaitsForTheRest() throws Exception {
        File base = new File(tmp.getRoot(), "access.log");
        // "part" has no newline, so the first tick hands on only "one". The appended "ial\n"
        // completes the line as "partial".
        Files.write(base.toPath(), "one\npart".getBytes());
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        LogFileQueue queue = queueOn(base, seen);

        queue.onTick();
        assertEquals(List.of("one"), seen);
        Files.write(base.toPath(), "ial\ntwo\n".getBytes(), StandardOpenOption.APPEND);
        queue.onTick();
        assertEquals(List.of("one", "partial", "two"), seen);
    }
}
