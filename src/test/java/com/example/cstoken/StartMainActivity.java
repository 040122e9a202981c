package com.example.cstoken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not part of the test run (its name matches no surefire pattern): launches the
 * app (AppStart), sends each method named in -Dmethods over kernel.callMahSdk and prints its reply,
 * then MainActivity's log lines; after startMahSdk it waits for the licence refusal (AUTH_FAILURE).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    @Test
    public void start() throws Exception {
        AppStart app = new AppStart();
        app.start();
        try {
            // Without the property, the split gives one empty string, which the next line skips.
            // Method names are separated by whitespace.
            for (String method : System.getProperty("methods", "").trim().split("\\s+")) {
                if (method.isEmpty()) continue;
                System.out.println(method + " -> " + app.call(method));
                // Waiting here means the refusal's log lines are printed under startMahSdk. The
                // boolean result is not used.
                if (method.equals("startMahSdk")) app.awaitAuthFailure();
                for (String line : app.newLogs()) System.out.println("    MainActivity log: " + line);
            }
        } finally {
            app.stop();
        }
    }
}
