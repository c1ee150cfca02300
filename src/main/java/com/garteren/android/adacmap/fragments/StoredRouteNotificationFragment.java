/*
 * Edits a notification rule for a stored route: a start time, an end time and a set of weekdays,
 * read from and written back to a JSON object. onCreateView takes the incoming object from
 * ActivityData and decodes it into a weekday bitmask and two Dates. It then builds a three-row
 * expandable list: the first two rows open time pickers and the third opens a weekday checkbox
 * dialog. Pickers write back through onTimeChanged and the dialog through its checkbox listener.
 * The save button encodes the state into a new JSON object, hands it back through ActivityData and
 * finishes with RESULT_OK. summaryOfNotificationData is a static helper that renders the same JSON
 * as one line of text.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for managing notification settings for stored routes.
 * The user can set the following options:
 *     - A start time and an end time (in the notification time zone, Europe/Berlin)
 *     - The weekdays on which the notification applies.
 */
public class StoredRouteNotificationFragment extends BaseFragment implements TimePicker.OnTimeChangedListener {
    /**
     * Lives in the list footer and is enabled only while mWeekdays is non-zero; see
     * setSaveButtonState.
     */
    private Button mSaveButton;
    private ExpandableListView mListView;

    // The group views showing the start and end time values,
    // kept so their text can be updated when a time picker changes.
    private View mStartTimeView;
    private View mEndTimeView;

    // This is the footer (with the save button) that sits below the single option values.
    private View mFooterView;

    // Current values:
    private int mWeekdays; // Bitmask. mmWeekdayNames[0] is the least significant bit.
    /**
     * Parsed from "HH:mm" strings, so only the hour and minute in the Berlin zone carry meaning;
     * the date part is whatever the parse or the Calendar left there. Both are non-null once
     * onCreateView has run.
     */
    private Date mStartTime;
    private Date mEndTime;

    // These are always in the notification timezone (Europe/Berlin).
    private static DateFormat mmNotificationTimeFormat;


