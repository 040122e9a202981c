/*
 * Tails a log file split into numbered parts (the base path, then base_1, base_2 and so on), reads
 * them in order and hands each complete line to an EventDispatcher as a LogEvent. start() opens
 * part 0 at the base path and registers the queue with the TaskScheduler. Each tick, every 2
 * seconds, reads up to 10 lines from the current LogSegment, which keeps its own byte offset and
 * line count between ticks. When a tick reads nothing, more than 1995 lines have been read from
 * the current part and the next part already holds data, the queue moves to that next part.
 * SegmentManager owns the index counter and the part names; start() must run before ticks, since
 * onTick and stop() use currentSegment.
 */
package app.logging.dispatch;

import android.util.SparseArray;

import app.crypto.IoUtils;
import app.logging2.Logs;
import app.schedule.PeriodicTask;
import app.schedule.ScheduledTask;
import app.schedule.TaskScheduler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * 日志队列：按分片顺序消费文件，批量输出。
 */
public class LogFileQueue extends PeriodicTask {
    public static final String TAG = Logs.getTagFor("");

    public final EventDispatcher sink;
    public final SegmentManager segments;

    /**
     * Part being read; null until start() and replaced on each rollover in onTick.
     */
    public LogSegment currentSegment;
    public ScheduledTask scheduleHandle;
    /**
     * Makes repeated start() or stop() calls return without doing anything.
     */
    public boolean started;

    /**
     * Limit compared against the lines read from the current part plus READ_MARGIN before a
     * rollover is considered.
     */
    public static final int MAX_PENDING_LINES = 2000;
    public static final int BATCH_SIZE = 10; // 每次读取行数
    public static final int READ_MARGIN = 5;

    public LogFileQueue(String filePath, EventDispatcher sink) {
        this.sink = sink;
        this.segments = new SegmentManager(filePath);
        this.started = false;
    }

    public static String getTag() { return TAG; }

