/*
 * Logs a user in by exchanging a login model for an access token on a worker thread. onPreExecute
 * initializes the identity API or reports the missing client id and cancels. onPostExecute updates
 * the library-wide authenticated flag and the stored token to match the response before notifying
 * the listener. A token counts as success; a response without one clears both the flag and the
 * stored token; a null response changes neither and reports the general error.
 */
package de.renmeno.accountlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.renmeno.accountlibrary.AccountLibrary;
import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Enums.CallType;
import de.renmeno.accountlibrary.apis.IdentityApi.IdentityApi;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.LoginModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenResponseModel;
import de.renmeno.accountlibrary.utils.ErrorcodeHandler;
import de.renmeno.accountlibrary.utils.PreferencesHelper;

public class LoginTask extends AsyncTask<LoginModel, Void, TokenResponseModel> {

    private Context mContext;
    private String mMessage;
    /**
     * Only set when initialization succeeds; doInBackground depends on it.
     */
    private IdentityApi mIdentity;
    private LoginTaskListener mListener;

    public LoginTask(Context context){
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Failure is reported before cancel, so taskStarted never follows it.
        if (!AccountLibrary.initializeIdentityApi(mContext)){
            mMessage = mContext.getResources().getString(R.string.accountlibrary_popup_no_client_id);
            mListener.loginTaskFailed(mMessage);
            cancel(true);
            return;
        }
        mIdentity = AccountLibrary.getIdentityApi(mContext);
        mListener.taskStarted();
    }

    @Override
    protected TokenResponseModel doInBackground(LoginModel... params) {
        // Only the first login model is used; execute must pass one.
        return mIdentity.getAccessToken(params[0]);
    }

    @Override
    protected void onPostExecute(TokenResponseModel response) {
        // Prevents a second report after the cancellation in onPreExecute.
        if (isCancelled())  return;

        if (response != null){
            // The token itself, not a success flag, decides whether the login worked.
            if (response.getToken() != null){
                // User is logged in.
                AccountLibrary.setAuthenticated(true);
                // Create SharedPreferences and save the accesstoken for future use.
                new PreferencesHelper(mContext).saveToken(response.getToken());
                // The token is stored before the listener runs, so preferences already hold it
                // during the callback.
                mListener.loginTaskSuccessful(response.getToken());
            }else{
                // User is not authenticated.
                AccountLibrary.setAuthenticated(false);
                // Delete any accesstoken from SharedPreferences if previously stored.
                new PreferencesHelper(mContext).deleteToken();
                // CallType.AccessToken tells ErrorcodeHandler which request failed.
                mMessage = new ErrorcodeHandler(mContext).retrieveMessageForTokenResponse(response, CallType.AccessToken);
                mListener.loginTaskFailed(mMessage);
            }
        }else{
            // A null response leaves the authenticated flag and any stored token as they were.
            mMessage = mContext.getResources().getString(R.string.accountlibrary_IdentityApi_GeneralError);
            mListener.loginTaskFailed(mMessage);
        }
        return;
    }

    /**
     * Set before execute, since onPreExecute calls the listener.
     */
    public void setLoginTaskListener(LoginTaskListener listener){
        mListener = listener;
    }

    /**
     * Success passes the token object; failure passes only a message, not a title.
     */
    public interface LoginTaskListener{
        public void taskStarted();
        public void loginTaskSuccessful(TokenModel token);
        public void loginTaskFailed(String message);
    }
}
