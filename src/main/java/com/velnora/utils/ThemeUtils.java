/*
 * Maps the stored theme choice to an AppCompat night mode, and recreates an activity when its
 * resolved theme no longer matches the current one.
 */
package com.velnora.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.velnora.R;

public class ThemeUtils {

	public static void applyThemeFromPreferences(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = sharedPreferences.getString(context.getString(R.string.theme_preference__key), "");
		// Only light, dark and automatic change the mode. A missing key reads as empty, and that
		// or any other value keeps the current mode.
		if (theme.equals("light"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else if (theme.equals("dark"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		else if (theme.equals("automatic"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
	}

	public static void recreateIfThemeChanged(AppCompatActivity activity) {
		// Applies the night mode first so that the theme attribute resolved below reflects it.
		activity.getDelegate().applyDayNight();
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = activity.getTheme();
		theme.resolveAttribute(R.attr.themeName, typedValue, true);
		// Recreates only when the theme defines themeName and it differs from current_theme, so a
		// theme without that attribute never causes a restart.
		boolean recreate = typedValue.string != null && !activity.getString(R.string.current_theme).equals(typedValue.string);
		if (recreate) {
			Log.d(ThemeUtils.class.getSimpleName(), "Recreating activity.");
			activity.recreate();
		}
	}
}
