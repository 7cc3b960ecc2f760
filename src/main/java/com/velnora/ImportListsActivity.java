/*
 * Receives text from outside the app, either shared plain text (ACTION_SEND) or the contents of a
 * file at the intent's data URI, shows it in an editable field and saves it into a list the user
 * picks. Both buttons first open SelectListItemActivity for a target; request code 4532 imports
 * the text as many items through an ImportTask on a worker thread, while 3789 stores the whole
 * text as one new item. onActivityResult receives the chosen parent id, disables both buttons and
 * loads parentItem before either path runs. An analytics session spans onCreate to onDestroy, and
 * a running import is retained across configuration changes.
 */
package com.velnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velnora.utils.ThemeUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import app.feedback.ProgressDialogs;
import app.feedback.StringUtils;
import app.feedback.Toasts;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImportListsActivity extends AppCompatActivity{

    EditText textInput;

    Button addListButton;

    Button addItemButton;

    ListItem parentItem;

    ImportTask importTask;

    /**
     * Text captured when a target is requested; both save paths read this copy, not the field's
     * later contents.
     */
    String importText;

    /**
     * saveAsList picks the request code that onActivityResult later uses to choose between
     * importing lines and saving a single item.
     */
    private void startSelection(boolean saveAsList) {
        importText = textInput.getText().toString();
        if (StringUtils.isEmpty(importText)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.import__no_more_text_to_import))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
            return;
        }

        Intent intent = new Intent(ImportListsActivity.this, SelectListItemActivity.class);
        intent.setAction("select_for_import");
        if(saveAsList) {
            startActivityForResult(intent, 4532);
        }
        else {
            startActivityForResult(intent, 3789);
        }
    }

    private void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A share without text leaves nothing to import, so the screen closes after the toast.
        if (sharedText == null) {
            Toasts.showLongToast(this, "No text received.");
            finish();
            return;
        }

        textInput.setText(sharedText);
    }

    /**
     * Reads the whole document behind the data URI into the field; every failure path ends by
     * finishing the screen, either at once or when its alert is dismissed.
     */
    private void loadFromUri() {
        Uri uri = getIntent().getData();
        if (uri == null) {
            showOpenError();
            finish();
            return;
        }

        ContentResolver contentResolver = getContentResolver();
        BufferedReader reader;
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
        } catch (FileNotFoundException e) {
            showOpenError();
            finish();
            return;
        }
        catch (NullPointerException e) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.import__failed_dont_know_why))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    })
                    .show();

            CustomEvent report = new CustomEvent("Error: NPE when openening input stream for import.");
            report.putCustomAttribute("URI path", uri.getPath());
            report.putCustomAttribute("URI scheme", uri.getScheme());
            report.putCustomAttribute("URI authority", uri.getAuthority());
            report.putCustomAttribute("URI query", uri.getQuery());
            report.putCustomAttribute("URI host", uri.getHost());
            report.putCustomAttribute("URI last path segment", uri.getLastPathSegment());

            Answers.getInstance().logCustom(report);
            return;
        }

        String readLine = "";

        StringBuilder text = new StringBuilder();
        try {
            // Example: a file holding "milk" and "eggs" on two lines becomes "milk\neggs\n", with
            // a final newline even when the file had none.
            while ((readLine = reader.readLine()) != null) {
                text.append(readLine).append("\n");
            }
        } catch (IOException e) {
            Toasts.showLongToast(this, getString(R.string.error_while_reading_file));
            finish();
            return;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An empty read closes the screen once the alert is acknowledged.
        if(StringUtils.isEmpty(text.toString())) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.import__file_is_empty_import_will_exit))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    })
                    .show();
            return;
        }

        textInput.setText(text);
    }

    private void showOpenError() {
        Toasts.showLongToast(this, getString(R.string.error_while_opening_file));
    }

    public void addItemAndFinish(View v) {
        startSelection(false);
    }

    public void addListAndFinish(View v) {
        startSelection(true);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return importTask;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes come from startSelection; a cancelled selection leaves the screen and buttons
        // as they were.
        switch(requestCode) {
            case 4532:
            case 3789:
                if(resultCode == RESULT_OK) {
                    // Buttons are disabled first so another tap can't start a second save while
                    // this one runs.
                    addListButton.setEnabled(false);
                    addItemButton.setEnabled(false);

                    // The selection screen returns the chosen list as the "newParentId" extra.
                    long newParentId = data.getExtras().getLong("newParentId");
                    parentItem = ListItem.findById(newParentId);
                    if(requestCode == 4532) {
                        importTask = new ImportTask();
                        importTask.execute((Void)null);
                    }
                    else {
                        // Single-item path: the full captured text, newlines included, becomes one
                        // item's name under the chosen parent.
                        ListItem item = new ListItem();
                        item.parentId = newParentId;
                        item.name = importText;
                        item.loadSortPreferences(this);
                        item.insert(parentItem);

                        // For a parent with sort type 2, the new item is repositioned with
                        // ItemOrder.moveItemsUnder after insertion.
                        if (parentItem.sortType == 2) {
                            List<ListItem> itemList = new ArrayList<>();
                            itemList.add(item);
                            ItemOrder.moveItemsUnder(itemList, parentItem);
                        }

                        Toasts.showLongFormatted(this, R.string.saved_item_to, parentItem);
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_input_form);
        // Starts an analytics session that onDestroy ends.
        AnalyticsTracker.getInstance().startSession();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        textInput = (EditText) findViewById(R.id.paste_list);
        addListButton = (Button) findViewById(R.id.add_list);
        // The add button is relabelled for saving the text as a list.
        addListButton.setText(getString(R.string.import__save_as_list));
        addItemButton = (Button) findViewById(R.id.add_item_button);

        // Only the share path makes the single-item button visible.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            handleSharedText(getIntent());
            addItemButton.setVisibility(View.VISIBLE);
        }
        else {
            // Any other launch is treated as opening a file from the intent's data URI.
            loadFromUri();
        }

        // An import still running when the screen was rebuilt reports to this screen.
        importTask = (ImportTask) getLastCustomNonConfigurationInstance();
        if (importTask != null) importTask.activity = this;

        AnalyticsTracker.getInstance().trackEvent("Scherm: Importeren");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 1:
                // Id 1 is the dialog that ImportTask shows before and removes after the import.
                dialog = ProgressDialogs.newProgressDialog(this, R.string.import__importing);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        AnalyticsTracker.getInstance().endSession();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ThemeUtils.recreateIfThemeChanged(this);
    }

    private class ImportTask extends AsyncTask<Void, Void, Integer> {

        ImportListsActivity activity = ImportListsActivity.this;

        @Override
        protected Integer doInBackground(Void... params) {
            // Reads importText and parentItem from the outer activity; onActivityResult sets both
            // before execute is called.
            return ListImporter.importList(importText, parentItem);
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            showDialog(1);
        }

        @SuppressWarnings("deprecation")
        protected void onPostExecute(Integer result) {
            // Uses the activity field so the dialog is removed from the current screen after a
            // rebuild.
            activity.removeDialog(1);
            Toasts.showLongFormatted(activity, R.string.imported_list, result, parentItem);
            activity.finish();
        }
    }
}
