/*
 * Parses named input from a Cursor, reporting resulting values to a handler.
 */
package app.data;

public interface Parser {
    void parse(String name, Cursor in, Value defaultValue,
            Value options, ValueHandler handler);
}
