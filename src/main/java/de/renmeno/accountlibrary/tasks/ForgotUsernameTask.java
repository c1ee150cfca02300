/*
 * Asks the identity API on a worker thread to send a forgotten username and reports the result as
 * dialog strings. Initialization happens in onPreExecute: on failure the listener gets the
 * no-client-id text and the task cancels itself, otherwise the API is cached and taskStarted
 * fires. The background step sends the first model, and onPostExecute separates a successful
 * response, an unsuccessful one whose text comes from ErrorcodeHandler, and a missing response
 * that gets the general error. Success reuses the email-sent title and message, and every outcome
 * uses the same OK button text.
 */
package de.renmeno.accountlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.renmeno.accountlibrary.AccountLibrary;
import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Enums.CallType;
import de.renmeno.accountlibrary.apis.IdentityApi.IdentityApi;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotUsernameModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ResponseModel;
import de.renmeno.accountlibrary.utils.ErrorcodeHandler;

public class ForgotUsernameTask extends AsyncTask<ForgotUsernameModel, Void, ResponseModel>{

    /**
     * Null until onPreExecute succeeds; doInBackground uses it without a check.
     */
    private IdentityApi mIdentity;
    /**
     * Reassigned by every branch just before the listener call; these fields carry no state
     * between runs.
     */
    private String mTitle;
    private String mMessage;
    private String mButton;
    private Context mContext;
    /**
     * Package-private, so code in this package can also assign it directly.
     */
    ForgotUsernameTaskListener mListener;

    public ForgotUsernameTask(Context context){
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Failure is reported first and cancel follows, so the caller never receives taskStarted
        // for a run that could not start.
        if (!AccountLibrary.initializeIdentityApi(mContext)){
            mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
            mMessage = mContext.getResources().getString(R.string.accountlibrary_popup_no_client_id);
            mButton = mContext.getResources().getString(R.string.accountlibrary_ok);
            mListener.forgotUsernameTaskFailed(mTitle, mMessage, mButton);
            cancel(true);
            return;
        }
        mIdentity = AccountLibrary.getIdentityApi(mContext);
        mListener.taskStarted();
    }

    @Override
    protected ResponseModel doInBackground(ForgotUsernameModel... params) {
        // Runs off the UI thread; execute needs at least one model, because params[0] is read
        // unconditionally.
        return mIdentity.forgotUsername(params[0]);
    }

    @Override
    protected void onPostExecute(ResponseModel response) {
        // Skips reporting for a cancelled run, such as one stopped in onPreExecute, which has
        // already told the listener.
        if (isCancelled()) return;

        if (response != null){
            // The Success flag alone decides the branch; any other content of the response matters
            // only on the failure path.
            if (response.Success){
                mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_email_sent_title);
                mMessage = mContext.getResources().getString(R.string.accountlibrary_popup_email_sent_message);
                mButton = mContext.getResources().getString(R.string.accountlibrary_ok);
                mListener.forgotUsernameTaskSuccessful(mTitle, mMessage, mButton);
                return;
            }else{
                mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
                mButton = mContext.getResources().getString(R.string.accountlibrary_ok);

                // CallType.ForgotUsername is passed so ErrorcodeHandler can tell which call the
                // response belongs to.
                mMessage = new ErrorcodeHandler(mContext).retrieveMessageForResponse(response, CallType.ForgotUsername);
                mListener.forgotUsernameTaskFailed(mTitle, mMessage, mButton);
                return;
            }
        }
        // Only a null response reaches this point; both branches above return early.
        mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
        mMessage = mContext.getResources().getString(R.string.accountlibrary_IdentityApi_GeneralError);
        mButton  = mContext.getResources().getString(R.string.accountlibrary_ok);
        mListener.forgotUsernameTaskFailed(mTitle, mMessage, mButton);
        return;
    }

    /**
     * Must be called before execute; onPreExecute dereferences the listener immediately.
     */
    public void setForgotUsernameTaskListener(ForgotUsernameTaskListener listener){
        mListener = listener;
    }

    /**
     * Success and failure callbacks take the same three strings; taskStarted is called only once
     * initialization has worked.
     */
    public interface ForgotUsernameTaskListener{
        public void taskStarted();
        public void forgotUsernameTaskSuccessful(String title, String message, String button);
        public void forgotUsernameTaskFailed(String title, String message, String button);
    }
}
