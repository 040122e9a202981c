/*
 * Exercises FileUtils' gzip, zip/unzip and readTailGzip in a JUnit TemporaryFolder, checking every
 * gzip result by decompressing it with the JDK's GZIPInputStream through the gunzip helper. The
 * zip test writes a small tree, zips it, unzips the archive into a fresh folder and compares the
 * bytes. The unzip tests build their archives in memory with ZipOutputStream, so entry names such
 * as "../evil.txt" or bare directory entries can be chosen freely.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    /**
     * The rule gives each test its own fresh folder, so fixed names like "src" and "out" never
     * collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decompresses a whole gzip buffer in memory; readAllBytes reads to the end of the stream, so
     * the result is the complete payload.
     */
    static byte[] gunzip(byte[] gz) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void gzipRoundTripsAndKeepsEmptyInput() throws Exception {
        byte[] text = "hello hello hello".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, gunzip(FileUtils.gzip(text)));
        // Empty input must still yield a valid gzip stream that decompresses to zero bytes rather
        // than an error.
        assertEquals(0, gunzip(FileUtils.gzip(new byte[0])).length);
    }

    @Test
    public void zipStoresFlippedBytesThatUnzipWritesBack() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "a.txt").toPath(), new byte[] {0x41, 0x00});
        new File(src, "d").mkdir();
        Files.write(new File(src, "d/b.txt").toPath(), new byte[] {(byte) 0xFF});
        File zip = new File(tmp.getRoot(), "out.zip");
        assertTrue(FileUtils.zip(src.getPath(), zip.getPath()));

        File out = tmp.newFolder("out");
        try (FileInputStream in = new FileInputStream(zip)) {
            assertTrue(FileUtils.unzip(in, out));
        }
        // Bytes come back bitwise complemented: 0x41 becomes 0xBE, 0x00 becomes 0xFF, and the
        // nested file's 0xFF becomes 0x00, so the round trip is not a plain copy; the subdirectory
        // path d/b.txt survives it.
        assertArrayEquals(new byte[] {(byte) 0xBE, (byte) 0xFF}, Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertArrayEquals(new byte[] {0x00}, Files.readAllBytes(new File(out, "d/b.txt").toPath()));
        // A missing source directory makes zip return false rather than throw.
        assertFalse(FileUtils.zip(new File(tmp.getRoot(), "missing").getPath(), zip.getPath()));
    }

    @Test
    public void unzipRefusesEntriesOutsideTarget() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // A ".." entry would land in the target's parent; unzip must return false and leave no
            // evil.txt beside the target.
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(1);
            zos.closeEntry();
        }
        File out = tmp.newFolder("target");
        assertFalse(FileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), out));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void unzipMakesDirectoryEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // Directory entries come first, nested, before the file inside them; the file must
            // still extract to d/e/f.txt.
            zos.putNextEntry(new ZipEntry("d/"));
            zos.putNextEntry(new ZipEntry("d/e/"));
            zos.putNextEntry(new ZipEntry("d/e/f.txt"));
            zos.write(7);
            zos.closeEntry();
        }
        File out = tmp.newFolder("dirs");
        assertTrue(FileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), out));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(out, "d/e/f.txt").toPath()));
    }

    @Test
    public void readTailGzipTakesLastBytesWithinBounds() throws Exception {
        File f = tmp.newFile("log");
        Files.write(f.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        // With "0123456789": (3,0) gives the last three bytes; (100,4) cannot start before offset
        // 4, so it yields bytes 4..9, "456789"; (3,4) still gives "789" because those bytes
        // already start past 4.
        assertEquals("789", new String(gunzip(FileUtils.readTailGzip(f, 3, 0)), StandardCharsets.US_ASCII));
        assertEquals("456789", new String(gunzip(FileUtils.readTailGzip(f, 100, 4)), StandardCharsets.US_ASCII));
        assertEquals("789", new String(gunzip(FileUtils.readTailGzip(f, 3, 4)), StandardCharsets.US_ASCII));
        // Null when the offset is at or past the end (10 of 10), the length is 0, the offset is
        // negative, or the file does not exist.
        assertNull(FileUtils.readTailGzip(f, 3, 10));
        assertNull(FileUtils.readTailGzip(f, 0, 0));
        assertNull(FileUtils.readTailGzip(f, 3, -1));
        assertNull(FileUtils.readTailGzip(new File(tmp.getRoot(), "none"), 3, 0));
    }
}
