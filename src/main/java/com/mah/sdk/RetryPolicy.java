/*
 * Gives the auth retry count from SdkConstants through one method, so callers do not read the
 * constant directly.
 */
package com.mah.sdk;

import app.sdk.SdkConstants;

/**
 * How often a failed auth request is tried again.
 */
public class RetryPolicy {
    public static int getMaxRetries() {
        return SdkConstants.RETRY_COUNT;
    }
}
