/*
 * Compile-time flags marking a release, non-debug build.
 */
package app.sdk;

public final class SdkBuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String PACKAGE_NAME = "com.mah.sdk";
    public static final boolean DEBUG = false;
}
