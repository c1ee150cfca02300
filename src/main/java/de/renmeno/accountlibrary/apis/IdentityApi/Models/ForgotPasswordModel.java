package de.renmeno.accountlibrary.apis.IdentityApi.Models;

/**
 * All fields, that are needed to send a forgot password api call.
 */
public class ForgotPasswordModel {

    private String LoginName;

    public ForgotPasswordModel(final String loginName) {
        this.LoginName = loginName;
    }

    /**
     * The no-argument constructor leaves the login name null until setLoginName assigns it.
     */
    public ForgotPasswordModel() {

    }

    public String getLoginName() {
        return this.LoginName;
    }

    public void setLoginName(String loginName) {
        this.LoginName = loginName;
    }
}
