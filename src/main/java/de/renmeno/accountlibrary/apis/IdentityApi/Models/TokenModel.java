package de.renmeno.accountlibrary.apis.IdentityApi.Models;

/**
 * The OAuth token of a login or refresh. PreferencesHelper stores it as JSON through Gson.
 */
public class TokenModel {

    private long expiresIn;
    private String tokenType;
    private String refreshToken;
    private String accessToken;

    public TokenModel(long expiresIn, String tokenType, String refreshToken, String accessToken) {
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
