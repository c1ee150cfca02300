/*
 * Builds the whole dialog once in the constructor: an inflated layout with a text field, a save
 * button and a cancel button. The save button's listener reads the field and hands its text to the
 * delegate, and show() only displays the prepared builder.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garteren.android.adacmap.R;

public class RouteNameDialog {
    public interface RouteNameDialogDelegate {
        public void onConfirm(String name);
    }

    private AlertDialogBuilder mDialogBuilder;
    private EditText mTextView;

    public RouteNameDialog(Context context, final RouteNameDialogDelegate delegate) {
        mDialogBuilder = new AlertDialogBuilder(context);

        mDialogBuilder.setTitle("Route speichern");

        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.route_name, null);

        // The field is kept in a member so the click listener can read its text when the button is
        // pressed.
        mTextView = (EditText) viewGroup.findViewById(R.id.RouteName);
        mTextView.setHint("Name");

        mDialogBuilder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed exactly as typed, with no trimming, and may be an empty
                // string.
                delegate.onConfirm(mTextView.getText().toString());
            }
        });
        // This button has no listener, so the delegate hears nothing when the user cancels.
        mDialogBuilder.setNegativeButton("Abbrechen", null);

        mDialogBuilder.setView(viewGroup);
    }

    public void show() {
        mDialogBuilder.show();
    }
}
