/*
 * Drives a registration form screen. onCreateView looks up the text fields, the clear and info
 * buttons and three salutation radio buttons, tags each with an Integer constant, and routes their
 * clicks and focus changes back to this fragment. The salutation radios choose which name fields
 * are shown, each clear button empties one field, and each info button opens a one-button dialog.
 * Tapping register checks connectivity, validates the form in checkEntries, copies the trimmed
 * inputs into a PersonModel inside a RegistrationModel, and runs a RegistrationTask on it. The
 * task's callbacks are passed on to the RegistrationFragmentListener, which must be set before
 * onActivityCreated; a failure also opens a dialog.
 */
package de.renmeno.accountlibrary.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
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
import de.renmeno.accountlibrary.apis.IdentityApi.Models.PersonModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.RegistrationModel;
import de.renmeno.accountlibrary.enums.Salutation;
import de.renmeno.accountlibrary.tasks.RegistrationTask;
import de.renmeno.accountlibrary.utils.ConnectivityHelper;
import de.renmeno.accountlibrary.utils.RegularExpressionHelper;

import java.util.ArrayList;

/**
 * Fragment to handle registration process
 */
public class RegistrationFragment extends BackableFragment implements 
																View.OnClickListener, View.OnFocusChangeListener, 
																BasicDialogFragment.BasicPopupButtonListener, RegistrationTask.RegistrationTaskListener {

	
	/**
	 * Public so code outside the class can reference it; this class itself never reads it.
	 */
	public static final String TAG = RegistrationFragment.class.getSimpleName();
	
	/**
	 * Every dialog this screen shows is added to the child fragment manager under this one tag in
	 * createBasicDialog.
	 */
	private final String BASIC_DIALOG_FRAGMENT_KEY 		= "BasicDialogFragmanetKey";
	
	/**
	 * View tag values. onClick and onFocusChange read a view's Integer tag and switch on it, so
	 * every value in this block must stay distinct. They are grouped by range: 1 for register, the
	 * 10s for info buttons, the 20s for clear buttons, the 30s for the password fields and the 40s
	 * for the salutation radios.
	 */
	private final int BUTTON_REGISTER 					= 1;

	private final int BUTTON_FIRST_NAME_INFO 			= 10;
	private final int BUTTON_LAST_NAME_INFO 			= 11;
	private final int BUTTON_POST_CODE_INFO 			= 12;
	private final int BUTTON_MEMBER_NUMBER_INFO			= 13;
	private final int BUTTON_EMAIL_INFO					= 14;
	private final int BUTTON_PASSWORD_INFO 				= 15;
	private final int BUTTON_COMPANY_INFO 				= 16;

	private final int BUTTON_FIRST_NAME_CLEAR 			= 20;
	private final int BUTTON_LAST_NAME_CLEAR 			= 21;
	private final int BUTTON_POST_CODE_CLEAR 			= 22;
	private final int BUTTON_MEMBER_NUMBER_CLEAR		= 23;
	private final int BUTTON_EMAIL_CLEAR				= 24;
	private final int BUTTON_COMPANY_CLEAR 				= 26;
	private final int BUTTON_PASSWORD_CLEAR 			= 28;
	private final int BUTTON_PASSWORD_REPEAT_CLEAR 		= 29;
	
	/**
	 * Tags for the two password fields, the only views that get this fragment as focus listener.
	 */
	private final int EDIT_TEXT_PASSWORD 				= 30;
	private final int EDIT_TEXT_REPEAT 					= 31;
	
	/**
	 * onClick maps 40, 41 and 42 to MALE, FEMALE and COMPANY, in that order.
	 */
	private final int RADIO_SALUTATION1 				= 40;
	private final int RADIO_SALUTATION2 				= 41;
	private final int RADIO_SALUTATION3 				= 42;

	private EditText editTextFirstName;
	private EditText editTextLastName;
	private EditText editTextPostCode;
	private EditText editTextCustomerNumber;
	private EditText editTextEmail;
	private EditText editTextPassword;
	private EditText editTextPasswordRepeat;
	private EditText editTextCompany;

	private ImageButton firstNameClearButton;
	private ImageButton lastNameClearButton;
	private ImageButton postCodeClearButton;
	private ImageButton custNumberClearButton;
	private ImageButton emailClearButton;
	private ImageButton passwordClearButton;
	private ImageButton passwordRepeatClearButton;
	private ImageButton companyClearButton;
	private ImageButton firstNameInformationButton;
	private ImageButton lastNameInformationButton;
	private ImageButton postCodeInformationButton;
	private ImageButton custNumberInformationButton;
	private ImageButton emailInformationButton;
	private ImageButton passwordInformationButton;
	private ImageButton companyInformationButton;

	private Button buttonRegister;

	private RadioButton radioSalutation1;
	private RadioButton radioSalutation2;
	private RadioButton radioSalutation3;

	/**
	 * Rows whose visibility the salutation radios toggle: both name rows for a person salutation,
	 * the company row for COMPANY.
	 */
	private RelativeLayout relativeLayoutFirstName;
	private RelativeLayout relativeLayoutLastName;
	private RelativeLayout relativeLayoutCompany;

	/**
	 * Null until one of the radio buttons is clicked. checkEntries rejects the form while it is
	 * still null, so onClick never dereferences it when building the PersonModel.
	 */
	private Salutation salutation;

	/**
	 * Host activity, captured in onActivityCreated and used for the connectivity check and to
	 * construct each RegistrationTask.
	 */
	private Context mContext;

	/**
	 * Most recently shown dialog. Each createBasicDialog call replaces it, and buttonPositiveClick
	 * dismisses only this one.
	 */
	private BasicDialogFragment basicDialogFragment;

	/**
	 * Last task started from the register button, kept so onPause can cancel it and onClick can
	 * refuse to start a second one.
	 */
	private RegistrationTask registrationTask;
	
	/**
	 * Must be set through setRegistrationFragmentListener before onActivityCreated runs, because
	 * that method, the back handler and the task callbacks all call it directly.
	 */
	private RegistrationFragmentListener mListener;


	/**
	 * Screen title, loaded in onCreateView and passed to fragmentOpened in onActivityCreated,
	 * which runs after it.
	 */
	private String name = "";
	
	/**
	 * Creates new instance of the fragment
	 * @return the new instance
	 */
	protected static RegistrationFragment newInstance() {
		// Takes no arguments and puts nothing in a Bundle; the listener is attached separately
		// through setRegistrationFragmentListener.
		return new RegistrationFragment();
	}

	/**
	 * Receives the events of the registration screen.
	 */
	public interface RegistrationFragmentListener {

		/**
		 * Called from onActivityCreated with the screen title string.
		 */
		void fragmentOpened(String name);
		void backButtonPressed();

		/**
		 * Relayed unchanged from the RegistrationTask start callback.
		 */
		void taskStarted();
		void registrationSuccessful();
		/**
		 * Receives only the error message; the error header is used solely for this fragment's own
		 * dialog.
		 */
		void registrationFailed(String message);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.accountlibrary_fragment_registration, container, false);

		// Looks up the eight text fields. The company and name fields are read in checkEntries and
		// onClick even while their rows are hidden.
		this.editTextFirstName = (EditText) view.findViewById(R.id.editText_registration_activity_first_name);
		this.editTextLastName = (EditText) view.findViewById(R.id.editText_registration_activity_last_name);
		this.editTextCompany = (EditText)view.findViewById(R.id.editText_registration_activity_company);
		this.editTextPostCode = (EditText) view.findViewById(R.id.editText_registration_activity_postcode);
		this.editTextCustomerNumber = (EditText) view.findViewById(R.id.editText_registration_activity_customer_numb);
		this.editTextEmail = (EditText)view.findViewById(R.id.editText_registration_activity_email);
		this.editTextPassword = (EditText) view.findViewById(R.id.editText_registration_activity_password);
		this.editTextPasswordRepeat = (EditText) view.findViewById(R.id.editText_registration_activity_password_repeat);

		// suppresses the text selection action mode (copy/paste)
		android.view.ActionMode.Callback callback = new android.view.ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
				// Returning false here makes the framework abort the action mode, so no copy/paste
				// bar appears when text is selected.
				return false;
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode mode) {

			}
		};

		// Applied only to the post code and customer number fields; the other fields keep the
		// normal selection menu.
		this.editTextPostCode.setCustomSelectionActionModeCallback(callback);
		this.editTextCustomerNumber.setCustomSelectionActionModeCallback(callback);

		// Only the two password fields receive this fragment as focus listener, and onFocusChange
		// relies on that when it casts the tag and matches one of two cases.
		this.editTextPassword.setTag(EDIT_TEXT_PASSWORD);
		this.editTextPassword.setOnFocusChangeListener(this);
		// Sets the default typeface, then masks the entered characters through a
		// PasswordTransformationMethod.
		this.editTextPassword.setTypeface(Typeface.DEFAULT);
		this.editTextPassword.setTransformationMethod(new PasswordTransformationMethod());

		this.editTextPasswordRepeat.setTag(EDIT_TEXT_REPEAT);
		this.editTextPasswordRepeat.setOnFocusChangeListener(this);
		this.editTextPasswordRepeat.setTypeface(Typeface.DEFAULT);
		this.editTextPasswordRepeat.setTransformationMethod(new PasswordTransformationMethod());

		// Each clickable view below gets an Integer tag and this fragment as click listener.
		// onClick unboxes the tag, so a view registered without a tag would throw a
		// NullPointerException.
		this.buttonRegister = (Button) view.findViewById(R.id.button_registration_activity_button_register);
		this.buttonRegister.setTag(BUTTON_REGISTER);
		this.buttonRegister.setOnClickListener(this);

		this.firstNameClearButton = (ImageButton) view.findViewById(R.id.registration_button_first_name_clear);
		this.firstNameClearButton.setTag(BUTTON_FIRST_NAME_CLEAR);
		this.firstNameClearButton.setOnClickListener(this);

		this.lastNameClearButton = (ImageButton) view.findViewById(R.id.registration_button_last_name_clear);
		this.lastNameClearButton.setTag(BUTTON_LAST_NAME_CLEAR);
		this.lastNameClearButton.setOnClickListener(this);

		this.companyClearButton = (ImageButton) view.findViewById(R.id.registration_button_company_clear);
		this.companyClearButton.setTag(BUTTON_COMPANY_CLEAR);
		this.companyClearButton.setOnClickListener(this);

		this.postCodeClearButton = (ImageButton) view.findViewById(R.id.registration_button_postcode_clear);
		this.postCodeClearButton.setTag(BUTTON_POST_CODE_CLEAR);
		this.postCodeClearButton.setOnClickListener(this);

		this.custNumberClearButton = (ImageButton) view.findViewById(R.id.registration_button_customer_numb_clear);
		this.custNumberClearButton.setTag(BUTTON_MEMBER_NUMBER_CLEAR);
		this.custNumberClearButton.setOnClickListener(this);

		this.emailClearButton = (ImageButton) view.findViewById(R.id.registration_button_email_clear);
		this.emailClearButton.setTag(BUTTON_EMAIL_CLEAR);
		this.emailClearButton.setOnClickListener(this);

		this.passwordClearButton = (ImageButton) view.findViewById(R.id.registration_button_password_clear);
		this.passwordClearButton.setTag(BUTTON_PASSWORD_CLEAR);
		this.passwordClearButton.setOnClickListener(this);

		this.passwordRepeatClearButton = (ImageButton) view.findViewById(R.id.registration_button_password_repeat_clear);
		this.passwordRepeatClearButton.setTag(BUTTON_PASSWORD_REPEAT_CLEAR);
		this.passwordRepeatClearButton.setOnClickListener(this);

		this.firstNameInformationButton = (ImageButton) view.findViewById(R.id.registration_button_first_name_information);
		this.firstNameInformationButton.setTag(BUTTON_FIRST_NAME_INFO);
		this.firstNameInformationButton.setOnClickListener(this);

		this.lastNameInformationButton = (ImageButton) view.findViewById(R.id.registration_button_last_name_information);
		this.lastNameInformationButton.setTag(BUTTON_LAST_NAME_INFO);
		this.lastNameInformationButton.setOnClickListener(this);

		this.companyInformationButton = (ImageButton) view.findViewById(R.id.registration_button_company_information);
		this.companyInformationButton.setTag(BUTTON_COMPANY_INFO);
		this.companyInformationButton.setOnClickListener(this);

		this.postCodeInformationButton = (ImageButton) view.findViewById(R.id.registration_button_postcode_information);
		this.postCodeInformationButton.setTag(BUTTON_POST_CODE_INFO);
		this.postCodeInformationButton.setOnClickListener(this);

		this.custNumberInformationButton = (ImageButton) view.findViewById(R.id.registration_button_customer_numb_information);
		this.custNumberInformationButton.setTag(BUTTON_MEMBER_NUMBER_INFO);
		this.custNumberInformationButton.setOnClickListener(this);

		this.emailInformationButton = (ImageButton) view.findViewById(R.id.registration_button_email_information);
		this.emailInformationButton.setTag(BUTTON_EMAIL_INFO);
		this.emailInformationButton.setOnClickListener(this);

		// No info button is wired for the repeat field; that field has only a clear button.
		this.passwordInformationButton = (ImageButton) view.findViewById(R.id.imageView_registration_activity_information_password);
		this.passwordInformationButton.setTag(BUTTON_PASSWORD_INFO);
		this.passwordInformationButton.setOnClickListener(this);

		this.relativeLayoutFirstName = (RelativeLayout) view.findViewById(R.id.relativeLayout_registration_activity_first_name);
		this.relativeLayoutLastName = (RelativeLayout) view.findViewById(R.id.relativeLayout_registration_activity_last_name);
		this.relativeLayoutCompany = (RelativeLayout) view.findViewById(R.id.relativeLayout_registration_activity_company);

		// The three radios report to onClick rather than to a group listener, and each click
		// reapplies the row visibility for its salutation.
		this.radioSalutation1 = (RadioButton) view.findViewById(R.id.radio_activity_registration_salutation1);
		this.radioSalutation1.setTag(RADIO_SALUTATION1);
		this.radioSalutation1.setOnClickListener(this);
		
		
		this.radioSalutation2 = (RadioButton) view.findViewById(R.id.radio_activity_registration_salutation2);
		this.radioSalutation2.setTag(RADIO_SALUTATION2);
		this.radioSalutation2.setOnClickListener(this);
		
		this.radioSalutation3 = (RadioButton) view.findViewById(R.id.radio_activity_registration_salutation3);
		this.radioSalutation3.setTag(RADIO_SALUTATION3);
		this.radioSalutation3.setOnClickListener(this);

		// get screen title
		name = getResources().getString(R.string.accountlibrary_registration_activity_title);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Notifies the host with the title loaded in onCreateView.
		mListener.fragmentOpened(name);
		this.mContext = getActivity();

		// Salutation.context is static, so it holds the application context rather than the activity.
		Salutation.context = this.mContext.getApplicationContext();
	}

	
	@Override
	public void onPause() {
		// cancel(true) lets the running task be interrupted. Once a task is cancelled, isCancelled
		// returns true, so a later register tap in onClick may start a new task.
		super.onPause();

		// cancel the task when changing views and the task is currently working
		if(registrationTask != null && registrationTask.getStatus() == AsyncTask.Status.RUNNING) registrationTask.cancel(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onClick(View v) {
		// Every view using this listener was given an Integer tag in onCreateView. The switch
		// selects the action from that tag, and an unmatched tag does nothing.
		int tag = (Integer) v.getTag();
		switch (tag) {
			case BUTTON_REGISTER:
				// Connectivity is checked before validation, so with no network the user sees only
				// the no-internet dialog, even if fields are also invalid.
				if (!ConnectivityHelper.hasInternetConnection(mContext.getApplicationContext())) {
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_popup_no_internet_message), getResources().getString(R.string.accountlibrary_ok));
				}
				else if (this.checkEntries()) {
					// A tap while a registration is still running starts no second one.
					if (this.registrationTask != null && this.registrationTask.getStatus() != AsyncTask.Status.FINISHED && !this.registrationTask.isCancelled()) {
						// Leaves the switch without building a model. A task in PENDING or RUNNING
						// state that is not cancelled counts as active, for example after a double
						// tap; once it is FINISHED or cancelled in onPause, a new one can start.
						break;
					}
					// salutation is non-null here because checkEntries returned true. Company and
					// both names are copied whatever the salutation, so rows that are hidden still
					// pass on their current text.
					PersonModel person = new PersonModel();
					person.setAnrede(this.salutation.getItemName());
					person.setFirma(this.editTextCompany.getText().toString().trim());
					person.setVorname(this.editTextFirstName.getText().toString().trim());
					person.setNachname(this.editTextLastName.getText().toString().trim());
					
					RegistrationModel model = new RegistrationModel();
					model.setMglNo(this.editTextCustomerNumber.getText().toString().trim());
					model.setEmail(this.editTextEmail.getText().toString().trim());
					model.setPostleitzahl(this.editTextPostCode.getText().toString().trim());
					// Both password values are trimmed, which matches the comparison in
					// checkEntries, so leading and trailing spaces are dropped from the password
					// that is sent.
					model.setPassword(this.editTextPassword.getText().toString().trim());
					model.setPasswordConfirmed(this.editTextPasswordRepeat.getText().toString().trim());
					// Anonymous ArrayList subclass whose instance initializer adds exactly one
					// role entry.
					ArrayList<String> roles = new ArrayList<String>() {
						{
							add("Mitglied");
						}
					};
					model.setRollen(roles);
					model.setProcessUrl("");
					model.setPerson(person);
					
					// A new task is created on every attempt because an AsyncTask instance can
					// execute only once. This fragment registers itself to receive the task's
					// callbacks.
					this.registrationTask = new RegistrationTask(this.mContext);
					this.registrationTask.setRegistrationTaskListener(this);

					// From Honeycomb on, execute uses a serial executor shared by all AsyncTasks,
					// so the thread pool executor is named to let this task run without queueing
					// behind them.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						this.registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model);
					} else {
						this.registrationTask.execute(model);
					}
				}
				break;
			// Clear buttons only empty their own field; no validation or visibility change
			// follows.
			case BUTTON_FIRST_NAME_CLEAR:
				this.editTextFirstName.setText("");
				break;
			case BUTTON_LAST_NAME_CLEAR:
				this.editTextLastName.setText("");
				break;
			case BUTTON_COMPANY_CLEAR:
				this.editTextCompany.setText("");
				break;
			case BUTTON_POST_CODE_CLEAR:
				this.editTextPostCode.setText("");
				break;
			case BUTTON_MEMBER_NUMBER_CLEAR:
				this.editTextCustomerNumber.setText("");
				break;
			case BUTTON_EMAIL_CLEAR:
				this.editTextEmail.setText("");
				break;
			case BUTTON_PASSWORD_CLEAR:
				this.editTextPassword.setText("");
				break;
			case BUTTON_PASSWORD_REPEAT_CLEAR:
				this.editTextPasswordRepeat.setText("");
				break;
			// Each info button opens a one-button dialog with a title and message from resources,
			// and that dialog becomes the stored basicDialogFragment.
			case BUTTON_FIRST_NAME_INFO:
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_registration_activity_information_title_first_name), getResources().getString(R.string.accountlibrary_registration_activity_information_message_first_name), getResources().getString(R.string.accountlibrary_ok));
				break;
			case BUTTON_LAST_NAME_INFO:
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_registration_activity_information_title_last_name), getResources().getString(R.string.accountlibrary_registration_activity_information_message_last_name), getResources().getString(R.string.accountlibrary_ok));
				break;
			case BUTTON_COMPANY_INFO:
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_registration_activity_information_title_company), getResources().getString(R.string.accountlibrary_registration_activity_information_message_company), getResources().getString(R.string.accountlibrary_ok));
				break;
			case BUTTON_POST_CODE_INFO:
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_registration_activity_information_title_postcode), getResources().getString(R.string.accountlibrary_registration_activity_information_message_postcode), getResources().getString(R.string.accountlibrary_ok));
				break;
			case BUTTON_MEMBER_NUMBER_INFO:
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_registration_activity_information_title_customer_number), getResources().getString(R.string.accountlibrary_registration_activity_information_message_customer_number), getResources().getString(R.string.accountlibrary_ok));
				break;
			case BUTTON_EMAIL_INFO:
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_registration_activity_information_title_email), getResources().getString(R.string.accountlibrary_registration_activity_information_message_email), getResources().getString(R.string.accountlibrary_ok));
				break;
			case BUTTON_PASSWORD_INFO:
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_registration_activity_information_title_password), getResources().getString(R.string.accountlibrary_registration_activity_information_message_password), getResources().getString(R.string.accountlibrary_ok));
				break;
			// A person salutation shows both name rows and hides the company row, and COMPANY does
			// the reverse. Hidden fields keep their text.
			case RADIO_SALUTATION1:
				salutation = Salutation.MALE;
				this.relativeLayoutFirstName.setVisibility(View.VISIBLE);
				this.relativeLayoutLastName.setVisibility(View.VISIBLE);
				this.relativeLayoutCompany.setVisibility(View.GONE);
				break;
			case RADIO_SALUTATION2:
				salutation = Salutation.FEMALE;
				this.relativeLayoutFirstName.setVisibility(View.VISIBLE);
				this.relativeLayoutLastName.setVisibility(View.VISIBLE);
				this.relativeLayoutCompany.setVisibility(View.GONE);
				break;
			case RADIO_SALUTATION3:
				salutation = Salutation.COMPANY;
				this.relativeLayoutFirstName.setVisibility(View.GONE);
				this.relativeLayoutLastName.setVisibility(View.GONE);
				this.relativeLayoutCompany.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the two password fields use this listener. Losing focus does nothing.
		int tag = (Integer) v.getTag();
		switch (tag) {
			case EDIT_TEXT_PASSWORD:
				// Gaining focus wipes the field, so returning to a half-typed password starts from
				// empty; the repeat field behaves the same way.
				if (hasFocus) {
					this.editTextPassword.setText("");
				}
				break;
			case EDIT_TEXT_REPEAT:
				if (hasFocus) {
					this.editTextPasswordRepeat.setText("");
				}
				break;
		}		
	}

	@Override
	public void onBackButtonPressed() {
		// Back navigation is left entirely to the host.
		mListener.backButtonPressed();
	}

	/**
	 * Creates and shows a {@link BasicDialogFragment} with the following paramters
	 * @param title
	 * @param message
	 * @param buttonText
	 */
	private void createBasicDialog(String title, String message, String buttonText) {
		// Every dialog goes through here and replaces the stored reference, so buttonPositiveClick
		// can recognise only the latest one. The dialog is shown on the child fragment manager.
		this.basicDialogFragment = BasicDialogFragment.getInstance(title, message, buttonText);
		this.basicDialogFragment.setBasicPopupButtonListener(this);
		this.basicDialogFragment.show(getChildFragmentManager(), BASIC_DIALOG_FRAGMENT_KEY);
	}

	@Override
	public void buttonPositiveClick(DialogInterface dialog) {
		// Matches the DialogInterface against the stored fragment's dialog. A click from any other
		// dialog, or a click when no dialog was ever shown, is ignored.
		if (basicDialogFragment != null && dialog.equals(this.basicDialogFragment.getDialog())) {
			this.basicDialogFragment.dismiss();
		}
	}
	
	@Override
	public void taskStarted() {
		// Task callbacks are forwarded to mListener unchanged, except that a failure also opens an
		// error dialog.
		mListener.taskStarted();
	}

	@Override
	public void registrationTaskSuccessful() {
		mListener.registrationSuccessful();
	}

	@Override
	public void registrationTaskFailed(String errorHeader, String errorMessage) {
		// The host is notified first and gets only the message; the header then becomes the dialog
		// title.
		mListener.registrationFailed(errorMessage);
		this.createBasicDialog(errorHeader, errorMessage, getResources().getString(R.string.accountlibrary_ok));
	}

	/**
	 * Checks if all entries are valid
	 * @return true if all entries are valid
	 */
	private boolean checkEntries() {

		// All fields are trimmed, so input made only of spaces counts as empty. Company and both
		// name fields are read even though the salutation requires only one group.
		String firstName = this.editTextFirstName.getText().toString().trim();
		String lastName = this.editTextLastName.getText().toString().trim();
		String company = this.editTextCompany.getText().toString().trim();
		String postCode = this.editTextPostCode.getText().toString().trim();
		String customerNumber = this.editTextCustomerNumber.getText().toString().trim();
		String email = this.editTextEmail.getText().toString().trim();
		String password = this.editTextPassword.getText().toString().trim();
		String passwordRepeat = this.editTextPasswordRepeat.getText().toString().trim();

		// Post code, customer number, email and both passwords must all be non-empty whatever the
		// salutation; otherwise the general hint dialog is shown.
		if(!postCode.equals("") && !customerNumber.equals("") && !email.equals("") && !password.equals("") && !passwordRepeat.equals("")) {

			if(salutation != null) {

				// For a person salutation, first and last name are both needed.
				if (this.salutation != null && (this.salutation == Salutation.MALE || this.salutation == Salutation.FEMALE)
						&& (firstName.equals("") || lastName.equals(""))) {

					// Example: salutation FEMALE, first name filled and last name of two spaces.
					// The last name trims to empty, so the hint dialog appears and the method
					// returns false.
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_hint_message), getResources().getString(R.string.accountlibrary_ok));

				}
				else if (this.salutation != null && this.salutation == Salutation.COMPANY && company.equals("")) {
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_hint_message), getResources().getString(R.string.accountlibrary_ok));

				}
				else if(postCode.isEmpty()) {
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_invalid_zipcode_message), getResources().getString(R.string.accountlibrary_ok));

				}
				else if (!RegularExpressionHelper.isValidEmail(email)) {
					// Email is checked by RegularExpressionHelper.isValidEmail only after the
					// person or company fields pass, so the first rule that fails decides which
					// single dialog is shown.
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_invalid_email_message), getResources().getString(R.string.accountlibrary_ok));

				}
				else if(password.isEmpty()){
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_information_message_password), getResources().getString(R.string.accountlibrary_ok));
				}
				else if (!customerNumber.isEmpty() && !RegularExpressionHelper.isNumeric(customerNumber)) {
					// A customer number that RegularExpressionHelper.isNumeric rejects opens the
					// invalid member number dialog.
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_invalid_memberno_message), getResources().getString(R.string.accountlibrary_ok));

				}
				else if(!password.equals(passwordRepeat)){
					// Compared after trimming: "abc " and "abc" count as equal and pass, while
					// "abc" and "abd" show the mismatch dialog.
					this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_hint_passwords_not_equal), getResources().getString(R.string.accountlibrary_ok));

				}else {
					// The only path that returns true. Every failing branch shows one dialog and
					// falls through to return false.
					return true;
				}

			} else {
				// No radio button has been chosen yet and salutation is still null, so the form is
				// rejected with the general hint.
				this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_hint_message), getResources().getString(R.string.accountlibrary_ok));
			}

		} else {
			this.createBasicDialog(getResources().getString(R.string.accountlibrary_popup_tip_title), getResources().getString(R.string.accountlibrary_registration_activity_hint_message), getResources().getString(R.string.accountlibrary_ok));
		}
		return false;
	}

	public void setRegistrationFragmentListener(RegistrationFragmentListener listener) {
		// Must be called before onActivityCreated; the stored listener receives every event this
		// fragment forwards.
		this.mListener = listener;
	}
	
	
}
