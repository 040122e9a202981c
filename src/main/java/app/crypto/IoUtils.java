/*
 * Static helpers: quiet closing, reading a stream into a string, values looked up from a Context,
 * the device's preferred ABI, a literal IP check and a throwable's printed stack trace. None keeps
 * state; each works only from its arguments and the platform.
 */
package app.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;

public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Catching Throwable means even an Error from close is swallowed, so a caller's
            // finally block never replaces the original exception.
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text; the stream is left open.
     */
    public static String readString(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = input.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Decoding only after all bytes are collected keeps multi-byte UTF-8 characters that
        // straddle two 4096-byte reads intact.
        return out.toString("UTF-8");
    }

    public static Context applicationContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The app's native library directory with a trailing separator.
     */
    public static String getNativeLibraryDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir + File.separator;
    }

    public static String getAbi() {
        // The first supported ABI is the preferred one; an empty array gives "" rather than
        // throwing.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * True for an IPv4 dotted quad or an IPv6 literal; never asks DNS.
     */
    public static boolean isIpAddress(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        if (text.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) {
            return true;
        }
        // Only hex digits, colons and dots: InetAddress parses such text as a literal and never
        // resolves it.
        if (!text.contains(":") || !text.matches("[0-9a-fA-F:.]+")) {
            return false;
        }
        try {
            InetAddress.getByName(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String stackTraceOf(Throwable throwable) {
        // A null throwable gives "", so callers can log without checking.
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
