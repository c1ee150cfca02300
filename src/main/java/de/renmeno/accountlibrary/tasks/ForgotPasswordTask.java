/*
 * Sends a forgot-password request to the identity API on a worker thread and turns the outcome
 * into a title, message and button label for a dialog. onPreExecute initializes the API and either
 * reports a missing client id and cancels, or caches the API and signals the start. doInBackground
 * sends the first model, and onPostExecute picks one of three outcomes: success, a server error
 * mapped through ErrorcodeHandler, or a general error when no response came back. The listener
 * must be set before execute, because both UI-thread phases call it without a null check.
 */
package de.renmeno.accountlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.renmeno.accountlibrary.AccountLibrary;
import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Enums.CallType;
import de.renmeno.accountlibrary.apis.IdentityApi.IdentityApi;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotPasswordModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ResponseModel;
import de.renmeno.accountlibrary.utils.ErrorcodeHandler;

public class ForgotPasswordTask extends AsyncTask<ForgotPasswordModel, Void, ResponseModel>{

    /**
     * Assigned only after initialization succeeds in onPreExecute; doInBackground relies on it
     * being set by then.
     */
    private IdentityApi mIdentity;
    /**
     * Title, message and button are working fields; every branch assigns all three before calling
     * the listener, so no stale text from an earlier branch leaks through.
     */
    private String mTitle;
    private String mMessage;
    private String mButton;
    private Context mContext;
    RecoverPasswordTaskListener mListener;

    public ForgotPasswordTask(Context context){
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // If the identity API cannot be initialized, the no-client-id text is shown; the failure
        // is reported before cancel, and taskStarted is not called in this case.
        if (!AccountLibrary.initializeIdentityApi(mContext)){
            mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
            mMessage = mContext.getResources().getString(R.string.accountlibrary_popup_no_client_id);
            mButton = mContext.getResources().getString(R.string.accountlibrary_ok);
            mListener.recoverPasswordFailed(mTitle, mMessage, mButton);
            cancel(true);
            return;
        }
        mIdentity = AccountLibrary.getIdentityApi(mContext);
        mListener.taskStarted();
    }

    @Override
    protected ResponseModel doInBackground(ForgotPasswordModel... params) {
        // Only the first model is sent, so execute must be given at least one argument; any extra
        // models are ignored.
        return mIdentity.forgotPassword(params[0]);
    }

    @Override
    protected void onPostExecute(ResponseModel response) {
        // A task cancelled in onPreExecute has already reported its failure, so returning here
        // keeps the listener from getting a second result.
        if (isCancelled()) return;

        if (response != null){
            if (response.Success){
                mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_email_sent_title);
                mMessage = mContext.getResources().getString(R.string.accountlibrary_popup_email_sent_message);
                mButton = mContext.getResources().getString(R.string.accountlibrary_ok);
                mListener.recoverPasswordSuccessful(mTitle, mMessage, mButton);
                return;
            }else{
                mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
                mButton = mContext.getResources().getString(R.string.accountlibrary_ok);

                // The message is derived from the response together with CallType.ForgotPassword;
                // title and button stay the generic tip and OK texts.
                mMessage = new ErrorcodeHandler(mContext).retrieveMessageForResponse(response, CallType.ForgotPassword);
                mListener.recoverPasswordFailed(mTitle, mMessage, mButton);
                return;
            }
        }
        // Reached only when response is null, since both inner branches return.
        mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
        mMessage = mContext.getResources().getString(R.string.accountlibrary_IdentityApi_GeneralError);
        mButton = mContext.getResources().getString(R.string.accountlibrary_ok);
        mListener.recoverPasswordFailed(mTitle, mMessage, mButton);
        return;
    }

    /**
     * Call before execute, because onPreExecute uses the listener at once.
     */
    public void setRecoverPasswordTaskListener(RecoverPasswordTaskListener listener){
        mListener = listener;
    }

    /**
     * At most one of the success or failure callbacks ends each run; each receives ready-made
     * dialog strings.
     */
    public interface RecoverPasswordTaskListener{
        public void taskStarted();
        public void recoverPasswordSuccessful(String title, String message, String button);
        public void recoverPasswordFailed(String title, String message, String button);
    }
}
