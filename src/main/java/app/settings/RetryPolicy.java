package app.settings;

import app.crypto.Environment2;
import app.network.HttpConnection;
import app.sdk.AddressType;
import app.sdk.ReportStorage;
import app.sdk.SdkConstants;
import app.sdk.SdkService;

import auth.AuthTask;
import auth.JsonStore;
import auth.RequestType.Payload;

import android.text.TextUtils;

import com.mah.sdk.SdkUtils;

import org.json.JSONObject;

/**
 * An AuthTask over payload, sdkService and store. Only these three reach the superclass
 * constructor.
 */
public class RetryPolicy extends AuthTask {
    public static final String DEFAULT_AUTH_URL = "https://auth.sdk-vendor.example/sdk/auth";

    public RetryPolicy(Payload payload, SdkService sdkService, Environment2 config, JsonStore store) {
        super(payload, sdkService, store);
    }

    /**
     * POSTs the request, with the payload's fields added, through the handshake proxy to the auth
     * URL (the ReportStorage setting, or the default). Returns the reply body, or an empty Outcome
     * with RESULT_RETRY when nothing answered.
     */
    @Override
    public Outcome fetchRemote(String s, boolean b) {
        HttpConnection connection = null;
        try {
            JSONObject request = new JSONObject(s);
            request.put("version", options.version);
            request.put("appKey", options.appKey);
            request.put("packageName", options.packageName);
            request.put("metaPackageName", options.metaPackageName);
            request.put("fingerprint", options.fingerprint);
            request.put("deviceId", options.deviceId);
            request.put("sdkVersion", options.sdkVersion);
            request.put("platform", options.platform);
            String url = new ReportStorage(account.getContext()).getAuthUrl();
            connection = SdkUtils.openConnection(TextUtils.isEmpty(url) ? DEFAULT_AUTH_URL : url,
                    account.resolve(AddressType.ADDRESS_TYPE_PROXY_HANDSHAKE));
            connection.setConnectTimeout(SdkConstants.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(SdkConstants.READ_TIMEOUT_MS);
            connection.addHeader("Content-Type", "application/json");
            connection.write(request.toString().getBytes(SdkConstants.CHARSET_NAME));
            if (connection.getResponseCode() == 200) {
                return new Outcome(new String(connection.readBytes(), SdkConstants.CHARSET_NAME), RequestType.FINISH);
            }
            setResult(RESULT_RETRY, formatLog("Auth http code %d", connection.getResponseCode()));
        } catch (Exception e) {
            setResult(RESULT_RETRY, formatLog("Auth request exception:%s", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new Outcome("", RequestType.NONE);
    }

    @Override
    public long getIntervalMillis() {
        return 10;
    }

    public final Environment2 config = null;
}
