package app.data;

/**
 * A value produced by parsing.
 */
public interface Value {
}
