// Stand-in for the Google consent library's AdProvider: an ad technology provider's name and privacy
// policy link. The stand-in has no provider server, so its list is always empty.
package com.google.ads.consent;

public final class AdProvider {
    private final String name;
    private final String privacyPolicyUrl;

    AdProvider(String name, String privacyPolicyUrl) {
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrl;
    }
}
