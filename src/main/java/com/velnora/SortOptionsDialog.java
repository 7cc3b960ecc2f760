/*
 * Shows a dialog that edits the sort settings of a ListItem taken from the sticky
 * SortSettingsEvent on the default EventBus. The radio group is preset from the item's sortType,
 * and the lists-first checkbox is hidden whenever manual sorting is selected. On OK, a time or
 * alphabetical choice is saved on the item and announced with SortByEvent, while a manual choice
 * only posts SortManualEvent. In every case the item's type and lists-first flag are then written
 * to the default shared preferences.
 */
package com.velnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velnora.events.SortByEvent;
import com.velnora.events.SortManualEvent;
import com.velnora.events.SortSettingsEvent;
import de.greenrobot.event.EventBus;

public class SortOptionsDialog extends DialogFragment {

	/**
	 * Item from the sticky event, set in onCreateDialog and changed in place by the OK handler and
	 * by sortByTime.
	 */
	ListItem settings;

	private CheckBox listFirstCheckBox;

	public SortOptionsDialog() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The settings come from the sticky event on the EventBus; with no such event there is
		// nothing to edit, so the dialog is dismissed and no dialog is built.
		SortSettingsEvent event = EventBus.getDefault().getStickyEvent(SortSettingsEvent.class);
		if (event == null) {
			dismiss();
			return null;
		}

		settings = event.settings;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.sort_options_dialog, null);

		// Maps stored codes to buttons: 2 manual, 3 alphabetical, 0 or 1 newest first, 4 newest
		// last. Any other code checks no button here.
		switch (settings.sortType) {
			case 2:
				((RadioButton) view.findViewById(R.id.sortTypeManual)).setChecked(true);
				break;
			case 3:
				((RadioButton) view.findViewById(R.id.sortTypeAlphabetical)).setChecked(true);
				break;
			case 0:
			case 1:
				((RadioButton) view.findViewById(R.id.sortTypeNewestFirst)).setChecked(true);
				break;
			case 4:
				((RadioButton) view.findViewById(R.id.sortTypeNewestLast)).setChecked(true);
				break;
		}
		listFirstCheckBox = (CheckBox) view.findViewById(R.id.sort_option__lists_first);
		listFirstCheckBox.setChecked(settings.sortListsFirst);

		// Lists-first only matters for the non-manual sorts, so the box is hidden for type 2 now
		// and again on each later change in the group.
		if (settings.sortType == 2)
			listFirstCheckBox.setVisibility(View.GONE);

		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.sortType);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				listFirstCheckBox.setVisibility(checkedId == R.id.sortTypeManual ? View.GONE : View.VISIBLE);
			}
		});


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				int checkedId = radioGroup.getCheckedRadioButtonId();
				// The manual choice leaves settings untouched, so the preferences below get the
				// type held before, e.g. a stored 3 stays 3.
				if (checkedId == R.id.sortTypeManual) {
					EventBus.getDefault().post(new SortManualEvent());
					AnalyticsTracker.getInstance().trackEvent("Actie: Handmatig sorteren");
				} else if (checkedId == R.id.sortTypeAlphabetical) {
					settings.sortType = 3;
					settings.sortListsFirst = listFirstCheckBox.isChecked();
					settings.save(null);
					EventBus.getDefault().post(new SortByEvent());
					AnalyticsTracker.getInstance().trackEvent("Actie: Sorteren op alphabet");
				} else if (checkedId == R.id.sortTypeNewestFirst) {
					// Newest-first always saves code 1, so an item that came in with 0 holds 1
					// after OK.
					sortByTime(1);
				} else if (checkedId == R.id.sortTypeNewestLast) {
					sortByTime(4);
				}

				// Runs after every branch, so the item's current type and flag are stored under
				// these keys even when manual sorting was chosen.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				preferences.edit()
						.putInt("default_sort_type", settings.sortType)
						.putBoolean("sort_lists_first", settings.sortListsFirst)
						.apply();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.setView(view);
		return builder.create();
	}

	/**
	 * Shared by both time sorts, with type 1 or 4. It reads the checkbox, so onCreateDialog must
	 * have built the view first.
	 */
	public void sortByTime(int type) {
		settings.sortType = type;
		settings.sortListsFirst = listFirstCheckBox.isChecked();
		settings.save(null);
		EventBus.getDefault().post(new SortByEvent());
		AnalyticsTracker.getInstance().trackEvent("Actie: Sorteren op tijd");
	}
}
