/*
 * Settings screen that hosts the preference hierarchy in a fragment placed over the content view.
 * Its one extra behaviour is the connection-test entry, which opens a TestConnectionDialog.
 */
package com.eltato.pacecontrol;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * The settings screen, opened from the menus of MainActivity and ShareDialog. It shows
 * R.xml.preferences, whose keys the service and the screens read.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager restores the fragment itself. Adding it again
		// here would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// The connection test logs in with the stored Endomondo account.
			findPreference("pref_key_export_endomondo_test").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The dialog is shown through the fragment manager under a fixed tag, so its
					// lifecycle is tied to the hosting activity rather than to this click.
					new TestConnectionDialog().show(getFragmentManager(), "TestConnectionDialog");
					return true;
				}
			});
		}
	}
}
