/*
 * Resolves a hostname to a semicolon-joined IP list by checking the per-network cache in
 * cacheBySlot, then asking the dispatch service through a proxy connection, then falling back to
 * system DNS. The cache holds one HostTable per network type. refreshFromServer rebuilds a table
 * of every configured, multi-platform and forced host, sends their names and cached md5 values,
 * applies the returned IPs and merges the result into the cache. Hosts that resolve gets from the
 * service join forcedHosts, which is persisted in the session store and pruned on periodic
 * refreshes. Once the service returns usable configuration, initRefreshTask starts one periodic
 * RefreshTask that repeats the refresh.
 */
package app.dispatch;

import app.sdk.SdkService;

import app.config.MultiPlatformConfig;
import app.config.AppConfig;

import app.crypto.AuthSigner;
import app.crypto.IoUtils;
import app.crypto.XxteaCodec;

import app.network.NetworkState;
import app.network.HttpConnection;

import app.logging2.Logs;

import app.sdk.ReportClient;
import app.sdk.SdkConstants;
import app.sdk.AddressType;

import app.schedule.TaskScheduler;
import app.schedule.ScheduledTask;
import app.schedule.PeriodicTask;

import app.report2.ReportRequest;

import app.dispatch.HostTable.HostEntry;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mah.ndk.MahxServer;
import com.mah.sdk.MahProxyAddress;
import com.mah.sdk.SdkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 域名解析器。
 *
 * <p>調用 {@link #resolve(String)} 獲取某域名的 IP：
 *
 * <ul>
 *     <li>優先使用緩存，其次請求 IP 分配服務</li>
 *     <li>若請求失敗，使用系統 DNS 解析</li>
 * </ul>
 */
public class HostResolver {

    /**
     * SDK 環境
     */
    public final SdkService environment;

    /**
     * 應用信息 / 配置信息
     */
    public final ReportClient client;

    /**
     * 域名 IP 映射緩存，按網絡類型隔離
     */
    public final SparseArray<HostTable> cacheBySlot;

    /**
     * 分配服務請求 : packageName 字段
     */
    public final String packageName;

    /**
     * 分配服務請求 : imsi 字段
     */
    public final String imsi;

    /**
     * 分配服務請求 : platform 字段
     */
    public final String platform;

    /**
     * 定時刷新任務句柄
     */
    public ScheduledTask refreshHandle;

    /**
     * 解析結果 : 來自分配服務
     */
    public static final int STATUS_DISPATCH = 0;

    /**
     * 解析結果 : 解析失敗
     */
    public static final int STATUS_FAILED = -1;

    /**
     * 解析結果 : 來自緩存
     */
    public static final int STATUS_CACHE = 1;

    public static final int SOURCE_REMOTE = 1;

    /**
     * 解析結果 : 來自系統 DNS
     */
    public static final int STATUS_DNS = 2;

    /**
     * 默認的 IP 分配服務地址
     */
    public static final String DISPATCH_URL = "https://dispatch-service.example/frontoffice/ipDispatch";

    /**
     * 定時刷新間隔 : 5 分鐘
     */
    public static final long CACHE_TTL_MS = 5 * 60 * 1000;

    /**
     * refreshFromServer only checks for MODE_CLEAR_CACHE, so this value, MODE_SCHEDULED and
     * MODE_TERTIARY all refresh without clearing the cache.
     */
    public static final int MODE_DEFAULT = 0;

    /**
     * 刷新模式 : 定時刷新
     */
    public static final int MODE_SCHEDULED = 1;

    /**
     * 刷新模式 : 刷新前清除當前網絡的緩存
     */
    public static final int MODE_CLEAR_CACHE = 2;

    public static final int MODE_TERTIARY = 3;

    /**
     * parseResponse returns this code for an empty or null response string, with no configuration.
     */
    public static final int CODE_INVALID = -1;

    /**
     * optInt yields 0 when the "code" key is missing, so a reply without a code is treated as
     * CODE_OK.
     */
    public static final int CODE_OK = 0;

    public static final int CODE_FORCED = 1;

    /**
     * 服務器返回碼 : 清理無效的額外域名
     */
    public static final int CODE_RETRY = 2;

    /**
     * 額外追加解析的域名集合，持久化保存
     */
    public final Set<String> forcedHosts = new HashSet<>();

    public static final String TAG = Logs.getTagFor("");

    public static class LookupResult {
        public final String host;
        public final String ips;
        public final int  status;

        public LookupResult(String host, String ips, int status) {
            this.host   = host;
            this.ips    = ips;
            this.status = status;
        }

        /**
         * Every status except -1 counts as success, so STATUS_DNS (2) results succeed too.
         */
        public boolean isSuccess() {
            return this.status != STATUS_FAILED;
        }
    }

    /**
     * 定時向服務器刷新域名配置
     */
    public class RefreshTask extends PeriodicTask {

        /**
         * Used both as the initial delay and as the period, so the first refresh runs one full
         * interval after scheduling, e.g. 300000 ms after initRefreshTask, not immediately.
         */
        public final         long intervalMs;

        public RefreshTask(long intervalMs) {
            this.intervalMs = intervalMs;
        }

        @Override
        public long getDelay() {
            return intervalMs;
        }

        @Override
        public long getPeriod() {
            return intervalMs;
        }

        @Override
        public void onTick() {
            // MODE_SCHEDULED leaves the current network's cache in place before refreshing.
            refreshFromServer(MODE_SCHEDULED);
        }
    }

    /**
     * 分配服務回執數據
     */
    public static class ConfigResponse {
        public final int code;

        /**
         * Non-null only when parseResponse saw CODE_OK and the reply had a "configuration" array.
         */
        public final JSONArray configuration;

        public ConfigResponse(int code, JSONArray configuration) {
            this.code = code;
            this.configuration = configuration;
        }
    }

    /**
     * imsi and platform are computed once here and reused in every request body; loadForcedHosts
     * runs last so the resolver starts with the domains saved earlier.
     */
    public HostResolver(SdkService env, ReportClient client) {
        this.environment = env;
        this.client = client;
        this.cacheBySlot = new SparseArray<>();
        this.packageName = client.getAppInfo().getPackageName();
        this.imsi = SdkUtils.formatImsi(SdkUtils.getSubscriberId(env.getContext()));
        this.platform = SdkUtils.getPlatform();

        loadForcedHosts();
    }

    /**
     * 5 * 60 * 1000 = 300000 ms, used as both delay and period of RefreshTask.
     */
    public long getRefreshIntervalMs() {
        return CACHE_TTL_MS;
    }

    /**
     * 向分配服務刷新當前網絡的域名配置
     *
     * @param mode MODE_CLEAR_CACHE 時先清除當前網絡的緩存
     */
    public synchronized boolean refreshFromServer(int mode) {

        // 重新構建當前網絡的域名表
        final HostTable current = buildHostTable();

        // The table was already built, so the request still carries the md5 values cached for this
        // network; the old table is dropped only now, which also leaves mergeCache nothing to
        // carry over.
        if (mode == MODE_CLEAR_CACHE) {
            synchronized (cacheBySlot) {
                cacheBySlot.remove(current.slot);
            }
        }

        // 域名表爲空
        if (current.entries.isEmpty()) {
            // No configured, multi-platform or forced host exists for this network, so no request
            // is made and the cache stays as it is (already removed under MODE_CLEAR_CACHE).
            return false;
        }

        // forced is false here, so periodic refreshes go without the extra request-type header
        // that resolve adds.
        String json = requestConfig(current, false);
        boolean updated = false;

        if (!TextUtils.isEmpty(json)) {
            try {
                // A malformed response counts as not updated and leaves the cache unchanged.
                updated = applyResponse(json, current);
            } catch (JSONException ignored) {
            }
        }

        if (updated) {
            // Only a response that changed entries or pruned forced hosts replaces the cached
            // table.
            mergeCache(current);
        }

        return updated;
    }

    /**
     * 用新的域名表更新緩存
     */
    public void mergeCache(HostTable current) {
        synchronized (cacheBySlot) {
            final int slot = current.slot;
            HostTable prev = cacheBySlot.get(slot);

            if (prev != null) {

                Map<String, HostEntry> next = current.entries;

                // 合併保留未在本次更新但之前有的域名
                for (Map.Entry<String, HostEntry> e : prev.entries.entrySet()) {
                    final String key = e.getKey();

                    if (!next.containsKey(key)) {
                        HostEntry keep = e.getValue();

                        if (!TextUtils.isEmpty(HostTable.joinEntry(keep))) {
                            // This edits current.entries in place, so the table stored below is
                            // the merged one.
                            next.put(key, keep);
                        }
                    }
                }
            }

            // 覆蓋更新
            cacheBySlot.put(slot, current);
        }
    }

    /**
     * 啓動定時刷新任務(僅一次)
     */
    public synchronized void initRefreshTask() {
        // The null check and scheduling share the object lock, so concurrent callers start at most
        // one task; after cancelRefresh clears the handle a new task can be started.
        if (refreshHandle != null) return;

        RefreshTask task = new RefreshTask(getRefreshIntervalMs());
        refreshHandle = TaskScheduler.getInstance().schedulePeriodic(task);
    }

    /**
     * 停止定時刷新任務
     */
    public void cancelRefresh() {
        // The field is read once into a local so the check and the cancel act on the same handle.
        ScheduledTask handle = refreshHandle;

        if (handle != null) {
            handle.cancel();
            refreshHandle = null;
        }
    }

    /**
     * 解析域名 IP
     *
     * @param hostname 需要解析的域名
     */
    public LookupResult resolve(String hostname) {
        // A non-empty cached address list for the current network type wins over any network
        // request.
        LookupResult localResult = getCachedResult(hostname);

        if (localResult != null) {
            return localResult;
        }

        final NetworkState current = environment.getNetworkState();
        final boolean isDispatchHost = matchesDispatchHost(hostname);

        // 分配服務自身的域名不經分配服務解析
        if (isDispatchHost) {
            return resolveFromCache(hostname, current.getType());
        }

        // The one-host table has an empty md5, so the service is asked for fresh addresses;
        // passing true adds the request-type header.
        final HostTable adHoc = createSingleHostTable(hostname, current);

        String json = requestConfig(adHoc, true);
        boolean updated = false;

        if (!TextUtils.isEmpty(json)) {
            try {
                // Unlike the refresh path, applyServerJson does not prune forced hosts.
                updated = applyServerJson(json, adHoc);
            } catch (JSONException ignored) {
            }
        }

        if (updated) {
            // Only an entry for this exact hostname with a non-empty address list is used for the
            // answer.
            HostEntry entry = adHoc.entries.get(hostname);

            if (entry != null) {
                final String ips = entry.joinAddresses();

                if (!TextUtils.isEmpty(ips)) {
                    // 保存解析結果並記住該域名
                    storeEntry(entry, adHoc);
                    // STATUS_DISPATCH marks an answer that came from the dispatch service.
                    localResult = new LookupResult(hostname, ips, STATUS_DISPATCH);
                }
            }

            // After the first service answer that updated the table, periodic refresh starts;
            // later calls do nothing while a task is scheduled.
            initRefreshTask();
        }

        // A cache miss combined with any service failure ends in a system DNS lookup, which may
        // itself return STATUS_FAILED.
        return localResult != null ? localResult : resolveDirect(hostname);
    }

    /**
     * 保存單個域名的解析結果到緩存
     */
    public void storeEntry(HostEntry entry, HostTable adHoc) {
        // Adding the host to forcedHosts first means later periodic refreshes include it in
        // buildHostTable.
        mergeForced(entry.hostName);

        synchronized (cacheBySlot) {
            final int slot = adHoc.slot;
            HostTable cached = cacheBySlot.get(slot);

            // An existing table for this network gets just this entry; otherwise the one-host
            // table itself becomes the cache for that network type.
            if (cached != null) {
                cached.entries.put(entry.hostName, entry);
            } else {
                cacheBySlot.put(adHoc.slot, adHoc);
            }
        }
    }

    /**
     * 追加需要解析的域名並持久化
     */
    public void mergeForced(String domain) {
        // The whole set is saved on every call, even when the domain was already present.
        synchronized (forcedHosts) {
            forcedHosts.add(domain);
            saveForcedHosts();
        }
    }

    /**
     * 返回指定網絡類型緩存的副本
     */
    public HostTable getHostTable(int slot) {
        synchronized (cacheBySlot) {
            HostTable table = cacheBySlot.get(slot);

            if (table == null) {
                return null;
            }

            // A new map holding the same HostEntry objects, so callers can add or remove keys
            // without touching the cache.
            return table.copy();
        }
    }

    /**
     * 分配服務地址 : 配置爲空時使用 DISPATCH_URL
     */
    public String getDispatchUrl() {
        AppConfig config = environment.getAppConfig();
        String url = config.ipDispatchUrl;

        if (!TextUtils.isEmpty(url)) {
            return url;
        }

        return DISPATCH_URL;
    }

    /**
     * 讀取持久化的額外域名
     */
    public void loadForcedHosts() {
        // Example: a stored "a.example;b.example" adds two domains; an empty or missing value
        // leaves the set unchanged, and duplicates collapse in the set.
        String raw = environment.getSessionStore().getDomains();

        if (!TextUtils.isEmpty(raw)) {
            String[] names = raw.split(";");

            forcedHosts.addAll(Arrays.asList(names));
        }
    }

    /**
     * 持久化額外域名 (以 ; 分隔)
     */
    public void saveForcedHosts() {
        // Joined in HashSet iteration order, so the order inside the stored string is not fixed.
        String names = TextUtils.join(";", forcedHosts);
        environment.getSessionStore().setDomains(names);
    }

    /**
     * 構建當前網絡需要解析的域名表
     */
    public HostTable buildHostTable() {
        // Later puts overwrite earlier ones, so a forced domain that is also a configured host
        // ends up with forced=true. Each entry starts with no addresses and with the md5 cached
        // for this network, or "".
        final NetworkState current = environment.getNetworkState();
        final int  slot = current.getType();
        final String name = current.getName();

        final Map<String, HostEntry> merged = new HashMap<>(8);

        AppConfig config = environment.getAppConfig();

        String configHost = config.getCacheConfig(slot).host;

        // IP 地址直接略過
        if (!TextUtils.isEmpty(configHost) && !IoUtils.isIpAddress(configHost)) {
            String md5 = getCachedMd5(slot, configHost);

            merged.put(configHost, HostEntry.create(false, configHost, md5));
        }

        final List<MultiPlatformConfig> hosts = config.multiPlatforms;

        if (hosts != null) {
            for (MultiPlatformConfig one : hosts) {
                final String hostName = one.domain;

                if (!TextUtils.isEmpty(hostName) && !IoUtils.isIpAddress(hostName)) {
                    String md5 = getCachedMd5(slot, hostName);

                    merged.put(hostName, HostEntry.create(false, hostName, md5));
                }
            }
        }

        // Read under the set's lock because resolve may add domains at the same time through
        // mergeForced.
        synchronized (forcedHosts) {
            for (String domain : forcedHosts) {
                String md5 = getCachedMd5(slot, domain);

                merged.put(domain, HostEntry.create(true, domain, md5));
            }
        }

        return new HostTable(slot, name, merged);
    }

    /**
     * 只含一個域名的域名表
     */
    public HostTable createSingleHostTable(String hostname, NetworkState current) {
        final int slot = current.getType();
        final String name = current.getName();

        final Map<String, HostEntry> single = new HashMap<>(1);
        single.put(hostname, HostEntry.createPlaceholder(true, hostname));

        return new HostTable(slot, name, single);
    }

    /**
     * 從緩存中取域名的 md5，沒有則爲空串
     */
    public String getCachedMd5(int slot, String domain) {
        // Returns "" when this network has no table or the table lacks the domain, so such hosts
        // are sent with an empty md5.
        String md5 = "";

        synchronized (cacheBySlot) {
            HostTable table = cacheBySlot.get(slot);

            if (table != null) {
                md5 = table.getMd5Of(domain);
            }

            return md5;
        }
    }

    /**
     * 分配服務域名的 IP : 取緩存中配置域名的 IP，取不到則用 MahxServer 提供的地址
     */
    public LookupResult resolveFromCache(String domain, int slot) {
        synchronized (cacheBySlot) {
            HostTable table = cacheBySlot.get(slot);

            String ips = "";

            if (table != null) {
                // This reads the addresses cached for the configured host, not for the domain
                // argument.
                String configHost = environment.getAppConfig().getCacheConfig(slot).host;
                ips =  table.getEntryAddresses(configHost);
            }

            // MahxServer.OooO0Oo() is the fallback when nothing is cached. The status is still
            // STATUS_CACHE.
            if (TextUtils.isEmpty(ips)) {
                ips = MahxServer.OooO0Oo();
            }

            return new LookupResult(domain, ips, STATUS_CACHE);
        }
    }

    /**
     * 從當前網絡的緩存中獲取域名 IP
     */
    public LookupResult getCachedResult(String hostname) {
        // Only the slot of the current network type is consulted, so addresses cached under
        // another network type are never returned.
        final int slot = environment.getNetworkState().getType();

        synchronized (cacheBySlot) {

            HostTable cache = cacheBySlot.get(slot);

            if (cache == null) {
                return null;
            }

            String ips =  cache.getEntryAddresses(hostname);

            if (TextUtils.isEmpty(ips)) {
                return null;
            }

            return new LookupResult(hostname, ips, STATUS_CACHE);
        }
    }

    /**
     * 拼接分配服務請求 JSON，出錯時返回空串
     */
    public String buildRequestBody(HostTable preCache) {

        JSONObject json = new JSONObject();

        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The same timestamp string is both sent and signed with packageName into authKey, so
            // the two must stay in step.
            String authKey = AuthSigner.sign(timestamp, packageName);

            json.put("sdkType", 3);
            json.put("packageName", packageName);
            json.put("timestamp", timestamp);

            json.put("imsi", imsi);
            json.put("networkType", preCache.networkType);

            json.put("authKey", authKey);
            json.put("platform", platform);
            json.put("sessionId", client.getConfig().getSessionId());

            JSONObject extension = new JSONObject();
            ReportRequest.putAppPackage(extension, client.getAppInfo());
            json.put("extension", extension);

            // Each entry contributes only its name and md5; cached addresses are never sent.
            JSONArray hostJsonArray = new JSONArray();

            Map<String, HostEntry> entries = preCache.entries;

            for (Map.Entry<String, HostEntry> hostEntry : entries.entrySet()) {
                HostEntry entry = hostEntry.getValue();

                JSONObject hostObj = new JSONObject();

                hostObj.put("name", hostEntry.getKey());

                hostObj.put("md5", entry.md5);

                hostJsonArray.put(hostObj);
            }

            json.put("serverHost", hostJsonArray);

        } catch (JSONException ignored) {
            // Any JSON failure yields "", which requestConfig treats as no request.
            return "";
        }

        return json.toString();
    }

    /**
     * 經代理請求分配服務，返回解密後的響應；失敗返回 null
     * 非 200 或可重試異常時最多重試一次
     */
    public String requestConfig(HostTable table, boolean forced) {
        String body = buildRequestBody(table);

        if (TextUtils.isEmpty(body)) {
            return null;
        }

        // attempt counts retries: the first retryable failure sets it to 1 and loops, a second
        // failure returns null, so at most two requests are made.
        int attempt = 0;
        HttpConnection connection = null;

        while (true) {
            boolean retry;

            try {
                MahProxyAddress address = getProxyAddress();

                // Without a usable proxy address no request is sent and no retry happens.
                if (!SdkUtils.isValidAddress(address)) {
                    return null;
                }

                connection = SdkUtils.openConnection(getDispatchUrl(), address);
                connection.setConnectTimeout(SdkConstants.CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(getTimeout());
                addHeaders(connection, forced);
                connection.write(body.getBytes());

                if (connection.getResponseCode() != 200) {
                    retry = true;
                } else {
                    // A 200 body is read as UTF-8 text and passed to
                    // XxteaCodec.decryptBase64String with SdkUtils.getCipherKey(); the result is
                    // returned without any retry.
                    return XxteaCodec.decryptBase64String(new String(connection.readBytes(), "UTF-8"), SdkUtils.getCipherKey());
                }
            } catch (Throwable e) {
                // Only HttpConnection.RetryableException allows another try; any other throwable,
                // including one from decryption, ends in null.
                retry = e instanceof HttpConnection.RetryableException;
            } finally {
                // Runs after every attempt, including the one that returns the decrypted body.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (!retry || attempt >= 1) {
                return null;
            }

            attempt++;
        }
    }

    /**
     * 設置請求頭
     */
    public void addHeaders(HttpConnection connection, boolean forced) {
        // Connection: close matches the disconnect done after every attempt in requestConfig.
        connection.addHeader("Content-Type", "text/plain; charset=UTF-8");
        connection.addHeader("Connection", "close");

        if (forced) {
            connection.addHeader("X-Mah-Req-Type", "1008");
        }
    }

    /**
     * 解析分配服務響應
     */
    public static ConfigResponse parseResponse(String jsonString) throws JSONException {
        if (TextUtils.isEmpty(jsonString)) {
            return new ConfigResponse(CODE_INVALID, null);
        }

        JSONObject object = new JSONObject(jsonString);
        int code = object.optInt("code");

        // Only CODE_OK carries configuration; for other codes the caller sees configuration ==
        // null and applyResponse acts on the code alone.
        if (code == CODE_OK) {
            return new ConfigResponse(code, object.optJSONArray("configuration"));
        }

        object.optString("errorMsg", "");
        return new ConfigResponse(code, null);
    }

    /**
     * 應用定時刷新的響應：更新域名表並清理無效的額外域名
     */
    public boolean applyResponse(String jsonString, HostTable target) throws JSONException {
        ConfigResponse response = parseResponse(jsonString);

        final JSONArray configArray = response.configuration;

        if (configArray != null && configArray.length() > 0) {
            boolean changed = applyServerArray(configArray, target);
            // Runs after applyServerArray so pruning sees the fresh addresses: each forced domain
            // the service did not return with valid IPs leaves forcedHosts.
            boolean pruned = pruneForcedHosts(target);

            // Scheduled whenever the reply has configuration, even if no entry changed.
            initRefreshTask();

            return changed || pruned;
        }

        // With CODE_RETRY and no configuration, the table from buildHostTable still has no
        // addresses, so every forced domain is removed and the emptied set is saved; the result is
        // true if any existed.
        if (response.code == CODE_RETRY) {
            return pruneForcedHosts(target);
        }

        return false;
    }

    /**
     * 移除在域名表中沒有 IP 的額外域名，有移除時持久化
     */
    public boolean pruneForcedHosts(HostTable table) {
        synchronized (forcedHosts) {
            // Collected first and removed afterwards, because removing from the HashSet inside its
            // for-each loop would throw ConcurrentModificationException.
            ArrayList<String> stale = new ArrayList<>(forcedHosts.size());

            for (String domain : forcedHosts) {
                if (TextUtils.isEmpty(table.getEntryAddresses(domain))) {
                    stale.add(domain);
                }
            }

            if (stale.isEmpty()) {
                return false;
            }

            for (String domain : stale) {
                forcedHosts.remove(domain);
            }

            // Saved only when at least one domain was removed.
            saveForcedHosts();

            return true;
        }
    }

    /**
     * 解析服務器返回配置並更新域名表
     */
    public boolean applyServerJson(String jsonString, HostTable target) throws JSONException {
        boolean modified = false;

        ConfigResponse response = parseResponse(jsonString);

        final JSONArray configArray = response.configuration;

        if (configArray != null && configArray.length() > 0) {
            modified = applyServerArray(configArray, target);
        }

        return modified;
    }

    /**
     * 用服務器返回的 hostName / mesIps / md5 更新域名表中已有的域名
     */
    public boolean applyServerArray(JSONArray array, HostTable target) {
        boolean updated = false;

        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.optJSONObject(i);

            if (item == null) {
                continue;
            }

            // optString gives "" for a missing hostName, which the check below skips.
            final String hostName = item.optString("hostName");
            final JSONArray ipArray = item.optJSONArray("mesIps");
            final String md5Hash = item.optString("md5");

            // 域名爲空或 IP 集合爲空時略過
            if (TextUtils.isEmpty(hostName) || ipArray == null || ipArray.length() == 0) {
                continue;
            }

            boolean broken = false;
            ArrayList<String> ipList = new ArrayList<>();

            for (int k = 0; k < ipArray.length(); k++) {
                String ip = ipArray.optString(k);

                if (!isValidIp(ip)) {
                    broken = true;
                    break;
                }

                // Each value has passed isValidIp; for an IP literal InetAddress.getByName does no
                // DNS query and just yields its textual form.
                ipList.add(resolveHostAddress(ip));
            }

            // 全部 IP 合法時才更新
            if (!broken) {
                // Only hosts already in the target table are updated; other names in the reply are
                // ignored.
                HostEntry entry = target.entries.get(hostName);

                if (entry != null) {
                    HostEntry updatedEntry = entry.toBuilder()
                            .setMd5(md5Hash)
                            .setAddresses(ipList)
                            .build();

                    // HostEntry fields are final, so the rebuilt copy replaces the old one under
                    // the same key, keeping forced and hostName through toBuilder.
                    target.entries.put(hostName, updatedEntry);
                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * 是否爲分配服務自身的域名
     *
     * @param hostname 需要解析的域名
     */
    public boolean matchesDispatchHost(String hostname) {
        // Uri.getHost() returns null for a URL without a host, and equalsIgnoreCase(null) is
        // false, so such a URL never matches.
        String target = Uri.parse(getDispatchUrl()).getHost();
        return hostname.equalsIgnoreCase(target);
    }

    public int getTimeout() {
        return SdkUtils.getReadTimeout(SdkConstants.READ_TIMEOUT_MS);
    }

    public static String resolveHostAddress(String domain) {
        try {
            InetAddress inet = InetAddress.getByName(domain);

            return inet.getHostAddress();
        } catch (UnknownHostException e) {
        }

        // On UnknownHostException the input string is returned unchanged.
        return domain;
    }

    public MahProxyAddress getProxyAddress() {
        return environment.resolve(AddressType.ADDRESS_TYPE_PROXY_HANDSHAKE);
    }

    /**
     *  返回是否是合法 IP 地址
     */
    public static boolean isValidIp(String ip) {
        // null or empty input is rejected before IoUtils.isIpAddress sees it.
        if (!TextUtils.isEmpty(ip)) {
            return IoUtils.isIpAddress(ip);
        }

        return false;
    }

    /**
     *  用系統 DNS 解析域名，返回以 ; 分隔的 IP 列表
     */
    public static String lookupAddresses(String hostname) throws UnknownHostException {
        StringBuilder ips = new StringBuilder();

        InetAddress[] addresses = InetAddress.getAllByName(hostname);

        for (InetAddress a : addresses) {
            ips.append(a.getHostAddress()).append(";");
        }

        return ips.toString();
    }

    /**
     * 直接用系統 DNS 解析，失敗時返回 STATUS_FAILED
     */
    public static LookupResult resolveDirect(String hostname) {
        try {
            String ips = lookupAddresses(hostname);
            // STATUS_DNS (2) is a success status according to isSuccess.
            return new LookupResult(hostname, ips, STATUS_DNS);
        } catch (UnknownHostException e) {
        }

        // ips is empty here, and isSuccess() returns false for this status.
        return new LookupResult(hostname, "", STATUS_FAILED);
    }

    public static String getTag() {
        return TAG;
    }
}
