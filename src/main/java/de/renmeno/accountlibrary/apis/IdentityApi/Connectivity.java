/*
 * Sends the identity service's HTTPS requests from an Android client and turns each reply into a
 * result object. getAccessToken and refreshAccessToken post a form-encoded OAuth grant to
 * Oauth/Token with Basic client credentials, while register, forgotPassword and forgotUsername
 * post a Gson-serialized model as JSON to paths under api/identity/. Every call resolves its path
 * against the server URL in the shared IdentityApiModel, opens a connection through
 * Utils.setupConnection, writes the body, then branches on the status: 200 and 201 read the
 * response stream, 400 reads the error stream, and any other status is treated as a failure.
 * Failures are logged and replaced by a generic error built from the model's context, and the
 * connection is disconnected on every path. The calls block on network I/O, so Android requires
 * them to run off the main thread.
 */
package de.renmeno.accountlibrary.apis.IdentityApi;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotPasswordModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotUsernameModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.IdentityApiModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.LoginModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.OAuthResponseModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.RegistrationModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ResponseModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenResponseModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class Connectivity {
    /**
     * Connectivity methods for the Identity API
     */

    private IdentityApiModel apiData;


    // CONSTRUCTOR
    // ===========

    public Connectivity(IdentityApiModel apiData) {
        // The model is kept by reference and only read, so later changes to its server URL, client
        // credentials or debug flag apply to every following call.
        this.apiData = apiData;
    }


    // PUBLIC METHODS
    // ==============

    public TokenResponseModel getAccessToken(LoginModel loginData) {
        /**
         * Get a new Auth token
         */

        // initialize
        TokenResponseModel returnValue = new TokenResponseModel();

        // Declared outside the try so the finally block can disconnect it; it is still null if the
        // URL cannot be parsed, hence the null check there.
        HttpsURLConnection hc = null;
        try {
            // setup our http connection
            String completeUrl = apiData.getServerUrl();
            URL serverUrl = new URL(completeUrl);
            // Resolved relative to the server URL, so a trailing slash matters: a base path ending
            // in /base/ gives /base/Oauth/Token, while /base without the slash replaces that
            // segment and gives /Oauth/Token.
            URL oauthUrl = new URL(serverUrl, "Oauth/Token");
            hc = Utils.setupConnection(oauthUrl, null, apiData.getTrustAllServers());
            // Method and headers must be set before getOutputStream below opens the connection,
            // because HttpURLConnection rejects these changes once connected.
            hc.setRequestMethod("POST");
            // The Basic header carries the app's client id and secret, while the user's own
            // credentials travel in the form body.
            hc.setRequestProperty("Authorization", Utils.getBasicAuthorizationHeader(apiData.getClientId(), apiData.getClientSecret()));
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // setup our parameters
            Hashtable<String, String> oauthParams = new Hashtable<String, String>();
            // Hashtable rejects null values, so a null username or password throws
            // NullPointerException here, which the final catch turns into the general error token.
            oauthParams.put("grant_type", "password");
            oauthParams.put("username", loginData.getUsername());
            oauthParams.put("password", loginData.getPassword());
            // Scope is optional and is sent only when Utils.isValid accepts it.
            if (Utils.isValid(loginData.getScope())) oauthParams.put("scope", loginData.getScope());

            String params = Utils.createQueryStringForParameters(oauthParams);

            // send request
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream()));
            // The writer has no explicit charset, so the platform default encoding is used;
            // closing it completes the request body before getResponseCode waits for the reply.
            bufferedWriter.write(params);
            bufferedWriter.flush();
            bufferedWriter.close();

            // parse the answer
            GsonBuilder gsonb = new GsonBuilder();
            // The pattern only affects Date fields in the parsed model and has minute precision,
            // with no seconds or time zone.
            gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm");

            // read the response
            int httpResult = hc.getResponseCode();
            String inputLine = null;
            if (apiData.getDebugMode()) Log.d("getAccessToken", "HTTP Status = " +  Integer.toString(httpResult));

            // Only 200, 201 and 400 produce a result; every other status is turned into an
            // exception so it shares the generic error path.
            switch (httpResult) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    // getInputStream is only usable for success statuses; for 4xx codes
                    // HttpURLConnection throws on it, which is why the 400 branch reads
                    // getErrorStream instead.
                    inputLine = Utils.inputStreamToString(hc.getInputStream());
                    OAuthResponseModel authResults = gsonb.create().fromJson(inputLine, OAuthResponseModel.class);
                    // The four OAuth fields are copied into a TokenModel; on this path the error
                    // message and description are left at their defaults.
                    TokenModel returnTokenData = new TokenModel(authResults.expires_in, authResults.token_type,
                        authResults.refresh_token, authResults.access_token);
                    returnValue.setToken(returnTokenData);
                    break;

                // OAuth token endpoints report a rejected grant, such as wrong credentials, with
                // 400 and a JSON body holding error and error_description, which are passed
                // through to the caller.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    inputLine = Utils.inputStreamToString(hc.getErrorStream());
                    OAuthResponseModel errorResults = gsonb.create().fromJson(inputLine, OAuthResponseModel.class);
                    returnValue.setErrorMessage(errorResults.error);
                    returnValue.setErrorDescription(errorResults.error_description);
                    break;

                default:
                    // For example a 401 or 500 lands here; the IOException catch below replaces
                    // the result with the general error token.
                    throw new IOException("getAccessToken: " + "Service returned HTTP " + httpResult);
            }
        } catch (MalformedURLException e) {
            Log.e("getAccessToken", "MalformedURLException: " + e.getMessage());
            // The general error object replaces returnValue entirely, discarding anything set
            // before the failure.
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } catch (SocketTimeoutException e) {
            Log.e("getAccessToken", "SocketTimeoutException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } catch (IOException e) {
            Log.e("getAccessToken", "IOException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } catch (Exception e) {
            Log.e("getAccessToken", "Exception: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } finally {
            // Runs on success and on every failure, so the connection is released even when
            // parsing throws.
            if (hc != null) hc.disconnect();
            // returning here also swallows any unexpected error
            return returnValue;
        }
    }


    /**
     * Follows the same request and response handling as getAccessToken; only the grant differs,
     * with the stored refresh token taking the place of username, password and scope.
     */
    public TokenResponseModel refreshAccessToken(TokenModel tokenData) {
        /**
         * Get a new Auth token
         */

        // initialize
        TokenResponseModel returnValue = new TokenResponseModel();

        HttpsURLConnection hc = null;
        try {
            // setup our http connection
            String completeUrl = apiData.getServerUrl();
            URL serverUrl = new URL(completeUrl);
            URL oauthUrl = new URL(serverUrl, "Oauth/Token");
            hc = Utils.setupConnection(oauthUrl, null, apiData.getTrustAllServers());
            hc.setRequestMethod("POST");
            hc.setRequestProperty("Authorization", Utils.getBasicAuthorizationHeader(apiData.getClientId(), apiData.getClientSecret()));
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // setup our parameters
            Hashtable<String, String> oauthParams = new Hashtable<String, String>();
            oauthParams.put("grant_type", "refresh_token");
            // A null refresh token makes Hashtable.put throw NullPointerException, which ends in
            // the general error token just like a network failure.
            oauthParams.put("refresh_token", tokenData.getRefreshToken());

            String params = Utils.createQueryStringForParameters(oauthParams);

            // send request
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream()));
            bufferedWriter.write(params);
            bufferedWriter.flush();
            bufferedWriter.close();

            // parse the answer
            GsonBuilder gsonb = new GsonBuilder();
            // Same minute-precision date pattern as getAccessToken, so both token calls parse
            // replies identically.
            gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm");

            // read the response
            int httpResult = hc.getResponseCode();
            String inputLine = null;
            if (apiData.getDebugMode()) Log.d("Connectivity.refreshAccessToken", "HTTP Status = " +  Integer.toString(httpResult));

            switch (httpResult) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    inputLine = Utils.inputStreamToString(hc.getInputStream());
                    OAuthResponseModel authResults = gsonb.create().fromJson(inputLine, OAuthResponseModel.class);
                    TokenModel returnTokenData = new TokenModel(authResults.expires_in, authResults.token_type,
                            authResults.refresh_token, authResults.access_token);
                    returnValue.setToken(returnTokenData);
                    break;

                case HttpURLConnection.HTTP_BAD_REQUEST:
                    inputLine = Utils.inputStreamToString(hc.getErrorStream());
                    OAuthResponseModel errorResults = gsonb.create().fromJson(inputLine, OAuthResponseModel.class);
                    returnValue.setErrorMessage(errorResults.error);
                    returnValue.setErrorDescription(errorResults.error_description);
                    break;

                default:
                    // Any status other than 200, 201 or 400, e.g. 401 or 500, becomes an
                    // IOException and then the general error token.
                    throw new IOException("refreshAccessToken: " + "Service returned HTTP " + httpResult);
            }
        } catch (MalformedURLException e) {
            Log.e("Connectivity.refreshAccessToken", "MalformedURLException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } catch (SocketTimeoutException e) {
            Log.e("Connectivity.refreshAccessToken", "SocketTimeoutException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } catch (IOException e) {
            Log.e("Connectivity.refreshAccessToken", "IOException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } catch (Exception e) {
            Log.e("Connectivity.refreshAccessToken", "Exception: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessageToken(apiData.getContext());
        } finally {
            if (hc != null) hc.disconnect();
            // returning here also swallows any unexpected error
            return returnValue;
        }
    }


    /**
     * Returns the server's parsed ResponseModel for 200, 201 and 400 alike, so callers must
     * inspect its content rather than assume success; other statuses and I/O failures yield
     * Utils.getGeneralErrorMessage.
     */
    public ResponseModel register(RegistrationModel regData) {
        ResponseModel returnValue = null;

        HttpsURLConnection hc = null;
        try {
            // setup our http connection
            String completeUrl = apiData.getServerUrl();
            URL serverUrl = new URL(completeUrl);
            URL oauthUrl = new URL(serverUrl, "api/identity/Register");
            hc = Utils.setupConnection(oauthUrl, null, apiData.getTrustAllServers());

            // setup our JSON object
            regData.setClientId(apiData.getClientId());

            hc.setRequestMethod("POST");
            hc.setRequestProperty("Accept", "application/json");
            hc.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // parse the answer
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm");
            // One Gson instance both serializes the request and parses the reply, so Date fields
            // use the same pattern in both directions.
            Gson gson = gsonb.create();

            // send request
            String json = gson.toJson(regData);
            if (apiData.getDebugMode()) Log.d("Connectivity.register", "json = " + json);
            // Explicit UTF-8 matches the charset declared in the Content-Type header.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream(), "UTF-8"));
            bufferedWriter.write(json);
            bufferedWriter.flush();
            bufferedWriter.close();

            // read the response
            int httpResult = hc.getResponseCode();
            String inputLine = null;
            if (apiData.getDebugMode()) Log.d("Connectivity.register", "HTTP Status = " +  Integer.toString(httpResult));
            // The body is read from the input stream for 200 and 201 and from the error stream for
            // 400, because getInputStream throws for error statuses.
            switch (httpResult) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    inputLine = Utils.inputStreamToString(hc.getInputStream());
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    inputLine = Utils.inputStreamToString(hc.getErrorStream());
                    break;
                default:
                    // Caught by the IOException handler below, which returns the general error
                    // message instead.
                    throw new IOException("register: " + "Service returned HTTP " + httpResult);
            }
            if (inputLine != null) {
                // Gson returns null for an empty body, so an empty reply leaves returnValue null
                // even on 200.
                returnValue = gson.fromJson(inputLine, ResponseModel.class);
                if (apiData.getDebugMode()) Log.d("Connectivity.register", "response = " + inputLine);
            }
        } catch (MalformedURLException e) {
            Log.e("Connectivity.register", "MalformedURLException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } catch (SocketTimeoutException e) {
            Log.e("Connectivity.register", "SocketTimeoutException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        }catch (IOException e) {
            Log.e("Connectivity.register", "IOException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } catch (Exception e) {
            Log.e("Connectivity.register", "Exception: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } finally {
            // Disconnect runs on every path, including after a failed URL parse, thanks to the
            // null check.
            if (hc != null) hc.disconnect();
            // returning here also swallows any unexpected error
            return returnValue;
        }
    }


    /**
     * Same flow as register, but the model is sent unchanged and a plain Gson instance is used, so
     * any Date fields use Gson's default format.
     */
    public ResponseModel forgotPassword(ForgotPasswordModel fpData) {
        // Stays null if the reply body is empty or if a runtime error such as a JSON parse failure
        // occurs, since only checked-exception catches exist here.
        ResponseModel returnValue = null;

        HttpsURLConnection hc = null;
        try {
            // setup our http connection
            String completeUrl = apiData.getServerUrl();
            URL serverUrl = new URL(completeUrl);
            URL oauthUrl = new URL(serverUrl, "api/identity/ForgotPassword");
            hc = Utils.setupConnection(oauthUrl, null, apiData.getTrustAllServers());
            // Method and headers precede getOutputStream, which opens the connection.
            hc.setRequestMethod("POST");
            hc.setRequestProperty("Accept", "application/json");
            hc.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // parse the answer
            Gson gson = new Gson();

            // send request
            String json = gson.toJson(fpData);
            if (apiData.getDebugMode()) Log.d("Connectivity.forgotPassword", "json = " + json);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream(), "UTF-8"));
            bufferedWriter.write(json);
            bufferedWriter.flush();
            bufferedWriter.close();

            // read the response
            int httpResult = hc.getResponseCode();
            String inputLine = null;
            if (apiData.getDebugMode()) Log.d("Connectivity.forgotPassword", "HTTP Status = " +  Integer.toString(httpResult));
            // 200 and 201 read the response stream and 400 the error stream; both are parsed as
            // ResponseModel below.
            switch (httpResult) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    inputLine = Utils.inputStreamToString(hc.getInputStream());
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    inputLine = Utils.inputStreamToString(hc.getErrorStream());
                    break;
                default:
                    // Other statuses are routed to the IOException catch and become the general
                    // error message.
                    throw new IOException("register: " + "Service returned HTTP " + httpResult);
            }
            if (inputLine != null) {
                // The 400 body is parsed into the same ResponseModel as a success, so the caller
                // sees the server's validation message.
                returnValue = gson.fromJson(inputLine, ResponseModel.class);
                if (apiData.getDebugMode()) Log.d("Connectivity.forgotPassword", "response = " + inputLine);
            }
        } catch (MalformedURLException e) {
            Log.e("Connectivity.forgotPassword", "MalformedURLException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } catch (SocketTimeoutException e) {
            Log.e("Connectivity.forgotPassword", "SocketTimeoutException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } catch (IOException e) {
            Log.e("Connectivity.forgotPassword", "IOException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } finally {
            // Releases the connection whether the request succeeded or failed.
            if (hc != null) hc.disconnect();
            // returning here also swallows any unexpected error
            return returnValue;
        }
    }


    /**
     * Same flow as forgotPassword, posting the serialized fuData to the ForgotUserName endpoint.
     */
    public ResponseModel forgotUsername(ForgotUsernameModel fuData) {
        // Stays null for an empty reply or when a runtime error occurs, as no catch here handles
        // unchecked exceptions.
        ResponseModel returnValue = null;

        HttpsURLConnection hc = null;
        try {
            // setup our http connection
            String completeUrl = apiData.getServerUrl();
            URL serverUrl = new URL(completeUrl);
            URL oauthUrl = new URL(serverUrl, "api/identity/ForgotUserName");
            hc = Utils.setupConnection(oauthUrl, null, apiData.getTrustAllServers());
            hc.setRequestMethod("POST");
            hc.setRequestProperty("Accept", "application/json");
            hc.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // parse the answer
            Gson gson = new Gson();

            // send request
            String json = gson.toJson(fuData);
            if (apiData.getDebugMode()) Log.d("Connectivity.forgotUsername", "json = " + json);

            // UTF-8 is set explicitly to match the Content-Type header sent above.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(hc.getOutputStream(), "UTF-8"));
            bufferedWriter.write(json);
            bufferedWriter.flush();
            bufferedWriter.close();

            // read the response
            int httpResult = hc.getResponseCode();
            String inputLine = null;
            if (apiData.getDebugMode()) Log.d("Connectivity.forgotUsername", "HTTP Status = " +  Integer.toString(httpResult));
            // Success and 400 bodies are both read so the server's message reaches the caller;
            // other statuses throw.
            switch (httpResult) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    inputLine = Utils.inputStreamToString(hc.getInputStream());
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    inputLine = Utils.inputStreamToString(hc.getErrorStream());
                    break;
                default:
                    throw new IOException("register: " + "Service returned HTTP " + httpResult);
            }
            if (inputLine != null) {
                // Parsed with the same Gson instance that serialized the request.
                returnValue = gson.fromJson(inputLine, ResponseModel.class);
                if (apiData.getDebugMode()) Log.d("Connectivity.forgotUsername", "response = " + inputLine);
            }
        } catch (MalformedURLException e) {
            Log.e("Connectivity.forgotUsername", "MalformedURLException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } catch (SocketTimeoutException e) {
            Log.e("Connectivity.forgotUsername", "SocketTimeoutException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } catch (IOException e) {
            Log.e("Connectivity.forgotUsername", "IOException: " + e.getMessage());
            returnValue = Utils.getGeneralErrorMessage(apiData.getContext());
        } finally {
            // Runs on every path; hc is null only if the URL could not be built.
            if (hc != null) hc.disconnect();
            // returning here also swallows any unexpected error
            return returnValue;
        }
    }



}
