/*
 * Holds the settings the Identity API client is built from: server URL, client id and secret, a
 * trust-all-servers flag and an Android Context. It can be filled through the full constructor or
 * through the no-argument constructor and the setters. getDebugMode is the only member that does
 * more than store or return a field.
 */
package de.renmeno.accountlibrary.apis.IdentityApi.Models;

import android.content.Context;

/**
 * Settings of the Identity API: server, client credentials, trust flag and the context for
 * resources.
 */
public class IdentityApiModel {

    private String serverUrl;
    private String clientId;
    private String clientSecret;
    /**
     * A boxed Boolean, so it stays null after the no-argument constructor until setTrustAllServers
     * is called.
     */
    private Boolean trustAllServers;
    private Context context;

    public IdentityApiModel() {

    }

    public IdentityApiModel(String serverUrl, String clientId, String clientSecret, Boolean trustAllServers, Context context) {
        this.serverUrl = serverUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.trustAllServers = trustAllServers;
        this.context = context;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public Boolean getTrustAllServers() {
        return trustAllServers;
    }

    public void setTrustAllServers(Boolean trustAllServers) {
        this.trustAllServers = trustAllServers;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * AccountLibrary hands its debug mode over as the trust-all-servers flag, so both are one.
     */
    public boolean getDebugMode() {
        // Null-safe: a null or FALSE flag both give false, and only TRUE gives true.
        return Boolean.TRUE.equals(trustAllServers);
    }
}
