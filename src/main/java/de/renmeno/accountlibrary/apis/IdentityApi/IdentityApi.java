package de.renmeno.accountlibrary.apis.IdentityApi;

import android.content.Context;

import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotPasswordModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotUsernameModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.IdentityApiModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.LoginModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.RegistrationModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ResponseModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenResponseModel;

/**
 * Thin facade that hands every call to a Connectivity built from the current model.
 */
public class IdentityApi
{
    private IdentityApiModel apiData;
    private Connectivity connectivity;

    public IdentityApi( IdentityApiModel apiModel )
    {
        this.apiData = apiModel;
        connectivity = new Connectivity( this.apiData );
    }

    /**
     * Same as the model constructor, but builds the model from single values.
     */
    public IdentityApi( String serverUrl, String clientId, String clientSecret, Boolean trustAllServers, Context ctx )
    {
        this.apiData = new IdentityApiModel( serverUrl, clientId, clientSecret, trustAllServers, ctx );
        connectivity = new Connectivity( this.apiData );
    }

    public IdentityApiModel getApiData()
    {
        return apiData;
    }

    /**
     * Replaces the stored model and rebuilds connectivity from it.
     */
    public void setApiData( final IdentityApiModel value )
    {
        apiData = value;
        connectivity = new Connectivity( apiData );
    }

    /**
     * Authenticates the user and retrieves a token
     * <p/>
     * LoginModel
     *
     * @return Token Response Model
     */
    public TokenResponseModel getAccessToken( LoginModel data )
    {
        return connectivity.getAccessToken( data );
    }

    /**
     * Refreshes the access token
     *
     * @return Token Response Model
     */
    public TokenResponseModel refreshAccessToken( TokenModel data )
    {
        return connectivity.refreshAccessToken( data );
    }

    /**
     * Registers the data on the Api
     * <p/>
     * RegistrationModel
     *
     * @return Response Model
     */
    public ResponseModel register( RegistrationModel data )
    {
        return connectivity.register( data );
    }

    /**
     * Forgot Password Api call
     * ForgotPasswordModel
     *
     * @return Response Model
     */
    public ResponseModel forgotPassword( ForgotPasswordModel data )
    {
        return connectivity.forgotPassword( data );
    }

    /**
     * Forgot Username Api call
     * ForgotUsernameModel
     *
     * @return Response Model
     */
    public ResponseModel forgotUsername( ForgotUsernameModel data )
    {
        return connectivity.forgotUsername( data );
    }
}
