/*
 * Helpers for form screens that show a one-button alert and, when a view is given, move the focus
 * back to that view after the dialog is closed.
 */
package com.garteren.android.adacmap.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.garteren.android.adacmap.widget.AlertDialogBuilder;

public class FormFragment extends BaseFragment
{
    protected AlertDialog showMessage(View viewToFocus, String title, String message)
    {
        // Show warning
        AlertDialogBuilder builder = new AlertDialogBuilder(this.getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        final AlertDialog dialog = builder.create();
        
        // Give the focus back to the view once the dialog is dismissed
        if (viewToFocus != null)
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    viewToFocus.requestFocus();
                }
            });
        }
        
        dialog.show();
        
        // The dialog is returned only when no focus view was given; with a view the caller gets
        // null even though the dialog is showing.
        if (viewToFocus == null)
        {
            return dialog;
        }
        else
        {
            return null;
        }
    }
    

    protected void showMessage(EditText viewToFocus)
    {
        // Overload for incomplete input, with a fixed German title and message and the focus
        // returning to the given field.
        showMessage(viewToFocus, "Unvollständige Eingabe", "Bitte füllen Sie alle Eingabefelder aus.");
    }

}
