/*
 * Carries the outcome of a token call as three nullable fields: the TokenModel, an error message
 * and an error description. It is filled either through the three-argument constructor or through
 * the no-argument constructor and the setters.
 */
package de.renmeno.accountlibrary.apis.IdentityApi.Models;

/**
 * Result of a token call: the token on success, otherwise the server's error and description.
 */
public class TokenResponseModel {

    /**
     * Callers such as AccountJobsTest.validToken read getToken().getRefreshToken() directly, so
     * they rely on the token being set after a successful call.
     */
    private TokenModel token;
    private String errorMessage;
    private String errorDescription;

    public TokenResponseModel() {

    }

    public TokenResponseModel(TokenModel token, String errorMessage, String errorDescription) {
        this.token = token;
        this.errorMessage = errorMessage;
        this.errorDescription = errorDescription;
    }

    public TokenModel getToken() {
        return token;
    }

    public void setToken(TokenModel token) {
        this.token = token;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
