package de.renmeno.accountlibrary.apis.IdentityApi.Models;

/**
 * All fields returned by OAuth api call.
 */
public class OAuthResponseModel {
    public String access_token;
    public String token_type;
    /**
     * A primitive long, so it reads zero, not null, when unset.
     */
    public long expires_in;
    public String refresh_token;
    public String error;
    public String error_description;
}
