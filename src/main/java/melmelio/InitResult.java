/*
 * Named predicates over a tab-split access-log line. defaultFilters flags abnormal lines by
 * status, error text or duration, and globalFilters matches lines whose host is one of the SDK's
 * own endpoints. Both maps are filled once in the static block and looked up by name.
 */
package melmelio;

import java.util.HashMap;
import java.util.Map;

/**
 * Filters over an access-log line split on tabs: time, method, host, port, status, bytes, millis,
 * error (split drops an empty trailing error, so a line without one has 7 fields).
 */
public class InitResult {
    /**
     * These are field indexes into the split line, so index 2 is the host and index 4 the status.
     */
    public static final int METHOD = 1;
    public static final int HOST = 2;
    public static final int STATUS = 4;
    public static final int MILLIS = 6;
    public static final int ERROR = 7;
    public static final long SLOW_MILLIS = 5000L;

    public interface Filter {
        boolean matches(String[] fields);
    }

    /**
     * Abnormal lines, by the names the config's skip list uses.
     */
    public static final Map<String, Filter> defaultFilters = new HashMap<>();

    /**
     * Vetoes: the SDK's own report, log policy, auth and dispatch hosts.
     */
    public static final Map<String, Filter> globalFilters = new HashMap<>();

    static {
        // For example, status 404 or 500 matches, while 200 or 304 does not.
        defaultFilters.put("status", fields -> Integer.parseInt(fields[STATUS]) >= 400);
        // The length check is needed because a line without an error has only seven fields, and
        // fields[7] would be out of bounds.
        defaultFilters.put("error", fields -> fields.length > ERROR && !fields[ERROR].isEmpty());
        // A CONNECT line's millis is the tunnel's lifetime, not a request's.
        defaultFilters.put("slow", fields -> !"CONNECT".equals(fields[METHOD]) && Long.parseLong(fields[MILLIS]) >= SLOW_MILLIS);
        for (String host : new String[]{"telemetry.example", "collector.example", "auth.sdk-vendor.example", "dispatch-service.example"}) {
            // Each iteration's host is captured by its own lambda, and the comparison ignores
            // case, so AUTH.SDK-VENDOR.EXAMPLE matches too.
            globalFilters.put(host, fields -> host.equalsIgnoreCase(fields[HOST]));
        }
    }
}
