/*
 * Shows the preferences from R.xml.preferences and keeps each summary in step with its stored
 * value. A listener registered in onCreate updates the summary of any changed key. For the theme
 * key it also applies the new night mode and recreates the activity. onResume refreshes the
 * summaries by walking the screen and one level of groups.
 */
package com.velnora.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.velnora.R;
import com.velnora.utils.ThemeUtils;

public class SettingsFragment extends PreferenceFragment {

	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	public SettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Changes can arrive while the fragment is detached, and getActivity and getString
				// need it to be added.
				if (!isAdded()) {
					return;
				}
				updateSummary(findPreference(key), key);
				if (key.equals(getString(R.string.theme_preference__key))) {
					ThemeUtils.applyThemeFromPreferences(getActivity());
					getActivity().recreate();
				}
			}
		};

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.registerOnSharedPreferenceChangeListener(preferenceListener);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Only direct children and the children of groups are visited, so deeper nested groups get
		// no summary update here.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			Preference preference = getPreferenceScreen().getPreference(i);
			if (preference instanceof PreferenceGroup) {
				PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
				for (int j = 0; j < preferenceGroup.getPreferenceCount(); ++j) {
					Preference singlePref = preferenceGroup.getPreference(j);
					updateSummary(singlePref, singlePref.getKey());
				}
			} else {
				updateSummary(preference, preference.getKey());
			}
		}
	}

	/**
	 * Update the summary of the preferences that use user input.
	 */
	private void updateSummary(Preference preferences, String key) {
		// findPreference gives null for keys that have no preference on this screen, and those are
		// skipped.
		if (preferences == null) {
			return;
		}

		// A list shows the label of its chosen entry. With no entry it falls through to the raw
		// string value.
		if (preferences instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preferences;
			if (listPref.getEntry() != null) {
				listPref.setSummary(listPref.getEntry());
				return;
			}
		}
		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
		// A key with no stored value shows the settings__value_default string instead.
		String value = sharedPreferences.getString(key, getActivity().getString(R.string.settings__value_default));
		preferences.setSummary(value);
	}

}
