/*
 * Adds to ProxyConfig a predicate that decides whether a given AppConfig is accepted.
 */
package app.proxy2;

import app.config.AppConfig;
import app.proxy.ProxyConfig;

public interface ProxyRequestFilter extends ProxyConfig
{
	boolean accept(AppConfig appConfig);
}
