package com.garteren.android.map.remote.io;

/**
 * Informs the listener about the state of the session to the tile service. 
 *
 */
public interface SessionListener {

    /**
     * Is called if a session is established successfully.   
     * @param forceOldSessionReuse
     */
    void sessionReady(boolean forceOldSessionReuse);
    
    /**
     * Is called if session creation failed. 
     */
    void sessionFailed();

}