    /**
     * 轮询读取：每隔2秒读取最多10行日志
     */
    @Override
    public void onTick() {
        try {
            // readBatch returns an empty list instead of throwing when the file is missing or
            // unreadable, so a part that does not exist yet just yields nothing until it appears.
            ArrayList<String> batch = currentSegment.readBatch();

            if (!batch.isEmpty()) {
                for (String line : batch) {
                    // Every event from this batch carries the segment's offset after the whole
                    // batch was read, not the offset of its own line.
                    sink.dispatch(new LogEvent(line, currentSegment.file.getAbsolutePath(), currentSegment.readOffset));
                }
            } else if (hasUnsentFile()) {
                LogSegment toDelete = currentSegment;
                // Deletes the part one index below the current one; while part 0 or 1 is current
                // nothing is removed, so the base file is never deleted here.
                segments.removeLastSegment();
                // Closes the handle of the part being left; its map entry stays until a later
                // rollover removes it.
                toDelete.closeReader();
                currentSegment = segments.createNextSegment();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 存在有待上传的分片：
     *  当前读取行数（lineCount + margin）大于上限，且下一分片存在且非空
     */
    public final boolean hasUnsentFile() {
        // Example: 1995 lines read gives 2000, which is not over 2000, so no rollover; 1996 lines
        // gives 2001 and the next part is checked.
        if (currentSegment.getLineCount() + READ_MARGIN <= MAX_PENDING_LINES) {
            return false;
        }
        // Name of the part after the current index, for example base_3 while part 2 is current.
        String nextName = segments.nextSegmentName();
        File nextFile = new File(nextName);
        if (!nextFile.exists()) {
            return false;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(nextName, "r");
            // An existing but empty next part does not count, so the queue keeps waiting on the
            // current part.
            return raf.length() > 0;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(raf);
        }
    }


    public String getFilePath() {
        return segments.getBaseName();
    }

    /**
     * 启动队列
     */
    public void start() {
        if (started) {
            return;
        }

        // 初始化并开启第一个分片为当前读取分片
        currentSegment = segments.createFirstSegment();

        // A null handle means onTick is not scheduled; this is only logged and the queue is still
        // marked started.
        scheduleHandle = TaskScheduler.getInstance().schedulePeriodic(this);
        if (null == scheduleHandle) {
            Logs.info(TAG, "submit access schedule read fail");
        }
        
        started = true;
    }

    /**
     * 停止队列
     */
    public void stop() {
        if (!started) {
            return;
        }
        
        started = false;
        
        if (scheduleHandle != null) {
            scheduleHandle.cancel();
        }
        
        // 关闭当前分片读取器
        currentSegment.closeReader();
    }

    @Override
    public long getDelay() {
        // The first tick runs 2 seconds after scheduling, then every 2 seconds as set by
        // getPeriod.
        return 2000L;
    }

    @Override
    public long getPeriod() {
        return 2000L;
    }

    /**
     * 按文件编号管理分片：base、base_1、base_2...
     */
    public static class SegmentManager {
        public final String baseName;
        /**
         * Parts keyed by index; indices only grow between resets, so append adds each new part at
         * the end.
         */
        public final SparseArray<LogSegment> segments;
        /**
         * Index of the current part; both the next part's name and the index removed by
         * removeLastSegment are derived from it.
         */
        public int segmentIndex;

        public SegmentManager(String baseName) {
            this.baseName = baseName;
            this.segments = new SparseArray<>();
        }

        /**
         * Returns false when there is nothing to delete or File.delete fails; the map entry is
         * dropped either way.
         */
        public boolean removeLastSegment() {
            int toDeleteIndex = segmentIndex - 1;
            if (toDeleteIndex >= 1) {
                LogSegment s = segments.get(toDeleteIndex);
                boolean deleted = s.deleteFile();
                segments.delete(toDeleteIndex);
                return deleted;
            }
            return false;
        }

        public String getBaseName() {
            return this.baseName;
        }

        public LogSegment createFirstSegment() {
            // Resets the counter, so part 0 is the base path itself with no suffix.
            segmentIndex = 0;
            segments.append(segmentIndex, new LogSegment(this.baseName, segmentIndex));
            return segments.get(segmentIndex);
        }

        public LogSegment createNextSegment() {
            // The name must be taken before incrementing: with index 1, nextName is base_2 and the
            // new segment gets index 2.
            String nextName = nextSegmentName();
            segmentIndex++;
            segments.append(segmentIndex, new LogSegment(nextName, segmentIndex));
            return segments.get(segmentIndex);
        }

        public String nextSegmentName() {
            return baseName + "_" + (segmentIndex+1);
        }
    }
    

    /**
     * Read state for one part file: a lazily opened RandomAccessFile, the byte offset of the first
     * unread line and the count of lines returned so far.
     */
    public static class LogSegment {
        public static final int MAX_LINES_PER_SEGMENT = 2000;
        public int lineCount;
        public final int index;
        public final File file;
        public long readOffset;
        public RandomAccessFile reader;

        public LogSegment(String path, int index) {
            this.file = new File(path);
            this.index = index;
            this.lineCount = 0;
            this.readOffset = 0;
            this.reader = null;
        }

        public boolean deleteFile() {
            return file.delete();
        }

        public int getIndex() { return index; }
        
        public final RandomAccessFile openReader() {
            RandomAccessFile r = null;
            try {
                r = new RandomAccessFile(file, "r");
            } catch (Exception e) {
                // 打开失败时返回 null
            }
            // Null when the file cannot be opened, for example before it is created; ensureOpen
            // then tries again on the next read.
            return r;
        }

        public int getLineCount() {
            return lineCount;
        }

        /**
         * Synchronized with closeReader so the handle cannot be closed and nulled while a batch is
         * being read.
         */
        public synchronized ArrayList<String> readBatch() {
            ArrayList<String> batch = new ArrayList<>(BATCH_SIZE);
            if (!ensureOpen()) {
                return batch;
            }
            try {
                // Seeking on every call restarts from the last complete line, so a partial line
                // left by the previous call is read again.
                reader.seek(readOffset);
                for (int i = 0; i < BATCH_SIZE; i++) {
                    String line = reader.readLine();
                    // A last line without its '\n' is still being written: it is read again once
                    // complete.
                    if (line == null || reader.getFilePointer() == readOffset + line.length()) {
                        break;
                    }
                    batch.add(line);
                    // RandomAccessFile.readLine turns each byte into one char, so the line length
                    // equals its byte count and the +1 covers one '\n' byte; example: abc followed
                    // by '\n' at offset 100 moves readOffset to 104.
                    readOffset += (line.length() + 1);
                    lineCount++;
                }
            } catch (Throwable e) {
                // 读取失败时返回已读取的行
            }
            // After a read error the lines already added are returned with their offset advance
            // kept, so they are not read twice.
            return batch;
        }

        public final boolean ensureOpen() {
            if (reader == null) {
                reader = openReader();
            }
            return reader != null;
        }

        public synchronized void closeReader() {
            if (reader == null) {
                return;
            }
            try {
                reader.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            } finally {
                // Cleared even when close fails, so the next ensureOpen opens a fresh handle and
                // reading resumes from readOffset.
                reader = null;
            }
        }
    }

}
