/*
 * Holds the host-to-entry map for one network type: slot is the key into the resolver's cache and
 * networkType is the name sent with each dispatch request. HostEntry is built through Builder,
 * either as a name-only placeholder or with an md5, and toBuilder derives an updated copy from an
 * existing entry. joinAddresses, getEntryAddresses and joinEntry give the semicolon-joined address
 * text that callers test for emptiness.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 某網絡類型下的域名表: hostName -> HostEntry
 */
public class HostTable {

    public final int slot;

    public final String networkType;

    public final Map<String, HostEntry> entries;

    // 構造函數
    public HostTable(int slot, String networkType, Map<String, HostEntry> entries) {
        this.slot = slot;
        this.networkType = networkType;
        // The map is stored, not copied, so the resolver's edits through entries show in this
        // table; copy() gives an independent map.
        this.entries = entries;
    }

    public static String joinEntry(HostEntry entry) {
        // A missing entry and an entry with no addresses both give "".
        return entry != null ? entry.joinAddresses() : "";
    }

    public static class HostEntry {

        public final boolean forced;       // 是否爲額外追加的域名

        public final String hostName;

        public final List<String> addresses;

        public final String md5;

        // 只含域名的條目
        public static HostEntry createPlaceholder(boolean forced, String hostName) {
            Builder builder = new Builder(forced);
            builder.setHostName(hostName);
            return builder.build();
        }

        public static HostEntry create(boolean forced, String hostName, String md5) {
            Builder b = new Builder(forced);
            b.setHostName(hostName);
            b.setMd5(md5);

            return b.build();
        }

        public HostEntry(Builder builder) {
            forced = Builder.getForced(builder);
            hostName = Builder.getHostName(builder);
            // A null list from the builder becomes an empty ArrayList, so addresses is never null
            // when joinAddresses runs.
            addresses = Builder.getAddresses(builder) == null ? new ArrayList<>() : Builder.getAddresses(builder);
            md5 = Builder.getMd5(builder);
        }

        /**
         * 以 ; 拼接所有 IP 地址
         */
        public String joinAddresses() {
            StringBuilder ips = new StringBuilder();

            final int size = addresses.size();

            for (int i = 0; i < size; ++i) {
                String addr = addresses.get(i);
                ips.append(addr).append(";");
            }

            return ips.toString();
        }

        /**
         * 以當前條目爲基礎的構建器
         */
        public Builder toBuilder() {
            return new Builder(this);
        }

        /**
         * HostEntry 構建器
         */
        public static class Builder {
            public final boolean forced;

            public String hostName;

            public String md5;

            public List<String> addresses;

            /**
             * Defaults are an empty hostName and md5 and a null list, which the HostEntry
             * constructor turns into an empty list.
             */
            public Builder(boolean forced) {
                this.forced = forced;
                this.hostName = "";
                this.md5 = "";
                this.addresses = null;
            }

            // Builder starting from an existing entry
            public Builder(HostEntry entry) {
                this.forced = entry.forced;
                this.hostName = entry.hostName;
                this.md5 = entry.md5;
                // The address list is shared with the source entry until setAddresses replaces it.
                this.addresses = entry.addresses;
            }

            public static boolean getForced(Builder builder) {
                return builder.forced;
            }

            public static String getHostName(Builder builder) {
                return builder.hostName;
            }

            public static List getAddresses(Builder builder) {
                return builder.addresses;
            }

            public static String getMd5(Builder builder) {
                return builder.md5;
            }

            public Builder setHostName(String hostName) {
                this.hostName = hostName;
                return this;
            }

            public Builder setMd5(String md5) {
                this.md5 = md5;
                return this;
            }

            public Builder setAddresses(List<String> addresses) {
                this.addresses = addresses;
                return this;
            }

            public HostEntry build() {
                return new HostEntry(this);
            }
        }
    }

    /**
     * 取出 hostName 對應的 IP 列表 (以 ; 分隔)，沒有則爲空串
     */
    public String getEntryAddresses(String hostName) {
        return joinEntry(entries.get(hostName));
    }


    /**
     * Returns "" when the host has no entry in this table.
     */
    public String getMd5Of(String hostName) {
        HostEntry entry = entries.get(hostName);

        if (entry != null) {
            return entry.md5;
        }

        return "";
    }

    public Map<String, HostTable.HostEntry> getEntries() {
        return entries;
    }

    public HostTable copy() {
        // Only the map is copied; both tables share the same HostEntry objects.
        return new HostTable(this.slot, this.networkType, new HashMap<>(this.entries));
    }
}
