/*
 * Holds the process-wide CrashReporter behind getInstance and setInstance. It starts with a no-op
 * implementation so callers can report before a real reporter is set.
 */
package app.crash;

/**
 * 抽象崩溃上报接口，封装记录、保存与分发逻辑。
 */
public abstract class CrashReporter {

    public static CrashReporter instance;
    /**
     * A fallback whose report and flush calls all do nothing.
     */
    public static CrashReporter noOpInstance = new CrashReporter() {
        @Override
        public void report(Throwable throwable) {
        }

        @Override
        public void report(Throwable throwable, String extra) {
        }

        @Override
        public void flush() {
        }
    };

    static {
        instance = noOpInstance;
    }

    /**
     * 获取当前生效的崩溃上报实例。
     *
     * @return 崩溃上报实例
     */
    public static CrashReporter getInstance() {
        return instance;
    }

    /**
     * 设置崩溃上报实例，传入 null 时使用空实现。
     *
     * @param reporter 崩溃上报实现，允许为 null
     */
    public static void setInstance(CrashReporter reporter) {
        instance = reporter == null ? noOpInstance : reporter;
    }

    public abstract void report(Throwable throwable);

    public abstract void report(Throwable throwable, String extra);

    public abstract void flush();
}
