package app.ipc;

import app.ipc.ProxyStartConfig;
import app.ipc.ServiceListener;
import com.mah.sdk.MahProxyAddress;

interface IMahService {
    int sendRequest(in ProxyStartConfig config);

    void registerCallback(ServiceListener listener);

    void unregisterCallback(ServiceListener listener);

    void release();

    MahProxyAddress getAddress(int type);
}
