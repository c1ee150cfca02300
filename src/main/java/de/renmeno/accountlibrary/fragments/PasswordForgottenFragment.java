/*
 * Collects a login name or email, checks that the field is non-empty and that a network connection
 * exists, then runs a ForgotPasswordTask and shows the task's own title, message and button text
 * in a dialog. Each outcome is also forwarded to a RecoverPasswordFragmentListener, which
 * LoginFragment sets after newInstance and before adding this screen. The back action is passed to
 * that listener instead of being handled here. A running task is cancelled in onPause, and a new
 * one starts only when no earlier one is still active.
 */
package de.renmeno.accountlibrary.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotPasswordModel;
import de.renmeno.accountlibrary.tasks.ForgotPasswordTask;
import de.renmeno.accountlibrary.utils.ConnectivityHelper;

public class PasswordForgottenFragment extends BackableFragment implements View.OnClickListener, BasicDialogFragment.BasicPopupButtonListener, ForgotPasswordTask.RecoverPasswordTaskListener {

    public static final String TAG = PasswordForgottenFragment.class.getSimpleName();

    /**
     * Tag used for every dialog shown through createBasicDialog, so all of this screen's dialogs
     * share one tag.
     */
    private final String BASIC_DIALOG_FRAGMENT_KEY = "BasicDialogFragmanetKey";
    private final String WEBTREKK_MODULE = "passwort_vergessen";

    /**
     * Tags read in onClick; they are compared only within this fragment, so they may share values
     * with LoginFragment's tags.
     */
    private final int BUTTON_SEND_PASSWORD = 1;
    private final int BUTTON_USERNAME_INFO = 10;
    private final int BUTTON_USERNAME_CLEAR = 20;

    private RecoverPasswordFragmentListener mListener;
    /**
     * Latest dialog from createBasicDialog; each call overwrites it, so buttonPositiveClick can
     * dismiss only the most recent one.
     */
    private BasicDialogFragment passwordForgottenDialog;
    private ForgotPasswordTask recoverPasswordTask;

    private EditText editEmail;
    private Button buttonPasswordForgotten;
    private ImageButton usernameClearButton, usernameInformationButton;

    private String errorBody;
    private String name;

    private Context mContext;

    /**
     * Protected, so the factory is reachable from classes in this package such as LoginFragment.
     */
    protected static PasswordForgottenFragment newInstance() {
        return new PasswordForgottenFragment();
    }

    public PasswordForgottenFragment() {
        // Empty until onCreateView loads the localized title, which onActivityCreated then
        // reports.
        name = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accountlibrary_fragment_password_forgotten, container, false);

        editEmail = (EditText) view.findViewById(R.id.editText_password_forgotten_email);
        // Returning false from onCreateActionMode keeps the selection action mode, and with it the
        // copy and paste menu, from opening on this field.
        editEmail.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        usernameClearButton = (ImageButton) view.findViewById(R.id.password_forgotten_button_email_clear);
        usernameClearButton.setTag(BUTTON_USERNAME_CLEAR);
        usernameClearButton.setOnClickListener(this);

        usernameInformationButton = (ImageButton) view.findViewById(R.id.password_forgotten_button_email_information);
        usernameInformationButton.setTag(BUTTON_USERNAME_INFO);
        usernameInformationButton.setOnClickListener(this);

        buttonPasswordForgotten = (Button) view.findViewById(R.id.button_password_forgotten);
        buttonPasswordForgotten.setTag(BUTTON_SEND_PASSWORD);
        buttonPasswordForgotten.setOnClickListener(this);

