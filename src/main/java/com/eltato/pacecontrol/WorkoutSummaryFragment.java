/*
 * Shows a finished workout (start time, distance, time, average pace and speed in the units chosen
 * in preferences) plus a map of its route. bindView fills the text views right away and requests
 * the map asynchronously. The map callback stores the map and calls drawRoute, which adds route
 * lines and frames them through showMap. showMap keeps the map view hidden until the camera move
 * succeeds, retrying through the handler.
 */
package com.eltato.pacecontrol;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class WorkoutSummaryFragment extends BaseLayoutFragment {

    /**
     * Used only for pending showMap retries, so clearing all of its callbacks touches nothing
     * else.
     */
    private final Handler handler = new Handler();
    private View mapView;
    private GoogleMap map;
    private WorkoutFormatter formatter;
    private int units;

    public WorkoutSummaryFragment() {
        super(R.layout.fragment_workout_summary);
    }

    public static WorkoutSummaryFragment newInstance() {
        return new WorkoutSummaryFragment();
    }

    @Override
    protected void bindView(View view, final Workout workout) {
        final double speed;
        double pace;
        final int distanceUnit;
        final int averagePaceUnit;
        final int averageSpeedUnit;

        // The preference is stored as a string, and a missing value falls back to "0".
        units = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("pref_key_units", String.valueOf(0)));

        mapView = view.findViewById(R.id.map);
        // The map stays hidden until showMap has positioned the camera, so the route never appears
        // before it is framed.
        mapView.setVisibility(View.INVISIBLE);

        final FragmentManager fm = getChildFragmentManager();
        // The child fragment is looked up by tag first, so a rebind reuses it instead of adding a
        // second map.
        MapFragment mapFragment = (MapFragment) fm.findFragmentByTag("mapFragment");
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.map, mapFragment, "mapFragment");
            ft.commit();
        }
        // Cleared before the async request, so drawRoute does nothing until onMapReady delivers a
        // map.
        map = null;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (workout != null) drawRoute(workout.getSegments());
            }
        });

        // convert to selected units
        if (units == 0 || units == 2) {
            // Value 2 counts as metric too and is normalized to 0, which the distance conversion
            // below checks.
            units = 0;
            distanceUnit = R.string.unit_km;
            averagePaceUnit = R.string.unit_minkm_multiline;
            averageSpeedUnit = R.string.unit_kph;
        } else {
            units = 1;
            distanceUnit = R.string.unit_mi;
            averagePaceUnit = R.string.unit_minmi_multiline;
            averageSpeedUnit = R.string.unit_mph;
        }

        final long startTime = workout.getStartTime();
        // For miles the meters are divided by 1.609344, so 1000 of the result make one mile:
        // 16,093.44 m becomes 10,000 and formatDistance prints 10.00.
        final float distance = units == 0 ? workout.getDistance() : (float) (workout.getDistance() / 1.609344);
        final long duration = workout.getElapsedTime();

        // calculate average speed
        speed = (double) distance / duration * 3600.0;
        // Pace is milliseconds per 1000 units: 3,000,000 ms over 10,000 m gives 300,000, five
        // minutes per km, and the speed above gives 12 for the same run. With zero distance the
        // pace is infinite, the cast makes it Long.MAX_VALUE, and formatPace shows the
        // missing-time text.
        pace = duration;
        pace /= distance;
        pace *= 1000.0;

        ((TextView)view.findViewById(R.id.startTimeView)).setText(formatter.formatStartTime(startTime));
        ((TextView)view.findViewById(R.id.distanceView)).setText(formatter.formatDistance(distance));
        ((TextView)view.findViewById(R.id.timeView)).setText(formatter.formatTime(duration));
        ((TextView)view.findViewById(R.id.averagePaceView)).setText(formatter.formatPace((long) pace));
        ((TextView)view.findViewById(R.id.averageSpeedView)).setText(formatter.formatSpeed(speed));
        ((TextView)view.findViewById(R.id.distanceUnitView)).setText(distanceUnit);
        ((TextView)view.findViewById(R.id.averagePaceUnitView)).setText(averagePaceUnit);
        ((TextView)view.findViewById(R.id.averageSpeedUnitView)).setText(averageSpeedUnit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindView formats through this field, so it has to be set before the view is bound.
        formatter = new WorkoutFormatter(getActivity());
    }

    private void drawRoute(final List<RoutePointList> segmentList) {
        if (map == null) return;
        // Removes lines from any earlier draw before new ones are added.
        map.clear();
        if (segmentList == null || segmentList.isEmpty()) {
            showMap(null);
            return;
        }
        int pointCount = 0;
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (final RoutePointList segment : segmentList) {
            for (LatLng latLng : segment.getLatLngs()) {
                builder.include(latLng);
                pointCount++;
            }
            // Single-point segments widen the bounds but get no line.
            if (segment.size() > 1) {
                final PolylineOptions polyLineOptions = new PolylineOptions();
                polyLineOptions.addAll(segment.getLatLngs());
                polyLineOptions.color(0x7f4040FF);
                polyLineOptions.width(8);
                map.addPolyline(polyLineOptions);
            }
        }
        // LatLngBounds.Builder.build() throws when nothing was included, so a route without points
        // must return here.
        if (pointCount == 0) {
            showMap(null);
            return;
        }
        // zoom to fit all route points
        final LatLngBounds bounds = builder.build();
        // One point gives zero-size bounds, so a fixed zoom of 16 on it is used; otherwise the
        // bounds are fitted with 80 pixels of padding.
        if (pointCount == 1) {
            // only one route point, zoom in
            showMap(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16.0f));
        } else {
            // multiple route points, zoom to see all of them
            showMap(CameraUpdateFactory.newLatLngBounds(bounds, 80));
        }
    }

    private void showMap(final CameraUpdate update) {
        // Drops any retry still queued, so at most one is pending at a time.
        handler.removeCallbacksAndMessages(null);
        try {
            if (update != null) {
                // moveCamera can throw IllegalStateException, for example for a bounds update
                // before the map view has been laid out, and the catch then retries the same
                // update every second until it succeeds.
                map.moveCamera(update);
            }
            mapView.setVisibility(View.VISIBLE);
        } catch (final IllegalStateException e) {
            // map cannot be moved yet, retry later
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    showMap(update);
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroy() {
        // A retry still pending would hold the views of a screen that is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
