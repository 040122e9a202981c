package app.config;

import java.util.List;

/**
 * Constructor arguments run name, region, level, version, owner, items, which is not field order.
 * The items list is stored as passed.
 */
public class MultiPlatformConfig {

    public final String name;

    public final int level;

    public final List<UrlRule> items;

    public final String owner;

    public static class UrlRule {

        public final String host;

        public final int port;

        public final int priority;

        public final int weight;

        public final int retries;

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

    public final String region;

    public final String version;

    public MultiPlatformConfig(String name, String region, int level, String version, String owner, List<UrlRule> items) {
        this.name = name;
        this.level = level;
        this.items = items;
        this.owner = owner;
        this.region = region;
        this.version = version;
    }
}
