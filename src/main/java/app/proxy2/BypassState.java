/*
 * Lists the bypass reasons; only BYPASS_NONE has bypassing false, and every other value means the
 * app gets no proxy address.
 */
package app.proxy2;

/**
 * Why the proxy is bypassed; while bypassing, the app is handed no proxy address.
 */
public enum BypassState
{
	BYPASS_NONE(false),
	BYPASS_STOP(true),
	BYPASS_PROXY_EXIT(true),
	BYPASS_AUTH_FAILED(true),
	BYPASS_NDK_CRASHED(true),
	BYPASS_SDK_DISABLED(true);

	public final boolean bypassing;

	BypassState(boolean bypassing)
	{
		this.bypassing = bypassing;
	}
}
