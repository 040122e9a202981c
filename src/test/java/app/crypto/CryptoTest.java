/*
 * Covers the XXTEA codec round trip, shows that SdkPreferences and FileCache store values in
 * transformed form yet read them back, and lists which strings IoUtils.isIpAddress accepts as IP
 * literals.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import app.proxy.SdkPreferences;

import auth.FileCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xxteaRoundTrip() {
        String key = "0123456789abcdef";
        // The texts are one byte, a short ASCII string, and multibyte UTF-8 longer than sixteen
        // bytes; each sealed value must differ from its input and decrypt back exactly.
        for (String text : new String[] {"a", "hello, world", "\u00e9\u4e2d\u6587 text with more than sixteen bytes"}) {
            String sealed = XxteaCodec.encryptToBase64(text, key);
            assertNotEquals(text, sealed);
            assertEquals(text, XxteaCodec.decryptBase64String(sealed, key));
        }
        // A null plaintext gives null rather than an exception.
        assertNull(XxteaCodec.encryptToBase64(null, key));
    }

    @Test
    public void sdkPreferencesRoundTripEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        SdkPreferences prefs = new SdkPreferences(context);
        prefs.setSdkStartTime(1234567L);
        prefs.setNdkCrashMark(true);
        prefs.setDomains("a.example,b.example");

        // A second instance on the same context must read what the first stored, so the values
        // live in shared preferences and not in the object.
        SdkPreferences again = new SdkPreferences(context);
        assertEquals(1234567L, again.getSdkStartTime());
        assertTrue(again.isNdkCrashMark());
        // The SDK crash mark was never set, so it reads false.
        assertFalse(again.isSdkCrashMark());
        assertEquals("a.example,b.example", again.getDomains());

        SharedPreferences raw = context.getSharedPreferences(SdkPreferences.PREFS_NAME, Context.MODE_PRIVATE);
        // The raw stored strings must not contain any of the plain values, which shows each is
        // transformed before it is written.
        for (String stored : new String[] {raw.getString(SdkPreferences.SDK_START_TIME_KEY, null),
                raw.getString(SdkPreferences.NDK_CRASH_MARK_KEY, null), raw.getString(SdkPreferences.DOMAINS_KEY, null)}) {
            assertFalse(stored.contains("1234567") || stored.contains("true") || stored.contains("example"));
        }
    }

    @Test
    public void fileCacheWritesEncryptedAndReadsBack() throws Exception {
        File dir = tmp.getRoot();
        FileCache cache = new FileCache(dir.getPath(), "cfg", "k3y-for-the-cache");
        // Before any write there is no file, so read gives null.
        assertNull(cache.read());

        cache.write(new JSONObject().put("appKey", "secret-value"));
        String onDisk = new String(Files.readAllBytes(new File(dir, "cfg").toPath()), StandardCharsets.UTF_8);
        assertFalse(onDisk.contains("secret-value"));
        assertEquals("secret-value", cache.read().getString("appKey"));
        // Reading the same file with a different key gives null rather than garbage or an
        // exception.
        assertNull(new FileCache(dir.getPath(), "cfg", "another-key-here").read());
    }

    @Test
    public void isIpAddressTakesLiteralsOnly() {
        // Dotted IPv4 quads and IPv6 forms, including the compressed :: notation, pass.
        for (String ip : new String[] {"1.2.3.4", "255.255.255.0", "::1", "fe80::1", "2001:db8::8a2e:370:7334"}) {
            assertTrue(ip, IoUtils.isIpAddress(ip));
        }
        // Rejected: null, empty, an octet above 255, only three octets, a leading zero, and host
        // names or words that merely look like addresses.
        for (String no : new String[] {null, "", "256.1.1.1", "1.2.3", "01.2.3.4", "localhost", "abc:def", "a.example"}) {
            assertFalse(no, IoUtils.isIpAddress(no));
        }
    }
}
