/*
 * Shows the saved search history in a dialog list, loaded once through History.loadHistory into
 * mHistory, which also backs the list adapter. Tapping a row hands that JSON entry to
 * ActivityData, sets RESULT_OK and finishes. The top bar's delete button asks for confirmation,
 * then empties the list, saves the empty history and refreshes the view. The close button
 * dismisses without setting a result.
 */
package com.garteren.android.adacmap.dialogfragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.android.adacmap.History;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * DialogFragment, that shows the search history,
 * allows to select and delete entries
 *
 */
public class HistoryDialogFragment extends BaseDialogFragment {
	private View mTopBarView;
	/**
	 * Loaded in onCreateView and passed straight to the ArrayAdapter, so the adapter's positions
	 * and this list stay in step; clearing it here is what empties the view.
	 */
	private ArrayList<JSONObject> mHistory;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.history_dialogfragment, container, false);
		
		mTopBarView = mView.findViewById(R.id.TopBar);
		
		mHistory = History.loadHistory(getActivity());
		
		final ListView listView = (ListView) findViewById(R.id.ListView);
		
		listView.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), R.layout.history_item, mHistory) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				JSONObject address = getItem(position);
				// An entry without a name key shows empty text rather than failing, because
				// optString returns an empty string for a missing key.
				String name = address.optString("name");
				
				ViewGroup listEntryView;
	            // Reuses a recycled row when the ListView offers one, so only the name text has to
	            // be set.
	            if (convertView != null) {
	                listEntryView = (ViewGroup) convertView;
	            } else {
	                listEntryView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.history_item, null);
	            }

				TextView nameView = (TextView) listEntryView.findViewById(R.id.HistoryEntryName);
				nameView.setText(name);

	            return listEntryView;
			}			
		});
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexing mHistory directly is valid because it is the adapter's own list, so the
				// tapped position matches the shown row.
				ActivityData.setActivityData(mHistory.get(position));
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		ImageButton deleteButton = (ImageButton) mTopBarView.findViewById(R.id.DeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
				
				builder.setTitle("Gesuchte Orte löschen");
				builder.setMessage("Alle gesuchten Orte löschen?");
				builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHistory.clear();
						// Saving before notifying keeps the stored history and the shown list in
						// agreement. The adapter must be told explicitly because its list was
						// changed directly rather than through the adapter.
						History.saveHistory(getActivity(), mHistory);
						((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
					}
				});
				builder.setNegativeButton("Behalten", null);
				builder.show();
			}
		});
		
		ImageButton closeButton = (ImageButton) mView.findViewById(R.id.CloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses without calling setResult, unlike a row tap.
				dismiss();
			}
		});
		
		return mView;
	}
}
