package app.config;

/**
 * Immutable copy of a CacheConfigBuilder; type is fixed when the builder is created.
 */
public class CacheConfig {
    public final int httpPort;
    public final boolean compress;
    public final int mode;
    public final String host;
    public final int retries;
    public final boolean secure;
    public final String path;
    public final int timeout;
    public final int type;
    public final int port;
    public final int sshPort;

    /**
     * Defaults: host gateway.example, port and httpPort 80, sshPort 22, retries 3, timeout 17,
     * mode 1, no security, no compression.
     */
    public static class CacheConfigBuilder {
        public boolean compress = false;
        public String host = "gateway.example";
        public int httpPort = 80;
        public int mode = 1;
        public String path = "";
        public int port = 80;
        public int retries = 3;
        public boolean secure = false;
        public int sshPort = 22;
        public int timeout = 17;
        public final int type;

        public CacheConfigBuilder(int type) {
            this.type = type;
        }

        public void setCompress(boolean compress) {
            this.compress = compress;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        public void setSecure(boolean secure) {
            this.secure = secure;
        }

        /**
         * Argument order is sshPort first, then port.
         */
        public void setSshPortAndPort(int sshPort, int port) {
            this.sshPort = sshPort;
            this.port = port;
        }

        /**
         * Argument order is timeout first, then httpPort.
         */
        public void setTimeoutAndHttpPort(int timeout, int httpPort) {
            this.timeout = timeout;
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

    public CacheConfig(CacheConfigBuilder builder) {
        this.type = builder.type;
        this.retries = builder.retries;
        this.host = builder.host;
        this.mode = builder.mode;
        this.secure = builder.secure;
        this.compress = builder.compress;
        this.path = builder.path;
        this.port = builder.port;
        this.sshPort = builder.sshPort;
        this.httpPort = builder.httpPort;
        this.timeout = builder.timeout;
    }
}
