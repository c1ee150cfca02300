/*
 * Shows the route settings as an eight-row list in which each row opens a dialog for one setting.
 * Each dialog edits the scratch object mNewRouteOptions, which is seeded from the live mOptions
 * just before the dialog appears, and its confirm button copies only the fields it owns back into
 * mOptions and refreshes the list. mOptions is read from preferences at the end of onCreateView
 * and written back in onDestroyView. A footer button resets everything, and the avoid-streets
 * dialog swaps in its own adapter so its per-country rows can be hidden.
 */
package com.garteren.android.adacmap.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.routing.RouteOptions;
import com.garteren.android.adacmap.routing.RouteOptions.RouteCountry;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.CustomImageSpan;

import java.util.Calendar;
import java.util.HashMap;

public class RouteOptionsFragment extends BaseFragment {
	
	/**
	 * Live settings shown by the list and saved on destroy; null until loadSettings runs at the
	 * end of onCreateView.
	 */
	private RouteOptions mOptions = null;
	/**
	 * Scratch settings edited by whichever dialog is open; a dialog's cancel button leaves
	 * mOptions untouched because nothing is copied back.
	 */
	private RouteOptions mNewRouteOptions = new RouteOptions();
	/**
	 * Checked state of the avoid-streets dialog's third row; it decides the wrapper adapter's row
	 * count and whether the country map is kept when the dialog is confirmed.
	 */
	private boolean mAvoidVignette;
	private ListView mOptionsList;
	
	/**
	 * Maps vignette country identifiers to flag drawables; a country whose identifier has no entry
	 * here is listed without a flag.
	 */
	private static final HashMap<String, Integer> mmVignetteCountryFlags = new HashMap<String, Integer>();
	
	static {
		mmVignetteCountryFlags.put("A;43", R.drawable.flag_oesterreich);
		mmVignetteCountryFlags.put("CH;41", R.drawable.flag_schweiz);
		mmVignetteCountryFlags.put("SLO;86", R.drawable.flag_slowenien);
		mmVignetteCountryFlags.put("H;36", R.drawable.flag_ungarn);
		mmVignetteCountryFlags.put("CZ;1", R.drawable.flag_tschechien); 
		mmVignetteCountryFlags.put("SK;2", R.drawable.flag_slowakei);
		mmVignetteCountryFlags.put("RO;40", R.drawable.flag_rumaenien);
		mmVignetteCountryFlags.put("BG;59", R.drawable.flag_bulgarien);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.routeoptions_fragment, container, false);
		setTitle("Routenoptionen");
		
		mOptionsList = (ListView)findViewById(R.id.RouteOptionsList);
		
