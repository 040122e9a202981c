/*
 * Shared constants for the SDK: HTTP header names, URL prefixes, timeouts, retry settings, Android
 * API level numbers and a set of negative error codes.
 */
package app.sdk;

public class SdkConstants {
    public static final int CODE_THREE = 3;
    public static final String CHARSET_NAME = "UTF-8";
    public static final int ERR_CODE_NEG12 = -12;
    /**
     * CODE_THREE and RETRY_COUNT both hold 3 but are separate names; changing one leaves the other
     * as it is.
     */
    public static final int RETRY_COUNT = 3;
    public static final int ERR_CODE_NEG11 = -11;
    public static final int ERR_CODE_NEG18 = -18;
    public static final String CONNECT_ERROR_HEADER = "X-Mah-Connect-Error";
    public static final String REMOTE_PREFS_NAME = "mah_remote";
    /**
     * RESULT_FAILURE and ERR_CODE_NEG1 share the value -1, so a -1 code alone cannot tell them
     * apart.
     */
    public static final int RESULT_FAILURE = -1;
    /**
     * SDK_API_* values are Android API levels, meant for comparison with Build.VERSION.SDK_INT.
     */
    public static final int SDK_API_ICE_CREAM = 14;
    public static final String RSP_TYPE_HEADER = "X-Mah-Rsp-Type";
    public static final int ERR_CODE_NEG17 = -17;
    public static final int CODE_TWO = 2;
    public static final int CODE_ONE = 1;
    public static final int SDK_API_OREO_MR1 = 27;
    public static final int ERR_CODE_NEG22 = -22;
    public static final String SDK_PACKAGE = "com.mah.sdk";
    public static final int ERR_CODE_NEG1 = -1;
    public static final int ERR_CODE_NEG21 = -21;
    public static final int ERR_CODE_NEG5 = -5;
    /**
     * Timeouts are in milliseconds: 5000 connect, 30000 read and 120000 upload, that is 5 s, 30 s
     * and 2 min.
     */
    public static final int READ_TIMEOUT_MS = 30000;
    public static final int ERR_CODE_NEG19 = -19;
    public static final int SDK_API_P = 28;
    public static final int SDK_API_NOUGAT = 24;
    public static final int UPLOAD_TIMEOUT_MS = 120000;
    public static final int ERR_CODE_NEG9 = -9;
    public static final String HTTPS_PREFIX = "https://";
    public static final int ERR_CODE_NEG15 = -15;
    public static final int SDK_API_OREO = 26;
    public static final int SDK_API_GINGERBREAD = 9;
    public static final int ERR_CODE_NEG8 = -8;
    public static final int SDK_API_LOLLIPOP = 21;
    public static final int RETRY_DELAY_MS = 1000;
    public static final int ERR_CODE_NEG7 = -7;
    public static final int SDK_API_KITKAT_WATCH = 20;
    public static final int SDK_API_MARSHMALLOW = 23;
    public static final int ERR_CODE_NEG16 = -16;
    public static final int SDK_API_KITKAT = 19;
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final String LOOPBACK_HOST = "127.0.0.1";
    public static final String HTTP_PREFIX = "http://";
    /**
     * RESULT_OK is 0 and RESULT_SUCCESS is 1; they are different numbers, so the two cannot be
     * used interchangeably.
     */
    public static final int RESULT_OK = 0;
    public static final String REQ_TYPE_HEADER = "X-Mah-Req-Type";
    public static final int ERR_CODE_NEG6 = -6;
    public static final int ERR_CODE_NEG2 = -2;
    public static final int ERR_CODE_NEG20 = -20;
    public static final String SESSION_ID_KEY = "sessionId";
    public static final int ERR_CODE_NEG14 = -14;
    public static final int ERR_CODE_NEG13 = -13;
    public static final int ERR_CODE_NEG10 = -10;
    public static final int RESULT_SUCCESS = 1;
}
