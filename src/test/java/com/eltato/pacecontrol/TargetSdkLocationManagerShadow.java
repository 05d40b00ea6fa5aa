/*
 * Replaces the Robolectric shadow's GpsStatus listener calls so that listeners are accepted and
 * stored at any emulated API level.
 */
package com.eltato.pacecontrol;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/**
 * Part of the test host, not of the app. Android refuses GpsStatus listeners only to apps that target API 31 or
 * later, while Robolectric refuses them on every API above 30. The app targets 29, so the listeners are kept as a
 * device keeps them (robolectric.properties names this shadow).
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManagerShadow extends ShadowLocationManager {

    private Set<GpsStatus.Listener> gpsStatusListeners() {
        // Reaches ShadowLocationManager's private set by its field name, so added listeners sit
        // where the parent shadow keeps them; if that field is absent, ReflectionHelpers throws at
        // run time.
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners().add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners().remove(listener);
    }
}
