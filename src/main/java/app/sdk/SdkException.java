/*
 * Checked exception that carries an integer error code, fixed at construction, next to its
 * message.
 */
package app.sdk;

public class SdkException extends Exception {
    public final int code;

    public SdkException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static final long serialVersionUID = 4484790732239291473L;
}
