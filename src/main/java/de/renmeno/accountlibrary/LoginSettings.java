package de.renmeno.accountlibrary;

public class LoginSettings
{
    /**
     * Default server URL. AccountLibrary.setWebserviceUrl replaces it if called before
     * initialization.
     */
    public final static String IDENTITYAPI_URL = "https://api.example";

    // For development only. Set to false to exclude code executed for debugging purpose only.
    public final static Boolean DEBUG_MODE = false;
}
