package app.ipc;

import app.ipc.AuthInfo;
import com.mah.sdk.MahProxyAddress;

interface ServiceListener {
    void onProxyChanged(in MahProxyAddress main, in MahProxyAddress handshake, in MahProxyAddress source, int reasonOrdinal);

    void checkState(int state);

    void onConfigUpdated(in AuthInfo info);
}