        name = getResources().getString(R.string.accountlibrary_password_forgotten_activity_title);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mListener must already be set here; LoginFragment sets it before committing the
        // transaction that adds this screen.
        mListener.fragmentOpened(name);
        mContext = getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running request is cancelled when the screen pauses; unlike LoginFragment, no button
        // state is restored, since the send button is never disabled.
        if (recoverPasswordTask != null && recoverPasswordTask.getStatus() == AsyncTask.Status.RUNNING) {
            recoverPasswordTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch ((Integer) view.getTag()) {
            case BUTTON_SEND_PASSWORD:
                // Connectivity is checked before the field content, so without a network even an
                // empty field shows the no-internet message, and the return skips the rest of the
                // switch.
                if (!ConnectivityHelper.hasInternetConnection(mContext.getApplicationContext())) {
                    createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_popup_no_internet_message), getResources().getString(R.string.accountlibrary_ok));
                    return;
                }
                String username = editEmail.getText().toString().trim();
                // Example: a field holding only spaces trims to empty, so checkEntry fails and the
                // else branch shows errorBody.
                if (checkEntry(username)) {
                    // A tap while a request is still running starts no second one, so the task
                    // referenced here is the only one that onPause has to cancel.
                    if (recoverPasswordTask != null && recoverPasswordTask.getStatus() != AsyncTask.Status.FINISHED && !recoverPasswordTask.isCancelled()) {
                        break;
                    }
                    recoverPasswordTask = new ForgotPasswordTask(mContext);
                    recoverPasswordTask.setRecoverPasswordTaskListener(this);
                    ForgotPasswordModel forgotPasswordModel = new ForgotPasswordModel();
                    // The trimmed text of the email field is sent as the login name.
                    forgotPasswordModel.setLoginName(username);
                    // From Honeycomb on, the thread pool executor lets the request run alongside
                    // other AsyncTasks instead of queuing on the default serial executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        recoverPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forgotPasswordModel);
                    } else {
                        recoverPasswordTask.execute(forgotPasswordModel);
                    }
                } else {
                    createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), errorBody, getResources().getString(R.string.accountlibrary_ok));
                }
                break;
            case BUTTON_USERNAME_INFO:
                createBasicDialog(getResources().getString(R.string.accountlibrary_password_forgotten_activity_email_information_dialog_title), getResources().getString(R.string.accountlibrary_password_forgotten_activity_email_information_dialog_message), getResources().getString(R.string.accountlibrary_ok));
                break;
            case BUTTON_USERNAME_CLEAR:
                editEmail.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackButtonPressed() {
        // The back action is forwarded; in LoginFragment this pops the child back stack and so
        // removes this screen.
        mListener.backButtonPressed();
    }

    /**
     * Each dialog is shown on this fragment's child manager under the shared key, with this
     * fragment handling its OK button.
     */
    private void createBasicDialog(String title, String message, String positiveButton) {
        passwordForgottenDialog = BasicDialogFragment.getInstance(title, message, positiveButton);
        passwordForgottenDialog.setBasicPopupButtonListener(this);
        passwordForgottenDialog.show(getChildFragmentManager(), BASIC_DIALOG_FRAGMENT_KEY);

    }

    @Override
    public void buttonPositiveClick(DialogInterface dialogInterface) {
        // Only the latest dialog is matched, and it is dismissed when its own button is pressed.
        if (passwordForgottenDialog != null && dialogInterface.equals(passwordForgottenDialog.getDialog())) {
            passwordForgottenDialog.dismiss();
        }
    }

    @Override
    public void taskStarted() {
        mListener.taskStarted();
    }

    @Override
    public void recoverPasswordSuccessful(String title, String message, String positiveButton) {
        // The host is notified before the dialog shows; the texts come from the task, not from
        // this screen's resources.
        mListener.recoverPasswordSuccessful();
        createBasicDialog(title, message, positiveButton);
    }

    @Override
    public void recoverPasswordFailed(String title, String message, String positiveButton) {
        // Only the message goes to the host; the title and button text are used just for the local
        // dialog.
        mListener.recoverPasswordFailed(message);
        createBasicDialog(title, message, positiveButton);
    }

    /**
     * Only emptiness is checked; errorBody is written only on failure, and onClick reads it only
     * in that case.
     */
    private boolean checkEntry(String email) {
        boolean checkValid = true;

        if (email.isEmpty()) {
            checkValid = false;
            errorBody = getResources().getString(R.string.accountlibrary_password_forgotten_activity_email_information_dialog_message);
        }

        return checkValid;
    }

    public interface RecoverPasswordFragmentListener {
        void fragmentOpened(String name);

        void taskStarted();

        void recoverPasswordSuccessful();

        void recoverPasswordFailed(String errorMessage);

        void backButtonPressed();
    }

    /**
     * Must be called before the fragment reaches onActivityCreated, since every host callback uses
     * mListener directly.
     */
    public void setRecoverPasswordFragmentListener(RecoverPasswordFragmentListener mListener) {
        this.mListener = mListener;
    }

}
