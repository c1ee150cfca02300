/*
 * Wraps an AlertDialogBuilder in a one-field dialog for naming a bookmark, either adding a new one
 * for an address or renaming an existing one by index. Each constructor inflates the bookmark_name
 * layout, pre-fills its text field and sets a positive button whose click writes the entered text
 * through the Bookmarks object and then notifies the optional delegate. The negative button has no
 * listener and only closes the dialog. show must be called to display it, and the delegate is read
 * at click time, so it may be set after construction.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garteren.android.adacmap.Bookmarks;
import com.garteren.android.adacmap.R;

import org.json.JSONObject;

public class BookmarkNameDialog {
    /**
     * Callback fired after a confirmed add or rename so the caller can react to the changed
     * bookmarks.
     */
    public interface BookmarkNameDelegate {
        void bookmarksChanged();
    }

    private AlertDialogBuilder mDialogBuilder;
    private EditText mTextView;
    private BookmarkNameDelegate mDelegate;

    /**
     * Constructor for the 'Add Bookmark' dialog.
     */
    public BookmarkNameDialog(Context context, final Bookmarks bookmarks, final JSONObject address) {
        mDialogBuilder = new AlertDialogBuilder(context);
        mDialogBuilder.setTitle("Favoriteneintrag anlegen"); // TODO: extract as String resource
        LayoutInflater factory = LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) factory.inflate(R.layout.bookmark_name, null);
        mTextView = (EditText) view.findViewById(R.id.BookmarkName);
        // Pre-fills the field with the address's Label entry, so confirming without edits stores
        // that label as the bookmark name.
        mTextView.setText(address.optString("Label"));
        mDialogBuilder.setPositiveButton("Anlegen", new DialogInterface.OnClickListener() { // TODO: extract as String resource

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = mTextView.getText().toString();
                // The entered text is passed as both the first and the third argument.
                bookmarks.addBookmark(name, address, name);
                if (mDelegate != null) {
                    mDelegate.bookmarksChanged();
                }
            }
        });
        mDialogBuilder.setNegativeButton("Abbrechen", null); // TODO: extract as String resource

        mDialogBuilder.setView(view);
    }

    /**
     * Constructor for the 'Edit Bookmark' label dialog.
     */
    public BookmarkNameDialog(Context context, final Bookmarks bookmarks, final int index) {
        mDialogBuilder = new AlertDialogBuilder(context);
        mDialogBuilder.setTitle("Favoriteneintrag umbenennen"); // TODO: extract as String resource
        LayoutInflater factory = LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) factory.inflate(R.layout.bookmark_name, null);
        mTextView = (EditText) view.findViewById(R.id.BookmarkName);
        // Starts the field with the stored bookmark's current name so the user edits the existing
        // label.
        mTextView.setText(bookmarks.getBookmarkAtIndex(index).optString("name"));
        mDialogBuilder.setPositiveButton("Umbenennen", new DialogInterface.OnClickListener() { // TODO: extract as String resource

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = mTextView.getText().toString();
                // The index identifies which stored bookmark is renamed; the entered text is
                // passed twice, as with adding.
                bookmarks.setNameForBookmarkAtIndex(name, index, name);
                if (mDelegate != null) {
                    mDelegate.bookmarksChanged();
                }
            }
        });
        mDialogBuilder.setNegativeButton("Abbrechen", null); // TODO: extract as String resource

        mDialogBuilder.setView(view);
    }

    public void show() {
        mDialogBuilder.show();
    }

    public BookmarkNameDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(BookmarkNameDelegate delegate) {
        mDelegate = delegate;
    }
}
