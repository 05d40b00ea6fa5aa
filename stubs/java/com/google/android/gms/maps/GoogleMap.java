// Stand-in for Google Maps' GoogleMap: no tiles and no Play services; it keeps the polylines, camera,
// location source and my-location flag it is given, and its view (made by MapFragment) draws the
// polylines and the last my-location fix plainly on a blank Web Mercator plane.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MAX_ZOOM = 21.0f;

    private final List<PolylineOptions> polylines = new ArrayList<>();
    // Camera centre as fractions of the world (0..1 east and south of 180W, 85N) and zoom level.
    private double centerX = 0.5;
    private double centerY = 0.5;
    private float zoom = 2.0f;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private View view;

    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    redraw();
                }
            };

    GoogleMap() {
    }

    public void clear() {
        polylines.clear();
        redraw();
    }

    /**
     * Returns nothing in this stub; the library returns a Polyline that can later be changed or
     * removed.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        redraw();
    }

    /** Throws IllegalStateException for bounds while the map view has no size yet. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            centerX = x(update.target);
            centerY = y(update.target);
            zoom = Math.min(update.zoom, MAX_ZOOM);
        } else {
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            double west = x(update.bounds.southwest);
            double east = x(update.bounds.northeast);
            double north = y(update.bounds.northeast);
            double south = y(update.bounds.southwest);
            centerX = (west + east) / 2;
            centerY = (north + south) / 2;
            double width = Math.max(1, view.getWidth() - 2 * update.padding);
            double height = Math.max(1, view.getHeight() - 2 * update.padding);
            double scale = Math.min(width / ((east - west) * tileSize()), height / ((south - north) * tileSize()));
            // Only the upper limit is applied, here and for newLatLngZoom; the library also keeps
            // the zoom at or above its minimum level.
            zoom = (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
        }
        redraw();
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        // A null source leaves the layer with no feed in this stub; the library falls back to its
        // built-in location provider.
        locationSource = source;
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(locationListener);
        }
    }

    /**
     * Location permission is never checked here; the library throws SecurityException when it has
     * not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled != myLocationEnabled && locationSource != null) {
            if (enabled) {
                locationSource.activate(locationListener);
            } else {
                locationSource.deactivate();
            }
        }
        myLocationEnabled = enabled;
        redraw();
    }

    public Location getMyLocation() {
        return myLocation;
    }

    View createView(Context context) {
        view = new MapView(context);
        return view;
    }

    void dropView() {
        view = null;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    private float tileSize() {
        return view == null ? 256 : 256 * view.getResources().getDisplayMetrics().density;
    }

    private static double x(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double y(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xffe8e6df);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            double worldSize = tileSize() * Math.pow(2, zoom);
            paint.setStyle(Paint.Style.STROKE);
            for (PolylineOptions line : polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                List<LatLng> points = line.getPoints();
                for (int i = 1; i < points.size(); i++) {
                    canvas.drawLine(screenX(points.get(i - 1), worldSize), screenY(points.get(i - 1), worldSize),
                            screenX(points.get(i), worldSize), screenY(points.get(i), worldSize), paint);
                }
            }
            if (myLocationEnabled && myLocation != null) {
                LatLng here = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff1a73e8);
                canvas.drawCircle(screenX(here, worldSize), screenY(here, worldSize),
                        8 * getResources().getDisplayMetrics().density, paint);
            }
        }

        private float screenX(LatLng point, double worldSize) {
            return (float) (getWidth() / 2.0 + (x(point) - centerX) * worldSize);
        }

        private float screenY(LatLng point, double worldSize) {
            return (float) (getHeight() / 2.0 + (y(point) - centerY) * worldSize);
        }
    }
}
