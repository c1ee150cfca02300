/*
 * Collects static helpers for the identity API client. They open and configure HTTPS connections,
 * turn strings, streams and parameter maps into request and response text, and build Basic
 * authorization headers. They also build failed result models that carry the localized
 * general-error string. setupConnection is the only caller of trustAllHosts shown here, and
 * trustAllHosts installs a process-wide socket factory whose checks go to the platform trust
 * manager. platformTrustManager is rebuilt on every certificate check and is not cached.
 */
package de.renmeno.accountlibrary.apis.IdentityApi;

import android.content.Context;
import android.util.Base64;

import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.MessageModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ResponseModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenResponseModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Utils
{

    // Https client

    public final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
    {
        @Override
        public boolean verify( String hostname, SSLSession session )
        {
            // Defers each hostname check to the platform default verifier, so a connection given
            // this verifier accepts the same hosts as one without it.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify( hostname, session );
        }
    };

    /**
     * Opens a fresh connection from url in both branches, so the incoming urlConnection argument's
     * value is never used. With trustAllServers, trustAllHosts first replaces the process-wide
     * default socket factory, which also applies to every HttpsURLConnection created later. Input
     * and output are both enabled so callers can write a request body. An IOException from
     * openConnection is rethrown unchecked.
     */
    @SuppressWarnings( "finally" )
    public static HttpsURLConnection setupConnection( URL url, HttpsURLConnection urlConnection, Boolean trustAllServers )
    {
        try
        {
            if( trustAllServers )
            {
                trustAllHosts();
                urlConnection = ( HttpsURLConnection ) url.openConnection();
                urlConnection.setHostnameVerifier( DO_NOT_VERIFY );
            }
            else
            {
                urlConnection = ( HttpsURLConnection ) url.openConnection();
            }

            urlConnection.setReadTimeout( Constants.READTIMEOUT );
            urlConnection.setConnectTimeout( Constants.CONNECTTIMEOUT );
            urlConnection.setDoInput( true );
            urlConnection.setDoOutput( true );

        }
        catch( IOException e )
        {
            e.printStackTrace();
            throw new RuntimeException( e );
        }

        return urlConnection;
    }

    // String handling

    public static boolean isValid( String s )
    {
        // Whitespace-only strings count as empty: "  " trims to length 0 and gives false, as does
        // null.
        return s != null && s.trim().length() > 0;
    }

    public static String inputStreamToString( InputStream in )
    {

        StringBuilder data = new StringBuilder();
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader( new InputStreamReader( in ) );
            String line;

            while( ( line = reader.readLine() ) != null )
            {
                // Each line gets a trailing newline, so "a\r\nb" becomes "a\nb\n". On a read
                // error, null is returned.
                data.append( line + "\n" );
            }

            // Closing the reader also closes the caller's stream, so in cannot be read again
            // afterwards.
            reader.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
            if( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch( IOException ignored )
                {
                }
            }
            return null;
        }

        return data.toString();

    }

    public static String getBasicAuthorizationHeader( String user, String pass )
    {
        // For example, user "a" and pass "b" encode "a:b" to "YTpi", giving "Basic YTpi".
        return "Basic ".concat( encodeCredentials( user, pass ) );
    }

    public static String encodeCredentials( String user, String pass )
    {
        byte[] data = ( user + ":" + pass ).getBytes();
        // NO_WRAP keeps the Base64 output on one line so it fits in a single header value.
        byte[] base64 = Base64.encode( data, Base64.NO_WRAP );
        return new String( base64 );
    }

    /**
     * Joins entries in the map's key iteration order, so a HashMap gives no fixed order; {scope=a
     * b, grant_type=password} can yield "grant_type=password&scope=a+b". Only values are
     * URL-encoded, and names are appended as given. A null or empty map yields "".
     */
    public static String createQueryStringForParameters( Map< String, String > parameterMap )
    {
        StringBuilder parametersAsQueryString = new StringBuilder();
        if( parameterMap != null )
        {
            boolean firstParameter = true;

            for( String parameterName : parameterMap.keySet() )
            {
                if( !firstParameter )
                {
                    // The delimiter goes before every entry except the first, so there is no
                    // leading or trailing '&'.
                    parametersAsQueryString.append( Constants.PARAMETER_DELIMITER );
                }

                parametersAsQueryString.append( parameterName )
                        .append( Constants.PARAMETER_EQUALS_CHAR )
                        .append( URLEncoder.encode( parameterMap.get( parameterName ) ) );

                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }

    /**
     * URL and SSL helper: will use that trust manager as default for this application
     */
    public static void trustAllHosts()
    {
        // Despite the method's name, each check in this manager is handed to the platform's
        // default X509TrustManager, so certificate validation matches the system default.
        final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager()
        {
            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                try
                {
                    return platformTrustManager().getAcceptedIssuers();
                }
                catch( CertificateException e )
                {
                    // If no platform manager can be built, no issuers are reported rather than
                    // throwing.
                    return new X509Certificate[ 0 ];
                }
            }

            public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
            {
                platformTrustManager().checkClientTrusted( chain, authType );
            }

            public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
            {
                platformTrustManager().checkServerTrusted( chain, authType );
            }
        }};

        // Install the trust manager
        try
        {
            SSLContext sc = SSLContext.getInstance( "TLS" );
            sc.init( null, trustAllCerts, new SecureRandom() );
            // Replaces the default factory for every HttpsURLConnection created afterwards in the
            // process, not just one connection. Any failure here is only printed, and the previous
            // default stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Initialising the factory with a null KeyStore loads the system default trust store, and the
     * first X509TrustManager found is returned. Setup failures and an absent manager both surface
     * as CertificateException, which the delegating check methods pass on unchanged.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            tmf.init( ( KeyStore ) null );
            for( TrustManager tm : tmf.getTrustManagers() )
            {
                if( tm instanceof X509TrustManager )
                {
                    return ( X509TrustManager ) tm;
                }
            }
        }
        catch( GeneralSecurityException e )
        {
            throw new CertificateException( e );
        }
        throw new CertificateException( "No X509TrustManager available" );
    }

    /**
     * Returns a failed ResponseModel whose only message is the localized general-error string.
     */
    public static ResponseModel getGeneralErrorMessage( Context ctx )
    {
        ResponseModel result = new ResponseModel();

        String exceptionMessage = ctx.getResources().getString( R.string.accountlibrary_IdentityApi_GeneralError );

        MessageModel errModel = new MessageModel();
        errModel.Message = exceptionMessage;

        result.Success = false;

        result.Messages = new ArrayList<MessageModel>();
        result.Messages.add( errModel );

        return result;
    }

    public static TokenResponseModel getGeneralErrorMessageToken( Context ctx )
    {
        TokenResponseModel result = new TokenResponseModel();

        String exceptionMessage = ctx.getResources().getString( R.string.accountlibrary_IdentityApi_GeneralError );
        // Carries the same general-error text as getGeneralErrorMessage, set through
        // setErrorMessage on a token result instead of a message list.
        result.setErrorMessage( exceptionMessage );

        return result;
    }
}
