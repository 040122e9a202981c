/*
 * Multiplies a string's hashCode by base and adds add; for a hash of 3, base 31 and add 5, this
 * gives 98.
 */
package app.loader;

public final class HashCombiner {

    public static int combineHash(String string, int base, int add) {
        return (string.hashCode() * base) + add;
    }
}
