/*
 * Tests the ways a list leaves the app and comes back: as plain text handed to a share chooser,
 * and as a timestamped text file in the export folder that is written only once the write-storage
 * permission is held and storage is mounted. The file can then be opened or mailed through a
 * content URI. Setup, menu taps and reading toasts and dialogs go through helpers inherited from
 * AppTestBase. Export outcomes are polled with waitUntil rather than asserted at once. The last
 * test formats a nested list, imports that text under another item and checks the text matches.
 */
package com.velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.feedback.FileExporter;

public class ShareExportTest extends AppTestBase {

    /**
     * Expected export text: the list title, then each child on its own tab-indented line in the
     * order Apples, Bread, Milk.
     */
    private static final String GROCERIES = "Groceries\n\tApples\n\tBread\n\tMilk";

    @Test
    public void shareTheList() {
        ListingItActivity sub = open(startMain(), "Groceries");
        menu(sub, 106);
        // The started activity is a chooser, so the real send intent is unwrapped from its
        // EXTRA_INTENT.
        Intent send = shadowOf(sub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Groceries", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(GROCERIES, send.getStringExtra(Intent.EXTRA_TEXT));

        // 90000 characters push the list text past what sharing accepts; reloadItems makes the
        // open screen pick up the new child.
        add(child(mainList(), "Groceries"), "x".repeat(90000));
        sub.reloadItems();
        menu(sub, 106);
        // Nothing is started when the text is too long; the toast checked next is the only
        // outcome.
        assertNull(shadowOf(sub).getNextStartedActivity());
        assertEquals("Sorry, the list contains too much text to share.", toast());
    }

    @Test
    public void exportAListAfterAskingForPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ListingItActivity sub = open(startMain(), "Groceries");
        menu(sub, 105);
        // The permission is not held yet, so the tap only asks for it, with the request code 1337
        // that the callback below must repeat.
        assertEquals(1337, shadowOf(sub).getLastRequestedPermission().requestCode);
        // Clears earlier intents so later getNextStartedActivity calls return only what the dialog
        // buttons start.
        shadowOf(sub).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer a permission request itself, so the grant is set first and
        // the result callback is delivered by hand.
        sub.onRequestPermissionsResult(1337, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().startsWith("Wrote"));

        File[] files = exportFolder().listFiles();
        assertEquals(1, files.length);
        // Accepted names look like the list name, a dash, a date with a four-digit year, an
        // underscore, a time with dots between its parts, then .txt.
        assertTrue(files[0].getName().matches("Groceries-\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.txt"));
        assertEquals(GROCERIES, new String(Files.readAllBytes(files[0].toPath())));
        assertEquals("Wrote Groceries to " + files[0].toURI(), dialogMessage());

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button opens the file through the app's file provider; reading that URI back
        // through the content resolver shows it serves the same text.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent view = shadowOf(sub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("com.velnora.fileprovider", uri.getAuthority());
        assertEquals(GROCERIES, new String(app.getContentResolver().openInputStream(uri).readAllBytes()));
        // The negative button starts a chooser whose wrapped intent attaches the same content URI
        // as its stream.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent mail = shadowOf(sub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // the main list, with the permission already given
        menu(sub, 107);
        // The main list's file name starts with Main_list-, its space turned into an underscore.
        waitUntil(() -> Arrays.stream(exportFolder().list()).anyMatch(name -> name.startsWith("Main_list-")));
    }

    @Test
    public void aRefusedPermissionIsExplainedAndMissingStorageWritesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ListingItActivity main = startMain();
        // With a rationale due, the first tap shows an explanation dialog instead of asking.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        menu(main, 105);
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Accepting the explanation is what sends the permission request.
        confirm();
        assertEquals(1337, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Now the permission is held, so export reaches the storage check, fails because storage
        // is removed, and never creates the folder.
        menu(main, 105);
        waitUntil(() -> "Cannot write to external storage: it is not mounted.".equals(toast()));
        assertFalse(exportFolder().exists());
    }

    @Test
    public void aFailedWriteIsToldAndWritesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a plain file stands where the export folder goes
        exportFolder().getParentFile().mkdirs();
        // A plain file in the folder's place makes writing into it fail.
        assertTrue(exportFolder().createNewFile());
        menu(startMain(), 105);
        waitUntil(() -> "Writing the file failed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Length 0 shows the plain file received none of the list text.
        assertEquals(0, exportFolder().length());
    }

    @Test
    public void fileNamesKeepLettersDigitsAndSafeMarks() {
        assertEquals("a_bc", FileExporter.sanitizeFileName("a b/c"));
        // Letters, digits, dash, dot and the exclamation mark stay; the trailing run of space,
        // asterisk, question mark and colon comes out as one underscore.
        assertEquals("To-do_list!_v1.2_", FileExporter.sanitizeFileName("To-do list! v1.2 *?:"));
    }

    @Test
    public void aNestedListSurvivesExportAndImport() {
        // sorted by name, here and in the copy
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("default_sort_type", 3).commit();
        ListItem trip = add(mainList(), "Trip");
        trip.sortType = 3;
        trip.save(null);
        ListItem pack = add(trip, "Pack");
        pack.sortType = 3;
        pack.save(null);
        add(pack, "Socks");
        // Passport goes into the same Pack list, found by name instead of through the pack
        // variable.
        add(child(trip, "Pack"), "Passport");
        add(trip, "Book hotel");
        String text = ListTextFormatter.format(RuntimeEnvironment.getApplication(), trip.id).toString();
        // Name order puts Book hotel before Pack and Passport before Socks; each level of nesting
        // adds one tab.
        assertEquals("Trip\n\tBook hotel\n\tPack\n\t\tPassport\n\t\tSocks", text);

        ListItem copy = add(mainList(), "Copy");
        // Five items are created: Trip, Book hotel, Pack, Passport and Socks.
        assertEquals(5, ListImporter.importList(text, copy));
        // The imported lists get no sort type set by hand, so their order matching here rests on
        // the default sort preference set at the start.
        assertEquals(text, ListTextFormatter.format(RuntimeEnvironment.getApplication(), child(copy, "Trip").id).toString());
    }
}
