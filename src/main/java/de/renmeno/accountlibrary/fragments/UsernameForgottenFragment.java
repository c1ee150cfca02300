/*
 * Runs a form that asks a service for a forgotten username from a salutation, first and last name
 * or company, postcode, member number and email. onCreateView finds each view and gives each
 * button and radio button an integer tag, so one onClick switch handles all taps. On send, onClick
 * checks connectivity, validates with checkEntries, copies the trimmed field texts into a
 * ForgotUsernameModel and starts a ForgotUsernameTask in the background. The task's callbacks are
 * passed to the host through ForgotUsernameFragmentListener and shown in a BasicDialogFragment.
 * The host must set that listener before onActivityCreated, and onPause cancels a running task.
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.ForgotUsernameModel;
import de.renmeno.accountlibrary.enums.Salutation;
import de.renmeno.accountlibrary.tasks.ForgotUsernameTask;
import de.renmeno.accountlibrary.utils.ConnectivityHelper;
import de.renmeno.accountlibrary.utils.RegularExpressionHelper;

/**
 * Implements three roles: click handler for its own views, positive-button listener for its info
 * and error dialogs, and listener for the background task it starts.
 */
public class UsernameForgottenFragment extends BackableFragment implements View.OnClickListener, BasicDialogFragment.BasicPopupButtonListener, ForgotUsernameTask.ForgotUsernameTaskListener {

    public static final String TAG = UsernameForgottenFragment.class.getSimpleName();

    //_________________________________________________________________________________________
    //KEYS
    private final String SALUTATION_LIST_DIALOG_FRAGMENT_KEY = "SalutionListDialogFragmanetKey";
    private final String BASIC_DIALOG_FRAGMENT_KEY = "BasicDialogFragmanetKey";

    //_________________________________________________________________________________________
    //CONSTANTS
    private final String WEBTREKK_MODULE = "email_vergessen";
    /**
     * These values are the view tags that onClick switches on, so each must be distinct. They are
     * grouped by tens: 1 is send, 10 to 15 are info buttons, 20 to 26 are clear buttons and 30 to
     * 32 are salutation radio buttons.
     */
    private final int BUTTON_SEND_PASSWORD = 1, BUTTON_FIRST_NAME_INFO = 10, BUTTON_LAST_NAME_INFO = 11, BUTTON_POST_CODE_INFO = 12, BUTTON_MEMBER_NUMBER_INFO = 13, BUTTON_EMAIL_INFO = 14,
            BUTTON_COMPANY_INFO = 15, BUTTON_FIRST_NAME_CLEAR = 20, BUTTON_LAST_NAME_CLEAR = 21, BUTTON_POST_CODE_CLEAR = 22,
            BUTTON_MEMBER_NUMBER_CLEAR = 23, BUTTON_EMAIL_CLEAR = 24, BUTTON_COMPANY_CLEAR = 26,
            RADIO_SALUTATION1 = 30, RADIO_SALUTATION2 = 31, RADIO_SALUTATION3 = 32;

    //_________________________________________________________________________________________
    //VARIABLES
    private String name = "";

    //_________________________________________________________________________________________
    //OBJECTS
    private Context mContext;

    //_________________________________________________________________________________________
    //VIEWS
    private Button buttonSend;
    private RadioButton radioSalutation1, radioSalutation2, radioSalutation3;
    private EditText editTextFirstName, editTextLastName, editTextCompany, editTextEmail, editTextPostCode, editTextCustomerNumber;
    private ImageButton firstNameClearButton, lastNameClearButton, companyClearButton, postCodeClearButton, custNumberClearButton, emailClearButton,
            firstNameInformationButton, lastNameInformationButton, companyInformationButton, postCodeInformationButton,
            custNumberInformationButton, emailInformationButton;
    private RelativeLayout relativeLayoutFirstName, relativeLayoutLastName, relativeLayoutCompany;

