/*
 * Checks the main menu, the about screen and the settings screen in Robolectric, using helpers
 * shared from MainActivityTest for launching, idling and reading preferences. The settings test
 * builds SettingsActivity, keeps its preference fragment in a static field, then taps rows and
 * drives the dialogs they open, checking both what the dialogs show and the value and type each
 * one stores. The values are read back with typed getters, so a preference stored with the wrong
 * type fails the test. Defaults must already be written when the activity is set up, before any
 * row is tapped.
 */
package com.eltato.pacecontrol;

import static com.eltato.pacecontrol.MainActivityTest.idle;
import static com.eltato.pacecontrol.MainActivityTest.launch;
import static com.eltato.pacecontrol.MainActivityTest.prefs;
import static com.eltato.pacecontrol.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Test
    public void menuOpensSettingsAboutAndWorkoutListAndAboutShowsVersionLinksAndToggle() throws Exception {
        MainActivity main = launch();
        int[] items = {R.id.action_settings, R.id.action_about, R.id.action_workout_list};
        Class<?>[] screens = {SettingsActivity.class, AboutActivity.class, WorkoutListActivity.class};
        // Each menu item must start its own screen, in the same order as the two arrays.
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(text(about, R.id.appVersionLabelView).contains("1.9.7"));
        about.findViewById(R.id.twitterButton).performClick();
        assertEquals(about.getString(R.string.twitterUrl), shadowOf(about).getNextStartedActivity().getDataString());
        // A long click on the title flips the experimental features flag; the second long click
        // below turns it off again.
        about.findViewById(R.id.appTitleLabelView).performLongClick();
        assertTrue(prefs().getBoolean("pref_key_experimental_features", false));
        assertEquals(about.getString(R.string.experimental_features_on), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.appTitleLabelView).performLongClick();
        assertEquals(false, prefs().getBoolean("pref_key_experimental_features", true));
    }

    /**
     * Set by the settings test before tap is first called; tap fails with a NullPointerException
     * if it is still null.
     */
    private static PreferenceFragment settings;

    /** Taps the preference's row in the settings list and returns the dialog it opens, if any. */
    private static AlertDialog tap(String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                idle();
                // Returns whichever dialog opened last, which can be an older one if this row
                // opens none, as with the checkbox tap below.
                return (AlertDialog) ShadowAlertDialog.getLatestDialog();
            }
        }
        throw new AssertionError("not shown: " + key);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the dialog's close and the preference write finish before the caller reads
        // preferences.
        idle();
    }

    @Test
    public void settingsShowAndStoreEachPreferenceWithTheTypeTheCodeReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        String[] keys = {"pref_key_units", "pref_key_auto_pause", "pref_key_detect_pace_change",
            "pref_key_use_headset_buttons", "pref_key_keep_screen_on", "pref_key_prevent_accidental_clicks",
            "pref_key_save_log", "pref_key_assistant_mode", "pref_key_race_distance", "pref_key_planned_time",
            "pref_key_negative_split", "pref_key_voice_language", "pref_key_voice_frequency",
            "pref_key_voice_extended_lap", "pref_key_voice_short_forms", "pref_key_audio_focus_mode",
            "pref_key_export_endomondo_login", "pref_key_export_endomondo_password",
            "pref_key_export_endomondo_automatic"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Defaults are stored with the types the service reads.
        assertEquals(3600000L, prefs().getLong("pref_key_planned_time", 0L));
        assertEquals(10000f, prefs().getFloat("pref_key_race_distance", 0f), 0f);
        assertEquals(0, prefs().getInt("pref_key_race_distance_units", -1));
        assertEquals("en_US", prefs().getString("pref_key_voice_language", null));
        assertTrue(prefs().getBoolean("pref_key_voice_extended_lap", false));

        tap("pref_key_auto_pause");
        assertTrue(prefs().getBoolean("pref_key_auto_pause", false));
        // Item index 3 of the list is stored as the string "4".
        shadowOf(tap("pref_key_voice_frequency")).clickOnItem(3);
        idle();
        assertEquals("4", prefs().getString("pref_key_voice_frequency", null));

        AlertDialog distance = tap("pref_key_race_distance");
        ((NumberPicker) distance.findViewById(R.id.predefinedDistancePicker)).setValue(7);
        ok(distance);
        assertEquals(42195f, prefs().getFloat("pref_key_race_distance", 0f), 0f);
        assertEquals(4, prefs().getInt("pref_key_race_distance_units", -1));

        // A custom distance in miles: the wheels switch to miles as soon as "mi" is tapped.
        distance = tap("pref_key_race_distance");
        ((NumberPicker) distance.findViewById(R.id.predefinedDistancePicker)).setValue(8);
        // Switching to miles must relabel the unit and the minor wheel before any value is set.
        distance.findViewById(R.id.miRadioButton).performClick();
        ((NumberPicker) distance.findViewById(R.id.majorDistancePicker)).setValue(7);
        ((NumberPicker) distance.findViewById(R.id.minorDistancePicker)).setValue(10);
        assertEquals(activity.getString(R.string.pref_distance_mi), text(distance.findViewById(android.R.id.content), R.id.minorUnitView));
        // The minor wheel steps by hundredths of a mile, so index 10 reads "50"; with major 7 that
        // is 7.50 mi, stored as 7500 with units 1.
        assertEquals("50", ((NumberPicker) distance.findViewById(R.id.minorDistancePicker)).getDisplayedValues()[10]);
        ok(distance);
        assertEquals(7500f, prefs().getFloat("pref_key_race_distance", 0f), 0f);
        assertEquals(1, prefs().getInt("pref_key_race_distance_units", -1));

        AlertDialog split = tap("pref_key_negative_split");
        ((SeekBar) split.findViewById(R.id.negativeSplitSeekBar)).setProgress(20);
        assertEquals(activity.getString(R.string.pref_negative_split_percent, "10"),
            text(split.findViewById(android.R.id.content), R.id.negativeSplitDescriptionTextView));
        ok(split);
        assertEquals(0.1f, prefs().getFloat("pref_key_negative_split", 0f), 1e-6f);

        tap("pref_key_planned_time");
        ((android.preference.EditTextPreference) settings.findPreference("pref_key_planned_time")).getEditText().setText("105:30");
        ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(6330000L, prefs().getLong("pref_key_planned_time", 0L));
        assertEquals("1:45:30", settings.findPreference("pref_key_planned_time").getSummary().toString());
    }
}
