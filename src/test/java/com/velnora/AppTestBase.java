package com.velnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person would: screens started from the intents the app sends, rows tapped
 * on screen. Screens still open are closed after each test, so none stays on the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The maps are keyed by screen object, since a recreated screen is a different object with the
     * same controller.
     */
    private final Map<Activity, ActivityController<?>> open = new IdentityHashMap<>();
    private final Map<Activity, Intent> startedWith = new IdentityHashMap<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : open.values()) {
            try {
                // A screen that has already finished can throw here, and the other screens must
                // still close.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // finished by the app itself
            }
        }
        // The next test opens the database afresh.
        ListItemDatabase.getInstance().close();
        // FileProvider keeps its roots for the whole process, but each test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume, so it is showing when
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.put(controller.get(), controller);
        // The intent is kept so that returnTo can deliver the result against the request that
        // started the screen.
        startedWith.put(controller.get(), intent);
        idle();
        return controller.get();
    }

    ListingItActivity startMain() {
        return start(ListingItActivity.class, null);
    }

    /**
     * Starts the screen that the given one asked for.
     */
    <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen that starts another is paused, as the system does.
        open.get(from).pause();
        return start(type, intent);
    }

    /**
     * The screen closes itself, as back or one of its buttons does, and the screen below gets
     * its result and comes back.
     */
    void returnTo(Activity closed, Activity below) {
        if (!closed.isFinishing()) {
            throw new AssertionError("the screen did not close");
        }
        open.get(closed).pause();
        // receiveResult matches this intent to the recorded start to find its request code.
        shadowOf(below).receiveResult(startedWith.get(closed), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        // The result comes before resume, in the same order as on a device.
        open.get(below).resume();
        idle();
    }

    /**
     * Turns the device while the background task that the action starts still runs: the screen
     * is built again, and only then does the task go on.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T rotateDuring(T screen, Runnable action) {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are held here instead of run, so the rotation happens while they are
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        action.run();
        ActivityController<?> controller = open.remove(screen);
        Intent intent = startedWith.remove(screen);
        // recreate keeps the controller but builds a new screen object, so both maps are keyed
        // again.
        controller.recreate();
        open.put(controller.get(), controller);
        startedWith.put(controller.get(), intent);
        // The normal executor is back before the held tasks run, so tasks they start run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks run only now, and their results reach the rebuilt screen.
        held.forEach(Runnable::run);
        idle();
        return (T) controller.get();
    }

    /**
     * Runs the screen's tasks one at a time while the clock moves on, so animations that post
     * themselves again come to their end.
     */
    static void pump(int millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // This takes steps of 4 ms, so pump(40) makes 10 steps and pump(500) makes 125. Below 4 it
        // does nothing.
        for (int i = 0; i < millis / 4; i++) {
            SystemClock.sleep(4);
            if (!looper.isIdle()) {
                // One task per step lets each animation frame see the clock move on.
                looper.runOneTask();
            }
        }
    }

    static void idle() {
        // This runs every task due within the next 50 ms of the paused clock and moves the clock
        // on by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Lets the app's own threads run until the condition holds, or fails after five seconds.
     */
    static void waitUntil(BooleanSupplier condition) {
        // 100 tries of 50 ms real time give the five seconds. Each idle lets results posted from
        // app threads run.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        // The condition is checked once more after the last wait.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /**
     * The folder the app exports into, which its file provider serves as "export".
     */
    static File exportFolder() {
        return new File(Environment.getExternalStorageDirectory(), "VelnoraLists");
    }

    static ListView list(ListingItActivity activity) {
        return activity.listFragment.getListView();
    }

    /**
     * The names the list shows, in order.
     */
    static List<String> rows(ListView listView) {
        List<String> names = new ArrayList<>();
        // Header and footer rows are skipped.
        for (int i = listView.getHeaderViewsCount(); i < listView.getCount() - listView.getFooterViewsCount(); i++) {
            names.add(((ListItem) listView.getItemAtPosition(i)).name);
        }
        return names;
    }

    /**
     * The row on screen that shows this name.
     */
    static View row(ListView listView, String name) {
        // Idling first lets pending layout give the rows their text.
        idle();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView text = listView.getChildAt(i).findViewById(R.id.list_item_text);
            // contentEquals compares styled text as well as plain strings.
            if (text != null && name.contentEquals(text.getText())) {
                return listView.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * A finger's tap on the row's text.
     */
    static void tap(ListView listView, View row) {
        // The same view is used for start and end, so no move events are sent: only a down and an
        // up.
        drag(row.findViewById(R.id.list_item_text), row.findViewById(R.id.list_item_text));
    }

    /**
     * A finger put down on one view and lifted on another, through the window as the screen
     * delivers it.
     */
    static void drag(View from, View to) {
        int[] start = new int[2];
        int[] end = new int[2];
        from.getLocationInWindow(start);
        to.getLocationInWindow(end);
        View window = from.getRootView();
        long down = SystemClock.uptimeMillis();
        float x = start[0] + from.getWidth() / 2f;
        float y = start[1] + from.getHeight() / 2f;
        // Only y changes, and x stays at the start view's centre.
        float endY = end[1] + to.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart in event time. The loop stops at once when the start and end
        // heights are equal.
        for (int step = 1; step <= 10 && endY != y; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y + (endY - y) * step / 10, 0));
            pump(40);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, x, endY, 0));
        // The half second lets the drop or the tap's effects run to their end.
        pump(500);
    }

    /**
     * The child of the list with this name, read from the database.
     */
    static ListItem child(ListItem parent, String name) {
        // The parent is read again so that its current state is queried, not the caller's copy.
        for (ListItem item : ListItem.queryChildren(ListItem.findById(parent.id))) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError("no item " + name);
    }

    static ListItem mainList() {
        // The main list has id -1.
        return ListItem.findById(-1);
    }

    static ListItem add(ListItem parent, String name) {
        ListItem item = new ListItem();
        item.name = name;
        item.parentId = parent.id;
        return item.insert(parent);
    }

    /**
     * Picks the entry with this title from the menu the long press opened.
     */
    static void choose(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) entries.getAdapter().getItem(i)).getTitle())) {
                // The click is sent without a view, by position only.
                entries.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * A long press on the row with this name.
     */
    static void longPress(ListingItActivity activity, String name) {
        ListView listView = list(activity);
        View row = row(listView, name);
        int position = listView.getPositionForView(row);
        // The listener is called directly, so no timed press is needed.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, listView.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Picks an entry of the bottom toolbar's menu.
     */
    static void menu(ListingItActivity activity, int id) {
        idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String toast() {
        // When no toast was shown this is "null", so comparisons fail instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the named row's item as a list, by tapping it.
     */
    ListingItActivity open(ListingItActivity from, String name) {
        tap(list(from), row(list(from), name));
        return follow(from, ListingItActivity.class);
    }
}
