/*
 * Holds only the nested Payload value class; all its fields are final and set once in the
 * constructor, so a payload does not change after it is built.
 */
package auth;

/**
 * Holder of the auth request's Payload (AuthTask's own nested enum RequestType hides this class
 * there, so AuthTask imports Payload directly).
 */
public class RequestType {

    /**
     * What the core sends with each auth request: the app's identity as the manifest and the app
     * give it (AppInfo's meta-data MAH_PACKAGE_NAME and MAH_FINGER_PRINT), the device and the SDK.
     * version is the request's protocol version, shown in AuthTask's log lines.
     */
    public static class Payload {
        public final int version;
        public final String appKey;
        public final String packageName;
        public final String metaPackageName;
        public final String fingerprint;
        public final String deviceId;
        public final String sdkVersion;
        public final String platform;

        /**
         * The order matters: every argument but version is a String, so swapping two of them still
         * compiles; ProxyManager.startAuth passes them in this order.
         */
        public Payload(int version, String appKey, String packageName, String metaPackageName,
                       String fingerprint, String deviceId, String sdkVersion, String platform) {
            this.version = version;
            this.appKey = appKey;
            this.packageName = packageName;
            this.metaPackageName = metaPackageName;
            this.fingerprint = fingerprint;
            this.deviceId = deviceId;
            this.sdkVersion = sdkVersion;
            this.platform = platform;
        }
    }
}
