/*
 * Wraps a crash-handler install status code. It reuses two shared instances for 0 and -1 and
 * creates a fresh object for any other code, so that code's number is kept.
 */
package crash;

/**
 * Result of installing the crash handlers; unknown codes from the native library keep their code.
 */
public class InitResult {
    public static final InitResult SUCCESS = new InitResult(0);
    public static final InitResult SDK_PARA_ERROR = new InitResult(-1);

    public final int code;

    public InitResult(int code) {
        this.code = code;
    }

    /**
     * Because of this mapping, callers may compare with == against SUCCESS or SDK_PARA_ERROR, but
     * two results for the same unknown code are different objects.
     */
    public static InitResult of(int code) {
        if (code == SUCCESS.code) {
            return SUCCESS;
        }
        if (code == SDK_PARA_ERROR.code) {
            return SDK_PARA_ERROR;
        }
        return new InitResult(code);
    }
}
