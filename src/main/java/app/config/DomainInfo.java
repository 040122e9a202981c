/*
 * Immutable holder for one domain entry; the patterns array is kept by reference, so later changes
 * to the caller's array show through.
 */
package app.config;

/**
 * One anti-hijack entry: the domain, whether it is a cname, and its bypass IPs (may be null).
 */
public class DomainInfo {

    public final String name;

    public final boolean cname;

    public final String[] patterns;

    public DomainInfo(String name, boolean cname, String[] patterns) {
        this.name = name;
        this.cname = cname;
        this.patterns = patterns;
    }
}
