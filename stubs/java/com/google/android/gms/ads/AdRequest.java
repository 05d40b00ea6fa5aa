// Stand-in for Google Mobile Ads' AdRequest: what a banner request carries (keywords, test devices,
// per-adapter extras such as npa=1). No ad server is asked; see AdView.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AdRequest {
    /** The request went through but no ad was there to fill the slot. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Kept but never read in this stub, while the library's AdRequest gives them back through
     * getters such as getKeywords and getNetworkExtrasBundle.
     */
    private final Set<String> keywords;
    private final Set<String> testDevices;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        keywords = builder.keywords;
        testDevices = builder.testDevices;
        networkExtras = builder.networkExtras;
    }

    public static final class Builder {
        private final Set<String> keywords = new LinkedHashSet<>();
        private final Set<String> testDevices = new LinkedHashSet<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
