/*
 * Checks the ways text becomes items: the paste screen opened from a list, the import screen
 * opened by shared text or a file, and ListImporter called directly. Screens are driven as
 * AppTestBase drives them, with typed text, button clicks, the list chooser picked row by row and
 * results handed back to the screen below. Two imports run across a rotation, so the held
 * background work finishes on the rebuilt screen.
 */
package com.velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImportTest extends AppTestBase {

    /**
     * Clicks the view and lets the main looper run what the click posted, such as a dialog or a
     * started screen.
     */
    private static void pressButton(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static void typeText(android.app.Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.paste_list)).setText(text);
    }

    @Test
    public void pasteAListIntoTheListOnScreen() {
        ListingItActivity sub = open(startMain(), "To do");
        menu(sub, 108);
        AddMultipleActivity paste = follow(sub, AddMultipleActivity.class);
        assertEquals("Add to To do", ((Button) paste.findViewById(R.id.add_list)).getText().toString());
        pressButton(paste, R.id.add_list);
        // With the field empty the button only shows a dialog, and the screen stays open.
        assertEquals("Please paste or type a list first.", dialogMessage());
        assertFalse(paste.isFinishing());

        // Garden and Garage sit at the left edge, Mow and Weed two spaces in: four items, two of
        // them under Garden.
        typeText(paste, "Garden\n  Mow\n  Weed\nGarage\n");
        // The adding task is held until the screen is rebuilt, and only the rebuilt instance
        // finishes, so the test waits on turned, not on paste.
        AddMultipleActivity turned = rotateDuring(paste, () -> pressButton(paste, R.id.add_list));
        waitUntil(turned::isFinishing);
        assertEquals("Added 4 items to To do", toast());
        returnTo(turned, sub);
        assertTrue(rows(list(sub)).containsAll(Arrays.asList("Garden", "Garage")));
        assertEquals(2, child(child(mainList(), "To do"), "Garden").childCount);

        // a few hundred lines at once: Newest first shows the last line first
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 500; i++) {
            lines.add("Line " + i);
        }
        menu(sub, 108);
        AddMultipleActivity more = follow(sub, AddMultipleActivity.class);
        typeText(more, String.join("\n", lines));
        pressButton(more, R.id.add_list);
        waitUntil(more::isFinishing);
        returnTo(more, sub);
        Collections.reverse(lines);
        // The 500 new rows come before the items To do had already, so only the first 500 are
        // compared with the reversed lines.
        assertEquals(lines, rows(list(sub)).subList(0, 500));
    }

    /**
     * Goes into the named list, or stays at the main list for null, and selects it.
     */
    private static void importAt(SelectListItemActivity select, String name) {
        ListView lists = select.findViewById(R.id.move_to_list);
        for (int i = 0; i < lists.getCount(); i++) {
            // A null name matches no row, since equals with null is false, so nothing is clicked
            // and the main list stays selected.
            if (((ListItem) lists.getItemAtPosition(i)).name.equals(name)) {
                lists.performItemClick(null, i, 0);
                idle();
            }
        }
        pressButton(select, R.id.select_button);
    }

    @Test
    public void importSharedTextAsAListOrAsOneItem() {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Tent\n\tPegs\nStove");
        ImportListsActivity screen = start(ImportListsActivity.class, send);
        assertEquals("Tent\n\tPegs\nStove", ((EditText) screen.findViewById(R.id.paste_list)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_item_button).getVisibility());
        assertEquals("Save as list", ((Button) screen.findViewById(R.id.add_list)).getText().toString());

        typeText(screen, "Tent\n\tPegs\nStove\nLamp");
        pressButton(screen, R.id.add_list);
        SelectListItemActivity select = follow(screen, SelectListItemActivity.class);
        importAt(select, "Ideas");
        // The lambda needs a variable that is never reassigned, and select is given a new screen
        // further down.
        SelectListItemActivity chosen = select;
        // The chooser's result reaches the import screen just before it is rebuilt, so the import
        // finishes in the new instance.
        ImportListsActivity turned = rotateDuring(screen, () -> returnTo(chosen, screen));
        waitUntil(turned::isFinishing);
        assertEquals("Imported 4 items into Ideas", toast());
        assertEquals(1, child(child(mainList(), "Ideas"), "Tent").childCount);

        // Saving as one item keeps the whole shared text, newlines and tab included, as a single
        // name in the main list.
        ImportListsActivity asItem = start(ImportListsActivity.class, send);
        pressButton(asItem, R.id.add_item_button);
        select = follow(asItem, SelectListItemActivity.class);
        importAt(select, null);
        returnTo(select, asItem);
        assertTrue(asItem.isFinishing());
        assertEquals("Saved the item to Main list", toast());
        assertEquals("Tent\n\tPegs\nStove", child(mainList(), "Tent\n\tPegs\nStove").name);

        ImportListsActivity cleared = start(ImportListsActivity.class, send);
        typeText(cleared, "");
        pressButton(cleared, R.id.add_list);
        assertEquals("There is no text to import.", dialogMessage());
    }

    @Test
    public void importATextFile() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Boots\nMap");
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ImportListsActivity screen = start(ImportListsActivity.class, view);
        // Each line of the file comes back with a newline, the last one too; a file import hides
        // the single-item button that shared text shows.
        assertEquals("Boots\nMap\n", ((EditText) screen.findViewById(R.id.paste_list)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.add_item_button).getVisibility());

        // an export's "Open" hands out the app's own file-provider URI
        File exported = new File(exportFolder(), "Recipes-2024-05-01_10.00.00.txt");
        exported.getParentFile().mkdirs();
        Files.write(exported.toPath(), "Recipes\n\tPancakes\n\tSoup".getBytes());
        // This authority and "export" path are how the app's file provider serves exportFolder, so
        // the import reads the file written above.
        Uri shared = Uri.parse("content://com.velnora.fileprovider/export/" + exported.getName());
        ImportListsActivity opened = start(ImportListsActivity.class, new Intent(Intent.ACTION_VIEW, shared));
        assertEquals("Recipes\n\tPancakes\n\tSoup\n", ((EditText) opened.findViewById(R.id.paste_list)).getText().toString());

        ImportListsActivity missing = start(ImportListsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file.getParent(), "gone.txt"))));
        assertTrue(missing.isFinishing());
        assertEquals("The file could not be opened.", toast());

        // Opening and closing a FileWriter empties the file; an empty file gets a dialog, and
        // confirming it closes the screen.
        new FileWriter(file).close();
        ImportListsActivity empty = start(ImportListsActivity.class, view);
        assertEquals("The file is empty; the import will close.", dialogMessage());
        confirm();
        assertTrue(empty.isFinishing());
    }

    /**
     * Lists the names under parent depth first, each level marked by one more dash, so a nesting
     * compares as flat strings.
     */
    private static List<String> tree(ListItem parent, String indent) {
        List<String> lines = new ArrayList<>();
        for (ListItem item : ListItem.queryChildren(parent)) {
            lines.add(indent + item.name);
            lines.addAll(tree(item, indent + "-"));
        }
        return lines;
    }

    @Test
    public void indentationNestsTheLines() {
        // every list sorted by hand, so each keeps the text's order
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("default_sort_type", 2).commit();
        ListItem target = add(mainList(), "Target");
        // The importer reorders a receiving list by that list's own isManualSort, Target included,
        // so Target takes the preference's sort type and is saved.
        target.sortType = 2;
        target.save(null);
        // With a tab as four: a (0) goes under Target, b (4) under a, c (4) closes b and joins a,
        // d (8) under c, e (2) closes d and c and joins a, f (0) closes e and a, g (4) under f;
        // the empty and space-tab-space lines are skipped, leaving 7.
        String text = "a\n\tb\n    c\n\n        d\n  e\nf\n \t \n\tg\n";
        assertEquals(7, ListImporter.importList(text, target));
        // tabs and spaces measure alike; a shallower line goes back to the list at its depth
        assertEquals(Arrays.asList("a", "-b", "-c", "--d", "-e", "f", "-g"), tree(child(mainList(), "Target"), ""));
    }
}
