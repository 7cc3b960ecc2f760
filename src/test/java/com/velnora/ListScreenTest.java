/*
 * Drives the list screen through Robolectric. It covers adding items from the text box or the
 * keyboard, opening an item as a nested list and tapping its header, checking items while the
 * parent follows, and cycling priority. It also covers the sort orders, drag adjustments and
 * position numbering of ListItem, ListItemAdapter and ItemOrder. Most tests read the outcome both
 * from the views and back from the stored items through child and mainList, so a change has to
 * reach the data as well as the screen.
 */
package com.velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListScreenTest extends AppTestBase {

    private static void type(ListingItActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.add_item)).setText(text);
    }

    /**
     * The add button is taken to be the last child of the add-item bar; another view placed after
     * it in the layout would make this click the wrong one.
     */
    private static void pressAdd(ListingItActivity activity) {
        ViewGroup bar = activity.findViewById(R.id.addItemBar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        // Callers assert straight after pressing, so idle() is called here first.
        idle();
    }

    /**
     * Returns the box's hint, which changes with the contents of the list open on the screen.
     */
    private static String hint(ListingItActivity activity) {
        return ((EditText) activity.findViewById(R.id.add_item)).getHint().toString();
    }

    @Test
    public void addAnItem() {
        ListingItActivity activity = startMain();
        type(activity, "Buy stamps");
        pressAdd(activity);
        assertEquals("Buy stamps", rows(list(activity)).get(0));
        // Parent id -1 is the main list's own id, matching the Main row in OtherJobsTest's upgrade
        // data, so a top-level item points at it.
        assertEquals(-1, child(mainList(), "Buy stamps").parentId);
        // A successful add empties the box.
        assertEquals("", ((EditText) activity.findViewById(R.id.add_item)).getText().toString());
        // scrolled to, then highlighted
        waitUntil(() -> row(list(activity), "Buy stamps").getBackground() instanceof TransitionDrawable);

        // Enter on the keyboard adds too; a blank name adds nothing
        EditText box = activity.findViewById(R.id.add_item);
        box.setText("Post letter");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        type(activity, "   ");
        pressAdd(activity);
        // Five rows: the three starter lists plus Buy stamps and Post letter; the name made only
        // of spaces added none.
        assertEquals(5, rows(list(activity)).size());
        assertTrue(rows(list(activity)).contains("Post letter"));
    }

    @Test
    public void addingToACheckedListUnchecksItAndManualSortPutsTheNewItemFirst() {
        // Checks every Groceries item and then Groceries itself, so the add below has a fully
        // checked list to undo.
        ListItem groceries = child(mainList(), "Groceries");
        for (ListItem item : ListItem.queryChildren(groceries)) {
            ListItem.setCheckedById(item.id, true);
        }
        ListItem.setCheckedById(groceries.id, true);
        // Fetched again after the checks, which are written by id, so the copy edited and saved
        // here is current.
        groceries = child(mainList(), "Groceries");
        // sortType 2 is the manual order this test is about; under it the new item Cheese has to
        // land first.
        groceries.sortType = 2;
        groceries.save(null);

        ListingItActivity sub = open(startMain(), "Groceries");
        type(sub, "Cheese");
        pressAdd(sub);
        // Adding an unchecked item to a checked list clears the list's check and reports it in a
        // toast.
        assertFalse(child(mainList(), "Groceries").checked);
        assertEquals("Groceries has been unchecked", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("Cheese", rows(list(sub)).get(0));
    }

    /**
     * A finger's tap on the character at this offset, through the window.
     */
    private static void tapText(TextView text, int offset) {
        int[] at = new int[2];
        text.getLocationInWindow(at);
        Layout layout = text.getLayout();
        // x is the window origin plus padding plus the midpoint between the left edges of
        // characters offset and offset+1, so the touch lands in the middle of that character;
        // offset+1 must still fall within the text.
        float x = at[0] + text.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        float y = at[1] + text.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        long down = SystemClock.uptimeMillis();
        // Both events go to the root view, so hit testing through the window finds the text as a
        // real touch would; down and up 100 ms apart at one point make a tap, not a long press.
        text.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        text.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
        pump(500);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so a finger can find a word
    public void openAnItemAsAListAndComeBack() {
        ListItem ideas = child(mainList(), "Ideas");
        // A web address in the name gives the header a link to tap.
        ideas.name = "Ideas from example.com";
        ideas.save(null);
        ListingItActivity main = startMain();
        ListingItActivity sub = open(main, "Ideas from example.com");
        // Opening from the main list gives level 1, and each further open adds one.
        assertEquals(1, sub.level);
        assertEquals("Ideas from example.com", ((TextView) sub.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, sub.findViewById(R.id.level_icon_image_view).getVisibility());
        assertEquals("Add an item to make a list", hint(sub));
        // a finger on the header's link opens the address, on its name the edit screen
        TextView header = list(sub).getChildAt(0).findViewById(R.id.list_header_text);
        // "Ideas from ".length() is 11, the offset of the address's first character, so this tap
        // hits the link; offset 0 below hits the plain name.
        tapText(header, "Ideas from ".length());
        // The link opens with an http scheme put in front of the bare address.
        assertEquals(Uri.parse("http://example.com"), shadowOf(sub).getNextStartedActivity().getData());
        tapText(header, 0);
        assertEquals(EditListItemActivity.class.getName(), shadowOf(sub).getNextStartedActivity().getComponent().getClassName());

        type(sub, "Paint the shed");
        pressAdd(sub);
        // Once the list holds an item, the hint switches from the empty-list text to the sub-item
        // one.
        assertEquals("Add sub-item", hint(sub));
        ListingItActivity subSub = open(sub, "Paint the shed");
        assertEquals(2, subSub.level);
        // one level icon per level, before the title
        LinearLayout titleBar = (LinearLayout) subSub.findViewById(R.id.title).getParent();
        // At level 2 the bar holds two level icons and the title, so 3 children.
        assertEquals(3, titleBar.getChildCount());

        subSub.onBackPressed();
        returnTo(subSub, sub);
        sub.onBackPressed();
        returnTo(sub, main);
        TextView count = row(list(main), "Ideas from example.com").findViewById(R.id.circle_children_count);
        // The count shows the one item, Paint the shed, added inside.
        assertEquals("1", count.getText().toString());
        // the row just left is highlighted
        waitUntil(() -> row(list(main), "Ideas from example.com").getBackground() instanceof TransitionDrawable);

        // Home goes back to the main list
        ListingItActivity again = open(main, "Ideas from example.com");
        Toolbar bar = again.findViewById(R.id.actionbar);
        // Every ImageButton is clicked, which reaches the toolbar's navigation button without
        // depending on its index.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(ListingItActivity.class.getName(), home.getComponent().getClassName());
        // No extras means the main list itself is asked for, not a sublist, and the current screen
        // finishes.
        assertEquals(null, home.getExtras());
        assertTrue(again.isFinishing());
    }

    @Test
    public void checkAndUncheck() {
        ListingItActivity main = startMain();
        ListingItActivity sub = open(main, "Groceries");
        // Checks all three Groceries items one by one.
        for (String name : Arrays.asList("Milk", "Bread", "Apples")) {
            row(list(sub), name).findViewById(R.id.checkbox_listitem).performClick();
        }
        ImageView box = row(list(sub), "Milk").findViewById(R.id.checkbox_listitem);
        assertEquals(R.drawable.ic_check_on, shadowOf(box.getDrawable()).getCreatedFromResId());
        TextView text = row(list(sub), "Milk").findViewById(R.id.list_item_text);
        assertEquals(sub.getResources().getColor(R.color.checked_off_text), text.getCurrentTextColor());
        // Checking the last item makes Groceries checked too.
        assertTrue(child(mainList(), "Groceries").checked);
        assertEquals("All items are checked, so Groceries is checked too", ShadowToast.getTextOfLatestToast().toString());
        // every item checked: the toolbar offers to uncheck them all
        idle();
        assertNotNull(((Toolbar) sub.findViewById(R.id.toolbar)).getMenu().findItem(101));
        assertEquals(null, ((Toolbar) sub.findViewById(R.id.toolbar)).getMenu().findItem(103));

        row(list(sub), "Bread").findViewById(R.id.checkbox_listitem).performClick();
        // Unchecking a single item is enough to uncheck the parent again.
        assertFalse(child(mainList(), "Groceries").checked);
        assertFalse(child(child(mainList(), "Groceries"), "Bread").checked);
        assertEquals("Groceries is unchecked too", ShadowToast.getTextOfLatestToast().toString());

        sub.onBackPressed();
        returnTo(sub, main);
        TextView count = row(list(main), "Groceries").findViewById(R.id.circle_children_count);
        // Two of three items checked gives level 66: two thirds of 100 with the fraction dropped.
        assertEquals(66, ((ProgressRingDrawable) count.getBackground()).getLevel());
    }

    @Test
    public void priorityCyclesAndShowsItsBar() {
        ListingItActivity main = startMain();
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            row(list(main), "Ideas").findViewById(R.id.priority_button_view).performClick();
            seen.add(child(mainList(), "Ideas").priority);
            if (i == 0) {
                ImageView bar = row(list(main), "Ideas").findViewById(R.id.priority_bar);
                // After the first click (priority 50) the bar shows in the high-priority colour.
                assertEquals(View.VISIBLE, bar.getVisibility());
                assertEquals(main.getResources().getColor(R.color.priority_high), ((ColorDrawable) bar.getDrawable()).getColor());
            }
        }
        // 50, 150, then 100: three clicks bring the priority back to 100, where the bar is hidden
        // again.
        assertEquals(Arrays.asList(50, 150, 100), seen);
        assertEquals(View.GONE, row(list(main), "Ideas").findViewById(R.id.priority_bar).getVisibility());
    }

    @Test
    public void childrenComeInTheOrderOfTheirList() {
        // Three children follow: banana (createdAt 1000, position 2), Apple (1001, position 1) and
        // cherry (1002, position 0). Cherry then gets a child and Apple is checked.
        ListItem list = add(mainList(), "List");
        String[] names = {"banana", "Apple", "cherry"};
        for (int i = 0; i < names.length; i++) {
            ListItem item = new ListItem();
            item.name = names[i];
            item.parentId = list.id;
            item.createdAt = 1000 + i;
            item.position = 2 - i;
            item.insert(list);
        }
        add(child(list, "cherry"), "pit");
        ListItem.setCheckedById(child(list, "Apple").id, true);

        // names(list) hands this very object to queryChildren, so changing sortType here without
        // saving still changes the order.
        list.sortType = 3;
        // Unchecked banana and cherry come in alphabetical order, then checked Apple; Apple stays
        // last in every order below.
        assertEquals(Arrays.asList("banana", "cherry", "Apple"), names(list));
        list.sortType = 1;
        // cherry precedes banana, as both its later createdAt and its lower position would give.
        assertEquals(Arrays.asList("cherry", "banana", "Apple"), names(list));
        list.sortType = 4;
        assertEquals(Arrays.asList("banana", "cherry", "Apple"), names(list));
        list.sortListsFirst = true;
        // With lists first, cherry, which holds pit, moves ahead of banana.
        assertEquals(Arrays.asList("cherry", "banana", "Apple"), names(list));
        list.sortType = 2;
        // By position cherry (0) precedes banana (2); Apple at 1 still goes last because it is
        // checked.
        assertEquals(Arrays.asList("cherry", "banana", "Apple"), names(list));
        // higher priority first, outside manual sort
        ListItem banana = child(list, "banana");
        banana.priority = 50;
        banana.save(null);
        list.sortType = 4;
        // banana at priority 50 comes ahead of cherry even with lists first on.
        assertEquals(Arrays.asList("banana", "cherry", "Apple"), names(list));
    }

    private static List<String> names(ListItem list) {
        List<String> names = new ArrayList<>();
        for (ListItem item : ListItem.queryChildren(list)) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void longNamesAreShortenedOnOneLine() {
        ListItem item = new ListItem();
        item.name = "short\nname";
        // A line break becomes a space.
        assertEquals("short name", item.toString());
        item.name = "abcdefghijklmnopqrstuvwxyz 1234567890";
        // The 37-character name keeps its first 28 characters, "abcdefghijklmnopqrstuvwxyz 1", and
        // gets "..." appended.
        assertEquals("abcdefghijklmnopqrstuvwxyz 1...", item.toString());
    }

    /**
     * Builds an unsaved item with only name, check state and priority set, for the adapter tests
     * below.
     */
    private static ListItem item(String name, boolean checked, int priority) {
        ListItem item = new ListItem();
        item.name = name;
        item.checked = checked;
        item.priority = priority;
        return item;
    }

    @Test
    public void aDroppedItemTakesTheCheckAndPriorityOfItsPlace() {
        ListingItActivity main = startMain();
        List<ListItem> items = new ArrayList<>(Arrays.asList(item("a", false, 100), item("b", true, 100), item("c", false, 100)));
        // The adapter wraps this list, and adjustAfterMove changes the items in it directly, so
        // the assertions read the same objects.
        ListItemAdapter adapter = new ListItemAdapter(main, R.layout.list_row, R.id.list_item_text, items);
        // checked, dropped between unchecked items
        adapter.adjustAfterMove(1);
        assertFalse(items.get(1).checked);
        // unchecked, dropped after a checked item at the end
        items.get(1).checked = true;
        adapter.adjustAfterMove(2);
        assertTrue(items.get(2).checked);
        // low priority above a high one takes the high one
        items = new ArrayList<>(Arrays.asList(item("a", false, 150), item("b", false, 50)));
        adapter = new ListItemAdapter(main, R.layout.list_row, R.id.list_item_text, items);
        // a (150) sits above b (50), so it takes 50; 50 counts as the higher priority.
        adapter.adjustAfterMove(0);
        assertEquals(50, items.get(0).priority);
        // high priority below a low one takes the low one
        items = new ArrayList<>(Arrays.asList(item("a", false, 150), item("b", false, 50), item("c", false, 150)));
        adapter = new ListItemAdapter(main, R.layout.list_row, R.id.list_item_text, items);
        // b (50) between two items at 150 is lowered to 150.
        adapter.adjustAfterMove(1);
        assertEquals(150, items.get(1).priority);
    }

    @Test
    public void positionsAreRenumberedAndMovedItemsGoFirst() {
        ListItem list = add(mainList(), "List");
        list.sortType = 2;
        list.save(null);
        for (String name : Arrays.asList("a", "b", "c")) {
            add(list, name);
        }
        // Moving a list's own children under it keeps their order a, b, c.
        ItemOrder.moveItemsUnder(new ArrayList<>(ListItem.queryChildren(list)), list);
        assertEquals(Arrays.asList("a", "b", "c"), names(list));

        ListItem d = add(mainList(), "d");
        // d is made under the main list, then given the new parent before the move.
        d.parentId = list.id;
        ItemOrder.moveItemsUnder(new ArrayList<>(Arrays.asList(d)), list);
        // The moved item d goes ahead of the items already there.
        assertEquals(Arrays.asList("d", "a", "b", "c"), names(list));

        // a high priority item takes the first position its check state uses
        ListItem c = child(list, "c");
        c.priority = 50;
        c.save(null);
        // c at priority 50 moves to the front, ahead of d, a and b; true reports that positions
        // changed.
        assertTrue(ItemOrder.renumberPositions(ListItem.queryChildren(list)));
        assertEquals(Arrays.asList("c", "d", "a", "b"), names(list));
        // A second pass finds nothing to change and returns false.
        assertFalse(ItemOrder.renumberPositions(ListItem.queryChildren(list)));
    }
}
