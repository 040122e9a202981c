/*
 * Turns an item string, read at a cursor, into a Value, or throws ParseException.
 */
package app.data;

public interface Resolver {
    Value resolve(String item, Cursor cursor, Value valueExpected, Value valueNothing) throws ParseException;
}
