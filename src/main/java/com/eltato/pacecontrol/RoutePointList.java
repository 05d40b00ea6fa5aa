/*
 * Stores route points as a list of RaceProgress, reserving room for 1000. getLatLngs gives a live
 * view of their positions without copying: each iterator walks the list's own iterator and maps
 * each point through getPosition. remove on that iterator deletes the underlying point.
 */
package com.eltato.pacecontrol;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

public class RoutePointList extends ArrayList<RaceProgress> {

    /**
     * One view object is created in the constructor and reused. Each iteration starts fresh, so it
     * sees points added later, and it is fail-fast like the list's own iterator.
     */
    private Iterable<LatLng> latLngs;

    public RoutePointList() {
        super(1000);
        latLngs = new LatLngIterable();
    }

    public Iterable<LatLng> getLatLngs() {
        return latLngs;
    }

    //region Lat lng iterable implementation
    private class LatLngIterable implements Iterable<LatLng> {

        @Override
        public Iterator<LatLng> iterator() {
            return new LatLngIterator();
        }

        private class LatLngIterator implements Iterator<LatLng> {

            private Iterator<RaceProgress> pointIterator;

            public LatLngIterator() {
                super();
                pointIterator = RoutePointList.this.iterator();
            }

            @Override
            public boolean hasNext() {
                return pointIterator.hasNext();
            }

            @Override
            public LatLng next() {
                return pointIterator.next().getPosition();
            }

            @Override
            public void remove() {
                pointIterator.remove();
            }
        }
    }
    //endregion
}
