/*
 * Covers the remaining features: searching from the toolbar and opening a result, editing an
 * item's name and priority, picking the theme in settings, and the feedback mail. It also covers
 * shake-to-reorder driven by fake accelerometer events, speech input into the add box, and opening
 * database files of older schema versions. Many steps take effect after the call that starts them,
 * so the tests wait with idle() or waitUntil before asserting. The theme test restores the global
 * night mode in a finally block so later tests start from the default.
 */
package com.velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.speech.RecognizerIntent;
import android.graphics.drawable.TransitionDrawable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.velnora.preferences.SettingsActivity;
import com.velnora.preferences.SettingsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtherJobsTest extends AppTestBase {

    private static void search(ListingItActivity activity, String query) {
        Toolbar bar = activity.findViewById(R.id.actionbar);
        // The search item is expanded first so its SearchView can take a query; submit is true, so
        // the query is sent and not just typed.
        bar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        idle();
    }

    /**
     * One row per result as "depth name", so nesting and name are checked together.
     */
    private static List<String> results(SearchActivity search) {
        ListView list = search.findViewById(R.id.search_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ListItem item = (ListItem) list.getItemAtPosition(i);
            rows.add(item.depth + " " + item.name);
        }
        return rows;
    }

    @Test
    public void searchTheListOnScreen() {
        ListingItActivity main = startMain();
        // An empty query starts no search screen.
        search(main, "");
        assertNull(shadowOf(main).getNextStartedActivity());
        search(main, "MIL");
        SearchActivity search = follow(main, SearchActivity.class);
        waitUntil(() -> results(search).size() == 2);
        // "MIL" matches Milk regardless of case, and its parent Groceries is listed above it at
        // depth 0.
        assertEquals(Arrays.asList("0 Groceries", "1 Milk"), results(search));
        ListView list = search.findViewById(R.id.search_list);
        Spanned milk = (Spanned) ((TextView) row(list, "Milk").findViewById(R.id.list_item_text)).getText();
        // The match highlight starts at 0, where "Mil" begins in "Milk".
        assertEquals(0, milk.getSpanStart(milk.getSpans(0, milk.length(), TextAppearanceSpan.class)[0]));

        // Row 1 is Milk, which opens as a list two levels down.
        list.performItemClick(null, 1, 0);
        ListingItActivity opened = follow(search, ListingItActivity.class);
        assertEquals("Milk", ((TextView) opened.findViewById(R.id.title)).getText().toString());
        assertEquals(2, opened.level);
        // coming back, the search runs again and the result just left is highlighted
        opened.onBackPressed();
        returnTo(opened, search);
        waitUntil(() -> results(search).size() == 2 && row(list, "Milk").getBackground() instanceof TransitionDrawable);

        // Started directly with a query extra that matches nothing.
        SearchActivity nothing = start(SearchActivity.class, new Intent(main, SearchActivity.class).putExtra("query", "zebra"));
        waitUntil(() -> nothing.findViewById(R.id.no_search_results).getVisibility() == View.VISIBLE);
    }

    @Test
    public void editAnItem() {
        ListingItActivity main = startMain();
        longPress(main, "Ideas");
        choose("Edit");
        EditListItemActivity edit = follow(main, EditListItemActivity.class);
        EditText name = edit.findViewById(R.id.edit_item);
        assertEquals("Ideas", name.getText().toString());
        Spinner position = edit.findViewById(R.id.positionColorSpinner);
        // Ideas starts at the middle priority.
        assertEquals("Middle", position.getSelectedItem());
        name.setText("  Plans ");
        // Entry 0 stores priority 50, and the name is saved trimmed.
        position.setSelection(0);
        idle();
        edit.finish();
        returnTo(edit, main);
        assertEquals(50, child(mainList(), "Plans").priority);
        // At priority 50, Plans sorts to the top of the main list.
        assertEquals("Plans", rows(list(main)).get(0));
    }

    @Test
    public void chooseTheTheme() {
        // The default night mode is process-wide, so the finally block keeps it from carrying into
        // later tests.
        try {
            ListingItActivity main = startMain();
            menu(main, 113);
            SettingsActivity settings = follow(main, SettingsActivity.class);
            SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
            ListPreference theme = (ListPreference) fragment.findPreference("theme");
            // The summary follows the stored value: "Automatic", then "Dark" after the change.
            assertEquals("Automatic", theme.getSummary().toString());
            theme.setValue("dark");
            idle();
            assertEquals("Dark", theme.getSummary().toString());
            // Choosing dark applies night mode at once.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            settings.finish();
            returnTo(settings, main);
            // the list screen follows when it comes back: it is made anew in the dark theme
            assertEquals("dark", main.getString(R.string.current_theme));
            // The main screen was destroyed to be recreated, so it now resolves the dark
            // resources.
            assertTrue(main.isDestroyed());
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void sendFeedback() {
        ListingItActivity main = startMain();
        menu(main, 111);
        // The started intent is a chooser that wraps the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback on Velnora Lists", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * The detector reads the wall clock, so the test waits for real.
     */
    private static void pause(long millis) {
        try {
            // A real sleep, since the clock the detector reads is not Robolectric's.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void move(Sensor sensor, float x) {
        // 60 ms between events keeps successive samples apart in real time.
        pause(60);
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Only x carries a value, with the other axes at 0.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, 0, 0}).setTimestamp(0).build());
        idle();
    }

    @Test
    public void shakeToReorder() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(accelerometer);
        ListingItActivity main = startMain();
        move(accelerometer, 0);
        move(accelerometer, 1);
        // A change of 1 is too small to count.
        assertNull(ShadowToast.getLatestToast());
        // two strong moves in a row
        move(accelerometer, 40);
        move(accelerometer, 0);
        // Two strong changes close together, 0 to 40 and back, make a shake.
        assertEquals("Reordering…", toast());
        ShadowToast.reset();
        // not again within two seconds
        move(accelerometer, 40);
        move(accelerometer, 0);
        assertNull(ShadowToast.getLatestToast());
        // strong moves more than half a second apart make no shake
        pause(2000);
        move(accelerometer, 0);
        // From the 0-to-40 change here to the 40-to-0 change below there are 11 pauses of 60 ms,
        // about 660 ms, which is past half a second; the repeated 40s are no change.
        move(accelerometer, 40);
        for (int i = 0; i < 10; i++) {
            move(accelerometer, 40);
        }
        move(accelerometer, 0);
        assertNull(ShadowToast.getLatestToast());
        // This 0-to-40 change comes 60 ms after the last one, so the pair counts.
        move(accelerometer, 40);
        assertEquals("Reordering…", toast());

        ShadowToast.reset();
        // nothing to reorder in an empty list
        open(main, "Ideas");
        move(accelerometer, 0);
        move(accelerometer, 40);
        move(accelerometer, 0);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void speakAnItem() {
        ListingItActivity main = startMain();
        // Makes starting an activity with no app to handle it fail, as on a device without speech
        // recognition.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.button_speak).performClick();
        assertEquals("No voice recognition app found.", toast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        main.findViewById(R.id.button_speak).performClick();
        Intent listen = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("buy milk", "by milk")));
        shadowOf(main).receiveResult(listen, ListingItActivity.RESULT_OK, heard);
        // The first result is used, with a capital first letter.
        assertEquals("Buy milk", ((EditText) main.findViewById(R.id.add_item)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_clear).getVisibility());
        // With text in the box, the clear button replaces the speak button.
        assertEquals(View.GONE, main.findViewById(R.id.button_speak).getVisibility());
        shadowOf(main).receiveResult(listen, ListingItActivity.RESULT_OK, heard);
        // A second result is appended after a space and is not capitalised.
        assertEquals("Buy milk buy milk", ((EditText) main.findViewById(R.id.add_item)).getText().toString());
    }

    /**
     * Replaces the app's database with one of an earlier version, then opens it as the app does.
     */
    private static SQLiteDatabase upgrade(int version, String createTable, String columns, Object[][] rows) {
        Context context = RuntimeEnvironment.getApplication();
        // The app's open connection is closed first so the file can be deleted and rewritten.
        ListItemDatabase.getInstance().close();
        context.deleteDatabase("listitems.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("listitems.db"), null);
        old.execSQL(createTable);
        String[] names = columns.split(",");
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < names.length; i++) {
                // Every value goes in as text; SQLite's column affinity turns numeric text into
                // integers in integer columns.
                values.put(names[i], String.valueOf(row[i]));
            }
            old.insert("listitem", null, values);
        }
        // The stored version is what the app's opener compares against to decide which upgrade
        // steps run.
        old.setVersion(version);
        old.close();
        // Opens the file through a new ListItemDatabase, as the app does at start.
        return new ListItemDatabase(context).getDatabase();
    }

    /**
     * Rows of id, name, parent id and check flag: Main (-1) under -2, Trip under Main, and its
     * children Tent (checked) and Map.
     */
    private static final Object[][] ROWS = {{-1, "Main", -2, "0"}, {1, "Trip", -1, "0"}, {2, "Tent", 1, "1"}, {3, "Map", 1, "0"}};

    @Test
    public void oldDatabasesAreUpgraded() {
        // The version 3 schema has no created_at, position or sort columns.
        upgrade(3, "create table listitem(_id integer primary key, name text not null, is_checked text not null, priority integer, due_date datetime, parent_id integer)",
                "_id,name,parent_id,is_checked", ROWS);
        ListItem trip = ListItem.findById(1);
        // The old file stores no counts, yet Trip reads 2 children with 1 checked.
        assertEquals(2, trip.childCount);
        assertEquals(1, trip.checkedChildCount);
        assertEquals(1341049080659L, trip.createdAt);
        // Trip is the only item in the main list.
        assertEquals(Arrays.asList("Trip"), Arrays.asList(ListItem.queryChildren(mainList()).get(0).name));

        // The version 9 schema already has the sort columns, and this time both children are
        // checked.
        upgrade(9, "create table listitem(_id integer primary key, name text not null, is_checked text not null, priority integer, due_date datetime, parent_id integer, created_at string, changed_at string, position integer, sort_type integer, show_drag_handles integer default 0, sort_lists_first integer default 1)",
                "_id,name,parent_id,is_checked,created_at,changed_at", new Object[][] {{-1, "Main", -2, "0", 5, 5}, {1, "Trip", -1, "0", 6, 6}, {2, "Tent", 1, "1", 7, 7}, {3, "Map", 1, "1", 8, 8}});
        trip = ListItem.findById(1);
        assertEquals(2, trip.childCount);
        assertEquals(2, trip.checkedChildCount);
        // sortListsFirst comes from the column default 1.
        assertTrue(trip.sortListsFirst);
        // Trip itself stays unchecked even though both its children are checked.
        assertFalse(trip.checked);
    }
}
