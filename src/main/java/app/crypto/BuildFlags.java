/*
 * Holds one compile-time constant flag, DEBUG, fixed at false.
 */
package app.crypto;

public class BuildFlags {
    public final static boolean DEBUG = false;
}
