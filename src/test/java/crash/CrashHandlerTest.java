/*
 * Checks CrashHandler.initCrashWithFlag: a null context gives SDK_PARA_ERROR, and a real one
 * installs CrashHandler's instance as the JVM's default uncaught-exception handler. An exception
 * thrown on a new thread must then reach the listener exactly once, as another Throwable with the
 * same message. It must also be passed on unchanged to the handler that was the default before.
 * The second test covers how formatReport lays out native stack lines.
 */
package crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CrashHandlerTest {

    @Test(timeout = 10000)
    public void uncaughtExceptionReachesListenerThenPreviousHandler() throws Exception {
        // The default handler is JVM-wide, so it is saved here and restored in finally for the
        // tests that follow.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        List<Throwable> heard = new ArrayList<>();
        CrashListener listener = new CrashListener() {
            @Override public void onMessage(String message) { }
            @Override public void onCrash(Thread t, Throwable e) { heard.add(e); }
            @Override public void onReport(String report) { }
        };
        try {
            // Installed before init, so CrashHandler takes it as the previous handler it forwards
            // to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
            assertEquals(InitResult.SDK_PARA_ERROR.code, CrashHandler.initCrashWithFlag(null, listener, false));
            // ContextWrapper(null) is a non-null Context that wraps nothing; that is enough for
            // SUCCESS.
            assertEquals(InitResult.SUCCESS.code, CrashHandler.initCrashWithFlag(new ContextWrapper(null), listener, false));
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

            IllegalStateException boom = new IllegalStateException("boom");
            Thread thread = new Thread(() -> { throw boom; });
            thread.start();
            // The uncaught-exception handler runs on the dying thread before it ends, so after
            // join both lists are filled.
            thread.join();

            assertEquals(List.of(boom), previous);
            assertEquals(1, heard.size());
            // The listener receives a different Throwable object than the one thrown, yet with the
            // same message.
            assertNotSame(boom, heard.get(0));
            assertEquals("boom", heard.get(0).getMessage());
        } finally {
            CrashHandler.removeListener(listener);
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void nativeReportFormatsEachFrame() {
        // Traced: "#00 pc 0001a2b4  /system/lib/libc.so (abort+12)" becomes pc=0x1a2b4 with
        // leading zeros dropped, plus module and function. A frame without a function gets nil,
        // and a line without the frame shape is kept as it is.
        String stack = "#00 pc 0001a2b4  /system/lib/libc.so (abort+12)\n#01 pc 00000f00 libapp.so\nshort line";
        assertEquals("SIGABRT thread:main\n"
                        + "#00 pc=0x1a2b4 module=/system/lib/libc.so function=(abort+12)\n"
                        + "#01 pc=0xf00 module=libapp.so function=nil\n"
                        + "short line",
                CrashHandler.formatReport("SIGABRT", stack, "main"));
        // An empty stack leaves only the signal and thread header, with no trailing newline.
        assertEquals("SIGSEGV thread:t", CrashHandler.formatReport("SIGSEGV", "", "t"));
    }
}
