/*
 * Keeps the library's configuration and login state in static fields and builds the shared
 * IdentityApi from them on demand. Callers set the client id and secret, and optionally the URL
 * and debug flag, before the first getApiModel or getIdentityApi call. Both getters build the API
 * only while identityApi is null, so later setter calls do not rebuild it. Login state is a cached
 * Boolean backed by the token in PreferencesHelper: isAuthenticated fills it once, and logout
 * clears it and deletes the token.
 */
package de.renmeno.accountlibrary;

import android.content.Context;

import de.renmeno.accountlibrary.apis.IdentityApi.IdentityApi;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.IdentityApiModel;
import de.renmeno.accountlibrary.tasks.RefreshTokenTask;
import de.renmeno.accountlibrary.utils.PreferencesHelper;

/**
 * Central class, reads/deletes the stored token from/to preferences.
 *  <p>
 *  It's used as global library facade and combines static configuration methods.
 *  <p>
 */
public class AccountLibrary
{
    private static String webserviceUrl = LoginSettings.IDENTITYAPI_URL;
    private static String clientId;
    private static String clientSecret;
    /**
     * Becomes the model's trustAllServers value when the API is built.
     */
    private static Boolean debugMode = LoginSettings.DEBUG_MODE;
    private static IdentityApiModel apiModel = null;
    private static IdentityApi identityApi = null;
    /**
     * Three states: null means not yet checked, so isAuthenticated reads preferences, and
     * setAuthenticated(null) forces a fresh read.
     */
    private static Boolean authenticated = null;

    public static void setWebserviceUrl( String url )
    {
        webserviceUrl = url;
    }

    public static void setClientId( String id )
    {
        clientId = id;
    }

    public static void setClientSecret( String secret )
    {
        clientSecret = secret;
    }

    public static void setDebugMode( Boolean on )
    {
        debugMode = on;
    }

    public static void setAuthenticated( Boolean on )
    {
        authenticated = on;
    }

    public static IdentityApiModel getApiModel( Context ctx )
    {
        // If initialization fails because the id or secret is missing, both fields stay null and
        // this returns null; the next call tries again.
        if( identityApi == null )
        {
            initializeIdentityApi( ctx );
        }
        return apiModel;
    }

    public static IdentityApi getIdentityApi( Context ctx )
    {
        if( identityApi == null )
        {
            initializeIdentityApi( ctx );
        }
        return identityApi;
    }

    /**
     * logout user
     *
     * @return true if the data have been successfully erased
     */
    public static Boolean logout( Context ctx )
    {
        Boolean result = false;

        // The cache is set to false before the delete, so isAuthenticated reports false even when
        // deleteToken returns false.
        authenticated = false;
        PreferencesHelper preferences = new PreferencesHelper( ctx );
        result = preferences.deleteToken();

        return result;
    }

    /**
     * check if there is a stored token; the result is cached
     *
     * @return true if there is a token stored
     */
    public static Boolean isAuthenticated( Context ctx )
    {
        if( authenticated == null )
        {
            PreferencesHelper preferences = new PreferencesHelper( ctx );
            authenticated = preferences.retrieveToken() != null;
        }
        return authenticated;
    }

    public static Boolean initializeIdentityApi( Context ctx )
    {
        // Both credentials are required; returning false leaves any earlier apiModel and
        // identityApi untouched.
        if( clientId == null || clientSecret == null )
        {
            return false;
        }

        apiModel = new IdentityApiModel();
        apiModel.setServerUrl( webserviceUrl );
        apiModel.setClientId( clientId );
        apiModel.setClientSecret( clientSecret );
        apiModel.setTrustAllServers( debugMode );
        // The model keeps the application context, not the passed context.
        apiModel.setContext( ctx.getApplicationContext() );

        identityApi = new IdentityApi( apiModel );

        return true;
    }

    public static RefreshTokenTask refreshAuthentication = null;
}
