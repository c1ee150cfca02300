/*
 * Builds alert dialogs that swallow the search key: each dialog returned by create or show gets a
 * key listener that consumes KEYCODE_SEARCH and lets other keys through.
 */
package com.garteren.android.adacmap.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class AlertDialogBuilder extends AlertDialog.Builder {
    private boolean mInShow = false;

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    private void enhanceAlertDialog(AlertDialog dialog) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                // Returning true marks the search key as handled, so the dialog consumes it; every
                // other key returns false and gets the dialog's default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();

        if (!mInShow) {
            enhanceAlertDialog(dialog);
        }

        return dialog;
    }

    @Override
    public AlertDialog show() {
        // The flag is true only while the base builder creates the dialog, and create skips adding
        // the listener while it is set; show adds the listener itself afterwards.
        mInShow = true;
        AlertDialog dialog = super.create();
        mInShow = false;
        enhanceAlertDialog(dialog);
        dialog.show();
        return dialog;
    }
}
