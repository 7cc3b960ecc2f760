/*
 * Shows every item below one list whose name contains a query, ignoring case, as a tree that also
 * includes the ancestors of each match. applyIntent reads the list id, query and level from the
 * intent and rebuilds the adapter. onResume then runs searchTree on a background AsyncTask,
 * filling a fresh results list that showResults copies into the adapter's list on the main thread.
 * Tapping a result opens that item with a level offset by its depth, and a result code returned
 * under request 357 is taken as an item id to highlight once results are shown.
 */
package com.velnora;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velnora.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {

    ListItem list;
    ListItemAdapter adapter;
    List<ListItem> parents;
    ListView resultsList;
    private String query;
    private int level;
    private List<ListItem> results;
    /**
     * The adapter's backing list; it is cleared and refilled rather than replaced, so the adapter
     * keeps the same instance.
     */
    private List<ListItem> visibleResults;
    private AsyncTask searchTask;
    /**
     * Set when a returned id should be highlighted after the next showResults.
     */
    private boolean pendingScroll;
    private long scrollToId;

    private void setupItemClick() {
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View container, int position, long id) {
                ListItem item = (ListItem) listView.getItemAtPosition(position);

                // Depth starts at 0 for direct children of the searched list, so an item found at
                // depth 1 opens with level + 2.
                ListingItActivity.start(SearchActivity.this, item.id, level + item.depth + 1);
            }
        });
    }

    private void showResults() {
        // With no matches the loading view is hidden, the no-results view is shown, and the empty
        // view is dropped so the loading view does not come back.
        if(results.isEmpty()) {
            findViewById(R.id.loading_view).setVisibility(View.GONE);
            findViewById(R.id.no_search_results).setVisibility(View.VISIBLE);

            resultsList.setEmptyView(null);
        }

        visibleResults.clear();
        visibleResults.addAll(results);
        adapter.notifyDataSetChanged();
        if (pendingScroll) {
            pendingScroll = false;
            // Posted so the highlight runs after the list has laid out the new rows, when its
            // visible positions are current.
            resultsList.post(new Runnable() {
                @Override
                public void run() {
                    scrollToItem(scrollToId);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 357) {
            // The result code itself is taken as the id of the item to highlight.
            scrollToId = resultCode;
            pendingScroll = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main);

        findViewById(android.R.id.content).setTag(getString(R.string.current_theme));

        AnalyticsTracker.getInstance().trackEvent("Actie: Zoeken");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resultsList = (ListView)findViewById(R.id.search_list);

        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        applyIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ThemeUtils.recreateIfThemeChanged(this);

        // don't start an extra search if the task is still running
        if(searchTask != null && (searchTask.getStatus() == AsyncTask.Status.PENDING || searchTask.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }

        // Otherwise each resume reruns the search against freshly queried children, so returning
        // to the screen shows current names.
        visibleResults.clear();
        adapter.notifyDataSetChanged();
        // Each search gets its own results list; SearchTask fills it, and showResults reads it
        // through this field.
        results = new ArrayList<>();

        parents = ListItem.queryChildren(list);

        searchTask = new AsyncTask<SearchTask, Void, Void>() {
            @Override
            protected Void doInBackground(SearchTask... tasks) {
                // The tree walk and its child queries run off the main thread.
                tasks[0].runSearch();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                showResults();
            }
        }.execute(new SearchTask(parents, query, results));
    }

    public void applyIntent(Intent intent) {
        long listId = intent.getLongExtra("list_id", -1);
        list = ListItem.findById(listId);
        parents = ListItem.queryChildren(list);
        // The query is lowercased once here; searchTree lowercases each name before comparing.
        query = intent.getStringExtra("query").toLowerCase();
        level = intent.getIntExtra("level", 0);
        // A search still running for an earlier query is dropped, so onResume starts this one.
        if (searchTask != null) searchTask.cancel(false);
        searchTask = null;
        findViewById(R.id.no_search_results).setVisibility(View.GONE);

        visibleResults = new ArrayList<>();
        adapter = new ListItemAdapter(this, R.layout.list_row, R.id.list_item_text, visibleResults);
        adapter.activity = this;
        resultsList.setAdapter(adapter);
        resultsList.setEmptyView(findViewById(R.id.loading_view));

        adapter.treeMode = true;
        adapter.searchText = query;

        setupItemClick();

        getSupportActionBar().setTitle(query);
    }

    public static void start(Activity activity, String query, long listId, int level) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("list_id", listId);
        intent.putExtra("query", query);
        intent.putExtra("level", level);
        activity.startActivity(intent);
    }
    
    // Recursively collects matching items and their ancestors; returns whether anything in the list matched
    private boolean searchTree(List<ListItem> list, List<ListItem> results, String query, int level) {
        // Depth of this call's items: the top call passes -1, so direct children of the searched
        // list get depth 0.
        level++;
        boolean parentHasMatchingChild = false;
        
        for (ListItem item : list) {
            item.depth = level;
            
            // Example: the query "ap" matches "Apples" because both sides are lowercased.
            if (item.name.toLowerCase().contains(query))
            {
                parentHasMatchingChild = true;
                item.treeVisible = true;
                results.add(item);
            }

            // if childCount is zero then skip
            if(item.childCount > 0) {
                // the item itself did not match
                if (!item.treeVisible) {
                    // inserting it in expectation that it might have matching children
                    // if there are no matching children and the item didn't match the search query,
                    // the item will be removed later
                    results.add(item);
                }

                // The ancestor is added before the recursive call, so in results it precedes the
                // matches found under it.
                item.treeParent = searchTree(ListItem.queryChildren(item), results, query, level);

                // Example: for query "ap", a non-matching "Fruit" holding "Apples" stays; a
                // non-matching "Tools" whose descendants all fail is taken back out.
                if (!item.treeParent && !item.treeVisible) {
                    results.remove(item);
                }
            }

            // A match anywhere below also counts for the caller, so every ancestor up to the top
            // level is kept.
            if (item.treeParent) {
                parentHasMatchingChild = true;
            }
        }
        return parentHasMatchingChild;
    }
    
    /**
     * Bundles the inputs for one background search; through the outer searchTree it writes item
     * fields and the given results list.
     */
    private class SearchTask {

        private List<ListItem> parents;
        private String query;
        private List<ListItem> results;

        public SearchTask(List<ListItem> parents, String query, List<ListItem> results) {
            this.parents = parents;
            this.query = query;
            this.results = results;
        }

        public void runSearch() {
            // Starting at -1 gives the top-level items depth 0.
            searchTree(parents, results, query, -1);
        }
    }

    /**
     * Highlights the row holding the item with this id only when that row is on screen; an id not
     * in the results, or a row out of view, leaves the list unchanged, and no scrolling happens.
     */
    private void scrollToItem(Long id) {
        int index = -1;
        for (int i = 0; i < visibleResults.size(); i++) {
            if (visibleResults.get(i).id == id) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            int lastVisibleItem = resultsList.getLastVisiblePosition();
            int firstVisibleItem = resultsList.getFirstVisiblePosition();
            if (index <= lastVisibleItem && index >= firstVisibleItem) {
                ItemHighlighter.highlightItem(index, resultsList, this);
            }
        }
    }
}
