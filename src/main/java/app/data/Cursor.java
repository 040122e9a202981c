/*
 * Declares a named, resettable cursor that steps forward and accepts a value handler.
 */
package app.data;

public interface Cursor {
    boolean hasNext();

    void advance();

    boolean isEmpty();

    void reset();

    void setName(String name);

    String getName();

    void setHandler(ValueHandler handler);
}
