package com.eltato.pacecontrol;

/**
 * The styleable attribute arrays of res/values/attrs.xml that AdBannerFragment and
 * DistancePreference read by index.
 */
final class StyleAttrs {
    static final int[] AdBannerFragment = R.styleable.AdBannerFragment;
    static final int[] DistancePreference = R.styleable.DistancePreference;

    private StyleAttrs() {
    }
}
