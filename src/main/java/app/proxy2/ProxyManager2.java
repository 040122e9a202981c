/*
 * Holds the current main, handshake and source proxy addresses and a bypass state, and turns
 * changes to them into callbacks on one optional listener. Address updates, bypass changes and the
 * notify methods all run under one lock, so each callback gets a matching set of addresses. The
 * getters read the atomic references without taking the lock. When any bypass state other than
 * BYPASS_NONE is applied, the listener is told of null addresses, and getProxyAddress returns null
 * while the state reports bypassing.
 */
package app.proxy2;

import app.sdk.AddressType;

import com.mah.sdk.MahProxy;
import com.mah.sdk.MahProxyAddress;

import java.util.concurrent.atomic.AtomicReference;

public class ProxyManager2
{
	public final static String TAG = ProxyManager.LOG_TAG;

	public interface ProxyChangeListener
	{
		void onProxyChanged(
				MahProxyAddress main,
				MahProxyAddress handshake,
				MahProxyAddress source,
				MahProxy.ProxyChangedReason reason);
	}

	public final AtomicReference<MahProxyAddress> mainAddress = new AtomicReference<>(null);
	public final AtomicReference<MahProxyAddress> sourceAddress = new AtomicReference<>(null);
	public final AtomicReference<MahProxyAddress> handshakeAddress = new AtomicReference<>(null);
	/**
	 * Starts at BYPASS_NONE, so getProxyAddress returns stored addresses until some other state is
	 * applied.
	 */
	public final AtomicReference<BypassState> bypassState = new AtomicReference<>(BypassState.BYPASS_NONE);

	public final ProxyChangeListener listener;
	/**
	 * Writes and their notifications are made in one step under this monitor. The listener runs
	 * while it is held, so a slow callback delays other updates.
	 */
	public final Object lock = new Object();

	public ProxyManager2(ProxyChangeListener listener)
	{
		this.listener = listener;
	}

	/**
	 * With notify false the addresses are only stored. With true the listener gets these same
	 * values with START_SUCCEED.
	 */
	public void updateAddresses(
			MahProxyAddress main,
			MahProxyAddress handshake,
			MahProxyAddress source,
			boolean notify)
	{
		synchronized (lock) {
			mainAddress.set(main);
			sourceAddress.set(source);
			handshakeAddress.set(handshake);

			if (notify) {
				notifyListener(
						main, handshake, source,
						MahProxy.ProxyChangedReason.START_SUCCEED
				);
			}
		}
	}

	public void setBypassState(BypassState newState)
	{
		applyBypassState(newState, true);
	}

	public void notifyEnabled()
	{
		synchronized (lock) {
			notifyListener(
					mainAddress.get(),
					handshakeAddress.get(),
					sourceAddress.get(),
					MahProxy.ProxyChangedReason.CHANGE_FROM_DISABLE_TO_ENABLE
			);
		}
	}

	public void notifyStarted()
	{
		synchronized (lock) {
			notifyListener(
					mainAddress.get(),
					handshakeAddress.get(),
					sourceAddress.get(),
					MahProxy.ProxyChangedReason.START_SUCCEED
			);
		}
	}

	/**
	 * The compare-and-set clears only BYPASS_SDK_DISABLED, without taking the lock and without
	 * notifying. Any other state, for example BYPASS_AUTH_FAILED, is left as it is.
	 */
	public void resetBypassIfDisabled()
	{
		bypassState.compareAndSet(
				BypassState.BYPASS_SDK_DISABLED,
				BypassState.BYPASS_NONE
		);
	}

	/**
	 * Any type other than source or handshake, including null, falls back to the main address.
	 */
	public MahProxyAddress getAddress(AddressType type)
	{
		if (type == AddressType.ADDRESS_TYPE_SOURCE) {
			return sourceAddress.get();
		} else if (type == AddressType.ADDRESS_TYPE_PROXY_HANDSHAKE) {
			return handshakeAddress.get();
		}
		return mainAddress.get();
	}


	public boolean isBypassing()
	{
		return bypassState.get().bypassing;
	}

	/**
	 * The state is stored even when shouldNotify is false, so a later notifyStarted or
	 * getProxyAddress sees it.
	 */
	public void applyBypassState(BypassState state, boolean shouldNotify)
	{
		synchronized (lock) {
			bypassState.set(state);

			if (!shouldNotify) {
				return;
			}

			MahProxyAddress main = null;
			MahProxyAddress handshake = null;
			MahProxyAddress source = null;

			// Only BYPASS_NONE passes the stored addresses. For example, applying BYPASS_STOP
			// calls the listener with (null, null, null, SDK_STOP).
			if (state == BypassState.BYPASS_NONE) {
				main = mainAddress.get();
				handshake = handshakeAddress.get();
				source = sourceAddress.get();
			}

			notifyListener(
					main,
					handshake,
					source,
					toChangedReason(state)
			);
		}
	}

	/**
	 * Each named bypass state maps to one change reason. Any state not listed here falls to
	 * UNKNOWN.
	 */
	public static MahProxy.ProxyChangedReason toChangedReason(BypassState state)
	{
		switch (state) {
		case BYPASS_NONE:
			return MahProxy.ProxyChangedReason.START_SUCCEED;
		case BYPASS_STOP:
			return MahProxy.ProxyChangedReason.SDK_STOP;
		case BYPASS_PROXY_EXIT:
			return MahProxy.ProxyChangedReason.NDK_EXIT;
		case BYPASS_AUTH_FAILED:
			return MahProxy.ProxyChangedReason.AUTH_FAILURE;
		case BYPASS_NDK_CRASHED:
			return MahProxy.ProxyChangedReason.NDK_CRASHED;
		case BYPASS_SDK_DISABLED:
			return MahProxy.ProxyChangedReason.SDK_DISABLE;
		default:
			return MahProxy.ProxyChangedReason.UNKNOWN;
		}

	}

	/**
	 * A null listener is allowed and turns every notification into a no-op.
	 */
	public final void notifyListener(
			MahProxyAddress main,
			MahProxyAddress handshake,
			MahProxyAddress source,
			MahProxy.ProxyChangedReason reason
	)
	{
		ProxyChangeListener l = listener;

		if (l != null) {
			l.onProxyChanged(main, handshake, source, reason);
		}
	}


	/**
	 * Returns null while bypassing, whatever addresses are stored.
	 */
	public MahProxyAddress getProxyAddress(AddressType type)
	{
		if (isBypassing()) {
			return null;
		}

		return getAddress(type);
	}

	public BypassState getBypassState()
	{
		return bypassState.get();
	}
}
