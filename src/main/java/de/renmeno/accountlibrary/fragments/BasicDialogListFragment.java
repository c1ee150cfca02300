/*
 * Shows a titled list in a dialog and hands a tapped item to a listener, showing a busy indicator
 * on that row until the caller reports it is done. getInstance stores the title and a serializable
 * list in the arguments. onCreateDialog wraps the list in the default-style adapter and hooks item
 * clicks onto the ListView. A tap disables the row's parent view, starts the indicator and calls
 * the listener. The caller must then call finishedConsumingItem, which re-enables the parent,
 * hides the indicator and dismisses the dialog.
 */
package de.renmeno.accountlibrary.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.renmeno.accountlibrary.adapters.BasicDialogListFragmentDefaultStyleAdapter;

import java.util.ArrayList;

public class BasicDialogListFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The only style value defined here; getInstance always passes it.
     */
    public static final int BASIC_DIALOG_LIST_DEFAULT_STYLE = 0;
    private static final String BASIC_DIALOG_LIST_FRAGMENT_TITLE_KEY = "basicDialogListFragmentTileKey";
    private static final String BASIC_DIALOG_LIST_FRAGMENT_LIST_KEY = "basicDialogListFragmentListKey";
    private static final String BASIC_DIALOG_LIST_FRAGMENT_TYPE_KEY = "basicDialogListFragmentTypeKey";
    private BasicDialogListFragmentListener listener;
    private BasicDialogListFragmentAdapter adapter;
    /**
     * Remembers the last tapped row so finishedConsumingItem can undo its disabled state and
     * indicator; it stays null until an item is tapped.
     */
    private View clickedItemView;

    public static BasicDialogListFragment getInstance(final String title, final ArrayList<? extends BasicDialogListFragmentAdapterItemListener> list) {
        BasicDialogListFragment fragment = new BasicDialogListFragment();
        fragment.setArguments(createBundle(title, list, BASIC_DIALOG_LIST_DEFAULT_STYLE));
        return fragment;
    }

    private static Bundle createBundle(final String title, final ArrayList<?> list, final int type) {
        Bundle args = new Bundle(3);
        args.putString(BASIC_DIALOG_LIST_FRAGMENT_TITLE_KEY, title);
        args.putInt(BASIC_DIALOG_LIST_FRAGMENT_TYPE_KEY, type);
        // The list is stored as a Serializable, so its items must be serializable for the bundle
        // to be saved; enums such as Salutation are.
        args.putSerializable(BASIC_DIALOG_LIST_FRAGMENT_LIST_KEY, list);
        return args;
    }

    public void setBasicDialogListFragmentListener(final BasicDialogListFragmentListener listener) {
        this.listener = listener;
    }

    public void finishedConsumingItem() {
        // With no tapped row or no adapter there is nothing to restore, but the dialog is still
        // dismissed.
        if(this.clickedItemView != null && this.adapter != null) {
            ((View)this.clickedItemView.getParent()).setEnabled(true);
            this.adapter.hideActivityIndicator(this.clickedItemView);
        }
        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity context = this.getActivity();
        final Bundle args = this.getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        args.getInt(BASIC_DIALOG_LIST_FRAGMENT_TYPE_KEY);
        builder.setTitle(args.getString(BASIC_DIALOG_LIST_FRAGMENT_TITLE_KEY));
        // The raw ArrayList cast drops the element type; the items are those passed to
        // getInstance, which requires them to implement
        // BasicDialogListFragmentAdapterItemListener.
        this.adapter = new BasicDialogListFragmentDefaultStyleAdapter(context, (ArrayList) args.getSerializable(BASIC_DIALOG_LIST_FRAGMENT_LIST_KEY));
        // No click listener is given here; the item listener is set on the ListView instead, which
        // replaces the dialog's own tap handling, so a tap does not close the dialog.
        builder.setAdapter(this.adapter, null);
        final AlertDialog dialog = builder.create();
        final ListView listView = dialog.getListView();
        listView.setOnItemClickListener(this);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int i, long l) {
        ((View)clickedView.getParent()).setEnabled(false);
        // The parent was just disabled to block further taps while the item is consumed.
        this.clickedItemView = clickedView;
        this.adapter.showActivityIndicator(this.clickedItemView);
        if(this.listener != null) {
            // The listener receives adapter.getItem(i); for a Salutation list, tapping the second
            // row would pass FEMALE.
            this.listener.onBasicDialogItemClick(this.adapter.getItem(i));
        }
    }

    /**
     * Receives the tapped item as Object, and must eventually call finishedConsumingItem to end
     * the busy state and close the dialog.
     */
    public interface BasicDialogListFragmentListener {
        void onBasicDialogItemClick(final Object item);
    }

    public interface BasicDialogListFragmentAdapterItemListener {
        String getItemName();
    }

    /**
     * Besides supplying the rows, an adapter must show and hide a busy indicator on a given row
     * view.
     */
    public interface BasicDialogListFragmentAdapter extends ListAdapter {
        void showActivityIndicator(final View clickedItemView);
        void hideActivityIndicator(final View clickedItemView);
    }
}