    /**
     * Index i in each of the three name arrays is the same weekday, Monday at 0 through Sunday at
     * 6, matching bit i of mWeekdays.
     */
    private static String[] LONG_WEEKDAY_NAMES = {"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};
    private static String[] SHORT_WEEKDAY_NAMES = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
    /**
     * These are the JSON keys used both for reading and for writing the weekday flags.
     */
    private static String[] mmWeekdayNames = {"montag", "dienstag", "mittwoch", "donnerstag", "freitag", "samstag", "sonntag"};

    static {
        // Parsing and formatting share this zone, so a stored "08:30" always shows as 08:30
        // whatever the device's own zone is.
        mmNotificationTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        mmNotificationTimeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
    }

    /**
     * Sets bit i for each key mmWeekdayNames[i] whose value is true; optBoolean treats a missing
     * or non-boolean key as false. Example: {"montag":true,"freitag":true} sets bits 0 and 4,
     * giving 17. A null object gives 0, meaning no day is selected.
     */
    private static int weekdaysFromNotificationData(JSONObject data) {
        if (data == null) {
            return 0;
        }

        int weekdays = 0;
        for (int weekdayIndex = 0; weekdayIndex < mmWeekdayNames.length; weekdayIndex++) {
            boolean selected = data.optBoolean(mmWeekdayNames[weekdayIndex]);
            if (selected) {
                weekdays |= (1 << weekdayIndex);
            }
        }
        return weekdays;
    }

    /**
     * Returns the long name when exactly one of the low seven bits is set, the short names joined
     * by spaces when several are set, and null when none is. longStyleSummary is dropped as soon
     * as a second day is seen. Example: 16 gives "Freitag", and 5 (bits 0 and 2) gives "Mo Mi".
     */
    private static String summaryOfWeekdays(int weekdays) {
        String summary = null;
        String longStyleSummary = null;
        for (int i = 0; i < 7; i++) {
            if ((weekdays & (1 << i)) != 0) {
                if (summary == null) {
                    summary = SHORT_WEEKDAY_NAMES[i];
                    longStyleSummary = LONG_WEEKDAY_NAMES[i];
                } else {
                    summary = summary + " " + SHORT_WEEKDAY_NAMES[i];
                    longStyleSummary = null;
                }
            }
        }
        if (longStyleSummary != null) {
            return longStyleSummary;
        }
        return summary;
    }

    /**
     * Keeps only the first five characters, so a value with seconds such as "08:30:00" still
     * parses as "08:30". An unparseable string yields null rather than an exception.
     */
    private static Date timeFromNotificationString(String string) {
        if (string == null) {
            return null;
        }
        if (string.length() > 5) {
            string = string.substring(0, 5);
        }
        try {
            return mmNotificationTimeFormat.parse(string);
        } catch (ParseException exception) {
            return null;
        }
    }

    /**
     * Looks up the lowercase key first and falls back to the capitalized spelling. The null
     * default makes optString return null for an absent key, which triggers the fallback.
     */
    private static Date startTimeFromNotificationData(JSONObject data) {
        if (data == null) {
            return null;
        }
        String string = data.optString("timestart", null);
        if (string == null) {
            string = data.optString("TimeStart", null);
        }
        return timeFromNotificationString(string);
    }

    /**
     * Uses the same lookup order as the start time, with "timeend" and then "TimeEnd".
     */
    private static Date endTimeFromNotificationData(JSONObject data) {
        if (data == null) {
            return null;
        }
        String string = data.optString("timeend", null);
        if (string == null) {
            string = data.optString("TimeEnd", null);
        }
        return timeFromNotificationString(string);
    }

    /**
     * Produces text of the form "<days>: <start>-<end> Uhr". Example: Monday and Wednesday from
     * 08:00 to 09:30 give "Mo Mi: 08:00-09:30 Uhr", while only Friday gives "Freitag: 08:00-09:30
     * Uhr".
     */
    public static String summaryOfNotificationData(JSONObject data) {
        String weekdaySummary = summaryOfWeekdays(weekdaysFromNotificationData(data));
        Date startTime = startTimeFromNotificationData(data);
        Date endTime = endTimeFromNotificationData(data);
        String startTimeString = (startTime == null ? null : mmNotificationTimeFormat.format(startTime));
        String endTimeString = (endTime == null ? null : mmNotificationTimeFormat.format(endTime));
        return weekdaySummary + ": " + startTimeString + "-" + endTimeString + " Uhr";
    }

    /**
     * Writes lowercase keys only, and a true flag only for selected days. Unselected days are left
     * out, and weekdaysFromNotificationData reads them back as false. Times are formatted in the
     * Berlin zone, so the result round-trips through this class's own readers.
     */
    private JSONObject outputNotificationData() {
        JSONObject data = new JSONObject();
        try {
            data.put("timestart", mmNotificationTimeFormat.format(mStartTime));
            data.put("timeend", mmNotificationTimeFormat.format(mEndTime));
            for (int weekdayIndex = 0; weekdayIndex < mmWeekdayNames.length; weekdayIndex++) {
                boolean selected = ((mWeekdays & (1 << weekdayIndex)) != 0);
                if (selected) {
                    data.put(mmWeekdayNames[weekdayIndex], true);
                }
            }
            return data;
        } catch (JSONException exception) {
            // A put with a fixed key and a string or boolean value is not expected to fail, so any
            // JSONException becomes an unchecked error.
            throw new IllegalStateException("Unexpected JSONException", exception);
        }
    }

    /**
     * Rebinds every group row, so the weekday summary and its gray hint reflect the current
     * mWeekdays.
     */
    private void reloadListView() {
        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)mListView.getExpandableListAdapter();
        adapter.notifyDataSetChanged();
    }

