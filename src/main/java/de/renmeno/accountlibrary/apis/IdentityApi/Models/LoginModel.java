package de.renmeno.accountlibrary.apis.IdentityApi.Models;

/**
 * User name and password for the password grant. A blank scope is left out of the request.
 */
public class LoginModel {

    private String username;
    private String password;
    private String scope;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getScope() {
        return scope;
    }
}
