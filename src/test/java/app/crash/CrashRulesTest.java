/*
 * Checks the crash-record JSON round trip and its validity rules, the summary and report text
 * built from a CrashInfo, and how SdkException codes map to ErrorResult codes and messages.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.errors.ErrorResult;
import app.errors.EventRecord;
import app.sdk.SdkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) // MahProxy (the SDK version) needs Android classes
public class CrashRulesTest {

    @Test
    public void recordJsonRoundTripKeepsFieldsAndValidity() throws Exception {
        // The record's summary comes from the root cause, the IllegalStateException, not the outer
        // RuntimeException.
        CrashRecord record = CrashRecord.create(new RuntimeException("outer", new IllegalStateException("root")), true, "x", "2.0");
        CrashRecord back = CrashRecord.parse(record.toJsonString());
        assertEquals(record.uuid, back.uuid);
        assertEquals(record.timestamp, back.timestamp);
        assertEquals("2.0", back.appVersion);
        assertEquals(record.sdkVersion, back.sdkVersion);
        assertEquals("java.lang.IllegalStateException: root", back.exception.summary);
        assertEquals(record.exception.stack, back.exception.stack);
        assertEquals("x", back.exception.extra);
        assertFalse(back.isHandled);
        assertTrue(back.isValid());
        // A JSON object with only version fields is not valid, and neither is a record created
        // with an empty extra and app version.
        assertFalse(CrashRecord.parse("{\"sdkVersion\":\"1\",\"appVersion\":\"2\"}").isValid());
        assertFalse(CrashRecord.create(new RuntimeException(), false, "", "").isValid());
    }

    @Test
    public void crashInfoSummariesAndReportText() {
        // A summary is the class name, followed by ": " and the message when there is one.
        assertEquals("java.lang.IllegalStateException: bad", CrashInfo.summaryOf(new IllegalStateException("bad")));
        assertEquals("java.lang.IllegalStateException", CrashInfo.summaryOf(new IllegalStateException()));
        // fromText takes the first line as the summary and keeps the whole text as the stack; null
        // gives empty strings.
        assertEquals("E: boom", CrashInfo.fromText("E: boom\n at x").summary);
        assertEquals("E: boom\n at x", CrashInfo.fromText("E: boom\n at x").stack);
        assertEquals("one", CrashInfo.fromText("one").summary);
        assertEquals("", CrashInfo.fromText(null).summary);
        assertEquals("", new CrashInfo((String) null).stack);
        // With the flag on, the second argument S is followed by a newline, mahextra: and the
        // extra; with it off, S and the extra are joined directly.
        assertEquals("S\nmahextra:x", CrashReportBuilder.formatReportText(new CrashInfo("s", "S", "x"), true));
        assertEquals("Sx", CrashReportBuilder.formatReportText(new CrashInfo("s", "S", "x"), false));
    }

    @Test
    public void errorResultMapsSdkCodes() {
        // Each pair is an SdkException code and the ErrorResult code fromThrowable must map it to;
        // the message m is kept.
        int[][] codes = {{-14, ErrorResult.CODE_SSL}, {-2, ErrorResult.CODE_NETWORK}, {-17, ErrorResult.CODE_IO},
                {-8, ErrorResult.CODE_CONNECT}, {-7, ErrorResult.CODE_TIMEOUT}, {-10, ErrorResult.CODE_SERVER},
                {-18, ErrorResult.CODE_DNS}, {-19, ErrorResult.CODE_PROXY}, {-20, ErrorResult.CODE_CERT}};
        for (int[] code : codes) {
            EventRecord record = ErrorResult.fromThrowable(new SdkException("m", code[0]), "log");
            assertEquals(code[1], record.errorCode);
            assertEquals("m", record.message);
        }
        // An unlisted code falls back to CODE_UNKNOWN, and the raw code is appended to the message
        // as ,errorCode=-99, even when the message is null.
        EventRecord unlisted = ErrorResult.fromApiException(new SdkException("m", -99), "log");
        assertEquals(ErrorResult.CODE_UNKNOWN, unlisted.errorCode);
        assertTrue(unlisted.message.endsWith(",errorCode=-99"));
        assertTrue(ErrorResult.fromApiException(new SdkException(null, -2), "log").message.endsWith(",errorCode=-2"));
        // A non-SDK exception also gets CODE_UNKNOWN; its message starts with the exception's
        // toString text and its type is 1.
        EventRecord other = ErrorResult.fromThrowable(new RuntimeException("boom"), "log");
        assertEquals(ErrorResult.CODE_UNKNOWN, other.errorCode);
        assertTrue(other.message.startsWith("java.lang.RuntimeException: boom"));
        assertEquals(1, other.type);
    }
}
