/*
 * Static helpers for file and stream work: reading files, truncating, recursive delete, copying,
 * gzip compression of streams and file tails, zip extraction and creation, sorting by modification
 * time, Java serialization and appending text. Every gzip helper except readTailGzip goes through
 * gzipCopy, which passes its input and gzip streams to IoUtils.closeQuietly when it is done.
 * Archives built by zip and zipEntry store each file byte XORed with MASK. Many methods report
 * failure by returning null or false instead of throwing.
 */
package app.crypto;

import app.logging2.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public static final String logTag = Logs.getTagFor("");

    /**
     * zipEntry XORs each stored byte with this value, flipping all eight bits. For example, 0x41
     * becomes 0xBE, and XORing again gives back 0x41.
     */
    public static final int MASK = 0xFF;

    /**
     * RandomAccessFile in "rw" mode creates a missing file, so true may also mean a new empty file
     * was made.
     */
    public static boolean clearFile(File file) {
        return truncate(file, 0);
    }

    public static byte[] gzip(byte[] src) throws IOException {
        return gzipToBytes(new ByteArrayInputStream(src));
    }
    /**
     * Reads the file in 1 KB chunks. Any exception, including a missing file, yields null rather
     * than an empty array.
     */
    public static byte[] readBytes(File file) {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int len;
            while ((len = fis.read(temp)) != -1) {
                baos.write(temp, 0, len);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(baos);
        }
    }

    /**
     * Returns the file's content gzip-compressed, not raw. A missing file throws from the
     * constructor. When available() reports zero, the stream is closed and null is returned;
     * otherwise gzipToBytes takes over the stream and closes it.
     */
    public static byte[] readFileBytes(File file)
            throws IllegalArgumentException, IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        FileInputStream fis = new FileInputStream(file);
        if (fis.available() == 0) {
            fis.close();
            return null;
        }
        return gzipToBytes(fis);
    }

    public static String readString(File file) throws IOException {
        // A null or nonexistent file gives an empty string instead of an exception.
        if (isMissing(file)) {
            return "";
        }
        FileInputStream fis = new FileInputStream(file);
        try {
            return IoUtils.readString(fis);
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    public static boolean isMissing(File file) {
        return file == null || !file.exists();
    }

    /**
     * The method only shrinks files. For example, a 500-byte file with limit 200 ends at 200
     * bytes, while a file already at or under the limit is left alone and still returns true.
     */
    public static boolean truncate(File file, long maxSizeBytes) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long length = raf.length();
            if (length > maxSizeBytes) {
                raf.setLength(maxSizeBytes);
            }
            return true;
        } catch (FileNotFoundException e) {
            file.getAbsolutePath();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a directory that
     * is not empty.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {
                    deleteRecursively(subFile);
                }
            }
            file.delete();
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static byte[] gzipToBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        gzipCopy(inputStream, bos);
        return bos.size() == 0 ? null : bos.toByteArray();
    }

    /**
     * Closing the gzip wrapper also closes the stream it wraps, so out is closed when this
     * returns.
     */
    public static void gzipWrite(byte[] src, OutputStream out) throws IOException {
        gzipCopy(new ByteArrayInputStream(src), out);
    }

    /**
     * Copies the input in 1 KB steps. Both streams are closed in finally, even on failure, so the
     * caller cannot reuse either one.
     */
    public static void gzipCopy(InputStream inputStream, OutputStream outputStream) throws IOException {
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(outputStream);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                gzip.write(buffer, 0, len);
            }
            gzip.flush();
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(gzip);
        }
    }

    /**
     * dest is created if absent. FileOutputStream truncates an existing dest before the channel
     * copy.
     */
    public static void copyFile(File source, File dest) throws IOException {
        if (dest.createNewFile()) {
            dest.getAbsolutePath();
        }
        try (FileChannel inputChannel = new FileInputStream(source).getChannel();
             FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
    }

    /**
     * Extracts each entry under targetDir and returns true. The first failure returns false, and
     * entries already written stay on disk.
     */
    public static boolean unzip(InputStream in, File targetDir) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry entry;
            String filePath;
            byte[] buf = new byte[4096];
            int len;
            while ((entry = zis.getNextEntry()) != null) {
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    filePath = entry.getName();
                    File newFile = new File(targetDir, filePath);
                    // Canonical paths resolve "..", so an entry named "../x" lands outside
                    // targetDir and is rejected. The separator suffix also rejects a sibling such
                    // as "/data/outX" when the target is "/data/out".
                    String targetPath = targetDir.getCanonicalPath();
                    String newPath = newFile.getCanonicalPath();
                    // the entry must resolve inside the target directory
                    if (!newPath.equals(targetPath) && !newPath.startsWith(targetPath + File.separator)) {
                        throw new SecurityException(filePath + " zip path traversal vulnerability");
                    }
                    // A directory entry only makes its directory.
                    File dir = entry.isDirectory() ? newFile : new File(newFile.getParent());
                    // Parent folders are created on demand, since a file entry may come before any
                    // entry for its directory.
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new RuntimeException(dir.getAbsolutePath() + " mkdirs fail");
                    }
                    if (entry.isDirectory()) {
                        continue;
                    }
                    fos = new FileOutputStream(newFile);
                    bos = new BufferedOutputStream(fos, buf.length);
                    while ((len = zis.read(buf, 0, buf.length)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    bos.flush();
                } catch (Exception e) {
                    // The streams are closed before rethrowing, and the outer catch then turns the
                    // exception into false.
                    if (fos != null) {
                        fos.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    throw e;
                }
                fos.close();
                bos.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(zis);
        }
    }

    /**
     * Returns false if srcDir does not exist or the archive cannot be opened. Otherwise it returns
     * true, because zipEntry swallows its own errors. A directory's children are stored at the
     * archive root, without the directory's own name.
     */
    public static boolean zip(String srcDir, String zipPath) {
        ZipOutputStream zos = null;
        try {
            File zipFile = new File(zipPath);
            File dir = new File(srcDir);
            if (!dir.exists()) {
                return false;
            }
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            if (dir.isFile()) {
                zipEntry(zos, dir, "");
            } else {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        zipEntry(zos, file, "");
                    }
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(zos);
        }
        return true;
    }

    /**
     * A directory adds its name plus "/" to the prefix and recurses, so srcDir/a/b.txt is stored
     * as "a/b.txt". An empty directory adds no entry. Files are read in 2 KB chunks.
     */
    public static void zipEntry(ZipOutputStream zos, File source, String prefix) {
        FileInputStream in = null;
        try {
            if (source.isDirectory()) {
                File[] files = source.listFiles();
                if (files != null) {
                    for (File file : files) {
                        zipEntry(zos, file, prefix + source.getName() + "/");
                    }
                }
            } else {
                byte[] buffer = new byte[2048];
                in = new FileInputStream(source);
                try {
                    zos.putNextEntry(new ZipEntry(prefix + source.getName()));
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        byte[] bytes = new byte[read];
                        System.arraycopy(buffer, 0, bytes, 0, read);
                        byte[] inverted = new byte[read];
                        for (int i = 0; i < read; i++) {
                            inverted[i] = (byte) (bytes[i] ^ MASK);
                        }
                        zos.write(inverted, 0, read);
                    }
                    zos.closeEntry();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Sorts in place, newest first. With times 200 and 100 the diff is 100, compare returns -1,
     * and the 200 file comes first. Comparing the sign of the long difference avoids narrowing it
     * to int.
     */
    public static void sortByModifiedDesc(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long diff = o1.lastModified() - o2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });
    }

    /**
     * Any IOException gives null. That includes NotSerializableException, thrown for an object
     * that does not implement Serializable.
     */
    public static byte[] serialize(Object object) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
        } finally {
            IoUtils.closeQuietly(oos);
            IoUtils.closeQuietly(baos);
        }
        return null;
    }

    /**
     * Any exception returns null, such as an unknown class or corrupt bytes. A failure therefore
     * looks the same as a serialized null.
     */
    public static Object deserialize(byte[] bytes) {
        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly(bais);
            IoUtils.closeQuietly(ois);
        }
        return null;
    }

    /**
     * Appends only to an existing file, since a null or missing file is skipped. Write errors are
     * swallowed.
     */
    public static void appendText(File file, String content) {
        if (file == null || !file.exists()) {
            return;
        }
        FileWriter fw = null;
        try {
            fw = new FileWriter(file, true);
            fw.write(content);
            fw.flush();
        } catch (IOException e) {
        } finally {
            IoUtils.closeQuietly(fw);
        }
    }

    /**
     * Returns null for a missing file, a non-positive maxSource, a negative skip, a skip at or
     * past the file length, or any error.
     */
    public static byte[] readTailGzip(File file, long maxSource, long skip) {
        if (!file.exists()) {
            return null;
        }
        if (maxSource <= 0) {
            return null;
        }
        if (skip < 0) {
            return null;
        }
        RandomAccessFile raf = null;
        GZIPOutputStream gos = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long fileLength = raf.length();
            // With length 1000, skip 800 and maxSource 300, available is 200, so reading starts at
            // 800 and yields 200 bytes. With skip 100 instead, available is 900 and the start is
            // 700, which ignores skip.
            long available = fileLength - skip;
            if (available <= 0) {
                return null;
            }
            // A 1000-byte file and maxSource 300 start at offset 700, giving the last 300 bytes.
            // When available is at most maxSource, reading starts at skip and runs to the end.
            long startOffset = available > maxSource ? fileLength - maxSource : skip;
            raf.seek(startOffset);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(baos);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = raf.read(buffer)) != -1) {
                gos.write(buffer, 0, read);
                gos.flush();
            }
            // Closing here writes the gzip trailer into baos before its bytes are taken.
            gos.close();
            if (baos.size() == 0) {
                return null;
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(raf);
            IoUtils.closeQuietly(gos);
        }
    }
}
