/*
 * Runs one authentication exchange as a Runnable with retries. It builds a request from the JSON
 * last saved in the store, asks the subclass's fetchRemote for a reply, parses it, and then
 * decides whether to stop or try again. parseResponse records a result code and writes fresh data
 * to the store. checkResponse then reads that code together with the parsed status and fires one
 * callback when it stops. Attempts are spaced one second apart until the retry limit, and cancel
 * ends the loop without any callback.
 */
package auth;

import app.sdk.SdkService;

import app.logging2.Logs;

import app.errors.EventLogManager;

import com.mah.sdk.RetryPolicy;

import auth.RequestType.Payload;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthTask implements Runnable {

    public enum RequestType {
        NONE,
        FINISH
    }

    public static final int RESULT_UNSET = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_RETRY = 1;
    public static final int RESULT_NOT_FOUND = 3;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_PARAM_ERROR = 4;
    public static final String EMPTY_TEXT = Logs.getTagFor("");
    /**
     * Counter shared by every instance; each constructor bumps it and takes the new value as its
     * taskId, so ids start at 1.
     */
    public static int sInstanceCount = 0;
    public final Payload options;
    public final SdkService account;
    public final EventLogManager logger;
    public final JsonStore cache;
    public final AtomicBoolean cancelled;
    public AuthCallback callback;
    public String tag;
    public final int taskId;
    /**
     * Step marker set through setStage and printed by formatLog.
     */
    public int stage;
    /**
     * Reset to OK by run before each attempt and possibly changed by parseResponse; checkResponse
     * reads it, and onFailed reports its last value.
     */
    public int resultCode;
    public String resultMessage;
    public int retryCount;

    public abstract long getIntervalMillis();

    /**
     * Performs one request with the prepared request text; run passes false for upload and reads
     * only the returned message.
     */
    public abstract Outcome fetchRemote(String json, boolean upload);

    public static class Outcome {
        public final String message;
        public final RequestType state;

        public Outcome(String msg, RequestType type) {
            this.message = msg;
            this.state = type;
        }
    }

    public AuthTask(Payload options, SdkService adder, JsonStore cac) {
        this.options = options;
        this.account = adder;
        this.logger = EventLogManager.getInstance();
        this.cancelled = new AtomicBoolean(false);
        this.cache = cac;
        ++sInstanceCount;
        this.taskId = sInstanceCount;
        this.stage = 0;
    }

    public void setTag(String name) {
        this.tag = name;
    }

    public int getTaskId() {
        return this.taskId;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public final JSONObject getCachedJson() {
        return this.cache.read();
    }

    public boolean isCancelled() {
        return this.cancelled.get();
    }

    @Override
    public void run() {
        if (this.isCancelled()) {
            return;
        }
        // Restarts on every run, so a task that is run again gets the full retry budget.
        this.retryCount = 0;
        JSONObject oldObj;
        oldObj = this.getCachedJson();
        // Built once from the cached JSON and reused unchanged for every attempt.
        String header = InitResult.buildRequest(oldObj);

        while (true) {
            if (this.isCancelled()) {
                break;
            }

            // Clears the previous attempt's code so a stale error cannot force another retry.
            this.setResult(RESULT_OK, "");
            Outcome result = this.fetchRemote(header, false);
            InitResult response = null;
            // An empty or null reply leaves response null with the code still OK, which
            // checkResponse treats as a retry.
            if (!TextUtils.isEmpty(result.message)) {
                response = this.parseResponse(result.message, oldObj);
            }

            if (!checkResponse(response)) {
                return;
            }
            // Example: with a limit of 3, failing attempts one to three raise retryCount to 1, 2
            // and 3 and sleep, and the fourth failure raises it to 4 and reports onFailed with the
            // last code and message.
            if (++this.retryCount > RetryPolicy.getMaxRetries()) {
                this.callback.onFailed(this, this.resultCode, this.resultMessage);
                return;
            }
            // Fixed one-second pause that blocks the running thread; a cancel during it takes
            // effect at the next loop check.
            SystemClock.sleep(1000L);
        }
    }

    public void cancel() {
        // Only flips the flag; a fetch already in progress is not interrupted.
        this.cancelled.compareAndSet(false, true);
    }

    public void setCallback(AuthCallback cb) {
        this.callback = cb;
    }

    public void setStage(int s) {
        this.stage = s;
    }

    public void setResult(int code, String log) {
        this.resultCode = code;
        this.resultMessage = log;
    }

    /**
     * Example: tag "init", transport "http", task 3, version 2, stage 1 and no retries give
     * "[init-http-3-2-1-0]" followed by the formatted message; Locale.US keeps number formatting
     * fixed.
     */
    public String formatLog(String msg, Object... args) {
        int v = this.options.version;
        String truncatedTag = this.tag;
        String type = this.account.getTransport().name;
        String content = String.format(Locale.US, msg, args);
        StringBuilder b = new StringBuilder();

        b.append('[');
        b.append(truncatedTag);
        b.append('-');
        b.append(type);
        b.append('-');
        b.append(this.taskId);
        b.append('-');
        b.append(v);
        b.append('-');
        b.append(this.stage);
        b.append('-');
        b.append(this.retryCount);
        b.append("]");
        b.append(content);

        return b.toString();
    }

    // Returns true when another attempt should be made
    public final boolean checkResponse(InitResult result) {
        // Any code other than OK is recorded to the event log before deciding.
        if (this.resultCode != RESULT_OK) {
            this.logger.recordEvent(this.resultCode, this.resultMessage);
            // A parameter error still lets the response be handled
            if (this.resultCode != RESULT_PARAM_ERROR) {
                return true;
            }
        }

        if (result != null) {
            InitResult.Status status = result.getStatus();
            if (status == InitResult.Status.SUCCESS || status == InitResult.Status.DATA_NO_CHANGE) {
                // A success status without data is not accepted and is retried.
                if (result.getData() == null)
                    return true;
                this.callback.onSuccess(this, result);
                return false;
            }

            if (status == InitResult.Status.UNKNOWN_SERVER_ERROR || status == InitResult.Status.SERVER_ERROR) {
                return true;
            }

            // These statuses are final: onError fires and no retry follows. Example: a
            // PARAMETER_ERROR reply sets RESULT_PARAM_ERROR in parseResponse, passes the early
            // check above and ends here.
            if(status == InitResult.Status.APPLICATION_NOT_REGISTERED
                    || status == InitResult.Status.FINGERPRINT_ERROR
                    || status == InitResult.Status.PARAMETER_ERROR) {
                this.callback.onError(this, result);
                return false;
            }
        }

        // Any other status, such as NOT_FOUND, or a null result falls through to a retry.
        return true;
    }

    public final InitResult parseResponse(String response, JSONObject oldJson) {
        try {
            InitResult parsed = InitResult.parse(response);

            InitResult.Status s = parsed.getStatus();
            // Marking NOT_FOUND as an error code makes checkResponse retry before it looks at the
            // status.
            if (s == InitResult.Status.NOT_FOUND) {
                this.setResult(RESULT_NOT_FOUND, this.formatLog("No \"code\" found in response"));
            } else if (s == InitResult.Status.SUCCESS) {
                JSONObject data = parsed.getData();
                if (data != null) {
                    // Fresh data is stored so the next run builds its request from it.
                    parsed.accept();
                    this.cache.write(data);
                }
            } else if (s == InitResult.Status.DATA_NO_CHANGE) {
                // Hands the previously cached JSON, which is null if the store had nothing, to
                // accept instead of new data.
                parsed.accept(oldJson);
                String result = oldJson == null ? "null" : oldJson.toString();
            } else {
                int code = s.code;

                // Other statuses go through handleError; only PARAMETER_ERROR also changes the
                // result code, and the rest keep OK and are judged by checkResponse on status
                // alone.
                parsed.handleError();

                if (s == InitResult.Status.PARAMETER_ERROR) {
                    // Server response parameter error
                    this.setResult(RESULT_PARAM_ERROR, this.formatLog("Server response parameter error"));
                }
            }

            return parsed;
        } catch (JSONException e) {
            // An unparseable reply counts like a missing code: it is logged, null is returned, and
            // the attempt is retried.
            this.setResult(RESULT_NOT_FOUND, this.formatLog("Auth json exception:%s", e.getMessage()));
            return null;
        }
    }
}
