/*
 * Maps a short library name such as "foo" to libfoo.so in the app's native library directory, and
 * loads libraries through the system by that name.
 */
package app.loader;

import app.crypto.IoUtils;

import app.logging2.Logs;

import android.content.Context;

import java.io.File;

public class NativeLibLoader {
    public static final String logTag = Logs.getTagFor("");

    public static File getLibFile(Context ctx, String libName) {
        // Only builds the path and does not check that the file exists.
        return new File(IoUtils.getNativeLibraryDir(ctx), "lib" + libName + ".so");
    }

    public static String loadNativeLibrary(Context ctx, String sourceLibName) {
        String fileName = "lib" + sourceLibName + ".so";
        Logs.infoFormat(logTag, "load default %s", fileName);
        // Loads by the short name through the system search path, not from the built file path.
        System.loadLibrary(sourceLibName);
        return IoUtils.getNativeLibraryDir(ctx) + fileName;
    }
}
