/*
 * Checked exception carrying only a message, for failures while parsing input.
 */
package app.data;

public final class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
