/*
 * Keeps the app's list of traffic warnings in a started background service, decides how newly
 * reported warnings are presented, and relays start and refresh requests to the
 * TrafficWarningService class. Static helpers build intents that carry a command string and
 * options into onStartCommand. That method loads the saved list from private storage on first use,
 * dispatches on the command and returns START_STICKY. Processed warnings are merged with the
 * locally kept shown flags, handed to the current activity's manager or shown as one notification,
 * and written back to a JSON file. Preferences hold the enable switch, the last update time and a
 * one-shot dismiss flag.
 */
package com.garteren.android.adacmap.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.manager.TrafficWarningManager;
import com.garteren.android.adacmap.trafficwarnings.TrafficWarning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Used only as a started service, since onBind returns null; all working state sits in the fields
 * at the bottom, is dropped in onDestroy and is rebuilt on the next command.
 */
public class TrafficWarningHelperService extends Service {

    /**
     * Marks an intent as carrying configuration; only then does onStartCommand replace the stored
     * URL, so commands without it keep the URL from an earlier start.
     */
    public static final String EXTRA_CONTAINS_CONFIGURATION = "com.garteren.android.adacmap.CONTAINS_CONFIGURATION";
    public static final String EXTRA_COMMAND = "com.garteren.android.adacmap.COMMAND";

    public static final String EXTRA_TRAFFICWARNINGS_URL = "com.garteren.android.adacmap.TRAFFICWARNINGS_URL";
    public static final String EXTRA_IGNORE_DISTANCE = "com.garteren.android.adacmap.IGNORE_DISTANCE";

    public static final String COMMAND_START_OR_REFRESH = "START_OR_REFRESH";
    /**
     * Asks for a refresh one second later; repeated requests within that second collapse into one.
     */
    public static final String COMMAND_REFRESH_DELAYED = "REFRESH_DELAYED";

    public static final String EXTRA_CLEAR_SHOWN_FLAGS = "com.garteren.android.adacmap.CLEAR_SHOWN_FLAGS";
    public static final String EXTRA_REFRESH = "com.garteren.android.adacmap.REFRESH";
    public static final String EXTRA_PLAY_SOUND = "com.garteren.android.adacmap.PLAY_SOUND";
    public static final String EXTRA_PRESENT_EMPTY_LIST = "com.garteren.android.adacmap.PRESENT_EMPTY_LIST";

    /**
     * The warnings travel as the JSON array string from serializeWarnings, together with the time
     * of that update.
     */
    public static final String COMMAND_PROCESS_WARNINGS = "PROCESS_WARNINGS";
    public static final String EXTRA_TRAFFICWARNINGS = "com.garteren.android.adacmap.TRAFFICWARNINGS";
    public static final String EXTRA_LAST_UPDATE_TIME = "com.garteren.android.adacmap.LAST_UPDATE_TIME";

    public static final String COMMAND_SET_LAST_UPDATE_TIME = "SET_LAST_UPDATE_TIME";

    private static final String TRAFFICWARNINGS_JSON = "trafficwarnings.json";

    public static final boolean ENABLE_IGNORE_DISTANCE = false;

