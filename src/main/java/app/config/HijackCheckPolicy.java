/*
 * Holds two string lists for the hijack check. hasAny tells whether either list was supplied at
 * all, not whether it has entries, so callers that need contents must check sizes.
 */
package app.config;

import java.util.List;

public class HijackCheckPolicy {
    public final List<String> primaryList;
    public final List<String> secondaryList;

    public HijackCheckPolicy(List<String> primaryList, List<String> secondaryList) {
        this.primaryList = primaryList;
        this.secondaryList = secondaryList;
    }

    /**
     * True if either list is non-null, even when both are empty.
     */
    public boolean hasAny() {
        return (this.primaryList != null) || (this.secondaryList != null);
    }
}
