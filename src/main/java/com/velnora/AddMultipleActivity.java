/*
 * Lets the user paste or type several lines and imports them into one existing list, chosen by the
 * "id" long extra of the starting intent. addListAndFinish rejects empty text with an alert;
 * otherwise it starts an AddListTask that runs ListImporter.importList on a worker thread and
 * shows progress dialog 1 while it runs. When the task finishes it toasts the returned number and
 * closes the screen. The running task is handed across configuration changes through
 * onRetainCustomNonConfigurationInstance and reattached in onCreate, so its activity field points
 * at the live screen when it finishes.
 */
package com.velnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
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

public class AddMultipleActivity extends AppCompatActivity {

    /**
     * Running import, if any, retained across configuration changes so the rebuilt screen can take
     * it over.
     */
    AddListTask addTask;

    /**
     * Target list loaded in onCreate from the id extra; both the button label and the import use
     * it.
     */
    ListItem list;

    EditText pasteInput;

    Button addButton;

    public void addItemAndFinish(View v) {
        // Not meant to be used on this screen; report the unexpected call
        Answers.getInstance().logCustom(new CustomEvent("Error: addItemAndFinish method called in AddMultipleActivity."));
    }

    public void addListAndFinish(View v) {

        String listText = pasteInput.getText().toString();
        // Empty input never starts a task, and the non-cancelable alert only dismisses itself, so
        // the screen stays open for more text.
        if (StringUtils.isEmpty(listText)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.please_paste_or_type))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
            return;
        }
        // A new task replaces the field on each tap, and the field is what gets retained on
        // rotation.
        addTask = new AddListTask();
        addTask.execute(listText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned object comes back from getLastCustomNonConfigurationInstance in the
        // recreated activity; it is null when no import was started.
        return addTask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_input_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras there is no list id, so the screen closes at once rather than load a
        // list.
        if (getIntent().getExtras() == null) {
            Toasts.showLongToast(this, "Something went wrong while trying to start paste list mode...");
            finish();
            return;
        }

        long id = getIntent().getExtras().getLong("id");
        list = ListItem.findById(id);

        pasteInput = (EditText)findViewById(R.id.paste_list);
        addButton = (Button)findViewById(R.id.add_list);

        // The list object is formatted into the label through its string form.
        addButton.setText(String.format(getString(R.string.add_list_to_list), list));

        // An import still running when the screen was rebuilt reports to this screen.
        addTask = (AddListTask) getLastCustomNonConfigurationInstance();
        if (addTask != null) addTask.activity = this;

        AnalyticsTracker.getInstance().trackEvent("Scherm: Add multiple");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 1:
                // Id 1 is the dialog that AddListTask shows before and removes after the import.
                dialog = ProgressDialogs.newProgressDialog(this, R.string.adding_multiple);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ThemeUtils.recreateIfThemeChanged(this);
    }

    private class AddListTask extends AsyncTask<String, Void, Integer> {

        /**
         * Starts as the creating activity and is replaced in onCreate after a rebuild, so the
         * post-execute work targets whichever screen is current.
         */
        AddMultipleActivity activity = AddMultipleActivity.this;

        @Override
        protected Integer doInBackground(String... params) {
            // Runs on a worker thread; the returned number is formatted into the closing toast.
            return ListImporter.importList(params[0], list);
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            // Runs on the main thread before the background work starts.
            showDialog(1);
        }

        @SuppressWarnings("deprecation")
        protected void onPostExecute(Integer result) {
            // removeDialog discards the dialog, so a later showDialog(1) builds a fresh one.
            activity.removeDialog(1);
            Toasts.showLongFormatted(activity, R.string.added_list, result, list);
            AnalyticsTracker.getInstance().trackEvent("Actie: Meerdere toegevoegd");
            activity.finish();
        }
    }
}
