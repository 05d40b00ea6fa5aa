// Stand-in for MoPub's ConsentData: the links the consent text shows for MoPub's partner list and
// privacy policy.
package com.mopub.common.privacy;

public interface ConsentData {
    String getCurrentVendorListLink();

    String getCurrentPrivacyPolicyLink();
}
