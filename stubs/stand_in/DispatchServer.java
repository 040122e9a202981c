// Stand-in for the SDK's IP dispatch service, which cannot be had: a loopback HTTP server that checks
// the request's authKey (AuthSigner over timestamp and packageName), resolves each requested name in
// "serverHost" with system DNS (names it cannot resolve are left out) and answers
// {"code":0,"configuration":[{"hostName","mesIps","md5"}]} XXTEA-encrypted with SdkUtils.getCipherKey()
// and Base64-encoded, as HostResolver decrypts it. A wrong authKey is answered with code 403.
package stand_in;

import app.crypto.AuthSigner;
import app.crypto.HashUtils;
import app.crypto.XxteaCodec;

import com.mah.sdk.SdkUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer extends RecordingServer {
    public static final int CODE_AUTH_FAILED = 403;

    private volatile List<String> servedNames;

    /** A URL of this server for the configuration's ipDispatchUrl. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/frontoffice/ipDispatch";
    }

    /** Limits the answers to these names, as a service answers only the domains it manages (none: all). */
    public void setServedNames(String... names) {
        servedNames = names.length == 0 ? null : Arrays.asList(names);
    }

    @Override
    protected void reply(HttpExchange exchange, String body) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            String authKey = AuthSigner.sign(request.optString("timestamp"), request.optString("packageName"));
            if (!authKey.equals(request.optString("authKey"))) {
                reply.put("code", CODE_AUTH_FAILED).put("errorMsg", "authKey mismatch");
            } else {
                JSONArray configuration = new JSONArray();
                JSONArray hosts = request.optJSONArray("serverHost");
                for (int i = 0; hosts != null && i < hosts.length(); i++) {
                    String name = hosts.getJSONObject(i).optString("name");
                    List<String> served = servedNames;
                    if (served != null && !served.contains(name)) continue;
                    try {
                        List<String> ips = new ArrayList<>();
                        for (InetAddress address : InetAddress.getAllByName(name)) {
                            ips.add(address.getHostAddress());
                        }
                        configuration.put(new JSONObject().put("hostName", name).put("mesIps", new JSONArray(ips))
                                .put("md5", HashUtils.hash(String.join(";", ips))));
                    } catch (UnknownHostException ignored) {
                    }
                }
                reply.put("code", 0).put("configuration", configuration);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] encrypted = XxteaCodec.encryptBytes(reply.toString().getBytes(StandardCharsets.UTF_8),
                SdkUtils.getCipherKey().getBytes(StandardCharsets.UTF_8));
        byte[] out = Base64.getEncoder().encode(encrypted);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
