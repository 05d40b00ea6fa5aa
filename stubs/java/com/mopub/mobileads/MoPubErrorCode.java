// Stand-in for MoPub's MoPubErrorCode: why a banner failed; the stand-in only ever has no fill.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
