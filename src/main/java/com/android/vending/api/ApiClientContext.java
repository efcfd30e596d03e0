/*
 * Extends the user cache context with a cookie store, refreshable request properties and a setter
 * for the server version.
 */
package com.android.vending.api;

import com.android.vending.model.RequestProperties;

import org.apache.http.client.CookieStore;

public interface ApiClientContext extends UserCacheContext {
	public abstract CookieStore getCookieStore();

	public abstract RequestProperties getRequestProperties(boolean refresh);

	public abstract void setServerVersion(int serverVersion);
	
}
