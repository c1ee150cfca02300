/*
 * Holds the static and dynamic base URLs of a map server. The string constructor throws
 * MalformedURLException if either URL fails to parse. MapRPCClient resolves its RPC paths against
 * the dynamic URL.
 */
package com.garteren.android.map.remote.io;

import java.net.MalformedURLException;
import java.net.URL;

public class MapServerSettings 
{
	protected URL staticServerUrl;
	protected URL dynamicServerUrl;

	public MapServerSettings(URL staticServerUrl, URL dynamicServerUrl) {
		this.staticServerUrl	= staticServerUrl;
		this.dynamicServerUrl	= dynamicServerUrl;
	}
	
	public MapServerSettings(String staticServerUrl, String dynamicServerUrl) throws MalformedURLException {
		this(new URL(staticServerUrl), new URL(dynamicServerUrl));
	}
	
	public URL getStaticServerUrl()
	{
		return staticServerUrl;
	}
	
	public URL getDynamicServerUrl()
	{
		return dynamicServerUrl;
	}
	
}
