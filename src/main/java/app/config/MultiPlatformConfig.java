/*
 * Carries a platform's domain, prefix, billing type, backup IP, server host and a list of UrlRule
 * entries, each a host and port with a priority, weight and retry count. Nothing here chooses
 * among the rules; isTopPriority only flags rules whose priority is exactly 9.
 */
package app.config;

import java.util.List;

/**
 * Constructor arguments run domain, prefix, billingType, backupIp, serverHost, regexList, which is
 * not field order. The regexList is stored as passed.
 */
public class MultiPlatformConfig {

    public final String domain;

    public final int billingType;

    public final List<UrlRule> regexList;

    public final String serverHost;

    public static class UrlRule {

        public final String host;

        public final int port;

        public final int priority;

        public final int weight;

        public final int retries;

        /**
         * No values are checked, so out-of-range ports or weights are kept as given.
         */
        public UrlRule(String host, int port, int priority, int weight, int retries) {
            this.host = host;
            this.port = port;
            this.priority = priority;
            this.weight = weight;
            this.retries = retries;
        }

        /**
         * Only a priority of exactly 9 counts; 10 does not.
         */
        public boolean isTopPriority() {
            return this.priority == 9;
        }
    }

    public final String prefix;

    public final String backupIp;

    public MultiPlatformConfig(String domain, String prefix, int billingType, String backupIp, String serverHost, List<UrlRule> regexList) {
        this.domain = domain;
        this.billingType = billingType;
        this.regexList = regexList;
        this.serverHost = serverHost;
        this.prefix = prefix;
        this.backupIp = backupIp;
    }
}
