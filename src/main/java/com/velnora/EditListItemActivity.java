/*
 * Edits one list item, named by the "id" long extra: its name in a text field and its priority
 * through a three-entry position spinner. For display, priority 50 maps to Top, 100 to Middle and
 * any other value to Bottom; a spinner choice writes 50, 100 or 150 straight onto the in-memory
 * item. Nothing is stored until onPause, which trims the typed name and saves the item, so leaving
 * the screen by any route keeps the edits. Start and finish both play a fade pair, and the item id
 * is returned to the caller as the result code.
 */
package com.velnora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velnora.utils.ThemeUtils;

import app.feedback.Toasts;

import java.util.ArrayList;
import java.util.Arrays;

public class EditListItemActivity extends AppCompatActivity {

    /**
     * Spinner entries; their indexes, looked up by label, link spinner positions to priority
     * values.
     */
    public static final ArrayList<CharSequence> positions = new ArrayList<CharSequence>(
            Arrays.asList("Top", "Middle", "Bottom"));
    
    EditText textField;
    Spinner positionSpinner;
    ListItem item;

    long itemId;

    /**
     * Opens the editor with request code 62; the edited item's id comes back as the result code.
     */
    public static void start(Activity activity, long itemId) {
        Intent intent = new Intent(activity, EditListItemActivity.class);
        intent.putExtra("id", itemId);
        activity.startActivityForResult(intent, 62);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    
    public void populatePositionSpinner() {
        ArrayAdapter<CharSequence> adapter = new PriorityListAdapter(this, R.layout.position_color_spinner_item, positions);
        adapter.notifyDataSetChanged();
        adapter.setDropDownViewResource(R.layout.position_color_spinner_dropdown_item);
        positionSpinner.setAdapter(adapter);
        // Example: priority 100 selects index 1 (Middle); a priority of 120 matches neither test
        // and selects Bottom.
        positionSpinner.setSelection(item.priority == 50 ? positions.indexOf("Top") : (item.priority == 100 ? positions.indexOf("Middle") : positions.indexOf("Bottom")));
        // Each selection changes only the in-memory item; onPause persists it.
        positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == positions.indexOf("Top")) {
                    item.priority = 50;
                } else if (position == positions.indexOf("Middle")) {
                    item.priority = 100;
                } else {
                    item.priority = 150;
                }
                AnalyticsTracker.getInstance().trackEventWithAttribute("Actie: Kleur wijzigen", "Hoe", "Bewerken-scherm");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.edit);

        if (getIntent().getExtras() == null) {
            Toasts.showLongToast(this, "Something went wrong while trying to start edit mode...");
            finish();
            return;
        }

        itemId = getIntent().getExtras().getLong("id");
        // The result is set before any editing, so every way of leaving returns the id, narrowed
        // from long to int for the result code.
        setResult((int) itemId);

        item = ListItem.findById(itemId);

        textField = (EditText) findViewById(R.id.edit_item);
        textField.setText(item.name);
        // Puts the cursor after the existing text.
        textField.setSelection(textField.getText().length());

        positionSpinner = (Spinner) findViewById(R.id.positionColorSpinner);
        populatePositionSpinner();

        AnalyticsTracker.getInstance().trackEvent("Scherm: Bewerken");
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
    protected void onPause() {
        // Runs on every pause, so the trimmed name is saved even when the user only switches apps.
        item.name = textField.getText().toString().trim();
        item.save(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ThemeUtils.recreateIfThemeChanged(this);
    }
}
