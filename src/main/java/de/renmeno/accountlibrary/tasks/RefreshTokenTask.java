/*
 * Refreshes the stored access token on a worker thread and keeps the library's authenticated flag
 * and stored token in step with the result. onPreExecute initializes the identity API, or reports
 * the missing client id and cancels, and then reads the saved token from preferences.
 * doInBackground either refreshes that token or, when none is stored, builds an empty response.
 * onPostExecute sets the flag, saves or deletes the token and notifies the listener. Because the
 * no-token case yields a response without a token, it is handled the same way as a rejected
 * refresh.
 */
package de.renmeno.accountlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.renmeno.accountlibrary.AccountLibrary;
import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Enums.CallType;
import de.renmeno.accountlibrary.apis.IdentityApi.IdentityApi;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenResponseModel;
import de.renmeno.accountlibrary.utils.ErrorcodeHandler;
import de.renmeno.accountlibrary.utils.PreferencesHelper;

public class RefreshTokenTask extends AsyncTask<Void, Void, TokenResponseModel>{

    private Context mContext;
    private String mMessage;
    private IdentityApi mIdentity;
    private RefreshTokenTaskListener mListener;
    /**
     * Read on the UI thread in onPreExecute and used in doInBackground; null means no token is
     * stored.
     */
    private TokenModel mToken;

    public RefreshTokenTask(Context context){
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Failure is reported before cancel, so taskStarted is skipped in this case.
        if (!AccountLibrary.initializeIdentityApi(mContext)){
            mMessage = mContext.getResources().getString(R.string.accountlibrary_popup_no_client_id);
            mListener.refreshTokenTaskFailed(mMessage);
            cancel(true);
            return;
        }
        mIdentity = AccountLibrary.getIdentityApi(mContext);
        mListener.taskStarted();
        // Loaded after taskStarted, only on the path where initialization succeeded.
        mToken = new PreferencesHelper(mContext).retrieveToken();
    }

    @Override
    protected TokenResponseModel doInBackground(Void... params) {
        // With no stored token, a TokenResponseModel with a null token and two empty strings is
        // returned; onPostExecute then clears authentication, deletes the stored token and asks
        // ErrorcodeHandler for a message.
        if (mToken != null)
            return mIdentity.refreshAccessToken(mToken);
        else
            return new TokenResponseModel(null, "", "");
    }

    @Override
    protected void onPostExecute(TokenResponseModel response) {
        if (response != null){
            // Request was successfull and token is available.
            if (response.getToken() != null){
                // User is logged in.
                AccountLibrary.setAuthenticated(true);
                // Here the listener is notified before the refreshed token is saved.
                mListener.refreshTokenTaskSuccessful(response.getToken());
                // Create SharedPreferences and save the accesstoken for future use.
                new PreferencesHelper(mContext).saveToken(response.getToken());
            // Request fails and token is null cause not available.
            // If the response has an error, send it to the ErrorcodeHandler
            }else{
                // User is not authenticated.
                AccountLibrary.setAuthenticated(false);
                // Delete any accesstoken from SharedPreferences if previously stored.
                new PreferencesHelper(mContext).deleteToken();
                // Refresh failures use CallType.AccessToken, the same call type the login task
                // passes.
                mMessage = new ErrorcodeHandler(mContext).retrieveMessageForTokenResponse(response, CallType.AccessToken);
                mListener.refreshTokenTaskFailed(mMessage);
            }
        }else{
            // There is no response, something is broken with the request
            mMessage = mContext.getResources().getString(R.string.accountlibrary_IdentityApi_GeneralError);
            // A null response leaves the authenticated flag and any stored token unchanged.
            mListener.refreshTokenTaskFailed(mMessage);
        }
        return;
    }

    /**
     * Must be set before execute; onPreExecute calls it immediately.
     */
    public void setRefreshTokenTaskListener(RefreshTokenTaskListener listener){
        mListener = listener;
    }

    /**
     * Success passes the new token; failure passes only a message.
     */
    public interface RefreshTokenTaskListener{
        public void taskStarted();
        public void refreshTokenTaskSuccessful(TokenModel token);
        public void refreshTokenTaskFailed(String message);
    }
}
