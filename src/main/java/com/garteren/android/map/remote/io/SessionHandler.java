package com.garteren.android.map.remote.io;

/**
 * Supplies the session specific part of the server path for dynamic tile requests.
 */
public interface SessionHandler {

    /**
     * Obtain the path suffix that is appended to "MapServlet" when creating the server URL path.
     * @return see above
     */
    public String getServerPathSuffix();
}
