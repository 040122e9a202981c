/*
 * Declares BOOL as the only FieldType, which is a ValueKind.
 */
package app.data;

public final class FieldFormat {

    public enum FieldType implements ValueKind {
        BOOL
    }
}
