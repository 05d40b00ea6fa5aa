// Stand-in for the Google consent library's ConsentStatus: the user's ad choice as the library keeps it.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
