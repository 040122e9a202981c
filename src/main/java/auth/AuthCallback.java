/*
 * Receives how an AuthTask run ends: retries exhausted, accepted data, or a final server error.
 */
package auth;

public interface AuthCallback {
    void onFailed(AuthTask task, int errorCode, String responseStr);
    void onSuccess(AuthTask task, InitResult result);
    void onError(AuthTask task, InitResult result);
}
