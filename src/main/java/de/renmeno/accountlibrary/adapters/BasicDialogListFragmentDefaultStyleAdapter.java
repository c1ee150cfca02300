/*
 * Renders each list item as a row inflated from the basic dialog list item layout, showing the
 * item's getItemName text. getView reuses recycled rows and caches the name TextView in a
 * CellViewHolder stored as the row's tag, so findViewById runs only when a row is first inflated.
 * showActivityIndicator and hideActivityIndicator switch the row's progress view between VISIBLE
 * and GONE.
 */
package de.renmeno.accountlibrary.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.fragments.BasicDialogListFragment.BasicDialogListFragmentAdapter;
import de.renmeno.accountlibrary.fragments.BasicDialogListFragment.BasicDialogListFragmentAdapterItemListener;

import java.util.List;

/**
 * The default adapter for BasicDialogListFragment. It should fit optical needs for
 * basic use cases
 */
public class BasicDialogListFragmentDefaultStyleAdapter extends ArrayAdapter< BasicDialogListFragmentAdapterItemListener > implements BasicDialogListFragmentAdapter
{
    private final Context context;

    /**
     * Stored with setTag on each inflated row; a recycled convertView is assumed to carry one.
     */
    private static class CellViewHolder
    {
        public TextView name;
    }

    public BasicDialogListFragmentDefaultStyleAdapter( Context context, List< BasicDialogListFragmentAdapterItemListener > dialog_list_items_ )
    {
        super( context, R.layout.accountlibrary_basic_dialog_list_item, dialog_list_items_ );
        this.context = context;
    }

    @Override
    public void showActivityIndicator( View v )
    {
        // v must be a row from this layout, since the progress view is looked up inside it.
        View tv = v.findViewById( R.id.textView_basic_dialog_list_item_progressbar );
        tv.setVisibility( View.VISIBLE );
    }

    @Override
    public void hideActivityIndicator( View v )
    {
        View tv = v.findViewById( R.id.textView_basic_dialog_list_item_progressbar );
        // GONE rather than INVISIBLE, so the hidden indicator takes no space in the row.
        tv.setVisibility( View.GONE );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View cellView = convertView;
        CellViewHolder viewHolder;

        // reuse views
        if( cellView == null )
        {
            LayoutInflater inflater = ( LayoutInflater ) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Inflating against parent with attachToRoot false applies the parent's layout params
            // but leaves attaching the row to the list.
            cellView = inflater.inflate( R.layout.accountlibrary_basic_dialog_list_item, parent, false );

            // configure view holder
            viewHolder = new CellViewHolder();
            viewHolder.name = ( TextView ) cellView.findViewById( R.id.textView_basic_dialog_list_item_name );
            cellView.setTag( viewHolder );
        }
        else
        {
            // view already defined, retrieve view holder
            viewHolder = ( CellViewHolder ) cellView.getTag();
        }


        // fill data
        BasicDialogListFragmentAdapterItemListener item = getItem( position );
        // Runs for new and recycled rows alike, overwriting text left over from the row's previous
        // position.
        viewHolder.name.setText( item.getItemName() );

        return cellView;
    }

}
