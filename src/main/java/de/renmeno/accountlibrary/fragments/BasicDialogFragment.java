/*
 * Shows an alert dialog built from strings passed in through the fragment arguments and forwards
 * button clicks and dismissal to listeners set on the instance. getInstance fills the argument
 * bundle, and onCreateDialog reads it back and renders the message as HTML. Whether a negative
 * button appears depends on the listener's type when the dialog is built, not on which getInstance
 * was used, so the listener must be set before the dialog is created. The listeners are held in
 * plain fields, not in the arguments.
 */
package de.renmeno.accountlibrary.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.fragment.app.DialogFragment;

import de.renmeno.accountlibrary.R;

public class BasicDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = BasicDialogFragment.class.getSimpleName();
    private static final String DIALOG_FRAGMENT_TITLE_KEY = "dialogFragmentTitleKey";
    private static final String DIALOG_FRAGMENT_MESSAGE_KEY = "dialogFragmentMessageKey";
    private static final String DIALOG_FRAGMENT_BUTTON1_KEY = "dialogFragmentButton1Key";
    private static final String DIALOG_FRAGMENT_IS_ONE_BUTTON= "isOneButton";
    private static final String DIALOG_FRAGMENT_BUTTON2_KEY = "dialogFragmentButton2Key";
    private BasicPopupButtonListener popupButtonListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static BasicDialogFragment getInstance(final String title, final String message, final String okButtonString) {
        BasicDialogFragment fragment = new BasicDialogFragment();
        // The capacity is only an initial size for the Bundle's map; the Bundle grows when further
        // keys are put.
        Bundle args = BuildBundle(title, message, okButtonString, 3);
        fragment.setArguments(args);
        return fragment;
    }

    public static BasicDialogFragment getInstance(final String title, final String message, final String okButtonString, final String cancelButtonString) {
        BasicDialogFragment fragment = new BasicDialogFragment();
        Bundle args = BuildBundle(title, message, okButtonString, 4);
        args.putString(DIALOG_FRAGMENT_BUTTON2_KEY, cancelButtonString);
        args.putBoolean(DIALOG_FRAGMENT_IS_ONE_BUTTON, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts the three strings both variants share. Callers add any extra keys after it returns.
     */
    private static Bundle BuildBundle(final String title, final String message, final String okButtonString, final int mapCapacity) {
        Bundle args = new Bundle(mapCapacity);
        args.putString(DIALOG_FRAGMENT_TITLE_KEY, title);
        args.putString(DIALOG_FRAGMENT_MESSAGE_KEY, message);
        args.putString(DIALOG_FRAGMENT_BUTTON1_KEY, okButtonString);
        return args;
    }

    public void setBasicPopupButtonListener(final BasicPopupButtonListener popupButtonListener) {
        this.popupButtonListener = popupButtonListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        Bundle args = getArguments();
        // When the arguments or the message are missing, it falls back to a generic error title
        // and message with a single OK button, so the dialog always has content.
        if(args != null && args.getString(DIALOG_FRAGMENT_MESSAGE_KEY) != null) {
            // The message is parsed as HTML, so tags in it are rendered, and characters such as <
            // or & in plain text may be interpreted as markup.
            final Spanned message = Html.fromHtml(args.getString(DIALOG_FRAGMENT_MESSAGE_KEY));
            builder.setTitle(args.getString(DIALOG_FRAGMENT_TITLE_KEY));
            builder.setMessage(message);
            builder.setPositiveButton(args.getString(DIALOG_FRAGMENT_BUTTON1_KEY), this);
            // The negative button is added only when the listener set at this point implements
            // BasicPopupTwoButtonListener. A two-button getInstance whose listener handles only
            // one button, or that has no listener, therefore shows just the positive button.
            if (this.popupButtonListener instanceof BasicPopupTwoButtonListener) {
                builder.setNegativeButton(args.getString(DIALOG_FRAGMENT_BUTTON2_KEY), this);
            }
        }else {
            builder.setTitle(this.getString(R.string.accountlibrary_popup_error_title));
            builder.setMessage(this.getString(R.string.accountlibrary_login_activity_login_error_dialog_general));
            builder.setPositiveButton(R.string.accountlibrary_ok, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive clicks are ignored when no listener has been set.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            if(this.popupButtonListener != null) {
                this.popupButtonListener.buttonPositiveClick(dialog);
            }
        } else if(which == DialogInterface.BUTTON_NEGATIVE) {
            ((BasicPopupTwoButtonListener)this.popupButtonListener).buttonNegativeClick(dialog);
        }
    }

    public void setDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismissal handling runs first, then the optional listener is told
        // about it.
        super.onDismiss(dialog);
        if(this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Gets only positive clicks; implement BasicPopupTwoButtonListener instead to get a negative
     * button as well.
     */
    public interface BasicPopupButtonListener {
        void buttonPositiveClick(final DialogInterface dialog);
    }

    public interface BasicPopupTwoButtonListener extends BasicPopupButtonListener {
        void buttonNegativeClick(final DialogInterface dialog);
    }
}