		// Fixed eight-row adapter where the position alone picks the label and reads the matching
		// field of mOptions, so it must be notified after mOptions changes.
		BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewGroup item;
				// Recycled rows are reused as they are; both text views are overwritten below, so
				// no stale text survives.
				if (convertView != null)
					item = (ViewGroup)convertView;
				else
					item = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.routeoptions_item, null);
				
				// Empty defaults cover positions outside 0 to 7, which getCount never produces.
				String name = "";
				String value = "";
				
				if (position == 0) {
					name = "Fahrzeugart";
					// The int fields index string arrays directly, so each must stay within the
					// bounds of its array.
					value = RouteOptions.MEANS_OF_TRANSPORT_STRINGS[mOptions.meansOfTransport];
				}
				else
				if (position == 1) {
					name = "Abfahrtszeit";
					value = mOptions.getStartDateString();
				}
				else
				if (position == 2) {
					name = "Infos entlang der Route";
					value = mOptions.getShowInfoString();
				}
				else
				if (position == 3) {
					name = "Routenart";
					value = RouteOptions.KIND_STRINGS[mOptions.kind];
				}
				else
				if (position == 4) {
					name = "Straßen vermeiden";
					value = mOptions.getAvoidStreetsString();
				}
				else
				if (position == 5) {
					name = "Tunnel vermeiden";
					value = RouteOptions.AVOID_TUNNELS_STRINGS_SHORT[mOptions.avoidTunnels];
				}
				else
				if (position == 6) {
					name = "Fähren vermeiden";
					value = mOptions.getAvoidFerriesString();
				}
				else
				if (position == 7) {
					name = "Länder ausschließen";
					value = mOptions.getAvoidCountriesString();
				}
				
				TextView tvName = (TextView)item.findViewById(R.id.RouteOptionName);
				TextView tvValue = (TextView)item.findViewById(R.id.RouteOptionValue);
				tvName.setText(name);
				tvValue.setText(value);
				
				return item;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				// Rows are identified only by position, so no item object is needed.
				return null;
			}
			
			@Override
			public int getCount() {
				return 8;
			}
		};
		
		// The footer is added before setAdapter, and the resulting wrapping is why reloadListView
		// has to unwrap a HeaderViewListAdapter.
		addFooter();
		
		mOptionsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				// A new dialog is built on every click; the negative button has no listener, so
				// cancelling simply drops the scratch edits.
				AlertDialogBuilder dialog = new AlertDialogBuilder(getActivity());
				dialog.setNegativeButton("Abbrechen", null);
				
				if (position == 0) {
					dialog.setTitle("Fahrzeugart");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mOptions.meansOfTransport = mNewRouteOptions.meansOfTransport;
							reloadListView();
						}
					});
					dialog.setSingleChoiceItems(RouteOptions.MEANS_OF_TRANSPORT_STRINGS, mOptions.meansOfTransport, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int meansOfTransport) {
							mNewRouteOptions.meansOfTransport = meansOfTransport;
						}
					});
					// Seeding the scratch value before showing means confirming without touching
					// the choice keeps the current value.
					mNewRouteOptions.meansOfTransport = mOptions.meansOfTransport;
					dialog.show();
				}
				else
				if (position == 1) {
					ViewGroup dateView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.routedate, null);
					final DatePicker datePicker = (DatePicker)dateView.findViewById(R.id.DatePicker);
					final TimePicker timePicker = (TimePicker)dateView.findViewById(R.id.TimePicker);
					timePicker.setIs24HourView(true);
					
					// Only the date/time mode makes the pickers editable. In every other mode they are
					// disabled and show today and the current hour.
					if (mOptions.dateMode == RouteOptions.DATE_MODE_DATE_TIME) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(mOptions.startDate);
						
						datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
						timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
					}
					else {
						datePicker.setEnabled(false);
						timePicker.setEnabled(false);
						// Only the hour is set here; the pickers' date and minute keep their own
						// defaults.
						timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
					}
	
					dialog.setTitle("Abfahrt");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The pickers are read whatever mode was chosen, so startDate is
							// overwritten from them on every confirm.
							mOptions.dateMode = mNewRouteOptions.dateMode;
							
							Calendar calendar = Calendar.getInstance();
							// clear() zeroes seconds and milliseconds, so the stored start time
							// falls on a whole minute.
							calendar.clear();
							calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
							mOptions.startDate = calendar.getTimeInMillis();

							reloadListView();
						}
					});
					dialog.setSingleChoiceItems(RouteOptions.DATE_MODE_STRINGS, mOptions.dateMode, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int mode) {
							// Picking entry 3 enables the pickers and any other entry disables
							// them, mirroring the check made when the dialog opens.
							datePicker.setEnabled(mode == 3);
							timePicker.setEnabled(mode == 3);
							mNewRouteOptions.dateMode = mode;
						}
					});
					mNewRouteOptions.dateMode = mOptions.dateMode;

					// The dialog is created before it is shown so its list view exists and the
					// picker layout can be added as a footer below the choices.
					AlertDialog alertDialog = dialog.create();
					alertDialog.getListView().addFooterView(dateView);
					alertDialog.show();
				}
				else
				if (position == 2) {
					View poisInfoView = LayoutInflater.from(getActivity()).inflate(R.layout.routepoisinfo, null);
					
					dialog.setTitle("Infos entlang der Route");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mOptions.showInfo = mNewRouteOptions.showInfo;
							reloadListView();
						}
					});
					// A one-entry checkbox list whose only entry toggles showInfo; its index is
					// therefore ignored.
					dialog.setMultiChoiceItems(new String[] { "Infos entlang der Route" }, new boolean[] { mOptions.showInfo }, new OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							mNewRouteOptions.showInfo = isChecked;
						}
					});
					mNewRouteOptions.showInfo = mOptions.showInfo;

					AlertDialog alertDialog = dialog.create();
					// The inflated info layout sits as a footer under the checkbox.
					alertDialog.getListView().addFooterView(poisInfoView);
					alertDialog.show();
				}
				else
				if (position == 3) {
					dialog.setTitle("Routenart");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mOptions.kind = mNewRouteOptions.kind;
							reloadListView();
						}
					});
					dialog.setSingleChoiceItems(RouteOptions.KIND_STRINGS, mOptions.kind, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int kind) {
							mNewRouteOptions.kind = kind;
						}
					});
					mNewRouteOptions.kind = mOptions.kind;
					dialog.show();
				}
				else
				if (position == 4) {
					// Vignette avoidance counts as on when the stored country map has any entry.
					mAvoidVignette = mOptions.avoidVignetteCountries.size() > 0;
					
					dialog.setTitle("Vermeiden");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mOptions.avoidHighways = mNewRouteOptions.avoidHighways;
							mOptions.avoidToll = mNewRouteOptions.avoidToll;
							// When the vignette row ended unchecked, the country map is rebuilt by
							// createCountriesMap from an empty string instead of taking the
							// scratch selection.
							if (!mAvoidVignette)
								mOptions.avoidVignetteCountries = RouteOptions.createCountriesMap("");
							else
								mOptions.avoidVignetteCountries = mNewRouteOptions.avoidVignetteCountries;
							reloadListView();
						}
					});
					
					int count = RouteOptions.vignetteCountries.length;

					// Rows 0 to 2 are highways, toll and vignette, followed by one row per
					// vignette country; for example, with 8 countries there are 11 rows and
					// country i sits at row 3 + i.
					CharSequence[] items = new CharSequence[3 + count];
					items[0] = RouteOptions.AVOID_STREETS_STRINGS[0];
					items[1] = RouteOptions.AVOID_STREETS_STRINGS[1];
					items[2] = RouteOptions.AVOID_STREETS_STRINGS[2];
					boolean[] selection = new boolean[3 + count];
					selection[0] = mOptions.avoidHighways;
					selection[1] = mOptions.avoidToll;
					selection[2] = mAvoidVignette;
					for (int i = 0; i < count; ++i) {
						String identifier = RouteOptions.vignetteCountries[i].identifier;
						Integer idRes = mmVignetteCountryFlags.get(identifier);

						// The three leading spaces leave room for the flag, whose span replaces
						// the first character (range 0 to 1).
						SpannableStringBuilder text = new SpannableStringBuilder("   " + RouteOptions.vignetteCountries[i].name);
						if (idRes != null) {
					        CustomImageSpan imageSpan = new CustomImageSpan();
					        imageSpan.setDrawable(getResources().getDrawable(idRes));
					        text.setSpan(imageSpan, 0, 1, 0);
						}
						
						items[3 + i] = text;
						
						// With avoidance off every country starts checked, so turning it on begins
						// with all countries selected.
						if (!mAvoidVignette) {
							selection[3 + i] = true;
						}
						else {
							Boolean value = mOptions.avoidVignetteCountries.get(identifier);
							// A missing or false map entry leaves the country unchecked.
							selection[3 + i] = (value != null) && value.booleanValue();
						}
					}

					dialog.setMultiChoiceItems(items, selection, new OnMultiChoiceClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int i, boolean isChecked) {
							if (i == 0)
								mNewRouteOptions.avoidHighways = isChecked;
							else
							if (i == 1)
								mNewRouteOptions.avoidToll = isChecked;
							else
							if (i == 2) {
								// Notifying the wrapper adapter set below makes it recount, so the
								// country rows appear or disappear at once.
								mAvoidVignette = isChecked;
								((BaseAdapter)(((AlertDialog)dialog).getListView().getAdapter())).notifyDataSetChanged();
							}
							else {
								// Subtracting 3 skips the three fixed rows to reach the country
								// index.
								final String identifier = RouteOptions.vignetteCountries[i - 3].identifier;
								if (isChecked)
									mNewRouteOptions.avoidVignetteCountries.put(identifier, true);
								else
									mNewRouteOptions.avoidVignetteCountries.remove(identifier);
							}
						}
					});
					mNewRouteOptions.avoidHighways = mOptions.avoidHighways;
					mNewRouteOptions.avoidToll = mOptions.avoidToll;
					// The scratch map is seeded to match the checkboxes: every vignette country
					// when avoidance is off, otherwise a map rebuilt from the string form of the
					// stored one rather than mOptions' own map object.
					if (!mAvoidVignette) {
						mNewRouteOptions.avoidVignetteCountries = RouteOptions.createCountriesMap(RouteOptions.vignetteCountries); 
					}
					else
						mNewRouteOptions.avoidVignetteCountries = RouteOptions.createCountriesMap(RouteOptions.createCountriesString(mOptions.avoidVignetteCountries));

					// show() returns the dialog, whose list adapter already exists and can be
					// wrapped.
					AlertDialog alertDialog = dialog.show();
					
					// Wraps the dialog's list adapter so the country entries are hidden while vignette avoidance is off
					final ListAdapter origAdapter = alertDialog.getListView().getAdapter();
					// Forwards every call to the dialog's adapter except getCount, which drops the
					// country rows while vignette avoidance is off; because rows keep their
					// positions, the click indices above stay valid.
					BaseAdapter myAdapter = new BaseAdapter() {
						public boolean areAllItemsEnabled() {
							return origAdapter.areAllItemsEnabled();
						}

						public boolean isEnabled(int position) {
							return origAdapter.isEnabled(position);
						}

						public int getCount() {
							// For example, 8 countries give 11 rows with avoidance on and 3 with
							// it off.
							return 3 + (mAvoidVignette ? RouteOptions.vignetteCountries.length : 0);
						}

						public Object getItem(int position) {
							return origAdapter.getItem(position);
						}

						public long getItemId(int position) {
							return origAdapter.getItemId(position);
						}

						public boolean hasStableIds() {
							return origAdapter.hasStableIds();
						}

						public View getView(int position, View convertView, ViewGroup parent) {
							return origAdapter.getView(position, convertView, parent);
						}

						public int getItemViewType(int position) {
							return origAdapter.getItemViewType(position);
						}

						public int getViewTypeCount() {
							return origAdapter.getViewTypeCount();
						}

						public boolean isEmpty() {
							return origAdapter.isEmpty();
						}
					};
					
					// Replacing the adapter keeps the cast to BaseAdapter in the click handler
					// working, since the wrapper is a BaseAdapter.
					alertDialog.getListView().setAdapter(myAdapter);
				}
				else
				if (position == 5) {
					dialog.setTitle("Tunnel");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mOptions.avoidTunnels = mNewRouteOptions.avoidTunnels;
							reloadListView();
						}
					});
					// The current avoidTunnels value must be a valid index into
					// AVOID_TUNNELS_STRINGS to preselect an entry.
					dialog.setSingleChoiceItems(RouteOptions.AVOID_TUNNELS_STRINGS, mOptions.avoidTunnels, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int avoidTunnels) {
							mNewRouteOptions.avoidTunnels = avoidTunnels;
						}
					});
					mNewRouteOptions.avoidTunnels = mOptions.avoidTunnels;
					dialog.show();
				}
				else
				if (position == 6) {
					dialog.setTitle("Fähren");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mOptions.avoidFerries = mNewRouteOptions.avoidFerries;
							reloadListView();
						}
					});
					// A single checkbox, so only index 0 can arrive and the check for it is the
					// only case handled.
					dialog.setMultiChoiceItems(new String[] { "Fähren vermeiden" }, new boolean[] { mOptions.avoidFerries }, new OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i, boolean isChecked) {
							if (i == 0)
								mNewRouteOptions.avoidFerries = isChecked;
						}
					});
					mNewRouteOptions.avoidFerries = mOptions.avoidFerries;
					dialog.show();
					
				}
				else
				if (position == 7) {
					dialog.setTitle("Ausschluss");
					dialog.setPositiveButton("Übernehmen", new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mOptions.excludedCountries = mNewRouteOptions.excludedCountries;
							reloadListView();
						}
					});
					// Builds one checkbox per country, checked when the stored exclusion map has a
					// true entry for its identifier.
					int count = RouteOptions.countries.length;
					String[] names = new String[count];
					boolean[] selection = new boolean[count];
					for (int i = 0; i < count; ++i) {
						RouteCountry country = RouteOptions.countries[i];
						names[i] = country.name;
						Boolean value = mOptions.excludedCountries.get(country.identifier);
						selection[i] = (value != null) && value.booleanValue();
					}
					
					dialog.setMultiChoiceItems(names, selection, new OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i, boolean isChecked) {
							// The click index lines up with RouteOptions.countries because names
							// were built in that order.
							final String identifier = RouteOptions.countries[i].identifier;
							if (isChecked)
								mNewRouteOptions.excludedCountries.put(identifier, true);
							else
								mNewRouteOptions.excludedCountries.remove(identifier);
						}
					});
					
					// The scratch exclusion map is rebuilt from the string form of the current map
					// instead of being assigned mOptions' map, so toggles do not reach mOptions
					// before confirm.
					final String excluded = RouteOptions.createCountriesString(mOptions.excludedCountries);
					mNewRouteOptions.excludedCountries = RouteOptions.createCountriesMap(excluded); 
					dialog.show();
				}
			}
		});
		
		mOptionsList.setAdapter(adapter);
		
		// Loading happens after the adapter is attached; the adapter only reads mOptions when rows
		// are drawn.
		loadSettings();
		
		return mView;
	}
	
	/**
	 * Adds a reset button under the list; unlike the dialogs, a reset changes mOptions at once,
	 * and it is persisted with everything else when the view is destroyed.
	 */
	private void addFooter() {
		ViewGroup view = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.routeoptions_resetitem, null);
		Button button = (Button)view.findViewById(R.id.ResetOptions);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOptions.reset();
				reloadListView();
			}
		});
		mOptionsList.addFooterView(view);
	}
	
	@Override
	public void onDestroyView() {
		// Settings are written before the base class tears the view down.
		saveSettings();
		
		super.onDestroyView();
	}
	
	private void saveSettings() {
		mOptions.saveToPreferences(getActivity());
	}
	
	private void loadSettings() {
		mOptions = RouteOptions.createFromPreferences(getActivity());
	}
	
	private void reloadListView() {
		// Because a footer was added, the list hands back a HeaderViewListAdapter, so the
		// BaseAdapter must be unwrapped to be notified.
		BaseAdapter adapter = (BaseAdapter)((HeaderViewListAdapter)mOptionsList.getAdapter()).getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}
}
