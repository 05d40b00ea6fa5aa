/*
 * Shared base for the app's screens. setUpMenu adds the common options menu once, and
 * onOptionsItemSelected turns its three items into activity starts. Any other item falls through
 * to the platform's default handling.
 */
package com.eltato.pacecontrol;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens. It holds the options menu items every screen shares: the workout
 * list, the settings and the about screen.
 */
public class BaseActivity extends Activity {

    /**
     * Adds the shared items unless the screen's own menu already has them.
     */
    protected void setUpMenu(Menu menu) {
        // The settings item is the marker. A screen whose own menu already holds it would
        // otherwise get every shared item twice.
        if (menu.findItem(R.id.action_settings) == null) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        if (id == R.id.action_workout_list) {
            // An open list is brought to the front rather than opened twice.
            startActivity(new Intent(this, WorkoutListActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return true;
        }
        // Items not handled here, such as a subclass's own, go to Activity's default handling.
        return super.onOptionsItemSelected(item);
    }
}
