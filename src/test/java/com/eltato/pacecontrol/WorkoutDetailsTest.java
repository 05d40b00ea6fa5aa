/*
 * Checks the workout details screen against workouts written straight into the database with
 * WorkoutListTest's fixtures: which tabs appear, what the summary, lap, distance and remote-race
 * pages show, where pause lines fall on the charts, and how sharing produces plain text or a GPX
 * file served through the content provider. Each test saves first, then opens the activity by id,
 * then drains the main looper before reading any view.
 */
package com.eltato.pacecontrol;

import static com.eltato.pacecontrol.WorkoutListTest.app;
import static com.eltato.pacecontrol.WorkoutListTest.idle;
import static com.eltato.pacecontrol.WorkoutListTest.menu;
import static com.eltato.pacecontrol.WorkoutListTest.race;
import static com.eltato.pacecontrol.WorkoutListTest.save;
import static com.eltato.pacecontrol.WorkoutListTest.text;
import static com.eltato.pacecontrol.WorkoutListTest.workout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WorkoutDetailsTest {
    @Before
    public void runTasksInline() {
        // Background tasks run on the calling thread, so loading is finished by the time setup and
        // idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * setup carries the activity through resume; idle then runs the work posted to the main
     * looper, so the pages are filled before any check.
     */
    private static WorkoutDetailsActivity open(long id) {
        WorkoutDetailsActivity a = Robolectric.buildActivity(WorkoutDetailsActivity.class,
            new Intent(app(), WorkoutDetailsActivity.class).putExtra("workoutId", id)).setup().get();
        idle();
        return a;
    }

    /**
     * Searches the platform fragment manager for the first fragment of the given class; a tab page
     * that was never created fails with its class name.
     */
    private static View page(WorkoutDetailsActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static int rows(View page) {
        return ((ViewGroup) page.findViewById(R.id.lapListView)).getChildCount();
    }

    /**
     * Pops the next started activity, which is a chooser holding the real share intent in
     * EXTRA_INTENT; each call consumes one started activity.
     */
    private static Intent shared(WorkoutDetailsActivity a) {
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tabsOfRaceWorkoutInMilesWithPauseLinesAtTheirDistance() {
        // The unit preference "1" selects miles, as the distance unit check below confirms.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
            .putString("pref_key_units", "1").commit();
        save(race(1000000L, 3300));
        WorkoutDetailsActivity a = open(1000000L);

        ViewPager pager = a.findViewById(R.id.tabViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(app().getString(R.string.workout_remote_race_tab_title),
            pager.getAdapter().getPageTitle(3).toString());
        View summary = page(a, WorkoutSummaryFragment.class);
        // 3300 m / 1609.344 = 2.0505 mi, shown as "2.05".
        assertEquals("2.05", text(summary, R.id.distanceView));
        assertEquals(app().getString(R.string.unit_mi), text(summary, R.id.distanceUnitView));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.map).getVisibility());
        // Miles: 2 whole laps and 81 m; the pause is at 1650 m = 1.025 mi (axes in 1/1000 unit).
        View laps = page(a, WorkoutLapsFragment.class);
        assertEquals(3, rows(laps));
        CombinedChart lapsChart = laps.findViewById(R.id.lapsPaceChart);
        // The pause is where the second segment starts: point 40 lies at 40 × 3300 / 80 = 1650 m,
        // and 1650 / 1.609344 ≈ 1025.3 thousandths of a mile.
        assertEquals(1650 / 1.609344, lapsChart.getXAxis().getLimitLines().get(0).getLimit(), 0.01);
        View distances = page(a, WorkoutDistancesFragment.class);
        assertTrue(rows(distances) >= 3);
        assertEquals(View.VISIBLE, distances.findViewById(R.id.pauseNoteTextView).getVisibility());
        HorizontalBarChart bestChart = distances.findViewById(R.id.bestDistancesChart);
        assertEquals(1650 / 1.609344, bestChart.getAxisRight().getLimitLines().get(0).getLimit(), 0.01);
        View remote = page(a, RemoteRaceFragment.class);
        // Two rows: the contestant and the one opponent.
        assertEquals(2, rows(remote));
        assertEquals("Rival", text(remote, R.id.pos2NameTextView));

        a.findViewById(R.id.internalAdView).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app().getString(R.string.remoteRaceUrl), web.getDataString());
    }

    @Test
    public void shareAsTextAndAsGpxThroughContentProvider() throws Exception {
        Workout twoMiles = workout(1000000L, 3300, 1);
        twoMiles.setRace(1, 2000f, 1, 1);
        save(twoMiles, workout(2000000L, 99, 0));
        assertFalse(menu(open(2000000L)).findItem(R.id.action_share).isVisible());
        WorkoutDetailsActivity a = open(1000000L);
        // Three tabs, not four: this workout is mode 1, and no remote-race tab appears.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.tabViewPager)).getAdapter().getCount());
        assertEquals("3.30", text(page(a, WorkoutSummaryFragment.class), R.id.distanceView));
        assertTrue(menu(a).findItem(R.id.action_share).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_share);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.textListItem).performClick();
        Intent text = shared(a);
        assertEquals("text/plain", text.getType());
        // The shared text is in miles although the summary showed 3.30, and 13:20 is the 800000 ms
        // elapsed time: 800 s = 13 min 20 s.
        assertEquals(app().getString(R.string.share_gpx_text, "2.05", app().getString(R.string.unit_mi),
            "13:20"), text.getStringExtra(Intent.EXTRA_TEXT));

        dialog.findViewById(R.id.gpxListItem).performClick();
        idle();
        Intent gpx = shared(a);
        assertEquals(Intent.ACTION_SEND, gpx.getAction());
        assertEquals("application/gpx+xml", gpx.getType());
        assertTrue((gpx.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = gpx.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        String xml;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // Occurrences are the split pieces minus one; the limit -1 keeps trailing empty pieces, so
        // a tag at the very end still counts. The fixture gives 2 segments and 40 + 41 = 81
        // points.
        assertEquals(2, xml.split("<trkseg>", -1).length - 1);
        assertEquals(81, xml.split("<trkpt", -1).length - 1);
    }
}
