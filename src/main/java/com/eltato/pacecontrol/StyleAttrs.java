package com.eltato.pacecontrol;

/**
 * The styleable attribute arrays of res/values/attrs.xml that PlanStatusView, AdBannerFragment and
 * DistancePreference read by index.
 */
final class StyleAttrs {
    static final int[] PlanStatusView = R.styleable.PlanStatusView;
    static final int[] AdBannerFragment = R.styleable.AdBannerFragment;
    static final int[] DistancePreference = R.styleable.DistancePreference;

    private StyleAttrs() {
    }
}
