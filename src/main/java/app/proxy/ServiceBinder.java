/*
 * Connects to the SDK's IMahService in one of two ways. In remote mode it binds an Android service
 * by action within the app's own package and gets the interface later, in RemoteConnection. In
 * local mode it takes the binder from ProxyServiceClient at once. connect must run before
 * reconnect, because reconnect reuses the stored connection. The listener is told of connects, and
 * of disconnects through the death recipient. The active flag makes disconnect a one-way shutdown.
 */
package app.proxy;

import app.crypto.IoUtils;

import app.ipc.IMahService;

import app.logging2.Logs;

import app.proxy2.ProxyServiceClient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceBinder {
    public static final String TAG = Logs.getTagFor("");
    public final Context context;
    public final AtomicBoolean active;
    public final boolean remoteMode;
    public IMahService remoteService;
    public ServiceConnection connection;
    public ConnectionListener listener;
    /**
     * Does nothing unless a service is set, and clears it before notifying. A second death report
     * therefore produces no second onDisconnected.
     */
    public final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            IInterface service = ServiceBinder.this.remoteService;
            if (service != null) {
                service.asBinder().unlinkToDeath(ServiceBinder.this.deathRecipient, 0);
                ServiceBinder.this.remoteService = null;
                if (ServiceBinder.this.listener != null) {
                    ServiceBinder.this.listener.onDisconnected();
                }
            }
        }
    };

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    public class RemoteConnection implements ServiceConnection {
        public RemoteConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface can return null. In that case the listener is not told and no death link
            // is made.
            ServiceBinder.this.remoteService = IMahService.Stub.asInterface(service);
            if (ServiceBinder.this.remoteService == null) {
                return;
            }
            // The listener runs before linkToDeath. If the binder is already dead, the death
            // recipient runs at once, so the listener hears of the disconnect.
            if (ServiceBinder.this.listener != null) {
                ServiceBinder.this.listener.onConnected();
            }
            try {
                service.linkToDeath(ServiceBinder.this.deathRecipient, 0);
            } catch (RemoteException e) {
                // A failed link is treated as an immediate death, so the service is cleared and
                // onDisconnected follows onConnected.
                ServiceBinder.this.deathRecipient.binderDied();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    public ServiceBinder(Context context, boolean remoteMode) {
        // Keeps the application context, so the binder does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.active = new AtomicBoolean(true);
        this.remoteMode = remoteMode;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * In remote mode, true only means the bind request was accepted, and onConnected arrives
     * later. One retry follows after a 66 ms sleep. In local mode, onConnected runs synchronously
     * and no death link is made.
     */
    public boolean connect() {
        boolean status;
        if (this.remoteMode) {
            Logs.info(TAG, "Remote service mode");
            this.connection = new RemoteConnection();
            status = bindService(this.context, this.connection);
            if (!status) {
                SystemClock.sleep(66);
                status = bindService(this.context, this.connection);
            }
        } else {
            Logs.info(TAG, "Local service mode");
            this.remoteService = ProxyServiceClient.getInstance(this.context).getBinder();
            if (this.remoteService != null) {
                if (this.listener != null) {
                    this.listener.onConnected();
                }
                status = true;
            } else {
                status = false;
            }
        }
        return status;
    }

    public boolean reconnect() {
        if (this.active.get()) {
            return bindService(this.context, this.connection);
        }
        return false;
    }

    /**
     * Runs at most once, because active stays false afterwards. After that, both reconnect and
     * disconnect do nothing. A RemoteException from release is ignored, so the service reference
     * is cleared anyway.
     */
    public void disconnect(boolean releaseRemote) {
        if (this.active.get()) {
            this.active.set(false);
            if (this.remoteService != null) {
                if (releaseRemote) {
                    try {
                        this.remoteService.release();
                    } catch (RemoteException e) {
                    }
                }
                this.remoteService = null;
            }
            if (this.connection != null) {
                this.context.unbindService(this.connection);
            }
        }
    }

    public static boolean bindService(Context context, ServiceConnection connection) {
        try {
            // The explicit package stops the action from matching another app's service. Any
            // failure, including a SecurityException, returns false.
            Intent intent = new Intent().setAction("mah.remote.service").setPackage(IoUtils.getPackageName(context));
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            Log.getStackTraceString(e);
            return false;
        }
    }

    /**
     * Exceptions are swallowed, for example when nothing is bound. The active flag is left
     * unchanged, so reconnect still works after this.
     */
    public void unbind() {
        try {
            this.context.unbindService(this.connection);
        } catch (Exception e) {
        }
    }

    public IMahService getRemoteService() {
        return this.remoteService;
    }

    public boolean isRemoteMode() {
        return this.remoteMode;
    }
}
