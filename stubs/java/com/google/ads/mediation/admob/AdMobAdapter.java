// Stand-in for the AdMob mediation adapter class: the app names it only as the key of its
// network extras (npa=1) in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
