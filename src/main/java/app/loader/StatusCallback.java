/*
 * Receives entry records, error codes, text messages, status codes and close tokens through five
 * separate callbacks.
 */
package app.loader;

public interface StatusCallback {
    void onEntry(int flag1, int flag2, int statsVal, String str, long val);

    void onError(int errorCode);

    void onMessage(String message);

    void onStatus(int statusCode);

    void onClose(int token);
}