    private void setSaveButtonState() {
        // Only enable the save button once at least one weekday has been chosen.
        boolean enabled = (mWeekdays != 0);
        mSaveButton.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The data is passed to us through the ActivityData class.
        Object savedData = ActivityData.getAndResetActivityData();
        // getAndResetActivityData takes the object and clears the shared slot. Anything other than
        // a JSONObject is ignored, and every setting then starts from its default.
        JSONObject oldNotificationData = null;
        if (savedData instanceof JSONObject) {
            oldNotificationData = (JSONObject)savedData;
        }

        // Use that data to initialize our state.
        mWeekdays = weekdaysFromNotificationData(oldNotificationData);
        // With no stored data mWeekdays is 0, so the save button starts disabled until a day is
        // picked.
        mStartTime = startTimeFromNotificationData(oldNotificationData);
        mEndTime  = endTimeFromNotificationData(oldNotificationData);
        // If either time is missing, both are replaced, so the defaults stay one hour apart.
        if (mStartTime == null || mEndTime == null) {
            try {
                // For the default time options we take the current system time (in Central Europe!!!),
                // round it down to a full hour, and offer the next two full hours as start/end times.
                long systemTimeMs = System.currentTimeMillis();
                // Adding one hour minus one second and then zeroing the minutes gives the next
                // full hour in Berlin. Example: at 14:20 the sum is 15:19:59, formatted as "15:19"
                // and rewritten as "15:00". The end uses two hours and gives "16:00". At exactly
                // 14:00:00 the sum is 14:59:59, so the start is 14:00.
                String systemTimeOneHourLaterString = mmNotificationTimeFormat.format(new Date(systemTimeMs + 60*60*1000-1000));
                systemTimeOneHourLaterString =
                    systemTimeOneHourLaterString.substring(0, systemTimeOneHourLaterString.length() - 2) + "00";
                        // systemTimeOneHourLater with mm zeroed out
                mStartTime = mmNotificationTimeFormat.parse(systemTimeOneHourLaterString);
                systemTimeOneHourLaterString = mmNotificationTimeFormat.format(new Date(systemTimeMs + 120*60*1000-1000));
                systemTimeOneHourLaterString =
                    systemTimeOneHourLaterString.substring(0, systemTimeOneHourLaterString.length() - 2) + "00";
                mEndTime = mmNotificationTimeFormat.parse(systemTimeOneHourLaterString);
            } catch (ParseException exception) {
                // This is not to be anticipated, since we're using constant format strings.
                throw new IllegalStateException("Unexpected ParseException", exception);
            }
        }

        mView = inflater.inflate(R.layout.storedroute_notification_fragment, container, false);
        setTitle("Einstellungen");

        // The "save" button is part of a footer view:
        mFooterView = inflater.inflate(R.layout.storedroute_notification_footer, null);
        mSaveButton = (Button)mFooterView.findViewById(R.id.SaveButton);
        setSaveButtonState();
        // Saving puts the encoded settings into ActivityData before finishing, so the caller reads
        // them from there on the OK result.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityData.setActivityData(outputNotificationData());
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        mListView = (ExpandableListView)findViewById(R.id.ListView);
        // The footer is added before setAdapter below, which is the only point at which older
        // platform versions accept footers.
        mListView.addFooterView(mFooterView);

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View groupView, int groupPosition, long groupId) {
                // All other items open one of the child views (with time pickers),
                // but the weekday list expands with a dialog instead.
                if (groupPosition != 2) {
                    // Returning false lets the list handle the click itself, expanding or
                    // collapsing the time picker row.
                    return false;
                }

                // Seven checkboxes:
                boolean[] weekdaySelected = new boolean[7];
                for (int weekdayIndex = 0; weekdayIndex < 7; weekdayIndex++) {
                    weekdaySelected[weekdayIndex] = (mWeekdays & (1 << weekdayIndex)) != 0;
                }

                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());

