/*
 * Registers a new account through the identity API on a worker thread and reports the result to a
 * listener. onPreExecute initializes the API or reports the missing client id and cancels.
 * onPostExecute separates a successful response, which is reported without any text, from a failed
 * one whose message comes from ErrorcodeHandler and a null response that gets the general error.
 * Failures always carry the generic tip title.
 */
package de.renmeno.accountlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.renmeno.accountlibrary.AccountLibrary;
import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Enums.CallType;
import de.renmeno.accountlibrary.apis.IdentityApi.IdentityApi;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.RegistrationModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ResponseModel;
import de.renmeno.accountlibrary.utils.ErrorcodeHandler;

public class RegistrationTask extends AsyncTask<RegistrationModel, Void, ResponseModel>{

    private Context mContext;
    private IdentityApi mIdentity;
    private RegistrationTaskListener mListener;
    /**
     * Loaded in onPreExecute and again in onPostExecute; every failure uses it.
     */
    private String mTitle;
    private String mMessage;

    public RegistrationTask(Context context){
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Loaded before the initialization check, so the early failure callback already has a
        // title.
        mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
        if (!AccountLibrary.initializeIdentityApi(mContext)){
            mMessage = mContext.getResources().getString(R.string.accountlibrary_popup_no_client_id);
            mListener.registrationTaskFailed(mTitle, mMessage);
            cancel(true);
            return;
        }
        mIdentity = AccountLibrary.getIdentityApi(mContext);
        mListener.taskStarted();
    }

    @Override
    protected ResponseModel doInBackground(RegistrationModel... params) {
        // Execute must supply a model; only the first is sent.
        return mIdentity.register(params[0]);
    }

    @Override
    protected void onPostExecute(ResponseModel response) {
        // A run cancelled in onPreExecute has already reported, so it stops here.
        if (isCancelled()) return;

        mTitle = mContext.getResources().getString(R.string.accountlibrary_popup_tip_title);
        if (response != null){
            // Success carries no strings, so the listener supplies its own confirmation.
            if (response.Success){
                mListener.registrationTaskSuccessful();
            }else{
                // CallType.Register gives ErrorcodeHandler the context of the failed call.
                mMessage = new ErrorcodeHandler(mContext).retrieveMessageForResponse(response, CallType.Register);
                mListener.registrationTaskFailed(mTitle, mMessage);
                return;
            }
            return;
        }
        // Reached only when response is null.
        mMessage = mContext.getResources().getString(R.string.accountlibrary_IdentityApi_GeneralError);
        mListener.registrationTaskFailed(mTitle, mMessage);
        return;
    }

    /**
     * Call before execute; onPreExecute uses the listener at once.
     */
    public void setRegistrationTaskListener(RegistrationTaskListener listener){
        mListener = listener;
    }

    /**
     * Unlike the password and username tasks, failures pass a title and message but no button
     * text.
     */
    public interface RegistrationTaskListener{
        public void taskStarted();
        public void registrationTaskSuccessful();
        public void registrationTaskFailed(String title, String message);
    }
}
