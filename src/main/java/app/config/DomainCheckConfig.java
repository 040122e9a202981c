/*
 * Pairs a check interval with the domains to check; the array is stored as passed, not copied.
 */
package app.config;

/**
 * The hijack check policy's domain check: ReportService checks the domains every interval minutes.
 */
public class DomainCheckConfig {

    public final int interval;

    public final String[] domains;

    public DomainCheckConfig(int interval, String[] domains) {
        this.interval = interval;
        this.domains = domains;
    }
}