                dialogBuilder.setTitle("Wochentage");
                // There is no cancel path. Each checkbox tap has already changed mWeekdays, and
                // closing the dialog keeps those changes.
                dialogBuilder.setPositiveButton("Schließen", null); // no callback
                dialogBuilder.setMultiChoiceItems(LONG_WEEKDAY_NAMES, weekdaySelected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int weekdayIndex, boolean selected) {
                        // Clear the weekdayIndexth bit, then set it again if selected:
                        mWeekdays = mWeekdays ^ ((mWeekdays & (1 << weekdayIndex)));
                        // Example: with mWeekdays at 5 and index 2, 5 & 4 is 4 and 5 ^ 4 is 1,
                        // which clears the bit; a selecting tap then ORs the 4 back in.
                        if (selected) {
                            mWeekdays = mWeekdays | (1 << weekdayIndex);
                        }
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                // Runs however the dialog closes, so the save button and the weekday row always
                // catch up with the edited bitmask.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setSaveButtonState();
                        reloadListView();
                    }
                });
                dialog.show();
                return true;
            }
        });

        // Rows are fixed by position: 0 is the start time, 1 the end time and 2 the weekdays.
        // getGroup and getChild return null and every id is 0, because each view is bound straight
        // from the fragment's fields.
        BaseExpandableListAdapter listAdapter = new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return 3;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                // 1 for the first two (start/end time), 0 for the weekday options (dialog instead).
                if (groupPosition == 0 || groupPosition == 1) {
                    return 1;
                }
                return 0;
            }

            @Override
            public Object getGroup(int groupPosition) {
                return null;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return null;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return 0;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded,
                    View convertView, ViewGroup parent) {
                // Recycled rows are rebound fully below, including the text color, since a row may
                // last have shown the gray hint.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.storedroute_notification_item, null);
                }
                TextView optionNameTextView = (TextView)convertView.findViewById(R.id.NotificationOptionName);
                TextView optionValueTextView = (TextView)convertView.findViewById(R.id.NotificationOptionValue);
                optionValueTextView.setTextColor(Color.BLACK);
                if (groupPosition == 0) {
                    optionNameTextView.setText("Beginn");
                    optionValueTextView.setText(mmNotificationTimeFormat.format(mStartTime));
                    // Remembered so that onTimeChanged can update this row's text without
                    // reloading the list.
                    mStartTimeView = convertView;
                } else if (groupPosition == 1) {
                    optionNameTextView.setText("Ende");
                    optionValueTextView.setText(mmNotificationTimeFormat.format(mEndTime));
                    mEndTimeView = convertView;
                } else if (groupPosition == 2) {
                    optionNameTextView.setText("Wochentage");
                    String weekdaysText = summaryOfWeekdays(mWeekdays);
                    // If no weekdays are selected, a gray hint "Bitte auswählen" is shown instead.
                    if (weekdaysText == null) {
                        optionValueTextView.setTextColor(0xffa4a4a4);
                        weekdaysText = "Bitte auswählen";
                    }
                    optionValueTextView.setText(weekdaysText);
                }
                View rightArrow = convertView.findViewById(R.id.RightArrow);
                // This arrow is visible only on the weekdays row, which opens a dialog.
                rightArrow.setVisibility(groupPosition == 2 ? View.VISIBLE : View.GONE);
                return convertView;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition,
                    boolean isLastChild, View convertView, ViewGroup parent) {

                TimePicker timePickerView;
                // A reused picker already has 24-hour mode from when it was first inflated.
                if (convertView != null) {
                    timePickerView = (TimePicker)convertView;
                } else {
                    timePickerView = (TimePicker)LayoutInflater.from(getActivity()).inflate(R.layout.storedroute_notification_time, null);
                    timePickerView.setIs24HourView(true);
                }
                Calendar calendar = Calendar.getInstance();
                // Applying the Berlin zone makes the picker show the same hour and minute as the
                // row text.
                calendar.setTimeZone(mmNotificationTimeFormat.getTimeZone());
                if (groupPosition == 0) {
                    calendar.setTime(mStartTime);
                } else if (groupPosition == 1) {
                    calendar.setTime(mEndTime);
                }
                timePickerView.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePickerView.setCurrentMinute(calendar.get(Calendar.MINUTE));
                // The tag tells onTimeChanged which of the two times this picker edits.
                timePickerView.setTag(Integer.valueOf(groupPosition));
                timePickerView.setOnTimeChangedListener(StoredRouteNotificationFragment.this);
                return timePickerView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return false;
            }

            // Separate view types for the start and end pickers stop the list from reusing one
            // group's picker for the other, so a recycled picker's tag always matches its group.
            // Only groups 0 and 1 have children, which keeps the type within the two declared
            // below.
            @Override
            public int getChildType(int groupPosition, int childPosition) {
                return groupPosition;
            }

            @Override
            public int getChildTypeCount() {
                return 2;
            }

            @Override
            public void onGroupExpanded (int groupPosition) {
                // Keeps at most one time picker open by collapsing the other time row.
                if (groupPosition == 0) {
                    mListView.collapseGroup(1);
                } else if (groupPosition == 1) {
                    mListView.collapseGroup(0);
                }
            }

            @Override
            public void onGroupCollapsed (int groupPosition) {
                // Hide the keyboard.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
            }
        };
        mListView.setAdapter(listAdapter);

        return mView;
    }

	/**
	 * Rebuilds the edited Date from its old value in the Berlin zone, changing only the hour and
	 * minute. It then writes the new text straight into the remembered group row, if that row has
	 * been bound yet. Example: with mStartTime at 15:00 and the picker set to 7:45, mStartTime
	 * becomes 07:45 and the Beginn row shows "07:45".
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		// Set in getChildView: 0 for the start time and 1 for the end time.
		Integer groupIndex = (Integer)view.getTag();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(mmNotificationTimeFormat.getTimeZone());
        if (groupIndex == 0) {
            calendar.setTime(mStartTime);
        } else if (groupIndex == 1) {
            calendar.setTime(mEndTime);
        }
        // Update this date to the new time, but keep all other fields.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        if (groupIndex == 0) {
            mStartTime = calendar.getTime();
            if (mStartTimeView != null) {
                TextView optionValueTextView = (TextView)mStartTimeView.findViewById(R.id.NotificationOptionValue);
                optionValueTextView.setText(mmNotificationTimeFormat.format(mStartTime));
            }
        } else if (groupIndex == 1) {
            mEndTime = calendar.getTime();
            if (mEndTimeView != null) {
                TextView optionValueTextView = (TextView)mEndTimeView.findViewById(R.id.NotificationOptionValue);
                optionValueTextView.setText(mmNotificationTimeFormat.format(mEndTime));
            }
        }
	}
}
