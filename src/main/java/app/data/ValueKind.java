package app.data;

/**
 * The kind of value an extension holds.
 */
public interface ValueKind {
}
