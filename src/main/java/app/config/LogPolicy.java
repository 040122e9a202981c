/*
 * Describes how access-log lines are sampled and uploaded: a retries count, a batch size, an
 * upload URL and a SampleFrequency quota of used and limit counts. LogUploader reads these fields
 * directly. ConfigValidator compares a policy with the no-argument default through sameAs to tell
 * a configured policy from none.
 */
package app.config;

import app.logging2.Logs;

import android.text.TextUtils;

/**
 * Immutable upload settings. NONE as batch size marks an unlimited config.
 */
public class LogPolicy {

    public final int retries;
    public final int batchSize;
    public final String url;
    public final SampleFrequency quota;

    public static final String UPLOAD_URL = "https://collector.example/sce/upload";
    public static final int DEFAULT_RETRIES = 10;
    public static final int NONE = -1;
    public static final int MAX_BATCH_SIZE = 100;
    public static final String TAG = Logs.getTagFor("");

    /**
     * Defaults are 10 retries, batches of 100, UPLOAD_URL and a quota of 1 used out of 1.
     */
    public LogPolicy() {
        this(DEFAULT_RETRIES, MAX_BATCH_SIZE, UPLOAD_URL, new SampleFrequency());
    }

    public SampleFrequency getQuota() {
        return quota;
    }

    public int getBatchLimit() {
        int limit = quota.limit;
        int used = quota.used;
        // Gives -1 for an unlimited config, otherwise batch size times quota limit. For example,
        // the defaults give 100 × 1 = 100. The int product wraps for very large values.
        return getBatchSize() == NONE ? -1 : getBatchSize() * quota.limit;
    }

    public int getRetries() {
        return retries;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUnlimited() {
        return batchSize == NONE;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * The default 1/1 quota gives false.
     */
    public boolean isQuotaDifferent() {
        // A quota of 1 of 5 gives true; any pair with equal counts, not only 1/1, gives false.
        return quota.used != quota.limit;
    }

    public LogPolicy(int retries, int batchSize, String url, SampleFrequency quota) {
        this.retries = retries;
        this.batchSize = batchSize;
        this.url = url;
        this.quota = quota;
    }

    /**
     * A null url on both sides counts as equal. other and both quotas must be non-null.
     */
    public boolean sameAs(LogPolicy other) {
        // Compares every field, the quota by value, so LogUploader.isSameConfig treats a
        // separately built policy with the same numbers as the current one.
        return retries == other.retries && batchSize == other.batchSize
                && TextUtils.equals(url, other.url) && quota.isSameQuota(other.getQuota());
    }

    public static class SampleFrequency {
        public final int used;
        public final int limit;
        public int getLimit() {
            return limit;
        }
        public int getUsed() {
            return used;
        }
        public SampleFrequency(int used, int limit) {
            this.used = used;
            this.limit = limit;
        }

        /**
         * The 1/1 default makes LogUploader keep every line, since seen % 1 is always 0.
         */
        public SampleFrequency() {
            this(1,1);
        }

        public boolean isSameQuota(SampleFrequency other) {
            return used == other.used && limit == other.limit;
        }
    }
}
