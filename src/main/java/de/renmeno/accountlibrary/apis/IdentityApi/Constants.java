/*
 * Holds shared values for the identity API client: query-string separators, connection timeouts,
 * endpoint paths without a leading slash, and the default OAuth scope.
 */
package de.renmeno.accountlibrary.apis.IdentityApi;

public class Constants
{

    // JSON constants
    public static final String JSONDATEFORMAT = "yyyy-MM-dd'T'HH:mm";

    // Identity API constants
    public static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Used by Utils.createQueryStringForParameters to build name=value&name=value strings.
     */
    public static final char PARAMETER_DELIMITER = '&';
    public static final char PARAMETER_EQUALS_CHAR = '=';
    /**
     * Milliseconds, passed to setReadTimeout and setConnectTimeout in Utils.setupConnection: 15 s
     * to read, 30 s to connect.
     */
    public static final int READTIMEOUT = 15000;
    public static final int CONNECTTIMEOUT = 30000;

    // API Endpoints
    public static final String ENDPOINT_TOKEN = "Oauth/Token";
    public static final String ENDPOINT_REGISTER = "api/identity/Register";
    public static final String ENDPOINT_FORGOTUSERNAME = "api/identity/ForgotUserName";
    public static final String ENDPOINT_FORGOTPASSWORD = "api/identity/ForgotPassword";

    // Default OAuth scope
    public static final String SCOPE_DEFAULT = "Rollen Mitgliedsnummer Daten";

}
