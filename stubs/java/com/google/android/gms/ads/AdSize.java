// Stand-in for Google Mobile Ads' AdSize: the banner size asked for (only the full-width one is used).
package com.google.android.gms.ads;

public final class AdSize {
    /** Full screen width, height chosen by the SDK. */
    public static final AdSize SMART_BANNER = new AdSize();

    /**
     * No width or height is kept, unlike the library's AdSize, which reports both.
     */
    private AdSize() {
    }
}
