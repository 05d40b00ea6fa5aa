// Stand-in for Google Mobile Ads' MobileAds: SDK start-up; with no ad service it only keeps the app id.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}