    //_________________________________________________________________________________________
    //LISTENER, TASK AND DIALOG OBJECTS
    private ForgotUsernameFragmentListener mListener;
    /**
     * Holds only the latest task. onClick reads it to refuse a second request while one is
     * pending, and onPause reads it to cancel a running one.
     */
    private ForgotUsernameTask forgotUsernameTask;
    /**
     * Stays null until a salutation radio button is tapped. checkEntries rejects null, so onClick
     * only calls getItemName on it once it is set.
     */
    private Salutation salutation;
    /**
     * Holds the most recently shown dialog. Each createBasicDialog call replaces it, and
     * buttonPositiveClick compares against it.
     */
    private BasicDialogFragment basicDialogFragment;
    private BasicDialogListFragment salutationListDialogFragment;

    /**
     * Takes no arguments and puts nothing in a Bundle. All state is built in onCreateView, and the
     * listener is set separately through setForgotUsernameFragmentListener.
     */
    protected static UsernameForgottenFragment newInstance()
    {
        return new UsernameForgottenFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every view lookup below casts without a null check, so this layout must contain every id
        // used here, or the cast or setTag call fails when the view is created.
        final View view = inflater.inflate(R.layout.accountlibrary_fragment_username_forgotten, container, false);

        //EditTexts
        editTextFirstName = (EditText) view.findViewById(R.id.editText_username_forgotten_first_name);
        editTextLastName = (EditText) view.findViewById(R.id.editText_username_forgotten_last_name);
        editTextCompany = (EditText) view.findViewById(R.id.editText_username_forgotten_company);
        editTextPostCode = (EditText) view.findViewById(R.id.editText_username_forgotten_postcode);
        editTextCustomerNumber = (EditText) view.findViewById(R.id.editText_username_forgotten_customer_numb);
        editTextEmail = (EditText) view.findViewById(R.id.editText_username_forgotten_email);

        //Disable paste Option
        ActionMode.Callback actionModeCallback = new ActionMode.Callback(){

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        };
        // Returning false from onCreateActionMode stops the text-selection action mode from
        // starting. The copy and paste menu therefore never appears for the postcode and customer
        // number fields, while the name, company and email fields keep it.
        editTextPostCode.setCustomSelectionActionModeCallback(actionModeCallback);
        editTextCustomerNumber.setCustomSelectionActionModeCallback(actionModeCallback);

        //Buttons
        buttonSend = (Button) view.findViewById(R.id.button_username_forgotten_button_register);
        // The tag is boxed as an Integer, and onClick unboxes it with an int cast. Any view given
        // this fragment as click listener needs an Integer tag, or the cast throws.
        buttonSend.setTag(BUTTON_SEND_PASSWORD);
        buttonSend.setOnClickListener(this);

        //Clear Buttons
        firstNameClearButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_first_name_clear);
        firstNameClearButton.setTag(BUTTON_FIRST_NAME_CLEAR);
        firstNameClearButton.setOnClickListener(this);

        lastNameClearButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_last_name_clear);
        lastNameClearButton.setTag(BUTTON_LAST_NAME_CLEAR);
        lastNameClearButton.setOnClickListener(this);

        companyClearButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_company_clear);
        companyClearButton.setTag(BUTTON_COMPANY_CLEAR);
        companyClearButton.setOnClickListener(this);

        postCodeClearButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_postcode_clear);
        postCodeClearButton.setTag(BUTTON_POST_CODE_CLEAR);
        postCodeClearButton.setOnClickListener(this);

        custNumberClearButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_customer_numb_clear);
        custNumberClearButton.setTag(BUTTON_MEMBER_NUMBER_CLEAR);
        custNumberClearButton.setOnClickListener(this);

        emailClearButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_email_clear);
        emailClearButton.setTag(BUTTON_EMAIL_CLEAR);
        emailClearButton.setOnClickListener(this);

        //Information Buttons
        firstNameInformationButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_first_name_information);
        firstNameInformationButton.setTag(BUTTON_FIRST_NAME_INFO);
        firstNameInformationButton.setOnClickListener(this);

        lastNameInformationButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_last_name_information);
        lastNameInformationButton.setTag(BUTTON_LAST_NAME_INFO);
        lastNameInformationButton.setOnClickListener(this);

        companyInformationButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_company_information);
        companyInformationButton.setTag(BUTTON_COMPANY_INFO);
        companyInformationButton.setOnClickListener(this);

        postCodeInformationButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_postcode_information);
        postCodeInformationButton.setTag(BUTTON_POST_CODE_INFO);
        postCodeInformationButton.setOnClickListener(this);

        custNumberInformationButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_customer_numb_information);
        custNumberInformationButton.setTag(BUTTON_MEMBER_NUMBER_INFO);
        custNumberInformationButton.setOnClickListener(this);

        emailInformationButton = (ImageButton) view.findViewById(R.id.username_forgotten_button_email_information);
        emailInformationButton.setTag(BUTTON_EMAIL_INFO);
        emailInformationButton.setOnClickListener(this);

        //RelativeLayouts
        relativeLayoutFirstName = (RelativeLayout) view.findViewById(R.id.relativeLayout_username_forgotten_first_name);
        relativeLayoutLastName = (RelativeLayout) view.findViewById(R.id.relativeLayout_username_forgotten_last_name);
        relativeLayoutCompany = (RelativeLayout) view.findViewById(R.id.relativeLayout_username_forgotten_company);

        //RadioButtons - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        radioSalutation1 = (RadioButton) view.findViewById(R.id.radio_username_forgotten_salutation1);
        radioSalutation1.setTag(RADIO_SALUTATION1);
        radioSalutation1.setOnClickListener(this);

        radioSalutation2 = (RadioButton) view.findViewById(R.id.radio_username_forgotten_salutation2);
        radioSalutation2.setTag(RADIO_SALUTATION2);
        radioSalutation2.setOnClickListener(this);

        radioSalutation3 = (RadioButton) view.findViewById(R.id.radio_username_forgotten_salutation3);
        radioSalutation3.setTag(RADIO_SALUTATION3);
        radioSalutation3.setOnClickListener(this);

        // The title is read here but only reported to the host in onActivityCreated, which runs
        // after onCreateView, so the value is always set by then.
        name = getResources().getString(R.string.accountlibrary_username_forgotten_activity_title);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mListener is used without a null check, so setForgotUsernameFragmentListener must be
        // called before the fragment reaches this point. Otherwise this throws a
        // NullPointerException.
        mListener.fragmentOpened(name);

        // mContext is first set here, and onClick and the task constructor use it. Clicks that
        // come before onActivityCreated would find it null.
        mContext = getActivity();

        //Context needed for the salutation item list; Salutation.context is static, so it holds the
        //application context rather than the activity.
        Salutation.context = mContext.getApplicationContext();
    }

    /**
     * Cancels only a task whose status is RUNNING, passing true so its worker thread may be
     * interrupted. A task that already finished is left alone.
     */
    @Override
    public void onPause() {
        super.onPause();

        //cancel running ForgotUsernameTask
        if(forgotUsernameTask != null && forgotUsernameTask.getStatus() == AsyncTask.Status.RUNNING)
            forgotUsernameTask.cancel(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(final View v) {

        // The int cast unboxes the Integer set with setTag in onCreateView. The switch then sends
        // info tags to a dialog, clear tags to emptying one field, radio tags to the salutation
        // state and the send tag to the request flow.
        final int tag = (int) v.getTag();

        switch(tag) {
            case BUTTON_FIRST_NAME_INFO:
                // Each info button shows a dialog with its own title and message and the shared OK
                // label. The dialog is closed through buttonPositiveClick.
                createBasicDialog(getResources().getString(R.string.accountlibrary_username_forgotten_information_title_first_name),
                        getResources().getString(R.string.accountlibrary_username_forgotten_information_message_first_name),
                        getResources().getString(R.string.accountlibrary_ok));
                break;

            case BUTTON_LAST_NAME_INFO:
                createBasicDialog(getResources().getString(R.string.accountlibrary_username_forgotten_information_title_last_name),
                        getResources().getString(R.string.accountlibrary_username_forgotten_information_message_last_name),
                        getResources().getString(R.string.accountlibrary_ok));
                break;

            case BUTTON_POST_CODE_INFO:
                createBasicDialog(getResources().getString(R.string.accountlibrary_username_forgotten_information_title_postcode),
                        getResources().getString(R.string.accountlibrary_username_forgotten_information_message_postcode),
                        getResources().getString(R.string.accountlibrary_ok));
                break;

            case BUTTON_MEMBER_NUMBER_INFO:
                createBasicDialog(getResources().getString(R.string.accountlibrary_username_forgotten_information_title_customer_number),
                        getResources().getString(R.string.accountlibrary_username_forgotten_information_message_customer_number),
                        getResources().getString(R.string.accountlibrary_ok));
                break;

            case BUTTON_EMAIL_INFO:
                createBasicDialog(getResources().getString(R.string.accountlibrary_username_forgotten_information_title_email),
                        getResources().getString(R.string.accountlibrary_username_forgotten_information_message_email),
                        getResources().getString(R.string.accountlibrary_ok));
                break;

            case BUTTON_COMPANY_INFO:
                createBasicDialog(getResources().getString(R.string.accountlibrary_username_forgotten_information_title_company),
                        getResources().getString(R.string.accountlibrary_username_forgotten_information_message_company),
                        getResources().getString(R.string.accountlibrary_ok));
                break;

            case BUTTON_FIRST_NAME_CLEAR:
                // Clearing sets the text to an empty string. Since checkEntries trims before
                // checking, a field with only spaces is treated the same as a cleared one.
                editTextFirstName.setText("");
                break;

            case BUTTON_LAST_NAME_CLEAR:
                editTextLastName.setText("");
                break;

            case BUTTON_COMPANY_CLEAR:
                editTextCompany.setText("");
                break;

            case BUTTON_POST_CODE_CLEAR:
                editTextPostCode.setText("");
                break;

            case BUTTON_MEMBER_NUMBER_CLEAR:
                editTextCustomerNumber.setText("");
                break;

            case BUTTON_EMAIL_CLEAR:
                editTextEmail.setText("");
                break;

            case BUTTON_SEND_PASSWORD:
                // Connectivity is checked before validation, so with no network the user sees only
                // the no-internet dialog and none of the field checks run. The return leaves
                // onClick at once.
                if (!ConnectivityHelper.hasInternetConnection(mContext.getApplicationContext())){
                    createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title),
                            getResources().getString(R.string.accountlibrary_popup_no_internet_message),
                            getResources().getString(R.string.accountlibrary_ok));
                    return;
                }

                // checkEntries shows its own dialog whenever it returns false, so nothing more
                // happens here in that case.
                if (checkEntries()) {
                    // A tap while a request is still running starts no second one.
                    if (forgotUsernameTask != null && forgotUsernameTask.getStatus() != AsyncTask.Status.FINISHED && !forgotUsernameTask.isCancelled()) {
                        break;
                    }
                    //Daten sind korrekt
                    ForgotUsernameModel forgotUsernameModel = new ForgotUsernameModel();

                    // Every field is copied whatever the salutation. With COMPANY chosen, first
                    // and last name text that was typed earlier and then hidden is still sent, and
                    // the same holds for the company field under MALE or FEMALE.
                    forgotUsernameModel.setAnrede(salutation.getItemName());
                    forgotUsernameModel.setVorname(editTextFirstName.getText().toString().trim());
                    forgotUsernameModel.setNachname(editTextLastName.getText().toString().trim());
                    forgotUsernameModel.setFirmenname(editTextCompany.getText().toString().trim());
                    forgotUsernameModel.setPostleitzahl(editTextPostCode.getText().toString().trim());
                    forgotUsernameModel.setEmail(editTextEmail.getText().toString().trim());
                    forgotUsernameModel.setMglNo(editTextCustomerNumber.getText().toString().trim());

                    // A new task object is made for each send, because an AsyncTask can be
                    // executed only once. The listener is set before execution so that the
                    // taskStarted callback reaches this fragment.
                    forgotUsernameTask = new ForgotUsernameTask(mContext);
                    forgotUsernameTask.setForgotUsernameTaskListener(this);

                    //Run on the thread pool executor where available
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        // Without an executor, execute on HONEYCOMB and later runs tasks one at a
                        // time on a shared serial executor. This call lets the task run alongside
                        // other AsyncTasks in the process.
                        forgotUsernameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forgotUsernameModel);
                    } else {
                        forgotUsernameTask.execute(forgotUsernameModel);
                    }
                }
                break;
            // The first two radio buttons store a person salutation and show the first and last
            // name rows while hiding the company row. The third does the reverse. Hidden rows use
            // GONE, so they take no space in the layout.
            case RADIO_SALUTATION1:
                salutation = Salutation.MALE;
                relativeLayoutFirstName.setVisibility(View.VISIBLE);
                relativeLayoutLastName.setVisibility(View.VISIBLE);
                relativeLayoutCompany.setVisibility(View.GONE);
                break;

            case RADIO_SALUTATION2:
                salutation = Salutation.FEMALE;
                relativeLayoutFirstName.setVisibility(View.VISIBLE);
                relativeLayoutLastName.setVisibility(View.VISIBLE);
                relativeLayoutCompany.setVisibility(View.GONE);
                break;

            case RADIO_SALUTATION3:
                salutation = Salutation.COMPANY;
                relativeLayoutFirstName.setVisibility(View.GONE);
                relativeLayoutLastName.setVisibility(View.GONE);
                relativeLayoutCompany.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackButtonPressed(){
        mListener.backButtonPressed();
    }

    /**
     * Shows a fresh dialog under a fixed fragment tag in the child fragment manager. This fragment
     * is set as its button listener, so the positive button leads back to buttonPositiveClick.
     */
    private void createBasicDialog(final String headline, final String message, final String okButton){
        basicDialogFragment = BasicDialogFragment.getInstance(headline, message, okButton);
        basicDialogFragment.setBasicPopupButtonListener(this);
        basicDialogFragment.show(getChildFragmentManager(), BASIC_DIALOG_FRAGMENT_KEY);
    }

    /**
     * Closes the dialog only when the clicked DialogInterface is the one held by
     * basicDialogFragment. An earlier dialog shown before basicDialogFragment was replaced does
     * not match this check.
     */
    @Override
    public void buttonPositiveClick(final DialogInterface dialog) {
        if(basicDialogFragment != null) {
            if (dialog.equals(basicDialogFragment.getDialog())) {
                basicDialogFragment.dismiss();
            }
        }
    }

    //CALLBACKS ____________________________________________________________________________________
    //_____________________________________________________________________________________________

    @Override
    public void taskStarted() {
        // Passed straight on to the host. The task decides when this callback fires.
        mListener.taskStarted();
    }

    @Override
    public void forgotUsernameTaskSuccessful(final String headline, final String message, final String btn) {
        // The host is told first, and then the task's own headline, message and button text are
        // shown in a dialog.
        mListener.forgotUsernameSuccessful();
        createBasicDialog(headline, message, btn);
    }

    @Override
    public void forgotUsernameTaskFailed(final String headline, final String message, final String btn) {
        // Only the message text goes to the host, while the full headline, message and button set
        // is shown in the dialog.
        mListener.forgotUsernameFailed(message);
        createBasicDialog(headline, message, btn);
    }

    /**
     * Returns true only when every check passes. Any failing check shows a tip dialog and the
     * method yields false, either through an explicit return or through the final return false.
     */
    private boolean checkEntries() {
        String firstName = editTextFirstName.getText().toString().trim();
        String lastName = editTextLastName.getText().toString().trim();
        String company = editTextCompany.getText().toString().trim();
        String postCode = editTextPostCode.getText().toString().trim();
        String memberNumber= editTextCustomerNumber.getText().toString().trim();
        String email = editTextEmail.getText().toString().trim();

        //all Fields required
        if(
           postCode.isEmpty()||
           email.isEmpty()||
           memberNumber.isEmpty()||
           salutation == null) {

            // Postcode, email and member number are needed for every salutation, and a salutation
            // must be picked. The same generic hint message is shown whichever of these is
            // missing.
            createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title),
                    getResources().getString(R.string.accountlibrary_username_forgotten_hint_message),
                    getResources().getString(R.string.accountlibrary_ok));
            return false;
        }
        //validate Male or Female
        else if(salutation != null && (salutation == Salutation.MALE || salutation == Salutation.FEMALE) &&
                (firstName.equals("") || lastName.equals(""))){//check first name and last name
            // A person salutation needs both first and last name. This branch has no return of its
            // own, so after the dialog it falls through to the final return false. For example,
            // MALE with first name "Anna" and an empty last name shows the hint and returns false.
            createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title),
                    getResources().getString(R.string.accountlibrary_username_forgotten_hint_message),
                    getResources().getString(R.string.accountlibrary_ok));
        }
        else if(salutation != null && salutation == Salutation.COMPANY && company.equals("")){ //check salutation and company
            // A company salutation needs the company field and ignores the name fields. Like the
            // branch above, it reaches the final return false after showing the dialog.
            createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title),
                    getResources().getString(R.string.accountlibrary_username_forgotten_hint_message),
                    getResources().getString(R.string.accountlibrary_ok));
        }
        //check Zip
        else if(postCode.isEmpty()) {
            createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title),
                    getResources().getString(R.string.accountlibrary_username_forgotten_invalid_zipcode_message),
                    getResources().getString(R.string.accountlibrary_ok));
            return false;
        }
        //validate Email
        else if(!RegularExpressionHelper.isValidEmail(email)) {
            // Email format is checked only after all required fields are present, so an empty
            // email is reported by the generic hint and not by this invalid-email message.
            createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title),
                    getResources().getString(R.string.accountlibrary_username_forgotten_invalid_email_message),
                    getResources().getString(R.string.accountlibrary_ok));
            return false;
        }
        //check MemberNumber
        else if(!RegularExpressionHelper.isNumeric(memberNumber)) {
            // The member number must pass RegularExpressionHelper.isNumeric. It has already been
            // trimmed, so surrounding spaces do not make it fail.
            createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title),
                    getResources().getString(R.string.accountlibrary_username_forgotten_invalid_memberno_message),
                    getResources().getString(R.string.accountlibrary_ok));
            return false;
        } else {
            return true;
        }
        // Reached only after the two salutation branches that show a dialog without returning. It
        // makes both of them report failure.
        return false;
    }

    /**
     * Must be called before onActivityCreated, since that method and every task callback use
     * mListener without a null check.
     */
    public void setForgotUsernameFragmentListener(ForgotUsernameFragmentListener listener ) {
        mListener = listener;
    }

    //Listener implemented by the host of this fragment
    public interface ForgotUsernameFragmentListener {

        /**
         * Called once per onActivityCreated with the title string read in onCreateView.
         */
        public void fragmentOpened(String title);

        public void backButtonPressed();

        /**
         * Called before the success dialog is shown, so the host runs while the dialog is being
         * created.
         */
        public void forgotUsernameSuccessful();

        /**
         * Receives only the message part of the failure texts supplied by the task.
         */
        public void forgotUsernameFailed(String errorMessage);

        /**
         * Forwarded from ForgotUsernameTask when it reports its start.
         */
        public void taskStarted();
    }
}
