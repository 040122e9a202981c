/*
 * Holds a cache connection setup as final fields, built through the nested mutable builder.
 * Callers create a CacheConfigBuilder with a fixed type, adjust host, ports, protocols and
 * compression through its setters or public fields, then call build, which hands the builder to
 * the copying constructor. The builder's initial field values are the defaults, so a CacheConfig
 * made from the int constructor carries them unchanged. No value is range-checked here.
 */
package app.config;

/**
 * Immutable copy of a CacheConfigBuilder; type is fixed when the builder is created.
 */
public class CacheConfig {
    public final int httpPort;
    public final boolean forceGzip;
    public final int compressionType;
    public final String host;
    public final int compressionPolicy;
    public final boolean alwaysBackSource;
    public final String backupIp;
    public final int httpProtocol;
    public final int type;
    public final int websocketPort;
    public final int websocketProtocol;

    /**
     * Defaults: host gateway.example, websocketPort and httpPort 80, websocketProtocol 22,
     * compressionPolicy 3, httpProtocol 17, compressionType 1, no alwaysBackSource, no forceGzip.
     */
    public static class CacheConfigBuilder {
        public boolean forceGzip = false;
        public String host = "gateway.example";
        public int httpPort = 80;
        public int compressionType = 1;
        /**
         * backupIp starts as an empty string rather than null, so a config built without
         * setBackupIp still carries a non-null value.
         */
        public String backupIp = "";
        public int websocketPort = 80;
        public int compressionPolicy = 3;
        public boolean alwaysBackSource = false;
        public int websocketProtocol = 22;
        public int httpProtocol = 17;
        /**
         * Final and set only by the constructor, so every CacheConfig built from one builder
         * shares this type.
         */
        public final int type;

        public CacheConfigBuilder(int type) {
            this.type = type;
        }

        public void setForceGzip(boolean forceGzip) {
            this.forceGzip = forceGzip;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setCompressionType(int compressionType) {
            this.compressionType = compressionType;
        }

        public void setBackupIp(String backupIp) {
            this.backupIp = backupIp;
        }

        public void setCompressionPolicy(int compressionPolicy) {
            this.compressionPolicy = compressionPolicy;
        }

        public void setAlwaysBackSource(boolean alwaysBackSource) {
            this.alwaysBackSource = alwaysBackSource;
        }

        /**
         * Argument order is websocketProtocol first, then websocketPort.
         */
        public void setWebsocketProtocolAndPort(int websocketProtocol, int websocketPort) {
            this.websocketProtocol = websocketProtocol;
            this.websocketPort = websocketPort;
        }

        /**
         * Argument order is httpProtocol first, then httpPort.
         */
        public void setHttpProtocolAndPort(int httpProtocol, int httpPort) {
            this.httpProtocol = httpProtocol;
            this.httpPort = httpPort;
        }

        /**
         * Copies the current values, so the builder can be changed and built again.
         */
        public CacheConfig build() {
            return new CacheConfig(this);
        }
    }

    /**
     * All builder defaults, with only the type given.
     */
    public CacheConfig(int type) {
        this(new CacheConfigBuilder(type));
    }

    /**
     * Copies each builder field one by one. A field added to both classes must be copied here,
     * since an unassigned final field stops compilation.
     */
    public CacheConfig(CacheConfigBuilder builder) {
        this.type = builder.type;
        this.compressionPolicy = builder.compressionPolicy;
        this.host = builder.host;
        this.compressionType = builder.compressionType;
        this.alwaysBackSource = builder.alwaysBackSource;
        this.forceGzip = builder.forceGzip;
        this.backupIp = builder.backupIp;
        this.websocketPort = builder.websocketPort;
        this.websocketProtocol = builder.websocketProtocol;
        this.httpPort = builder.httpPort;
        this.httpProtocol = builder.httpProtocol;
    }
}
