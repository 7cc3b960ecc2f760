/*
 * An Android screen that shows one level of a nested item list and lets the user add, delete,
 * copy, share, move, edit and search items there. The intent extras "id" and "level" choose the
 * parent item and the depth. reloadItems reads that parent and its children from the database into
 * the shared items list, which a ListItemAdapter shows inside a ListItemFragment. Adding,
 * deleting, sort events, shaking the device and every resume after the first all end in
 * reloadItems. Sublists open through start() with request code 357. Sort events arrive through
 * EventBus only between onResume and onPause, and menu actions go to ListMenuController.
 */
package com.velnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velnora.events.SortAppliedEvent;
import com.velnora.events.SortByEvent;
import com.velnora.events.SortManualEvent;
import com.velnora.events.SortSettingsEvent;
import com.velnora.utils.ThemeUtils;

import app.arrays.PrimitiveArrays;
import app.feedback.DpConverter;
import app.feedback.ProgressDialogs;
import app.feedback.ShakeDetector;
import app.feedback.StringUtils;
import app.feedback.Toasts;

import com.crashlytics.android.Crashlytics;
import com.mobeta.android.dslv.DragSortListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ListingItActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Stays false until the first onResume, so that resume skips the reload that onCreate has just
     * done; every later resume reloads.
     */
    protected boolean resumeInitialized = false;

    /**
     * The item whose children are shown, loaded from listId; it is replaced on every reloadItems
     * call.
     */
    protected ListItem currentItem;
    /**
     * The item the context menu acts on; onItemLongPress sets it just before it opens the menu.
     */
    protected ListItem contextItem;
    /**
     * Children of currentItem. The adapter holds this same list instance, so reloadItems clears
     * and refills it instead of assigning a new list.
     */
    protected List<ListItem> items;
    /**
     * Stays -1 when the intent carries no extras; updateHeader then shows the app name instead of
     * an item name.
     */
    protected long listId;
    /**
     * Nesting depth from the intent; 0 when no extras are given, and getInt also yields 0 when
     * only the "level" key is missing.
     */
    protected int level;
    /**
     * Id of the item to export once the storage permission result arrives; it survives recreation
     * through onSaveInstanceState.
     */
    protected Long exportItemId;

    protected EditText addItemEditText;
    protected ListItemAdapter adapter;
    protected ShakeDetector shakeDetector;
    protected InputMethodManager inputMethodManager;
    Toolbar bottomToolbar;
    ListItemFragment listFragment;
    protected FrameLayout listContainer;
    protected ImageView levelIconImageView;
    protected ImageButton speakButton;
    protected ImageButton clearButton;
    private View footerView;
    private Handler handler;
    private TextView titleView;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        View contentView = findViewById(android.R.id.content);
        contentView.setTag(getString(R.string.current_theme));
        AnalyticsTracker.getInstance().startSession();
        toolbar = findViewById(R.id.actionbar);
        setSupportActionBar(toolbar); // Set Toolbar as the ActionBar
        // Read here so that setupSearchView can reopen the search bar with the earlier query after
        // a rotation or recreation.
        restoredSearchQuery = savedInstanceState == null ? null : savedInstanceState.getString("KEY_SEARCH_QUERY", null);
        // Null on a fresh start; after recreation it is the saved id, or -100 when none was saved.
        exportItemId = savedInstanceState != null ? savedInstanceState.getLong("KEY_ITEM_TO_EXPORT_ID", -100L) : null;
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        if(handler == null)
            handler = new Handler();

        listId = -1;
        if(getIntent().getExtras() != null)
        {
            listId = getIntent().getExtras().getLong("id", -1);
            level = getIntent().getExtras().getInt("level");
        }
        else
            level = 0;

        // Only sublists get the home navigation icon, and only they set a result for their caller.
        if(level > 0)
        {
            toolbar.setNavigationIcon(R.drawable.ic_home_svg);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().track("Actie: Home");
                    Intent intent = createHomeIntent();

                    // Below Jelly Bean the intent itself clears the task; from Jelly Bean on,
                    // finishAffinity after startActivity closes this activity and the ones below
                    // it in the task instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // Start the home list as a fresh task
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    setResult(RESULT_CANCELED);
                    startActivity(intent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }

                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

            // The sublist reports its own id as the result code to the caller that used start()
            // (request 357). The int cast keeps only the low 32 bits of the id.
            setResult((int)listId);
        }

        levelIconImageView = (ImageView) toolbar.findViewById(R.id.level_icon_image_view);
        addItemEditText = (EditText)findViewById(R.id.add_item);
        listContainer = (FrameLayout)findViewById(R.id.list_container);
        speakButton = (ImageButton) findViewById(R.id.button_speak);
        clearButton = (ImageButton) findViewById(R.id.button_clear);
        titleView = (TextView)toolbar.findViewById(R.id.title);

        // The shake detector only exists here; onResume registers its sensor and onPause
        // unregisters it.
        setupReorderHelper();

        // Must run before the fragment is created, because createListFragment reads currentItem to
        // choose drag and sort settings. listFragment is still null here, so the footer branch in
        // reloadItems is skipped.
        reloadItems();

        // On recreation the FragmentManager restores the fragment itself, so it is only looked up
        // by tag; adding it again would create a duplicate.
        if(savedInstanceState == null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.list_container, createListFragment(), "listfragment");
            ft.commit();
        }
        else
            listFragment = (ListItemFragment) getSupportFragmentManager().findFragmentByTag("listfragment");


        setupEditorActionListener();
        checkLicense();
        adjustToolbarForLandscape();

        // The analytics screen name depends on whether this deep item has children.
        if(level >= 3)
        {
            String viewName = items.isEmpty() ? "Los item" : "Sublijst";
            AnalyticsTracker.getInstance().track("Scherm: " + viewName, "Level", level);
        }
    }

    /**
     * Creates the correct dialog depending on the dialog id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Id 2 offers to buy or quit, id 1 offers to retry the license check or quit, and id 3 is
        // the export progress dialog. Any other id is logged and gets null.
        switch (id) {

            case 2:
                return new AlertDialog.Builder(ListingItActivity.this)
                        .setTitle(R.string.unlicensed_dialog_title)
                        .setMessage(R.string.unlicensed_dialog_body)
                        .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the store page for this app's own package name.
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                startActivity(marketIntent);
                            }

                        })
                        .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ListingItActivity.this.finish();
                            }
                        })
                        .create();

            case 1:
                return new AlertDialog.Builder(ListingItActivity.this)
                        .setTitle(R.string.unlicensed_dialog_title)
                        .setMessage(R.string.unlicensed_dialog_retry_body)
                        .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the license hook again.
                                checkLicense();
                            }
                        })
                        .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ListingItActivity.this.finish();
                            }
                        })
                        .create();

            case 3:

                return ProgressDialogs.newProgressDialog(ListingItActivity.this, R.string.exporting_to_text_file);

            default:
                Log.e("listingit", "Unknown dialog type:" + id);
                return null;
        }
    }

    /**
     * Runs from onCreate and from the retry button of dialog 1.
     */
    protected void checkLicense() {
        // Hook for license checks; does nothing here.
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        // Nothing to show if the menu opens without a prior long press.
        if(contextItem == null)
            return;

        menu.setHeaderTitle(contextItem.toString());
        // The second argument of each add is the id that onContextItemSelected switches on, and
        // the fourth sets the order, so delete (id 0) is listed last.
        menu.add(0, 1, 0, getString(R.string.copy_item_text));
        // Copying with sub-items only makes sense for an item that has children.
        if(contextItem.childCount > 0)
        {
            menu.add(0, 2, 1, getString(R.string.copy_item_and_subitem_text));
        }
        menu.add(0, 3, 2, getString(contextItem.childCount == 0 ? R.string.share : R.string.share_list));

        menu.add(0, 4, 3, getString(R.string.move));
        // The label differs when the long-pressed row is the header of the list on screen, which
        // onItemLongPress maps to currentItem.
        menu.add(0, 5, 4, getString(contextItem.id == listId ? R.string.context_menu__edit_current_item : R.string.context_menu__edit_list_item));
        menu.add(0, 0, 5, getString(contextItem.childCount == 0 ? R.string.delete_this_item : R.string.delete_this_list));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        int titleResId;
        boolean handled = false;

        // Ids match the entries added in onCreateContextMenu.
        switch(id)
        {
            case 1: // copy item text

                ClipboardManager copyToClipboard;
                copyToClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                copyToClipboard.setText(contextItem.name);
                Toasts.showLongToastById(this, R.string.copied_item_text);
                handled = true;
                break;

            case 4: // move
                // The chosen destination comes back in onActivityResult under request code 1.
                Intent moveIntent = new Intent(this, SelectListItemActivity.class);
                moveIntent.putExtra("itemIdToMoveId", contextItem.id);
                moveIntent.putExtra("listid", contextItem.parentId);
                moveIntent.setAction("select_for_move");
                startActivityForResult(moveIntent, 1);
                handled = true;
                break;

            case 2: // copy item and subitem text
                copyToClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text that ListTextFormatter builds from the item's id, which is also
                // what sharing sends.
                copyToClipboard.setText(ListTextFormatter.format(this, contextItem.id));
                Toasts.showLongToastById(this, R.string.copied_item_and_subitems_text);
                handled = true;
                break;

            case 3: // share
                shareItem(contextItem);
                handled = true;
                break;

            // This case leaves handled false, so the method returns false for it.
            case 5: // edit
                EditListItemActivity.start(this, contextItem.id);
                break;

            case 0: // delete

                // The item's own id comes first; descendant ids are collected only when it has
                // children.
                List<Long> deleteIds = new ArrayList<Long>();
                deleteIds.add(contextItem.id);

                if(contextItem.childCount > 0)
                    ListItem.collectDescendants(this, contextItem, deleteIds);

                if(contextItem.childCount > 0)
                    titleResId = R.string.are_you_sure_delete_list;
                else
                    titleResId = R.string.are_you_sure_delete_item;

                // The count in the message leaves out the item itself: an item with two children
                // and one grandchild gives four ids, and the message shows 3.
                new AlertDialog.Builder(this)
                    .setMessage(StringUtils.format(
                            this, titleResId, contextItem, deleteIds.size() - 1)) //does not count parent item
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.delete), new DeleteItemListener(contextItem, deleteIds))
                    .show();
                handled = true;
                break;

            default:
                break;
        }

        return handled;
    }

    protected void refreshList(boolean animate)
    {
        // Only show the priority bar when some priority differs from the default (100).
        boolean allPrioritiesDefault = true;
        // The bar shows as soon as one child has a priority other than 100; for example,
        // priorities 100, 100 and 80 show it. An empty list keeps it hidden.
        for(ListItem item : items)
        {
            if(item.priority != 100)
                allPrioritiesDefault = false;
        }

        adapter.showPriorityBar = !allPrioritiesDefault;

        adapter.notifyDataSetChanged();
        // Rebuilding the options menu lets onCreateOptionsMenu add or drop the search entry as the
        // list gains or loses its first item.
        supportInvalidateOptionsMenu();
    }

    protected void shareItem(ListItem item)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, item.toString());

        // Formats the item and its sub-items by id, the same text that the copy-with-sub-items
        // entry uses.
        String shareText = ListTextFormatter.format(this, item.id).toString();

        // Text longer than 90000 bytes in the platform default encoding is not shared; a toast is
        // shown and no chooser opens.
        if(shareText.getBytes().length > 90000)
        {
            Toasts.showLongToast(this, "Sorry, the list contains too much text to share.");
            return;
        }

        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The tracked flag comes from the list on screen, not from the shared item.
        AnalyticsTracker.getInstance().track("Actie: Lijst delen", "Hoofdlijst", currentItem.isRoot());
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    /**
     * Find items from database.
     * The list adapter will be initialized if it was not already.
     */
    protected void reloadItems()
    {
        // Child counts are refreshed before the item is read, so currentItem carries current
        // counts for the hint and the menu labels.
        ListItem.updateChildCounts(new long[]{listId});

        try
        {
            currentItem = ListItem.findById(listId);
        }
        catch (CursorIndexOutOfBoundsException e)
        {
            // Logs context for the crash report, flushes analytics and then rethrows, so a missing
            // item still crashes the activity.
            Crashlytics.log("Trying to fetch list item with id: " + listId);
            Crashlytics.log("Is first run: " + PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstRun", true));
            Crashlytics.log("Mixpanel User id:"+ PreferenceManager.getDefaultSharedPreferences(this).getString("USER_ID", "Onbekend"));
            AnalyticsTracker.getInstance().track("Fout: kon huidige item niet laden uit de database.");
            AnalyticsTracker.getInstance().flush();
            throw e;
        }

        List<ListItem> newItems = ListItem.queryChildren(currentItem);

        // With manual sort the stored positions are renumbered first. When that changed anything,
        // both the parent and its children are read again so the positions in memory match the
        // database.
        if(currentItem.sortType == 2) // manual sort
        {
            boolean updated = ItemOrder.renumberPositions(newItems);
            if(updated)
            {
                // Reload list
                currentItem = ListItem.findById(listId);
                newItems = ListItem.queryChildren(currentItem);
            }
        }

        if(items == null)
            items = new ArrayList<ListItem>();

        items.clear();
        items.addAll(newItems);

        // The adapter is created only once and keeps pointing at items; only parentItem needs
        // updating on each reload.
        if(adapter == null)
            adapter = createAdapter();
        adapter.parentItem = currentItem;

        // When the list view has a footer it is removed. Below KitKat the adapter is also detached
        // before the removal and a new one attached after it.
        if(listFragment != null && listFragment.getListView().getFooterViewsCount() > 0)
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                listFragment.setListAdapter(null); //reset
            }
            listFragment.getListView().removeFooterView(footerView);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                adapter = createAdapter();
                listFragment.setListAdapter(adapter);
            }
        }

        // The adapter is refreshed before the header, which reads the newly loaded currentItem.
        refreshList(true);
        updateHeader();
    }

    private ListItemAdapter createAdapter()
    {
        // Sets the field as well as returning it. The adapter gets a link back to this activity
        // and to the parent item.
        adapter = new ListItemAdapter(this, R.layout.list_row, R.id.list_item_text, items);
        adapter.listingActivity = this;
        adapter.activity = this;
        adapter.parentItem = currentItem;
        return adapter;
    }

    private void setupEditorActionListener()
    {
        addItemEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {

                boolean handled = false;

                // Adds on the app's own action id, on the Done action, or on a hardware Enter or
                // numpad Enter key. The keyboard path hides the keyboard after adding.
                if(actionId == getResources().getInteger(R.integer.action_add_item_id) || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)))
                {
                    addNewItem(true, AnalyticsTracker.getInstance().buildProperties("Hoe", "Toetsenbord"));
                    handled = true;
                }
                else
                {
                    // Any other action is tracked and returns false so the text view handles it as
                    // usual. The description reads like "Action id:5 KeyEvent:null" when no key
                    // event came with it.
                    String description = "Action id:" + actionId

                            + " KeyEvent:" + (event == null ? "null" : event.getKeyCode() +"");

                    AnalyticsTracker.getInstance().track("Andere editor actie", "Action id", description);
                }

                return handled;
            }
        });
    }

    private void setupReorderHelper()
    {

        shakeDetector = new ShakeDetector(getApplicationContext());
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {

            @Override
            public void onShake() {

                // An empty list has nothing to reorder, so a shake does nothing and shows no
                // toast.
                if(items.isEmpty())
                    return;

                Toasts.showShortToastById(ListingItActivity.this, R.string.reordering);

                // A reload renumbers positions again when the list is sorted by hand.
                reloadItems();
            }
        });
    }

    private void adjustToolbarForLandscape() {
        // Only landscape changes the layout; portrait keeps the bar where the layout puts it.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Move the add item bar into the bottom toolbar
            View addItemBar = findViewById(R.id.addItemBar);
            LinearLayout mainLayout = findViewById(R.id.main_lineair_layout);
            bottomToolbar = (Toolbar) findViewById(R.id.toolbar);

            // setElevation exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addItemBar.setElevation(0);
            }

            // A view can have only one parent, so it must leave the main layout before the toolbar
            // can take it; addView would throw otherwise.
            mainLayout.removeView(addItemBar);
            bottomToolbar.setContentInsetsAbsolute(0, 0);
            bottomToolbar.addView(addItemBar);

            ViewGroup.LayoutParams params = bottomToolbar.getLayoutParams();
            // The height is given as 44 dp and converted to pixels for the current screen density.
            params.height = DpConverter.dpToPx(44, getResources());
            bottomToolbar.setLayoutParams(params);
        }
    }

    private void updateHeader() {

        // A listId of -1 means the root, which shows the app name instead of an item name.
        String name = listId != -1 ? currentItem.name : getString(R.string.app_name_in_app);
        LinearLayout actionbarLeftLayout = null;

        // Clears the default title so that only the custom title view shows text.
        setTitle(null);
        titleView.setText(name);

        // A stored item without children gets the make-a-list hint, one with children gets the
        // sub-item hint, and the root list (id -1) gets the plain add hint.
        if(currentItem.id != -1 && currentItem.childCount == 0)
            addItemEditText.setHint(getString(R.string.add_item_make_a_list));
        else if(currentItem.id != -1)
            addItemEditText.setHint(getString(R.string.add_subitem));
        else
            addItemEditText.setHint(getString(R.string.add_item));

        // The first level icon comes from the layout; deeper levels get copies of it below.
        if(level >= 1)
            levelIconImageView.setVisibility(View.VISIBLE);
        else
            levelIconImageView.setVisibility(View.GONE);

        // Find the first LinearLayout inside the toolbar
        for(int number = 0; number < toolbar.getChildCount(); number++)
        {
            if(toolbar.getChildAt(number) instanceof LinearLayout)
            {
                actionbarLeftLayout = (LinearLayout) toolbar.getChildAt(number);
                break;
            }
        }

        // Copies are added only while the layout's child count differs from level + 1. For
        // example, if the layout starts with two children at level 3, two copies are added to make
        // four, and later header updates add none.
        if(actionbarLeftLayout != null && actionbarLeftLayout.getChildCount() != level + 1)
        {
            for(int i = 1; i < level; i++)
            {
                ImageView levelIcon = new ImageView(this);
                ViewGroup.MarginLayoutParams imageLp = (ViewGroup.MarginLayoutParams)levelIconImageView.getLayoutParams();
                imageLp.setMargins(0, 0, 0, 0);
                levelIcon.setImageDrawable(levelIconImageView.getDrawable());
                levelIcon.setLayoutParams(imageLp);
                levelIcon.setPadding(levelIconImageView.getPaddingLeft(), levelIconImageView.getPaddingTop(), levelIconImageView.getPaddingRight(), levelIconImageView.getPaddingBottom());
                levelIcon.setScaleType(levelIconImageView.getScaleType());
                // Each copy goes in at index 1, right after the first child, so all the icons sit
                // together.
                actionbarLeftLayout.addView(levelIcon, 1);
            }
        }

    }

    private Fragment createListFragment()
    {
        // Also stored in the field, because reloadItems and the drag code use listFragment.
        listFragment = ListItemFragment.newInstance(listId);
        listFragment.removeMode = 1;
        // Sorting, removing and dragging are enabled only for lists that are sorted by hand.
        listFragment.sortEnabled = currentItem.isManualSort();
        listFragment.dragStartMode = 0;
        listFragment.removeEnabled = currentItem.isManualSort();
        listFragment.dragEnabled = currentItem.isManualSort();
        return listFragment;
    }

    /**
     * Runs when the delete dialog is confirmed; it carries the item and the ids that were
     * collected when the menu entry was chosen.
     */
    public class DeleteItemListener implements DialogInterface.OnClickListener
    {
        ListItem item;
        List<Long> itemIds;

        public DeleteItemListener(ListItem item, List<Long> itemIds) {
            this.item = item;
            this.itemIds = itemIds;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();

            // The parent is loaded so deleteItems can work on the item's own parent, which need
            // not be the list on screen.
            ListItem parentItem = ListItem.findById(item.parentId);
            int deletedItemsCount = ListItem.deleteItems(itemIds, parentItem);

            // Deleting the list on screen (long press on its header) closes this activity;
            // otherwise the remaining children are reloaded.
            if(itemIds.contains(listId))
                finish();
            else
                reloadItems();

            // The returned count includes the item itself: a count of 4 gives the message for the
            // item and 3 sub-items.
            if(deletedItemsCount == 1)
                Toasts.showShortFormatted(ListingItActivity.this, R.string.deleted_item, item);
            else
                Toasts.showLongFormatted(ListingItActivity.this, R.string.deleted_item_and_sub_items, item, deletedItemsCount - 1);
        }
    }

    public void showSortOptions()
    {
        // A sticky post keeps the event for subscribers that register later, so the dialog can
        // read the current item after it is created.
        EventBus.getDefault().postSticky(new SortSettingsEvent(currentItem));
        new SortOptionsDialog().show(getFragmentManager(), "sort_options");
    }

    private void addNewItem(boolean hideKeyboard, JSONObject jsonObject)
    {
        String itemName = addItemEditText.getText().toString();

        // Names that are empty or only whitespace are not added; the keyboard is still hidden.
        if(itemName.trim().equals("")) // Don't allow empty names
        {
            hideKeyboard();
            return; //Don't add item
        }

        ListItem newItem = new ListItem();
        newItem.name = itemName;
        newItem.parentId = listId;
        // The new item takes the stored sort preferences before it is inserted under currentItem.
        newItem.loadSortPreferences(this);
        newItem = newItem.insert(currentItem);

        // This check runs over the children before the reload. An empty list also counts as all
        // checked.
        boolean allChecked = true;
        for(ListItem item : items)
        {
            if(!item.checked)
                allChecked = false;
        }

        // If the parent and all its children were checked, the new unchecked child makes the
        // parent unchecked in the database. The reload below then picks up that change.
        if(currentItem.checked && allChecked) // Uncheck parent list because the new item is not checked.
        {
            ListItem.setCheckedById(listId, false);
            Toasts.showShortFormatted(this, R.string.item_has_been_unchecked, currentItem.toString());
        }

        // Sort type 2 is tracked as manual, 3 as alphabetical, and anything else as newest first.
        AnalyticsTracker.getInstance().addProperty("Sortering", newItem.sortType == 2 ? "Handmatig" : newItem.sortType == 3 ? "Alfabetisch" : "Nieuwste eerst", jsonObject);
        AnalyticsTracker.getInstance().addProperty("Lijsten eerst", newItem.sortListsFirst, jsonObject);
        AnalyticsTracker.getInstance().track("Actie: Toevoegen", jsonObject);
        // In a list sorted by hand the new item must be placed into the parent's order before the
        // reload renumbers positions.
        if(currentItem.sortType == 2)
        {
            List<ListItem> newItems = new ArrayList<ListItem>();
            newItems.add(newItem);
            ItemOrder.moveItemsUnder(newItems, currentItem);
        }

        reloadItems();
        addItemEditText.setText("");

        //Scroll to new item
        scrollToItem(newItem.id, true);

        // The keyboard path hides the keyboard. The button path keeps focus in the text box for
        // the next entry.
        if(hideKeyboard)
            hideKeyboard();
        else
            addItemEditText.requestFocus();
    }

    /**
     * Looks up the item's position in items and scrolls the fragment's list view to it. Only the
     * animated call scrolls; a call without animation only highlights an item that is already
     * visible.
     */
    void scrollToItem(Long itemId, boolean animate) {
        int index = -1;
        for(int i = 0; i < items.size(); i++)
        {
            if(items.get(i).id == itemId)
            {
                index = i;
                break;
            }
        }

        // Sublists have a header row
        if(currentItem.id != -1)
            index++;

        ListItemFragment fragment = (ListItemFragment) getSupportFragmentManager().findFragmentByTag("listfragment");

        if(index >= 0)
        {
            if(!animate)
            {
                // Without a view the list positions cannot be read yet.
                if (listFragment.getView() == null)
                {
                    return;
                }

                int lastVisiblePosition = listFragment.getListView().getLastVisiblePosition();
                int firstVisiblePosition = listFragment.getListView().getFirstVisiblePosition();

                if (index <= lastVisiblePosition && index >= firstVisiblePosition)
                {
                    ItemHighlighter.highlightItem(index, fragment.listView, this);
                    return;
                }
            }

            if(!animate)
                return;

            // Scrolls so the row lands 50 pixels below the top, then starts ScrollRunnable on a
            // new thread.
            fragment.listView.smoothScrollToPositionFromTop(index, 50);
            new Thread(new ScrollRunnable(this, index, fragment)).start();
        }
    }

    @Override
    public void onPause()
    {
        // Pairs with the registrations in onResume, so the sensor and the event handlers are only
        // active while the screen is in front.
        shakeDetector.unregisterSensor();
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A changed theme is handled before registering, ahead of any reload on this resume.
        ThemeUtils.recreateIfThemeChanged(this);

        EventBus.getDefault().register(this);
        shakeDetector.registerSensor();
        if(!resumeInitialized)
            resumeInitialized = true;
        else
            reloadItems();
    }

    /**
     * Creates the Intent that opens the root list.
     */
    protected Intent createHomeIntent()
    {
        // No extras, so the new activity opens the root list at level 0.
        return new Intent(this, ListingItActivity.class);
    }

    /**
     * EventBus calls every public onEvent method whose parameter type matches a posted event while
     * this activity is registered.
     */
    public void onEvent(SortManualEvent e)
    {
        // Sort type 2 means manual order; it is saved first so the reorder and the drag state both
        // read it.
        currentItem.sortType = 2;
        currentItem.save(null);
        adapter.reorderAll();
        updateDragState();
    }

    /**
     * Updates drag mode to match DB data.
     */
    private void updateDragState()
    {
        boolean enabled = currentItem.isManualSort();
        DragSortListView listView = (DragSortListView) listFragment.getListView();
        // Both the fragment's drag controller and the list view are switched, so dragging follows
        // the saved sort type.
        listFragment.getDragController().setDragEnabled(enabled);
        listView.setDragEnabled(enabled);
        adapter.notifyDataSetChanged();
    }

    public void onEvent(SortByEvent e)
    {
        reloadItems();
    }

    public void onEvent(SortAppliedEvent e)
    {
        // Builds a new ListMenuController for each event; it keeps no state between calls here.
        new ListMenuController(this).onSortApplied();
    }

    /**
     * Called by the adapter after a checkbox tap saved the item; the bottom toolbar's check and
     * uncheck entries follow the new states.
     */
    public void onItemChecked()
    {
        supportInvalidateOptionsMenu();
    }

    public void onItemLongPress(DragSortListView listView, int position)
    {
        // Position -1 is the header row, which stands for the list on screen.
        if(position == -1)
        {
            contextItem = currentItem;
        }
        else
        {
            contextItem = adapter.getItem(position);
        }

        openContextMenu(listView);
    }

    public void hideKeyboard()
    {
        // Focus moves away from the text box first, so the soft keyboard is hidden from whichever
        // view then holds focus.
        listContainer.requestFocus(); // move focus away from the text box
        View view = getCurrentFocus();

        if(view != null)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search is offered only when the list has children.
        if(!items.isEmpty())
        {
            getMenuInflater().inflate(R.menu.menu_search, menu);
            setupSearchView(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        return new ListMenuController(this).unhandledMenuItem(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return new ListMenuController(this).buildMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 3: // voice recognition

                if (resultCode == RESULT_OK)
                {
                    // Only the first recognizer result is used.
                    ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    EditText addItem = (EditText)findViewById(R.id.add_item);

                    String newItem = thingsYouSaid.get(0);
                    CharSequence currentItemName = addItem.getText();

                    // A space is inserted when the existing text doesn't already end with one:
                    // "Buy" plus "milk" gives "Buy milk". Into an empty field, "milk" becomes
                    // "Milk".
                    if(currentItemName.length() > 0 && currentItemName.charAt(currentItemName.length() - 1) != ' ')
                        currentItemName = currentItemName + " ";

                    if(currentItemName.length() == 0 && newItem.length() > 0)  // Capitalize first letter if input is empty
                        newItem = newItem.substring(0, 1).toUpperCase() + newItem.substring(1);

                    addItem.setText(currentItemName + newItem);
                    addItem.setSelection(addItem.getText().length());

                    clearButton.setVisibility(View.VISIBLE);
                    speakButton.setVisibility(View.GONE);
                }

                break;

            // If the list is empty after returning, this screen closes as well.
            case 62:

                if(items.isEmpty())
                    finish();
                break;

            case 1: // move a single item
                if(resultCode == RESULT_OK)
                {
                    // The single-item move started from the context menu. onActivityResult runs
                    // before onResume, so the resume that follows reloads the list.
                    long itemIdToMove = data.getExtras().getLong("itemIdToMoveId");
                    long newParentId = data.getExtras().getLong("newParentId");

                    ListItem itemToMove = ListItem.findById(itemIdToMove);
                    ListItem newParent = ListItem.findById(newParentId);

                    itemToMove.parentId = newParentId;
                    // In a list sorted by hand, the moved item gets a place in the new parent's
                    // order before it is saved.
                    if(newParent.sortType == 2)
                    {
                        List<ListItem> itemsToMove = new ArrayList<ListItem>();
                        itemsToMove.add(itemToMove);
                        ItemOrder.moveItemsUnder(itemsToMove, newParent);
                    }

                    // The moved item is removed from the list in memory at once.
                    for(int i = 0; i < items.size(); i++)
                    {
                        if(items.get(i).id == itemIdToMove)
                        {
                            items.remove(i);
                            break;
                        }
                    }

                    itemToMove.save(newParent);
                    currentItem.refreshCounts();

                    Toasts.showLongFormatted(this, R.string.successfully_moved_item, itemToMove, newParent);

                    // A checked parent stops being fully checked once it gets an unchecked child.
                    if(newParent.checked && !itemToMove.checked)
                    {
                        ListItem.setCheckedById(newParent.id, false);
                        Toasts.showShortFormatted(this, R.string.item_has_been_unchecked, newParent.toString());
                    }
                }

                break;

            case 2: // move several items

                if(resultCode == RESULT_OK)
                {
                    long[] itemIdsToMove = data.getExtras().getLongArray("itemIdsToMove");
                    long newParentId = data.getExtras().getLong("newParentId");
                    ListItem newParent = ListItem.findById(newParentId);
                    ListItem itemI = null;
                    List<ListItem> itemsToMove = new ArrayList<ListItem>();
                    // Every moved item is reparented and unchecked, so a checked new parent is
                    // always unchecked below.
                    for(int i = 0; i < itemIdsToMove.length; i++)
                    {
                        itemI = ListItem.findById(itemIdsToMove[i]);
                        itemI.parentId = newParentId;
                        itemI.checked = false;
                        itemsToMove.add(itemI);
                    }

                    if(newParent.sortType == 2)
                        ItemOrder.moveItemsUnder(itemsToMove, newParent);

                    for(ListItem movedItem : itemsToMove)
                    {
                        movedItem.save(null);
                    }

                    currentItem.refreshCounts();
                    newParent.refreshCounts();

                    // Removal walks over a copy, so deleting from items does not shift the indexes
                    // of the loop. The ids are boxed so contains can compare them with the item
                    // ids.
                    List<ListItem> itemsCopy = new ArrayList<ListItem>(items);
                    List<Long> idsToRemove = new ArrayList<Long>(
                            Arrays.asList(PrimitiveArrays.toBoxedLongs(itemIdsToMove)));

                    for(int i = 0; i < itemsCopy.size(); i++)
                    {
                        if(idsToRemove.contains(itemsCopy.get(i).id))
                        {
                            items.remove(itemsCopy.get(i));
                        }
                    }

                    // For one item the toast names it; itemI then holds the only item that was
                    // loaded.
                    if(itemIdsToMove.length == 1)
                        Toasts.showLongFormatted(this, R.string.successfully_moved_item, itemI, newParent);
                    else
                        Toasts.showLongFormatted(this, R.string.successfully_moved_items, itemIdsToMove.length, newParent);

                    if(newParent.checked)
                    {
                        ListItem.setCheckedById(newParent.id, false);
                        Toasts.showShortFormatted(this, R.string.item_has_been_unchecked, newParent.toString());
                    }

                    AnalyticsTracker.getInstance().track("Actie: Items verplaatst", "Aantal", itemIdsToMove.length);
                }

                break;

            case 357: // returned from a sublist
                // The result code from a sublist is its list id (see setResult in onCreate); it is
                // handled on a new thread.
                new Thread(new ChildListResultRunnable(this, resultCode)).start();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        performSearch(query);
        return true;
    }

    public void performSearch(String query) {

        // Empty queries leave the search bar open and start nothing.
        if(StringUtils.isEmpty(query))
        {
            return;
        }
        // The search is limited to the list on screen and its level. Both stored queries are then
        // cleared so that rebuilding the menu won't reopen the search bar.
        SearchActivity.start(this, query, listId, level);
        searchView.setIconified(true);
        searchMenuItem.collapseActionView();
        pendingSearchQuery = null;
        restoredSearchQuery = null;
    }

    /**
     * The clear and speak buttons swap visibility: clear shows while there is text, speak while
     * the box is empty.
     */
    public void clearText(View view)
    {
        addItemEditText.setText("");
        clearButton.setVisibility(View.GONE);
        speakButton.setVisibility(View.VISIBLE);
    }

    public void addItem(View view)
    {
        // The button path keeps the keyboard open (hideKeyboard false).
        addNewItem(false, AnalyticsTracker.getInstance().buildProperties("Hoe", "Knop"));
        clearButton.setVisibility(View.GONE);
        speakButton.setVisibility(View.VISIBLE);
    }

    public void speechToText(View view)
    {
        AnalyticsTracker.getInstance().track("Actie: Spraakherkenning");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        try
        {
            // The result arrives in onActivityResult under request code 3.
            startActivityForResult(intent, 3);
        }
        catch (ActivityNotFoundException e)
        {
            Toasts.showLongToast(this, "No voice recognition app found.");
        }
    }

    public void shareCurrentList()
    {
        shareItem(currentItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1337: {

                // An empty result array, as when the request is cancelled, counts as denied, and
                // nothing is exported.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if(permissionGranted)
                    new ListMenuController(this).exportToTextFile(exportItemId);
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The slide animation is set after finish so it applies to this closing transition.
        finish();

        if(level > 0)
            overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    /**
     * Stays null until the options menu has been built with a non-empty list; onSaveInstanceState
     * checks for that.
     */
    private SearchView searchView = null;
    private MenuItem searchMenuItem;
    private CharSequence pendingSearchQuery = null;
    private CharSequence restoredSearchQuery = null;

    private void setupSearchView(Menu menu)
    {
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(this.getString(R.string.main__search_current_list));

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            // Both handlers return true so the search item may expand and collapse.
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });

        // A saved query takes priority over a pending one. It is cleared after use so a later menu
        // rebuild won't open the bar again.
        if(StringUtils.isNotEmpty(pendingSearchQuery) || StringUtils.isNotEmpty(restoredSearchQuery))
        {
            // Open Search Bar
            searchView.setIconified(false);
            searchMenuItem.expandActionView();
            searchView.setQuery(restoredSearchQuery != null ? restoredSearchQuery : pendingSearchQuery, false);
            restoredSearchQuery = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // An empty query is saved as "", which setupSearchView treats as nothing to restore.
        if(searchView != null)
            savedInstanceState.putString("KEY_SEARCH_QUERY", searchView.getQuery().toString());
        if(exportItemId != null)
            savedInstanceState.putLong("KEY_ITEM_TO_EXPORT_ID", exportItemId);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Analytics are flushed only when the root list closes, not for each sublist.
        if(currentItem != null && currentItem.isRoot())
            AnalyticsTracker.getInstance().flush();


        super.onDestroy();
    }

    /**
     * Opens a sublist with request code 357, so its result reaches the case 357 branch of the
     * caller's onActivityResult.
     */
    public static void start(Activity context, long id, int level)
    {
        Intent starter = new Intent(context, ListingItActivity.class);
        starter.putExtra("level", level);
        starter.putExtra("id", id);
        context.startActivityForResult(starter, 357);
        context.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }
}
