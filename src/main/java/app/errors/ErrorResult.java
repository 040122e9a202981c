/*
 * Turns a Throwable raised by SDK calls into an ErrorResult event record carrying one of the CODE_
 * constants, a message and the SDK version from MahProxy.getVersion(). fromThrowable routes
 * SdkException instances to fromApiException, which maps the exception's negative internal code to
 * a CODE_ value and picks a detail message for each case; any other throwable becomes CODE_UNKNOWN
 * with its stack trace. For the hosts case, readHostsFile supplies the message from the device's
 * hosts file.
 */
package app.errors;

import android.os.Build;
import android.text.TextUtils;

import com.mah.sdk.MahProxy;

import app.crypto.IoUtils;
import app.sdk.SdkException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * sdk调用抛异常时对应的错误日志
 */
public class ErrorResult extends EventRecord {

    /**
     * Codes stored in the record; CODE_UNKNOWN covers unmapped SDK codes and throwables that are
     * not SdkException.
     */
    public static final int CODE_UNKNOWN = -1;
    public static final int CODE_OS_VERSION = 1;
    public static final int CODE_NETWORK = 3;
    public static final int CODE_TIMEOUT = 4;
    public static final int CODE_CONNECT = 5;
    public static final int CODE_SERVER = 6;
    public static final int CODE_HOSTS = 7;
    public static final int CODE_IO = 8;
    public static final int CODE_SSL = 9;
    public static final int CODE_DNS = 10;
    public static final int CODE_PROXY = 11;
    public static final int CODE_CERT = 12;

    public ErrorResult(int errorCode, String logId, String version, String message){
        super(1, errorCode, logId, version, message);
    }

    /**
     * Example: an IOException thrown outside the SDK yields CODE_UNKNOWN with the full stack trace
     * text as its message.
     */
    public static EventRecord fromThrowable(Throwable throwable, String logId) {
        EventRecord eventRecord;
        if (throwable instanceof SdkException) {
            SdkException apiException = (SdkException) throwable;
            eventRecord = fromApiException(apiException, logId);
        } else {
            String stackTrace = IoUtils.stackTraceOf(throwable);
            String format = String.format(Locale.US, "Unknown error(%s)", throwable.getMessage());
            eventRecord = new ErrorResult(CODE_UNKNOWN, logId, MahProxy.getVersion(), stackTrace);
        }
        return eventRecord;
    }

    public static String readHostsFile() {
        BufferedReader bufferedReader = null;
        StringBuilder builder = null;
        try {
            FileReader reader = new FileReader("/system/etc/hosts");
            bufferedReader = new BufferedReader(reader, 1024);
            String line;
            builder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null){
                if(line.contains("localhost")){
                    builder.append(line).append("|");
                }
            }
            return builder.toString();
        }catch (Exception e){
            return "";
        }finally {
            IoUtils.closeQuietly(bufferedReader);
        }

    }

    /**
     * Only the listed SDK codes get a specific CODE_ value; -6 and unlisted codes keep
     * CODE_UNKNOWN. Most cases use the exception message, while -5 records the device API level
     * (e.g. "29") and -11 records the hosts file lines.
     */
    public static EventRecord fromApiException(SdkException apiException, String logId) {
        String message;
        int code = CODE_UNKNOWN;
        switch (apiException.getCode()){
            case -14:
                message = apiException.getMessage();
                code = CODE_SSL;
                break;
            case -11:
                message = readHostsFile();
                code = CODE_HOSTS;
                break;
            case -5:
                message = String.valueOf(Build.VERSION.SDK_INT);
                code = CODE_OS_VERSION;
                break;
            case -6:
                message = IoUtils.stackTraceOf(apiException);
                break;
            case -2:
                message = apiException.getMessage();
                code = CODE_NETWORK;
                break;
            case -17:
                message = apiException.getMessage();
                code = CODE_IO;
                break;
            case -8:
                message = apiException.getMessage();
                code = CODE_CONNECT;
                break;
            case -7:
                message = apiException.getMessage();
                code = CODE_TIMEOUT;
                break;
            case -10:
                message = apiException.getMessage();
                code = CODE_SERVER;
                break;
            case -18:
                message = apiException.getMessage();
                code = CODE_DNS;
                break;
            case -19:
                message = apiException.getMessage();
                code = CODE_PROXY;
                break;
            case -20:
                message = apiException.getMessage();
                code = CODE_CERT;
                break;
            // Appending the raw code keeps unmapped SDK codes distinguishable, e.g. a code of -3
            // ends the message with ",errorCode=-3".
            default:
                message = IoUtils.stackTraceOf(apiException) + ",errorCode=" + apiException.getCode();
                break;
        }
        // Catches null or empty messages from any case, such as a -11 whose hosts file could not
        // be read, so the record always carries a non-empty message.
        if (TextUtils.isEmpty(message)) {
            message = IoUtils.stackTraceOf(apiException) + ",errorCode=" + apiException.getCode();
        }

        return new ErrorResult(code, logId, MahProxy.getVersion(),message);
    }

}
