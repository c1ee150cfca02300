/*
 * Shows a login form, checks that username and password are non-empty and that a network
 * connection exists, then runs a LoginTask and reports its outcome through a LoginFragmentListener
 * supplied by the host. Registration, password recovery and username recovery open as child
 * fragments stacked in the login_fragment_frame container. This fragment listens to each of those
 * screens: on success it shows a non-cancelable confirmation dialog, pops the child and forwards
 * the event to its own listener. isOnTopOfStack tracks whether a child screen is showing.
 * setLoginFragmentListener must be called before onActivityCreated, which already reports the
 * screen title to the listener.
 */
package de.renmeno.accountlibrary.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.security.ProviderInstaller;

import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.LoginModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.tasks.LoginTask;
import de.renmeno.accountlibrary.utils.ConnectivityHelper;

/**
 * The class is itself the listener for clicks, editor actions, focus changes, dialog buttons, the
 * login task and all three child screens, so every callback lands on this one instance and shares
 * its fields.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener, BasicDialogFragment.BasicPopupButtonListener, LoginTask.LoginTaskListener, RegistrationFragment.RegistrationFragmentListener, PasswordForgottenFragment.RecoverPasswordFragmentListener, UsernameForgottenFragment.ForgotUsernameFragmentListener {

    /**
     * Host callback, set only through setLoginFragmentListener and used directly, so it must be
     * present before onActivityCreated and before any button or task callback.
     */
    private LoginFragmentListener mListener;
    public static final String TAG = LoginFragment.class.getSimpleName();

    private EditText usernameEditText, passwordEditText;
    private ImageButton usernameClearButton, passwordClearButton, usernameInformationButton, passwordInformationButton;
    private Button loginButton, registrationButton, passwordForgottenButton, usernameForgottenButton;
    /**
     * informationDialogFragment holds only the most recently shown tip or error dialog and is
     * replaced on each show; successDialogFragment holds the latest confirmation.
     * buttonPositiveClick compares against these references to decide what to do.
     */
    private BasicDialogFragment informationDialogFragment, successDialogFragment;
    /**
     * Latest login task; a new one is created only when none is running, so this is the one
     * onPause may need to cancel.
     */
    private LoginTask loginTask;
    private Context mContext;

    /**
     * False while a registration or recovery child screen pushed from onClick is showing; set true
     * again in onActivityCreated and popTopFragment.
     */
    private boolean isOnTopOfStack;

    private String errorBody;
    /**
     * Title reported via fragmentOpened; it starts as a literal and is replaced with the localized
     * string in onCreateView, which runs before onActivityCreated reports it.
     */
    private String name;

    /**
     * View tags read back in onClick to pick the action: 0 to 3 for the main buttons, 10 and 11
     * for tip dialogs, 20 and 21 for clearing a field.
     */
    private static final int BUTTON_LOGIN = 0;
    private static final int BUTTON_REGISTER = 1;
    private static final int BUTTON_PASSWORD_FORGOTTEN = 2;
    private static final int BUTTON_USERNAME_FORGOTTEN = 3;

    private static final int BUTTON_USERNAME_INFO = 10;
    private static final int BUTTON_PASSWORD_INFO = 11;

    private static final int BUTTON_USERNAME_CLEAR = 20;
    private static final int BUTTON_PASSWORD_CLEAR = 21;

    private final String SUCCESS_DIALOG_FRAGMENT_KEY = "SuccessDialogFragmanetKey";
    private final String WEBTREKK_MODULE = "login";

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }


    public LoginFragment() {
        name = "Login";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the asynchronous Google Play services security provider update as soon as the
        // fragment is created, ahead of any login request; the listener below does nothing with
        // success or failure.
        upgradeSecurityProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accountlibrary_fragment_login, container, false);

        usernameClearButton = (ImageButton) view.findViewById(R.id.login_fragment_button_username_clear);
        // Each clickable view gets its integer tag here so the single onClick can dispatch on it.
        usernameClearButton.setTag(BUTTON_USERNAME_CLEAR);
        usernameClearButton.setOnClickListener(this);

        passwordClearButton = (ImageButton) view.findViewById(R.id.login_fragment_button_passowrd_clear);
        passwordClearButton.setTag(BUTTON_PASSWORD_CLEAR);
        passwordClearButton.setOnClickListener(this);

        usernameInformationButton = (ImageButton) view.findViewById(R.id.login_fragment_button_username_information);
        usernameInformationButton.setTag(BUTTON_USERNAME_INFO);
        usernameInformationButton.setOnClickListener(this);

        passwordInformationButton = (ImageButton) view.findViewById(R.id.login_fragment_button_password_information);
        passwordInformationButton.setTag(BUTTON_PASSWORD_INFO);
        passwordInformationButton.setOnClickListener(this);

        loginButton = (Button) view.findViewById(R.id.login_fragment_button_login);
        loginButton.setTag(BUTTON_LOGIN);
        loginButton.setOnClickListener(this);

        passwordForgottenButton = (Button) view.findViewById(R.id.login_fragment_button_forgot_password);
        passwordForgottenButton.setTag(BUTTON_PASSWORD_FORGOTTEN);
        passwordForgottenButton.setOnClickListener(this);

        usernameForgottenButton = (Button) view.findViewById(R.id.login_fragment_button_forgot_username);
        usernameForgottenButton.setTag(BUTTON_USERNAME_FORGOTTEN);
        usernameForgottenButton.setOnClickListener(this);

        registrationButton = (Button) view.findViewById(R.id.login_fragment_button_register);
        registrationButton.setTag(BUTTON_REGISTER);
        registrationButton.setOnClickListener(this);

        passwordEditText = (EditText) view.findViewById(R.id.login_fragment_edittext_password);
        passwordEditText.setOnEditorActionListener(this);
        passwordEditText.setOnFocusChangeListener(this);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        // The password is masked in code with a PasswordTransformationMethod, right after the
        // typeface is set to the default.
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        usernameEditText = (EditText) view.findViewById(R.id.login_fragment_edittext_username);
        // Returning false from onCreateActionMode keeps the text selection action mode from
        // starting, so no copy, cut or paste menu appears for the username field.
        usernameEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        name = getResources().getString(R.string.accountlibrary_login_activity_title);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a paused screen
        // gets no late result from this task, and the button is enabled again here.
        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel(true);
            loginButton.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host gets the localized title as soon as the activity is created, and mContext
        // becomes available to runLoginTask from here on.
        mListener.fragmentOpened(name);
        mContext = getActivity();
        isOnTopOfStack = true;
    }

    public boolean isOnTopOfStack(){
        return isOnTopOfStack;
    }

    /**
     * Removes the top child screen pushed by onClick and announces this screen's title again,
     * since the child reported its own title when it opened. popBackStack is asynchronous, so the
     * child is actually removed after this method returns.
     */
    public void popTopFragment() {
        isOnTopOfStack = true;
        getChildFragmentManager().popBackStack();
        mListener.fragmentOpened(name);
    }

    @Override
    public void onClick(View view) {
        // Unboxes the Integer tag set in onCreateView; a tag value not listed leaves the switch
        // without effect.
        switch ((Integer) view.getTag()) {
            case BUTTON_LOGIN:
                runLoginTask();
                break;
            case BUTTON_REGISTER:
                // Each child screen is added over the form in login_fragment_frame and put on the
                // child back stack, so popTopFragment can remove it again; the form stays
                // underneath instead of being replaced.
                isOnTopOfStack = false;
                RegistrationFragment registrationFragment = RegistrationFragment.newInstance();
                registrationFragment.setRegistrationFragmentListener(this);
                getChildFragmentManager().beginTransaction().add(R.id.login_fragment_frame, registrationFragment, RegistrationFragment.TAG).addToBackStack(null).commit();
                break;
            case BUTTON_PASSWORD_FORGOTTEN:
                isOnTopOfStack = false;
                PasswordForgottenFragment passwordForgottenFragment = PasswordForgottenFragment.newInstance();
                passwordForgottenFragment.setRecoverPasswordFragmentListener(this);
                getChildFragmentManager().beginTransaction().add(R.id.login_fragment_frame, passwordForgottenFragment, PasswordForgottenFragment.TAG).addToBackStack(null).commit();
                break;
            case BUTTON_USERNAME_FORGOTTEN:
                isOnTopOfStack = false;
                UsernameForgottenFragment usernameForgottenFragment = UsernameForgottenFragment.newInstance();
                usernameForgottenFragment.setForgotUsernameFragmentListener(this);
                getChildFragmentManager().beginTransaction().add(R.id.login_fragment_frame, usernameForgottenFragment, UsernameForgottenFragment.TAG).addToBackStack(null).commit();
                break;
            case BUTTON_USERNAME_CLEAR:
                usernameEditText.setText("");
                break;
            case BUTTON_PASSWORD_CLEAR:
                passwordEditText.setText("");
                break;
            case BUTTON_USERNAME_INFO:
                // Both tip buttons reuse informationDialogFragment under different tags;
                // buttonPositiveClick dismisses only the latest instance.
                informationDialogFragment = BasicDialogFragment.getInstance(getString(R.string.accountlibrary_popup_tip_title), getString(R.string.accountlibrary_login_activity_textview_username_information_dialog_message), getString(R.string.accountlibrary_ok));
                informationDialogFragment.setBasicPopupButtonListener(this);
                informationDialogFragment.show(getChildFragmentManager(), "informationDialogFragment");
                break;
            case BUTTON_PASSWORD_INFO:
                informationDialogFragment = BasicDialogFragment.getInstance(getString(R.string.accountlibrary_popup_tip_title), getString(R.string.accountlibrary_login_activity_textview_password_information_dialog_message), getString(R.string.accountlibrary_ok));
                informationDialogFragment.setBasicPopupButtonListener(this);
                informationDialogFragment.show(getChildFragmentManager(), "passwordInformationDialogFragment");
                break;
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Disabled for the Done key path while the login runs; a finished login or a check that
            // failed before the request enables it again.
            loginButton.setEnabled(false);
            runLoginTask();
            // Example: an empty username makes runLoginTask show a dialog and leave loginTask
            // null, so the button is enabled at once; a started request is RUNNING and the button
            // waits for loginTaskSuccessful or loginTaskFailed.
            loginButton.setEnabled(loginTask == null || loginTask.getStatus() != AsyncTask.Status.RUNNING);
            // Returning true marks the Done action as handled; any other action id returns false
            // and keeps the default editor behavior.
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Whenever the password field gains focus it is emptied, so the password has to be typed
        // again on each return to the field.
        if (hasFocus) {
            passwordEditText.setText("");
        }
    }

    @Override
    public void buttonPositiveClick(DialogInterface dialogInterface) {
        // The clicked dialog is identified by comparing the DialogInterface with each stored
        // fragment's dialog; the information dialog is dismissed only while it is visible.
        if (informationDialogFragment != null && informationDialogFragment.isVisible() && dialogInterface.equals(informationDialogFragment.getDialog())) {
            informationDialogFragment.dismiss();
        }
        // Pressing OK on the confirmation dialog dismisses it and calls the host's
        // registrationSuccessful.
        if (successDialogFragment != null && dialogInterface.equals(successDialogFragment.getDialog())) {
            successDialogFragment.dismiss();
            mListener.registrationSuccessful();
        }
    }

    @Override
    public void registrationSuccessful() {
        // The confirmation is shown on this fragment's child manager, not on the child screen's,
        // so popping the child right after does not remove the dialog; the host is notified last.
        showSuccessDialog(getString(R.string.accountlibrary_registration_activity_success_dialog_message));

        popTopFragment();
        mListener.registrationSuccessful();
    }

    @Override
    public void registrationFailed(String errorMessage) {
        // Failures are only forwarded; the child screen stays on the stack.
        mListener.registrationFailed(errorMessage);
    }

    @Override
    public void recoverPasswordSuccessful() {
        showSuccessDialog(getString(R.string.accountlibrary_password_forgotten_activity_success_dialog_message));
        popTopFragment();
        mListener.recoverPasswordSuccessful();
    }

    @Override
    public void recoverPasswordFailed(String errorMessage) {
        mListener.recoverPasswordFailed(errorMessage);
    }

    @Override
    public void forgotUsernameSuccessful() {
        showSuccessDialog(getString(R.string.accountlibrary_username_forgotten_success_dialog_message));
        popTopFragment();
        mListener.forgotUsernameSuccessful();
    }

    @Override
    public void forgotUsernameFailed(String errorMessage) {
        mListener.forgotUsernameFailed(errorMessage);
    }

    private void runLoginTask() {
        // Checks run in order: non-empty fields, then connectivity, then the request. Each failed
        // check shows one tip dialog and starts nothing.
        if (!isLoginLocallyValid()) {
            informationDialogFragment = BasicDialogFragment.getInstance(getString(R.string.accountlibrary_popup_tip_title), errorBody, getString(R.string.accountlibrary_ok));
            informationDialogFragment.setBasicPopupButtonListener(this);
            informationDialogFragment.show(getChildFragmentManager(), "loginErrorDialogFragment");
        } else if (!ConnectivityHelper.hasInternetConnection(mContext.getApplicationContext())) {
            informationDialogFragment = BasicDialogFragment.getInstance(getString(R.string.accountlibrary_popup_tip_title), getString(R.string.accountlibrary_popup_no_internet_message), getString(R.string.accountlibrary_ok));
            informationDialogFragment.setBasicPopupButtonListener(this);
            informationDialogFragment.show(getChildFragmentManager(), BasicDialogFragment.TAG);
        } else {
            // A second Done or login tap while a request runs is ignored instead of starting
            // another task.
            if (loginTask == null || loginTask.getStatus() != AsyncTask.Status.RUNNING) {
                loginTask = new LoginTask(mContext);
                loginTask.setLoginTaskListener(this);
                LoginModel loginModel = new LoginModel();
                // Both values are trimmed before sending, matching the trimmed checks in
                // isLoginLocallyValid; a password with leading or trailing spaces is sent without
                // them.
                loginModel.setUsername(usernameEditText.getText().toString().trim());
                loginModel.setPassword(passwordEditText.getText().toString().trim());
                // From Honeycomb on, executeOnExecutor with the thread pool lets the request run
                // alongside other AsyncTasks instead of queuing on the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginModel);
                } else {
                    loginTask.execute(loginModel);
                }
            }
        }

    }

    @Override
    public void fragmentOpened(String name) {
        // Child screens report their titles through here, so the host learns which screen is on
        // top.
        mListener.fragmentOpened(name);
    }

    @Override
    public void backButtonPressed() {
        popTopFragment();
    }

    @Override
    public void taskStarted() {
        // Forwards the start signal from the login task and from the child screens' tasks alike.
        mListener.taskStarted();
    }

    @Override
    public void loginTaskSuccessful(TokenModel tokenModel) {
        // Both outcomes enable the button again, ending the disabled state set in onEditorAction.
        loginButton.setEnabled(true);
        mListener.loginSuccessful(tokenModel);
    }

    @Override
    public void loginTaskFailed(String errorMessage) {
        loginButton.setEnabled(true);
        mListener.loginFailed(errorMessage);
        // The host is told first; then the task's error text is shown in a tip dialog that reuses
        // informationDialogFragment.
        informationDialogFragment = BasicDialogFragment.getInstance(getString(R.string.accountlibrary_popup_tip_title), errorMessage, getString(R.string.accountlibrary_ok));
        informationDialogFragment.setBasicPopupButtonListener(this);
        informationDialogFragment.show(getChildFragmentManager(), BasicDialogFragment.TAG);
    }

    private boolean isLoginLocallyValid() {
        // errorBody is reset to empty on each call and receives at most one message, since the
        // password is checked only after the username passed. Example: both fields blank gives
        // only the username message, followed by a newline.
        boolean valid = true;
        String username = usernameEditText.getText().toString().trim();
        errorBody = "";

        if (username == null || username.isEmpty()) {
            valid = false;
            errorBody = getString(R.string.accountlibrary_login_activity_login_error_username_dialog_message) + "\n";
        }
        if (valid && (passwordEditText.getText() == null || passwordEditText.getText().toString().trim().isEmpty())) {
            valid = false;
            errorBody = getString(R.string.accountlibrary_login_activity_login_error_password_dialog_message) + "\n";
        }
        return valid;
    }

    /**
     * setCancelable(false) lets the dialog close only through its button, which routes to
     * buttonPositiveClick and the successDialogFragment branch.
     */
    private void showSuccessDialog(String successString) {
        successDialogFragment = BasicDialogFragment.getInstance(getResources().getString(R.string.accountlibrary_popup_confirmation), successString, getResources().getString(R.string.accountlibrary_ok));
        successDialogFragment.setBasicPopupButtonListener(this);
        successDialogFragment.setCancelable(false);
        successDialogFragment.show(getChildFragmentManager(), SUCCESS_DIALOG_FRAGMENT_KEY);
    }

    /**
     * Implemented by the host; every event, including those from the child screens, reaches it
     * through this fragment.
     */
    public interface LoginFragmentListener {
        void fragmentOpened(String name);

        void taskStarted();

        void loginSuccessful(TokenModel tokenModel);

        void loginFailed(String errorMessage);

        void registrationSuccessful();

        void registrationFailed(String errorMessage);

        void recoverPasswordSuccessful();

        void recoverPasswordFailed(String errorMessage);

        void forgotUsernameSuccessful();

        void forgotUsernameFailed(String errorMessage);
    }

    public void setLoginFragmentListener(LoginFragmentListener mListener) {
        this.mListener = mListener;
    }

    private void upgradeSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(getContext(), new ProviderInstaller.ProviderInstallListener() {
            public void onProviderInstalled() {
            }

            // The error code and recovery intent are dropped without any action.
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
            }
        });
    }


}
