/*
 * Tests moving items between lists through SelectListItemActivity, both from an item's context
 * menu and from the menu action for checked items. It also covers the sort dialog, dragging rows
 * by their handles, the import mode of the select screen and ListItemAdapter.reorderRange. Outside
 * import mode the select screen keeps its button disabled while the destination is the items' own
 * list. The tests check that rule along with the counts, check states and positions stored after
 * each move.
 */
package com.velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoveSortTest extends AppTestBase {

    private static ListView destinations(SelectListItemActivity select) {
        return select.findViewById(R.id.move_to_list);
    }

    /**
     * Clicks the first destination row whose item is a ListItem with this name; other rows are
     * skipped, and a missing name fails the test with an AssertionError.
     */
    private static void pick(SelectListItemActivity select, String name) {
        ListView listView = destinations(select);
        for (int i = 0; i < listView.getCount(); i++) {
            Object item = listView.getItemAtPosition(i);
            if (item instanceof ListItem && ((ListItem) item).name.equals(name)) {
                listView.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no list " + name);
    }

    private static Button selectButton(SelectListItemActivity select) {
        return select.findViewById(R.id.select_button);
    }

    @Test
    public void moveOneItemFromTheContextMenu() {
        ListingItActivity main = startMain();
        longPress(main, "Ideas");
        choose("Move");
        SelectListItemActivity select = follow(main, SelectListItemActivity.class);
        assertEquals("Move Ideas", ((TextView) select.findViewById(R.id.select_dialog_title)).getText().toString());
        // not into the list it is in, nor into itself
        assertFalse(selectButton(select).isEnabled());
        TextView moved = row(destinations(select), "Ideas").findViewById(R.id.list_item_text);
        // The item being moved is drawn in the checked-off colour among the destinations.
        assertEquals(select.getResources().getColor(R.color.checked_off_text), moved.getCurrentTextColor());
        pick(select, "Ideas");
        assertEquals("An item cannot be moved into itself", toast());

        pick(select, "Groceries");
        assertTrue(selectButton(select).isEnabled());
        // Going back to the main list, the items' own list, disables the button again with a
        // toast.
        select.findViewById(R.id.button_main_list).performClick();
        assertEquals("The items are already in this list", toast());
        assertFalse(selectButton(select).isEnabled());
        pick(select, "Groceries");
        // Groceries is checked before the move, so the arrival of unchecked Ideas must uncheck it.
        ListItem.setCheckedById(child(mainList(), "Groceries").id, true);
        selectButton(select).performClick();
        returnTo(select, main);

        assertEquals(Arrays.asList("To do", "Groceries"), rows(list(main)));
        // Groceries goes from 3 children to 4, and the main list from 3 to 2.
        assertEquals(4, child(mainList(), "Groceries").childCount);
        assertEquals(2, mainList().childCount);
        assertFalse(child(mainList(), "Groceries").checked);
        assertEquals("Groceries has been unchecked", toast());
    }

    @Test
    public void moveCheckedItems() {
        ListingItActivity main = startMain();
        // With nothing checked, this menu action only shows a toast.
        menu(main, 110);
        assertEquals("There are no checked items", toast());
        ListItem toDo = child(mainList(), "To do");
        // To do is put in manual order (sortType 2) so the place the arrivals take can be checked.
        toDo.sortType = 2;
        toDo.save(null);
        ListingItActivity sub = open(main, "Groceries");
        row(list(sub), "Milk").findViewById(R.id.checkbox_listitem).performClick();
        row(list(sub), "Bread").findViewById(R.id.checkbox_listitem).performClick();
        menu(sub, 110);
        SelectListItemActivity select = follow(sub, SelectListItemActivity.class);
        assertEquals("Move 2 items", ((TextView) select.findViewById(R.id.select_dialog_title)).getText().toString());
        // The select screen opens inside Groceries, so it has to go up a level to reach To do.
        select.findViewById(R.id.button_level_up).performClick();
        pick(select, "To do");
        selectButton(select).performClick();
        returnTo(select, sub);

        // Only unchecked Apples stays behind.
        assertEquals(Arrays.asList("Apples"), rows(list(sub)));
        assertEquals("Moved 2 items to To do", toast());
        List<ListItem> arrived = ListItem.queryChildren(child(mainList(), "To do"));
        // Four children: the two moved items plus the ones To do already held.
        assertEquals(4, arrived.size());
        // unchecked, and first in a list sorted by hand
        assertFalse(arrived.get(0).checked || arrived.get(1).checked);
        assertEquals(Arrays.asList("Bread", "Milk"), Arrays.asList(arrived.get(0).name, arrived.get(1).name));
        // Groceries drops from 3 children to 1.
        assertEquals(1, child(mainList(), "Groceries").childCount);
    }

    /**
     * Opens the sort dialog through the menu and returns the newest AlertDialog, which is the one
     * just shown.
     */
    private static AlertDialog sortDialog(ListingItActivity activity) {
        menu(activity, 112);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sortAListAndReorderItByHand() {
        ListingItActivity main = startMain();
        AlertDialog dialog = sortDialog(main);
        // A fresh start sorts newest first.
        assertTrue(((RadioButton) dialog.findViewById(R.id.sortTypeNewestFirst)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.sortTypeAlphabetical)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.sort_option__lists_first)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Groceries and To do hold items, so with lists first they come before Ideas, which is
        // empty.
        assertEquals(Arrays.asList("Groceries", "To do", "Ideas"), rows(list(main)));
        assertEquals(3, mainList().sortType);
        // Alphabetical is stored as sortType 3 on the list and also saved as the default sort type
        // preference.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("default_sort_type", 0));

        dialog = sortDialog(main);
        assertTrue(((RadioButton) dialog.findViewById(R.id.sortTypeAlphabetical)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.sortTypeManual)).setChecked(true);
        // The lists-first option is hidden once manual order is picked.
        assertEquals(View.GONE, dialog.findViewById(R.id.sort_option__lists_first).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mainList().isManualSort());
        assertEquals(View.VISIBLE, row(list(main), "Ideas").findViewById(R.id.drag_handle).getVisibility());
        // Switching to manual writes positions for the order shown, with Ideas last at 2; the
        // write is awaited with waitUntil.
        waitUntil(() -> child(mainList(), "Ideas").position == 2);

        // drag Ideas by its handle onto the first row
        drag(row(list(main), "Ideas").findViewById(R.id.drag_handle), row(list(main), "Groceries"));
        assertEquals(Arrays.asList("Ideas", "Groceries", "To do"), rows(list(main)));
        // The drag renumbers the stored positions to the new order.
        waitUntil(() -> child(mainList(), "Ideas").position == 0 && child(mainList(), "To do").position == 2);

        // a list already sorted by hand can be dragged from the start
        ListingItActivity again = startMain();
        drag(row(list(again), "To do").findViewById(R.id.drag_handle), row(list(again), "Ideas"));
        assertEquals(Arrays.asList("To do", "Ideas", "Groceries"), rows(list(again)));
    }

    @Test
    public void selectingIsAlwaysAllowedForAnImport() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectListItemActivity.class).setAction("select_for_import");
        SelectListItemActivity select = start(SelectListItemActivity.class, intent);
        // In import mode the main list is a valid target, so the button is enabled from the start
        // and names that target.
        assertTrue(selectButton(select).isEnabled());
        assertEquals("Import into the main list", selectButton(select).getText().toString());
        pick(select, "To do");
        assertTrue(selectButton(select).isEnabled());
        // Once a list is picked, the text switches to that list.
        assertEquals("Import into this list", selectButton(select).getText().toString());
    }

    @Test
    public void reorderingRenumbersTheMovedRangeOrTheWholeList() {
        ListingItActivity main = startMain();
        List<ListItem> items = new ArrayList<>(ListItem.queryChildren(mainList()));
        ListItemAdapter adapter = new ListItemAdapter(main, R.layout.list_row, R.id.list_item_text, items);
        adapter.parentItem = mainList();
        // all at position 0: the whole list is numbered, whatever range moved, in either order
        adapter.reorderRange(1, 0);
        // The rows come in the order Ideas, To do, Groceries, so numbering the whole list gives
        // Ideas 0, To do 1, Groceries 2.
        waitUntil(() -> child(mainList(), "Groceries").position == 2);
        assertEquals(1, child(mainList(), "To do").position);

        // Groceries moves from index 2 to the front, giving Groceries, Ideas, To do.
        items.add(0, items.remove(2));
        adapter.reorderRange(2, 0);
        waitUntil(() -> child(mainList(), "Groceries").position == 0);
        // The range 0 to 2 is renumbered: Groceries 0, Ideas 1, To do 2.
        assertEquals(2, child(mainList(), "To do").position);
    }
}
