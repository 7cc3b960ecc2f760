/*
 * Sets up process-wide state at startup: it opens the item database, starts crash reporting, seeds
 * data, initialises the analytics tracker and applies the saved theme, in that order. Two default
 * shared-preference flags guard the seeding. The main list is created once, and the bundled
 * starter list is imported only on the first run and only while the main list (id -1) has no
 * children.
 */
package com.velnora;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnora.utils.ThemeUtils;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ListingItApplication extends Application {

    private AnalyticsTracker analyticsTracker;

    private void initializeData() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The flag is set only after createMainList returns, so if that call throws, it runs again
        // on the next launch.
        boolean isMainListItemAlreadyInDB = preferences.getBoolean("isMainListItemAlreadyInDB", false);
        if (!isMainListItemAlreadyInDB) {
            ListItem.createMainList(this);
            preferences.edit().putBoolean("isMainListItemAlreadyInDB", true).apply();
        }

        boolean isFirstRun = preferences.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            // The flag is cleared before importing, so a failed import is not retried on later
            // launches.
            preferences.edit().putBoolean("isFirstRun", false).apply();
            // don't load the initial list if the main list already has children
            ListItem mainList = ListItem.findById(-1);
            if (mainList.childCount > 0) isFirstRun = false;
        }

        if (isFirstRun) {
            try {
                // Reads the bundled asset line by line, adding a newline after each line, before
                // the text goes to the importer.
                InputStream inputStream = getAssets().open("initial_list.txt");

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                String readLine = "";

                StringBuilder text = new StringBuilder();
                try {
                    while ((readLine = reader.readLine()) != null) {
                        text.append(readLine).append("\n");
                    }
                } catch (IOException e) {
                    // A read error keeps the lines read so far, and they are still imported.
                    e.printStackTrace();
                }
                reader.close();
                ListImporter.importList(text.toString(), ListItem.findById(-1));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Constructed before initializeData, which reads and writes list items.
        new ListItemDatabase(this);

        Fabric.with(this, new Crashlytics());

        initializeData();

        analyticsTracker = new AnalyticsTracker();
        analyticsTracker.init(this);

        ThemeUtils.applyThemeFromPreferences(this);
    }
}
