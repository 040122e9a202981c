// Stand-in for the SDK's native crash catcher (its JNI library cannot be had): no native signal
// handler is installed; init answers success and the queries report what the JVM and Build know.
package com.mah.sdk.crashcatch;

import android.os.Build;

public class JniUtils {

    /**
     * 0 is success (crash.InitResult.SUCCESS).
     */
    public static int initCrashLib(int sdkInt, int flags) {
        return 0;
    }

    public static String getABI() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    public static String getVersion() {
        return System.getProperty("java.vm.version");
    }

    /**
     * Ends the process at once, as the native library does after a native crash.
     */
    public static void exitCrash() {
        android.os.Process.killProcess(android.os.Process.myPid());
        Runtime.getRuntime().halt(1);
    }
}
