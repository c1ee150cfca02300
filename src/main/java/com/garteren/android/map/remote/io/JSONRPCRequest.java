/*
 * A JSONRequest whose processResponseString hook is forwarded to its delegate. The delegate
 * therefore must implement JSONRPCRequestDelegate, or the cast in that method fails.
 */
package com.garteren.android.map.remote.io;

import com.garteren.android.asynchttp.AsyncHttpClient;

import java.net.URI;

public class JSONRPCRequest extends JSONRequest
{
    public static interface JSONRPCRequestDelegate extends JSONRequestDelegate 
    {
        public String processResponseString(String responseString);
    }
    
    public JSONRPCRequest(URI requestURI, AsyncHttpClient httpClient)
    {
        super(requestURI, httpClient);
    }
    
    protected String processResponseString(final String responseString)
    {
        return ((JSONRPCRequestDelegate)getDelegate()).processResponseString(responseString);
    }
}
