/*
 * Exercises the long-press menu, the toolbar menu and ListItem's check and delete calls against
 * the lists the tests expect at start: a main list with Groceries (Apples, Bread, Milk), Ideas and
 * To do. Each test acts through rows, menu titles and dialogs as AppTestBase drives them. It then
 * checks toasts, dialog texts, started intents and counts read back from the database.
 */
package com.velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ContextMenuTest extends AppTestBase {

    private static String clipboard(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /**
     * Both copy entries and Share list give Groceries as its name, then each child on its own line
     * one tab deeper.
     */
    @Test
    public void copyShareMoveAndEditFromTheContextMenu() {
        ListingItActivity main = startMain();
        longPress(main, "Groceries");
        choose("Copy item text");
        assertEquals("Groceries", clipboard(main));
        longPress(main, "Groceries");
        choose("Copy item and sub-items");
        assertEquals("Groceries\n\tApples\n\tBread\n\tMilk", clipboard(main));

        longPress(main, "Groceries");
        choose("Share list");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share list starts a chooser; the send intent it carries sits in the chooser's
        // EXTRA_INTENT, not in the chooser itself.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Groceries\n\tApples\n\tBread\n\tMilk", send.getStringExtra(Intent.EXTRA_TEXT));

        longPress(main, "Ideas");
        choose("Move");
        assertEquals(SelectListItemActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        longPress(main, "Ideas");
        choose("Edit");
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditListItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(child(mainList(), "Ideas").id, edit.getLongExtra("id", 0));
    }

    @Test
    public void deleteAListWithItsSubItems() {
        ListingItActivity main = startMain();
        // Oat milk under Milk adds a third level, so the question counts grandchildren too:
        // Apples, Bread, Milk and Oat milk make 4.
        add(child(child(mainList(), "Groceries"), "Milk"), "Oat milk");
        longPress(main, "Groceries");
        choose("Delete list");
        assertEquals("Delete Groceries and its 4 sub-items?", dialogMessage());
        confirm();
        assertEquals(Arrays.asList("Ideas", "To do"), rows(list(main)));
        // The stored child count drops from 3 to 2, so the delete refreshes the parent's count as
        // well as the rows.
        assertEquals(2, mainList().childCount);
        assertEquals("Deleted Groceries and 4 sub-items", toast());

        // from its header, the list on screen deletes itself and its screen closes
        ListingItActivity sub = open(main, "To do");
        list(sub).getChildAt(0).performLongClick();
        idle();
        choose("Delete list");
        confirm();
        assertTrue(sub.isFinishing());
        assertEquals(1, mainList().childCount);
    }

    @Test
    public void checkAllAndUncheckAll() {
        ListingItActivity main = startMain();
        menu(main, 103);
        assertEquals("Checked 3 items", toast());
        menu(main, 102);
        assertEquals("Unchecked 3 items", toast());
        menu(main, 104);
        // With sub-items present the action asks first, counting 3 items and 5 sub-items,
        // Groceries' three children among them, before anything changes.
        assertEquals("Check 3 items and 5 sub-items?", dialogMessage());
        confirm();
        assertEquals("Checked 3 items and 5 sub-items", toast());
        // Groceries' checkedChildCount becomes 3, all its children, so the check reached below the
        // top level.
        assertEquals(3, child(mainList(), "Groceries").checkedChildCount);
        menu(main, 102);
        confirm();
        assertEquals("Unchecked 3 items and 5 sub-items", toast());
        assertFalse(child(child(mainList(), "Groceries"), "Milk").checked);
        menu(main, 103);

        // in a sub-list, checking all checks the list itself
        ListingItActivity sub = open(main, "To do");
        child(mainList(), "To do").checked = false;
        // To do's database flag is cleared and the screen reloaded, so the toolbar action starts
        // from an unchecked parent.
        ListItem.setCheckedById(child(mainList(), "To do").id, false);
        sub.reloadItems();
        menu(sub, 103);
        assertTrue(child(mainList(), "To do").checked);
        // The toast is polled for: waitUntil lets the app's threads run for up to five seconds
        // until it appears.
        waitUntil(() -> toast().equals("To do is checked too"));

        ListingItActivity empty = open(main, "Ideas");
        menu(empty, 100);
        assertEquals("There are no items to check or uncheck yet", toast());
    }

    @Test
    public void deleteCheckedItems() {
        ListingItActivity main = startMain();
        menu(main, 109);
        assertEquals("There are no checked items", toast());
        row(list(main), "Groceries").findViewById(R.id.checkbox_listitem).performClick();
        row(list(main), "Ideas").findViewById(R.id.checkbox_listitem).performClick();
        menu(main, 109);
        // Groceries and Ideas are checked; the 3 sub-items are Groceries' children, Ideas having
        // none, so 2 + 3 rows make the 5 deleted.
        assertEquals("Delete 2 checked items and their 3 sub-items?", dialogMessage());
        confirm();
        assertEquals(Arrays.asList("To do"), rows(list(main)));
        assertEquals("Deleted 5 items", toast());
    }

    @Test
    public void checkingKeepsTheParentsCountsAndDeletingCountsEveryRow() {
        ListItem groceries = child(mainList(), "Groceries");
        List<Long> ids = new ArrayList<>();
        for (ListItem item : ListItem.queryChildren(groceries)) {
            ids.add(item.id);
        }
        // Checking the first two children of Groceries sets its checkedChildCount to 2; unchecking
        // the first sets it back to 1.
        ListItem.checkItems(startMain(), ids.subList(0, 2), new HashSet<>(Arrays.asList(groceries.id)), mainList());
        assertEquals(2, child(mainList(), "Groceries").checkedChildCount);
        ListItem.uncheckItems(null, ids.subList(0, 1), new HashSet<>(Arrays.asList(groceries.id)), mainList());
        assertEquals(1, child(mainList(), "Groceries").checkedChildCount);

        // descendants come depth first, each list before its items
        ListItem milk = child(groceries, "Milk");
        add(milk, "Oat milk");
        List<Long> descendants = new ArrayList<>();
        // Groceries now has 4 descendants, its three children plus Oat milk, which follows Milk
        // directly at index 2.
        ListItem.collectDescendants(null, child(mainList(), "Groceries"), descendants);
        assertEquals(4, descendants.size());
        assertEquals(Long.valueOf(milk.id), descendants.get(1));
        assertEquals(child(milk, "Oat milk").id, (long) descendants.get(2));

        descendants.add(groceries.id);
        // Groceries' own id joins its 4 descendants, so deleteItems removes and returns 5 rows and
        // the main list keeps its other 2.
        assertEquals(5, ListItem.deleteItems(descendants, mainList()));
        assertEquals(2, mainList().childCount);
    }
}
