// Stand-in for MoPub's PersonalInfoManager: with no MoPub server, whether GDPR applies is unknown
// (gdprApplies is null until forceGdprApplies) and MoPub never asks for its own consent dialog. The
// grant or revoke the app gives is kept.
package com.mopub.common.privacy;

public final class PersonalInfoManager {
    private Boolean gdprApplies;
    /**
     * Written but never read in this stub; the library reports consent through
     * canCollectPersonalInformation.
     */
    private Boolean consentGranted;

    private final ConsentData consentData = new ConsentData() {
        @Override
        public String getCurrentVendorListLink() {
            return "https://www.mopub.com/legal/partners/";
        }

        @Override
        public String getCurrentPrivacyPolicyLink() {
            return "https://www.mopub.com/legal/privacy/";
        }
    };

    public ConsentData getConsentData() {
        return consentData;
    }

    public Boolean gdprApplies() {
        return gdprApplies;
    }

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void forceGdprApplies() {
        gdprApplies = Boolean.TRUE;
    }

    public void grantConsent() {
        consentGranted = Boolean.TRUE;
    }

    public void revokeConsent() {
        consentGranted = Boolean.FALSE;
    }
}
