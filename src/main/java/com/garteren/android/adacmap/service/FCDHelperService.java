package com.garteren.android.adacmap.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Service to be started with the commands COMMAND_INCREMENT_SUCCESS or COMMAND_INCREMENT_ERROR
 * to increment the FCD statistics counters in the shared preferences.
 * All the increment operations are done synchronized.
 */
public class FCDHelperService extends Service {

    /**
     * Returns START_STICKY, so a restart may deliver a null intent, which does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String command = intent.getStringExtra(FCDExtras.COMMAND);

            // Any other or missing command leaves key null and is ignored.
            String key = null;
            if (FCDExtras.COMMAND_INCREMENT_SUCCESS.equals(command))
                key = "fcdSentCount";
            else if (FCDExtras.COMMAND_INCREMENT_ERROR.equals(command))
                key = "fcdErrorCount";

            if (key != null) {
                // Command is either "Increment success" or "Increment error"

                int incrementValue = intent.getIntExtra(FCDExtras.AMOUNT, 0);

                // The class lock makes read, add and write one step, so two increments are never
                // lost to each other; a missing AMOUNT adds 0.
                synchronized (FCDHelperService.class) {
                    // Open shared preferences, read value, increment, write back

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    int counter = prefs.getInt(key, 0);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(key, counter + incrementValue);
                    // apply updates the in-memory values at once, so the next read inside the lock
                    // already sees this value.
                    editor.apply();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
