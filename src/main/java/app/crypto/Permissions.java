/*
 * Checks whether the app, or the process calling into it, holds the Wi-Fi and network state
 * permissions, using checkCallingOrSelfPermission against PERMISSION_GRANTED.
 */
package app.crypto;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class Permissions {

    public static boolean canQueryWifi(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean canQueryNetwork(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
