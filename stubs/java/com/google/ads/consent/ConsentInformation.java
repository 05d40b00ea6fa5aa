// Stand-in for the Google consent library's ConsentInformation. There is no consent server, so the
// user's location is unknown (isRequestLocationInEeaOrUnknown is true) and the provider list is empty.
// The status is UNKNOWN until setConsentStatus sets it; it is kept in the app's private preferences,
// so it lasts across launches. requestConsentInfoUpdate answers later, on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class ConsentInformation {
    private static final String PREFS = "consent_information";
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** All state lives in the preferences, so each caller may get its own object. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * publisherIds is ignored and onFailedToUpdateConsentInfo is never called in this stub, unlike
     * the library, which asks its server and can report a failure.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }

    /**
     * Private in this stub, while the library makes getConsentStatus public.
     */
    private ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }
}