    /**
     * Master switch read by onStartCommand and onDestroy; while it is off every command is
     * ignored, and it defaults to false.
     */
    public static boolean trafficWarningsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EnableTrafficWarnings", false);
    }

    public static void setTrafficWarningsEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("EnableTrafficWarnings", enabled).apply();
    }

    public static boolean ignoreDistance(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IgnoreTrafficWarningDistance", false);
    }

    public static void setIgnoreDistance(Context context, boolean ignore) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("IgnoreTrafficWarningDistance", ignore).apply();
    }

    public static void dismissTrafficWarningsOnResume(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("DismissTrafficWarnings", true).apply();
    }

    /**
     * Reads a one-shot flag: a true result also removes the key, so a second call returns false
     * until dismissTrafficWarningsOnResume sets it again, as the background notification path
     * does.
     */
    public static boolean shouldDismissTrafficWarnings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean dismiss = preferences.getBoolean("DismissTrafficWarnings", false);
        if (dismiss) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("DismissTrafficWarnings");
            editor.apply();
        }
        return dismiss;
    }

    /**
     * Sends a start command with the configured URL attached; with clearShownFlags every kept
     * warning may be presented again, though the reset flags reach the file only when the next
     * batch is processed.
     */
    public static void startTrafficWarnings(Context context, boolean clearShownFlags) {
        Intent intent = createHelperServiceIntent(context, true);
        intent.putExtra(EXTRA_COMMAND, COMMAND_START_OR_REFRESH);
        intent.putExtra(EXTRA_CLEAR_SHOWN_FLAGS, clearShownFlags);
        context.startService(intent);
    }

    /**
     * Same start command, but asks the relayed service to refresh and passes the sound and
     * empty-list options through.
     */
    public static void refreshTrafficWarnings(Context context, boolean playSound, boolean presentEmptyList) {
        Intent intent = createHelperServiceIntent(context, true);
        intent.putExtra(EXTRA_COMMAND, COMMAND_START_OR_REFRESH);
        intent.putExtra(EXTRA_REFRESH, true);
        intent.putExtra(EXTRA_PLAY_SOUND, playSound);
        intent.putExtra(EXTRA_PRESENT_EMPTY_LIST, presentEmptyList);
        context.startService(intent);
    }

    public static void refreshTrafficWarningsDelayed(Context context) {
        Intent intent = createHelperServiceIntent(context, true);
        intent.putExtra(EXTRA_COMMAND, COMMAND_REFRESH_DELAYED);
        context.startService(intent);
    }

    /**
     * Stops both services; this service's onDestroy still sends a refresh that was waiting, but
     * only if the switch is still on.
     */
    public static void stopTrafficWarnings(Context context) {
        context.stopService(createServiceIntent(context));
        context.stopService(createHelperServiceIntent(context, false));
    }

    /**
     * Carries no configuration, so the service keeps its current URL; the map travels as the JSON
     * string from serializeWarnings.
     */
    public static void processTrafficWarnings(Context context, HashMap<Long, TrafficWarning> trafficWarnings, long lastUpdateTime, boolean playSound, boolean presentEmptyList) {
        Intent intent = createHelperServiceIntent(context, false);
        intent.putExtra(EXTRA_COMMAND, COMMAND_PROCESS_WARNINGS);
        intent.putExtra(EXTRA_TRAFFICWARNINGS, serializeWarnings(trafficWarnings));
        intent.putExtra(EXTRA_LAST_UPDATE_TIME, lastUpdateTime);
        intent.putExtra(EXTRA_PLAY_SOUND, playSound);
        intent.putExtra(EXTRA_PRESENT_EMPTY_LIST, presentEmptyList);
        context.startService(intent);
    }

    /**
     * Updates the stored time by way of the service; the single-argument instance method of the
     * same name does the actual write.
     */
    public static void setLastUpdateTime(Context context, long lastUpdateTime) {
        Intent intent = createHelperServiceIntent(context, false);
        intent.putExtra(EXTRA_COMMAND, COMMAND_SET_LAST_UPDATE_TIME);
        intent.putExtra(EXTRA_LAST_UPDATE_TIME, lastUpdateTime);
        context.startService(intent);
    }

    /**
     * Builds a JSON array from the map's values in iteration order; keys are not written, so
     * deserializeWarnings rebuilds them from each warning's own id. An empty map gives an empty
     * array.
     */
    public static String serializeWarnings(HashMap<Long, TrafficWarning> trafficWarnings) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TrafficWarning trafficWarning : trafficWarnings.values())
                jsonArray.put(trafficWarning.toJSON());

            return jsonArray.toString();
        }
        catch (JSONException ex) {
            // This must not actually happen
            throw new IllegalStateException("Unexpected JSONException", ex);
        }
    }

    /**
     * Same JSON as serializeWarnings, encoded as UTF-8 and stored as the single entry named
     * trafficwarnings in an in-memory zip; deserializeWarningsZipped reads back only the first
     * entry.
     */
    public static byte[] serializeWarningsZipped(HashMap<Long, TrafficWarning> trafficWarnings) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TrafficWarning trafficWarning : trafficWarnings.values())
                jsonArray.put(trafficWarning.toJSON());

            // Serialize to UTF-8 string
            byte[] jsonBuffer = jsonArray.toString().getBytes("UTF-8");

            // Zip serialized string
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
            zipOutputStream.putNextEntry(new ZipEntry("trafficwarnings"));
            zipOutputStream.write(jsonBuffer, 0, jsonBuffer.length);
            zipOutputStream.closeEntry();
            // Closing finishes the archive's central directory, so the buffer must be read only
            // after this call.
            zipOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        }
        catch (JSONException ex) {
            // This must not actually happen
            throw new IllegalStateException("Unexpected JSONException", ex);
        }
        catch (UnsupportedEncodingException ex) {
            // This must not actually happen
            throw new IllegalStateException("Unexpected UnsupportedEncodingException", ex);
        }
        catch (IOException ex) {
            // This must not actually happen
            throw new IllegalStateException("Unexpected IOException", ex);
        }
    }

    /**
     * Rebuilds the id-keyed map, dropping warnings whose valid flag is false; a later warning with
     * an id already seen replaces the earlier one. A JSON error ends parsing silently, so the map
     * keeps the entries parsed before the bad one, and text that is not an array yields an empty
     * map.
     */
    public static HashMap<Long, TrafficWarning> deserializeWarnings(String trafficWarnings) {
        HashMap<Long, TrafficWarning> ret = new HashMap<>();

        try {
            JSONArray jsonArray = new JSONArray(trafficWarnings);

            int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                TrafficWarning trafficWarning = new TrafficWarning(jsonArray.getJSONObject(i));
                if (trafficWarning.valid)
                    ret.put(trafficWarning.id, trafficWarning);
            }
        }
        catch (JSONException ignored) {
        }

        return ret;
    }

    /**
     * Inflates the first zip entry into memory in 10240-byte chunks, decodes it as UTF-8 and
     * applies the same parsing rules as deserializeWarnings; a read or parse error leaves the map
     * with the entries built so far.
     */
    public static HashMap<Long, TrafficWarning> deserializeWarningsZipped(byte[] trafficWarnings) {
        HashMap<Long, TrafficWarning> ret = new HashMap<>();

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trafficWarnings);
            ByteArrayOutputStream jsonOutputStream = new ByteArrayOutputStream();

            ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream);
            zipInputStream.getNextEntry();
            byte[] buffer = new byte[10240];
            for (int length; (length = zipInputStream.read(buffer, 0, buffer.length)) != -1; )
                jsonOutputStream.write(buffer, 0, length);
            zipInputStream.closeEntry();
            zipInputStream.close();

            String trafficWarningsJSON = new String(jsonOutputStream.toByteArray(), "UTF-8");

            JSONArray jsonArray = new JSONArray(trafficWarningsJSON);
            int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                TrafficWarning trafficWarning = new TrafficWarning(jsonArray.getJSONObject(i));
                if (trafficWarning.valid)
                    ret.put(trafficWarning.id, trafficWarning);
            }
        }
        catch (JSONException | IOException ignored) {
        }

        return ret;
    }

    /**
     * Targets this service by class name. With setTrafficWarningsUrl the intent is marked as
     * configuration and gets the trafficwarnings-service URL when the URL manager returns one;
     * when it returns null the flag is still set, so the receiving service stores a null URL.
     */
    private static Intent createHelperServiceIntent(Context context, boolean setTrafficWarningsUrl) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.garteren.android.adacmap.service.TrafficWarningHelperService");

        if (setTrafficWarningsUrl) {
            intent.putExtra(EXTRA_CONTAINS_CONFIGURATION, true);

            String url = GlobalResources.getGlobalResources().getURLManager().getString("trafficwarnings-service");
            if (url != null)
                intent.putExtra(EXTRA_TRAFFICWARNINGS_URL, url);
        }

        return intent;
    }

    private static Intent createServiceIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.garteren.android.adacmap.service.TrafficWarningService");
        return intent;
    }

    /**
     * Builds the intent for TrafficWarningService with the stored URL and the current
     * ignore-distance preference. When setTrafficWarnings is true it also attaches the whole kept
     * list and the stored last update time, which onStartCommand asks for only right after loading
     * the list.
     */
    private Intent createServiceIntent(boolean setTrafficWarnings) {
        Intent intent = createServiceIntent(this);

        intent.putExtra(EXTRA_TRAFFICWARNINGS_URL, mURL);
        intent.putExtra(EXTRA_IGNORE_DISTANCE, ignoreDistance(this));

        if (setTrafficWarnings) {
            intent.putExtra(EXTRA_TRAFFICWARNINGS, serializeWarnings(mTrafficWarnings));
            intent.putExtra(EXTRA_LAST_UPDATE_TIME, getLastUpdateTime());
        }

        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Orders warnings for the in-app list: not yet shown before shown, then newest timestamp
     * first, with null timestamps after all dated ones. For example, an unshown warning from
     * yesterday sorts ahead of a shown one from today, and of two unshown ones today's comes
     * first.
     */
    private static final Comparator<TrafficWarning> TRAFFIC_WARNING_FOREGROUND_COMPARATOR = new Comparator<TrafficWarning>() {
        @Override
        public int compare(TrafficWarning trafficWarning0, TrafficWarning trafficWarning1) {
            // Non-shown items first
            if (trafficWarning0.shown) {
                if (!trafficWarning1.shown)
                    return 1;
            }
            else if (trafficWarning1.shown)
                return -1;

            // Decreasing timestamp
            if (trafficWarning0.timestamp == null)
                return trafficWarning1.timestamp == null ? 0 : 1;
            else
                return trafficWarning1.timestamp == null ? -1 : trafficWarning1.timestamp.compareTo(trafficWarning0.timestamp);
        }
    };

    /**
     * Same rule as the foreground order, except that a warning counts as already seen when either
     * shown or shownInBackground is set.
     */
    private static final Comparator<TrafficWarning> TRAFFIC_WARNING_BACKGROUND_COMPARATOR = new Comparator<TrafficWarning>() {
        @Override
        public int compare(TrafficWarning trafficWarning0, TrafficWarning trafficWarning1) {
            // Items neither shown nor shown in background first
            if (trafficWarning0.shown || trafficWarning0.shownInBackground) {
                if (!trafficWarning1.shown && !trafficWarning1.shownInBackground)
                    return 1;
            }
            else if (trafficWarning1.shown || trafficWarning1.shownInBackground)
                return -1;

            // Decreasing timestamp
            if (trafficWarning0.timestamp == null)
                return trafficWarning1.timestamp == null ? 0 : 1;
            else
                return trafficWarning1.timestamp == null ? -1 : trafficWarning1.timestamp.compareTo(trafficWarning0.timestamp);
        }
    };

    @Override
    public void onCreate() {
        // Created in onCreate, which runs on the main thread, so the delayed refresh runnable is
        // posted to and runs on that thread.
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart; in that case and while disabled, the call
        // does nothing but still asks the system to restart the service if it is killed.
        if ((intent == null) || !trafficWarningsEnabled(this))
            return START_STICKY;

        // True only on the first command after creation or destroy, because only then is the list
        // still null; the start command below uses it to send the just-loaded list along once.
        boolean loadedWarnings = (mTrafficWarnings == null);
        if (mTrafficWarnings == null) {
            loadWarnings();
        }

        // Of the static helpers, only startTrafficWarnings sets this extra; the reset happens in
        // memory and is saved with the next processed batch.
        if (intent.getBooleanExtra(EXTRA_CLEAR_SHOWN_FLAGS, false)) {
            for (TrafficWarning trafficWarning : mTrafficWarnings.values()) {
                trafficWarning.shown = false;
                trafficWarning.shownInBackground = false;
            }
        }

        if (intent.getBooleanExtra(EXTRA_CONTAINS_CONFIGURATION, false)) {
            mURL = intent.getStringExtra(EXTRA_TRAFFICWARNINGS_URL);
        }

        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (COMMAND_START_OR_REFRESH.equals(command)) {
            // The relayed intent copies the refresh, sound and empty-list options; extras that are
            // missing become false.
            Intent serviceIntent = createServiceIntent(loadedWarnings);

            serviceIntent.putExtra(EXTRA_REFRESH, intent.getBooleanExtra(EXTRA_REFRESH, false));
            serviceIntent.putExtra(EXTRA_PLAY_SOUND, intent.getBooleanExtra(EXTRA_PLAY_SOUND, false));
            serviceIntent.putExtra(EXTRA_PRESENT_EMPTY_LIST, intent.getBooleanExtra(EXTRA_PRESENT_EMPTY_LIST, false));

            Globals.startForegroundService(this, serviceIntent);
        }
        else if (COMMAND_REFRESH_DELAYED.equals(command)) {
            // Removing before posting restarts the one-second wait: three requests 200 ms apart
            // fire a single refresh 1000 ms after the last one.
            mHandler.removeCallbacks(mRefreshDelayedRunnable);
            mHandler.postDelayed(mRefreshDelayedRunnable, 1000);

            // Lets onDestroy send the pending refresh at once if the service is stopped during the
            // wait.
            mRefreshDelayed = true;
        }
        else if (COMMAND_PROCESS_WARNINGS.equals(command)) {
            // Calls the single-argument instance method, which writes the preference directly; a
            // missing extra stores 0, and loadWarnings skips the file while the time is 0.
            setLastUpdateTime(intent.getLongExtra(EXTRA_LAST_UPDATE_TIME, 0));

            HashMap<Long, TrafficWarning> trafficWarnings = deserializeWarnings(intent.getStringExtra(EXTRA_TRAFFICWARNINGS));

            // The incoming shown flag picks which warnings go to presentWarnings; after that, each
            // flag is replaced by the locally kept one so presentWarnings can tell new warnings
            // from ones already presented. Ids not kept before start with both flags false.
            ArrayList<TrafficWarning> shownWarnings = new ArrayList<>();
            for(TrafficWarning tw : trafficWarnings.values()) {
                if (tw.shown) {
                    shownWarnings.add(tw);
                }

                TrafficWarning existingTrafficWarning = mTrafficWarnings.get(tw.id);
                if (existingTrafficWarning != null) {
                    tw.shown = existingTrafficWarning.shown;
                    tw.shownInBackground = existingTrafficWarning.shownInBackground;
                }
                else {
                    tw.shown = false;
                    tw.shownInBackground = false;
                }
            }

            // The incoming map replaces the kept one, so ids missing from this batch are
            // forgotten. presentWarnings changes flags on these same objects, and saving
            // afterwards writes those changes to the file.
            mTrafficWarnings = trafficWarnings;
            presentWarnings(shownWarnings, intent.getBooleanExtra(EXTRA_PLAY_SOUND, false), intent.getBooleanExtra(EXTRA_PRESENT_EMPTY_LIST, false));
            saveWarnings();
        }
        else if (COMMAND_SET_LAST_UPDATE_TIME.equals(command)) {
            setLastUpdateTime(intent.getLongExtra(EXTRA_LAST_UPDATE_TIME, 0));
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the list makes the next command reload it from the file.
        mTrafficWarnings = null;
        mHandler.removeCallbacks(mRefreshDelayedRunnable);

        // A refresh still waiting is sent now rather than being dropped with the Handler callbacks
        // above.
        if (mRefreshDelayed && trafficWarningsEnabled(this))
            mRefreshDelayedRunnable.run();
    }

    /**
     * Sends a refresh that plays a sound and skips an empty list; no warnings are attached because
     * createServiceIntent gets false.
     */
    private Runnable mRefreshDelayedRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshDelayed = false;

            Intent serviceIntent = TrafficWarningHelperService.this.createServiceIntent(false);

            serviceIntent.putExtra(EXTRA_REFRESH, true);
            serviceIntent.putExtra(EXTRA_PLAY_SOUND, true);
            serviceIntent.putExtra(EXTRA_PRESENT_EMPTY_LIST, false);

            Globals.startForegroundService(TrafficWarningHelperService.this, serviceIntent);
        }
    };

    /**
     * Chooses between the current activity's manager and a notification. If the activity is not an
     * ADACMapsContext, reading it throws, or it has no manager, the batch takes the background
     * path; if the manager refuses alerts, nothing is presented and no flag changes. Otherwise the
     * manager's paused state decides.
     */
    private void presentWarnings(ArrayList<TrafficWarning> shownTrafficWarnings, boolean playSound, boolean presentEmptyList) {
        boolean showInBackground = true;
        TrafficWarningManager trafficWarningManager = null;

        try {
            ADACMapsContext adacContext = (ADACMapsContext) GlobalResources.getGlobalResources().getCurrentActivity();
            trafficWarningManager = adacContext.getTrafficWarningManager();

            if (trafficWarningManager != null) {
                if (!trafficWarningManager.mayShowAlerts())
                    return;

                showInBackground = trafficWarningManager.isPaused();
            }
        }
        catch (Exception ex) {
            showInBackground = true;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (!showInBackground) {
            // Removes the notification posted by the background path, since the warnings are now
            // handled in the foreground.
            notificationManager.cancel("trafficwarning", 1);

            // While the manager is already presenting, this batch is skipped before any shown flag
            // is set, so its warnings still count as new in a later batch.
            if (trafficWarningManager.isPresentingWarnings())
                return;

            int newItemsCount = 0;
            for (TrafficWarning tw : shownTrafficWarnings) {
                if (!tw.shown) {
                    ++newItemsCount;
                    tw.shown = true;
                }
            }

            // With nothing new, the list is shown only on request; a caller that passes
            // presentEmptyList true still gets the full list of already seen warnings.
            if ((newItemsCount == 0) && !presentEmptyList)
                return;

            Collections.sort(shownTrafficWarnings, TRAFFIC_WARNING_FOREGROUND_COMPARATOR);
            trafficWarningManager.presentWarnings(shownTrafficWarnings, playSound);
        }
        else {
            // Warnings already seen in either place are not counted; new ones get only
            // shownInBackground, so the foreground path, which checks shown alone, still treats
            // them as new later.
            int newItemsCount = 0;
            for (TrafficWarning tw : shownTrafficWarnings) {
                if (!tw.shown && !tw.shownInBackground) {
                    ++newItemsCount;
                    tw.shownInBackground = true;
                }
            }

            if (newItemsCount == 0)
                return;

            // Tag trafficwarning with id 1 names a single notification, so each batch replaces the
            // previous one instead of stacking; the one-shot flag set next is the one
            // shouldDismissTrafficWarnings reports.
            notificationManager.cancel("trafficwarning", 1);
            TrafficWarningHelperService.dismissTrafficWarningsOnResume(this);

            // The first entry after sorting supplies the notification text.
            Collections.sort(shownTrafficWarnings, TRAFFIC_WARNING_BACKGROUND_COMPARATOR);
            TrafficWarning firstTrafficWarning = shownTrafficWarnings.get(0);

            String title;
            String text;
            // One new warning shows its own title and message; with three new ones, for example,
            // the title includes the count 3 and the text is the first message followed by an
            // ellipsis.
            if (newItemsCount == 1) {
                title = firstTrafficWarning.title();
                text = firstTrafficWarning.message;
            }
            else {
                title = "Achtung Gefahr (" + newItemsCount + " neue Meldungen)";
                text = firstTrafficWarning.message + " ...";
            }

            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.trafficwarnings_status);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setWhen(System.currentTimeMillis());

            // Channel ids are only supported from API level 26, so older versions build the
            // notification without one.
            if (Build.VERSION.SDK_INT >= 26)
                builder.setChannelId("notifications");

            // Set default click action (open trafficwarning list)
            {
                Intent intent = new Intent();
                intent.setClassName(this, "com.garteren.android.adacmap.activity.MainActivity");
                intent.putExtra("com.garteren.android.adacmap.SHOW_TRAFFICWARNINGS", true);
                // Tapping the notification opens MainActivity with the extra that asks it to show
                // the warning list.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 3, intent, 0);
                builder.setContentIntent(pendingIntent);
            }

            notificationManager.notify("trafficwarning", 1, builder.build());
        }
    }

    /**
     * Returns 0 when no update time has been stored; loadWarnings then skips the saved file.
     */
    private long getLastUpdateTime() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong("trafficWarningsLastUpdateTime", 0);
    }

    private void setLastUpdateTime(long date) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putLong("trafficWarningsLastUpdateTime", date).apply();
    }

    /**
     * Overwrites the private file with the current list as UTF-8 JSON; if opening fails the old
     * file stays, and a failed write is ignored.
     */
    private void saveWarnings() {
        FileOutputStream fos = null;

        try {
            fos = openFileOutput(TRAFFICWARNINGS_JSON, MODE_PRIVATE);
        }
        catch (FileNotFoundException ignored) {
            return;
        }

        try {
            IOUtils.write(serializeWarnings(mTrafficWarnings).toString(), fos, "UTF-8");
        }
        catch (IOException ignored) {
        }
        finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Must run only while no list is loaded, which onStartCommand ensures by checking for null
     * first. The file is read only when a last update time is stored; a missing or unreadable file
     * gives an empty map, and malformed JSON gives the entries parsed before the error.
     */
    private void loadWarnings() {
        if (mTrafficWarnings != null)
            throw new IllegalStateException("Traffic warnings must only be loaded once");

        long lastUpdateTime = getLastUpdateTime();
        if (lastUpdateTime > 0) {
            FileInputStream fis = null;
            try {
                fis = openFileInput(TRAFFICWARNINGS_JSON);
            }
            catch (FileNotFoundException ignored) {
            }

            if (fis != null)
                try {
                    mTrafficWarnings = deserializeWarnings(IOUtils.toString(fis, "UTF-8"));
                }
                catch (IOException ignored) {
                }
                finally {
                    IOUtils.closeQuietly(fis);
                }
        }

        if (mTrafficWarnings == null)
            mTrafficWarnings = new HashMap<>();
    }

    /**
     * Delays the refresh runnable; its pending callbacks are removed in onDestroy.
     */
    private Handler mHandler;

    /**
     * Kept across commands and replaced only by intents marked as configuration, possibly with
     * null.
     */
    private String mURL;
    /**
     * Keyed by warning id; null means the list has not been loaded yet, which onStartCommand and
     * loadWarnings rely on.
     */
    private HashMap<Long, TrafficWarning> mTrafficWarnings;
    /**
     * True while a delayed refresh is waiting; the runnable clears it when it runs.
     */
    private boolean mRefreshDelayed;
}
