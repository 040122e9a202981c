/*
 * Base for coded, labelled tokens whose subclasses map codes back to tokens through lookup;
 * equality is identity while the hash is the code, so two distinct instances with one code stay
 * unequal.
 */
package app.data;

public abstract class Token {
    public final int code;
    public final String label;

    public Token(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public abstract Token lookup(int code);

    public int getCode() {
        return this.code;
    }

    @Override
    public int hashCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}
