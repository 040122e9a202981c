/*
 * Callback receiving each Value, as given to parsers and cursors.
 */
package app.data;

public interface ValueHandler {
    void handle(Value value);
}
