/*
 * Tracks ad-consent state by combining two consent sources: the Google consent SDK
 * (ConsentInformation) and MoPub's PersonalInfoManager. initialize restores the saved choice from
 * shared preferences and starts both lookups, which run asynchronously. Each lookup's callback
 * funnels into completeInit, which acts only after both have reported. It then either marks
 * consent decided and notifies registered listeners, or calls InitCallback.onConsentRequired so
 * the caller can show showConsentDialog. The dialog writes the user's choice back to both SDKs and
 * to preferences, then notifies listeners again. All state is static, so every caller shares one
 * consent picture.
 */
package com.eltato.pacecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentData;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static state and methods, so callers use it without an instance.
 */
public abstract class ConsentManager {
    /**
     * Notified from notifyListeners, both when init finds consent already settled and after the
     * user presses agree in the consent dialog.
     */
    public interface ConsentListener {
        void onConsentChanged();
    }

    /**
     * Called by completeInit when consent still has to be asked for, meaning the caller should
     * present showConsentDialog.
     */
    public interface InitCallback {
        void onConsentRequired();
    }

    /**
     * Set by loadConsentInfo when MoPub says GDPR applies and it wants its consent dialog shown;
     * reset on every load.
     */
    private static boolean showDialog;
    /**
     * False while MoPub initialization is pending; together with consentLoaded it gates
     * completeInit.
     */
    private static boolean sdkReady;
    /**
     * Set by both Google consent callbacks, success and failure alike, so a failed lookup does not
     * block init forever.
     */
    private static boolean consentLoaded;
    /**
     * Keeps MobileAds.initialize to a single run per process, even when initialize is called
     * again.
     */
    private static boolean adsInitialized;
    /**
     * True only when the Google status came back UNKNOWN for a location in the EEA or of unknown
     * origin.
     */
    private static boolean consentUnknown;
    /**
     * Filled and sorted only on a successful Google update; while null or empty, the partners link
     * in the dialog does nothing.
     */
    private static List<AdProvider> adProviders;
    /**
     * Only ever set to true, by either SDK path; nothing here sets it back to false.
     */
    private static boolean gdprApplicable;
    /**
     * 0 means no choice yet, 1 personalized, 2 non-personalized; persisted under
     * "pref_ads_consent".
     */
    private static int consentChoice;
    /**
     * Holds System.currentTimeMillis() from when the user agreed, or 0 when no choice is stored.
     */
    private static long consentDate;
    /**
     * hasConsent and isPersonalized return false until this is set by completeInit or by the
     * dialog's agree button.
     */
    private static boolean consentDecided;
    private static SharedPreferences prefs;
    /**
     * Read from MoPub consent data and HTML-encoded into the consent text; vendorListLink below
     * works the same way.
     */
    private static String privacyPolicyLink;
    private static String vendorListLink;
    /**
     * Kept in registration order; add does not check for duplicates, so a listener added twice is
     * called twice.
     */
    private static List<ConsentListener> listeners = new ArrayList<>(5);
    /**
     * Orders providers by name, ignoring case and treating a null name as empty, but puts a
     * provider named "Google" first. For example, AppLovin, Zeta, google sorts to google,
     * AppLovin, Zeta.
     */
    private static Comparator<AdProvider> PROVIDER_ORDER = new Comparator<AdProvider>() {
        @Override
        public int compare(AdProvider ap1, AdProvider ap2) {
            String name1 = ap1.getName();
            String name2 = ap2.getName();
            name1 = name1 == null ? "" : name1;
            name2 = name2 == null ? "" : name2;
            int res = name1.compareToIgnoreCase(name2);
            // Equal names return 0 before the Google checks, so two "Google" entries compare equal
            // instead of each claiming to come first.
            if (res == 0) {
                return res;
            }
            if (name1.equalsIgnoreCase("Google")) {
                return -1;
            }
            if (name2.equalsIgnoreCase("Google")) {
                return 1;
            }
            return res;
        }
    };

    private static void invokeCallback(InitCallback cb) {
        if (cb != null) {
            cb.onConsentRequired();
        }
    }

    /**
     * Both asynchronous paths call this; whichever finishes first returns early, and the second
     * does the real work.
     */
    private static void completeInit(InitCallback cb) {
        if (!consentLoaded) {
            return;
        }
        if (!sdkReady) {
            return;
        }
        // Consent counts as settled only when Google's status is known, MoPub wants no dialog, and
        // either GDPR does not apply or a stored choice exists. Example: GDPR applies and the
        // stored choice is 0, so the callback fires; with a stored choice of 2, consent is marked
        // decided.
        if (!consentUnknown && !showDialog && (!gdprApplicable || consentChoice != 0)) {
            // Done, all in place
            consentDecided = true;
            notifyListeners();
            return;
        }
        invokeCallback(cb);
    }

    /**
     * Package-level entry used by the dialog's agree handler to fire the same notification as
     * init.
     */
    static void notifyConsentChanged() {
        notifyListeners();
    }

    public static long getConsentDate() {
        return consentDate;
    }

    public static boolean isGdprApplicable() {
        return gdprApplicable;
    }

    public static int getConsentChoice() {
        return consentChoice;
    }

    /**
     * Runs once the MoPub SDK is initialized and marks the MoPub side ready.
     */
    private static void loadConsentInfo(InitCallback cb) {
        sdkReady = true;
        // Cleared before reading so that a dialog request from an earlier init does not carry
        // over.
        showDialog = false;
        PersonalInfoManager pim = MoPub.getPersonalInformationManager();
        ConsentData consentData = pim.getConsentData();
        vendorListLink = consentData.getCurrentVendorListLink();
        privacyPolicyLink = consentData.getCurrentPrivacyPolicyLink();
        // gdprApplies is a Boolean that may be null; null is treated here as not applying.
        Boolean gdprApplies = pim.gdprApplies();
        if (gdprApplies != null && gdprApplies) {
            gdprApplicable = true;
            if (pim.shouldShowConsentDialog()) {
                // Show GDPR consent
                showDialog = true;
            }
        }
        completeInit(cb);
    }

    /**
     * Can be called again; each call reloads the stored choice and restarts both lookups, while
     * MobileAds is initialized only once.
     */
    public static void initialize(final Context context, String publisherId, String appId,
                                  String adUnitId, final InitCallback cb) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        consentChoice = prefs.getInt("pref_ads_consent", 0);
        consentDate = prefs.getLong("pref_ads_consent_date", 0);
        // Cleared before the Google request starts, so completeInit waits for this run's answer.
        consentLoaded = false;
        if (!adsInitialized) {
            MobileAds.initialize(context, appId);
            adsInitialized = true;
        }
        final ConsentInformation consentInfo = ConsentInformation.getInstance(context);
        consentInfo.requestConsentInfoUpdate(new String[]{ publisherId }, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status) {
                // On success, the provider list is replaced and sorted for the partners dialog.
                consentLoaded = true;
                consentUnknown = false;
                adProviders = consentInfo.getAdProviders();
                Collections.sort(adProviders, PROVIDER_ORDER);
                // Google decides EEA applicability here; a known status inside the EEA leaves
                // consentUnknown false.
                if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                    gdprApplicable = true;
                    if (status == ConsentStatus.UNKNOWN) {
                        // Show GDPR consent
                        consentUnknown = true;
                    }
                }
                completeInit(cb);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed update still counts as loaded, and init then proceeds on MoPub's view
                // of GDPR and the stored choice alone.
                consentLoaded = true;
                consentUnknown = false;
                completeInit(cb);
            }
        });
        // Cleared here and set again by loadConsentInfo, either right away when MoPub is already
        // initialized or later from its init listener.
        sdkReady = false;
        if (!MoPub.isSdkInitialized()) {
            final SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(adUnitId);
            MoPub.initializeSdk(context, configBuilder.build(), new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    loadConsentInfo(cb);
                }
            });
        } else {
            loadConsentInfo(cb);
        }
    }

    /**
     * True once decided and either GDPR does not apply or the user picked 1 or 2.
     */
    public static boolean hasConsent() {
        return consentDecided && (!gdprApplicable || consentChoice != 0);
    }

    /**
     * A choice of 0 counts as personalized, which can only pass hasConsent when GDPR does not
     * apply; a choice of 2 never does.
     */
    public static boolean isPersonalized() {
        return hasConsent() &&
                (consentChoice == 0 ||
                        consentChoice == 1);
    }

    /**
     * Builds and shows the consent dialog. Only the agree button changes state: it updates both
     * SDKs, the preferences and the listeners.
     */
    public static void showConsentDialog(final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_ad_consent, null);
        final TextView consentTextView = (TextView)dialogView.findViewById(R.id.consentTextView);
        final TextView linkTextView = (TextView)dialogView.findViewById(R.id.privacyPolicyTextView);
        final RadioButton personalizedRadioButton =
                (RadioButton)dialogView.findViewById(R.id.personalizedAdsRadioButton);
        final RadioButton nonPersonalizedRadioButton =
                (RadioButton)dialogView.findViewById(R.id.nonPersonalizedAdsRadioButton);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setTitle(activity.getString(R.string.ads_consent_dialog_title))
                .setPositiveButton(activity.getString(R.string.ads_consent_agree),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The agree button is enabled only after a choice exists, so
                                // normally one of the two radio buttons is checked here.
                                if (personalizedRadioButton.isChecked()) {
                                    consentChoice = 1;
                                    consentDate = System.currentTimeMillis();
                                    PersonalInfoManager pim = MoPub.getPersonalInformationManager();
                                    pim.grantConsent();
                                    // Once the user has chosen either way, MoPub is told that GDPR
                                    // applies.
                                    pim.forceGdprApplies();
                                    ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                                    prefs.edit()
                                            .putInt("pref_ads_consent",
                                                    consentChoice)
                                            .putLong("pref_ads_consent_date",
                                                    consentDate)
                                            .apply();
                                } else if (nonPersonalizedRadioButton.isChecked()) {
                                    consentChoice = 2;
                                    consentDate = System.currentTimeMillis();
                                    PersonalInfoManager pim = MoPub.getPersonalInformationManager();
                                    pim.revokeConsent();
                                    pim.forceGdprApplies();
                                    ConsentInformation.getInstance(activity).setConsentStatus(
                                            ConsentStatus.NON_PERSONALIZED);
                                    prefs.edit()
                                            .putInt("pref_ads_consent",
                                                    consentChoice)
                                            .putLong("pref_ads_consent_date",
                                                    consentDate)
                                            .apply();
                                }
                                // Set even if neither branch ran, then listeners are notified
                                // before the dialog closes.
                                consentDecided = true;
                                notifyConsentChanged();
                                dialogInterface.dismiss();
                            }
                        })
                .create();

        // Encoded so that characters such as & or quotes in the links do not break the HTML built
        // from the format string.
        String vendorLink = TextUtils.htmlEncode(vendorListLink);
        String policyLink = TextUtils.htmlEncode(privacyPolicyLink);
        String html = activity.getString(R.string.ads_consent_text, vendorLink, policyLink);
        @SuppressWarnings("deprecation")
        Spanned spanned = Html.fromHtml(html);

        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        // Replaces the app-scheme partners link with a ClickableSpan over the same range and with
        // the same flags. Other links stay as URLSpans, which LinkMovementMethod opens.
        URLSpan[] spans = ssb.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span : spans) {
            String url = span.getURL();
            if (url.equals("pacecontrol://adMobPartners")) {
                // AdMob Partners link
                final int start = ssb.getSpanStart(span);
                final int end = ssb.getSpanEnd(span);
                final int flags = ssb.getSpanFlags(span);
                ClickableSpan clickable = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // With no provider list, for example after a failed Google update, the
                        // click has no effect.
                        if (adProviders != null && adProviders.size() >= 1) {
                            LayoutInflater inflater = activity.getLayoutInflater();
                            View partnersDialogView = inflater.inflate(R.layout.dialog_ad_partners,
                                    null);
                            TextView partnersTextView =
                                    (TextView)partnersDialogView.findViewById(R.id.partnersTextView);
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setView(partnersDialogView)
                                    .setTitle(activity.getString(R.string.admob_partners_dialog_title))
                                    .setPositiveButton(R.string.dialog_close_button, null)
                                    .create();
                            // Joins entries pairwise through the join format: for providers A, B
                            // and C, the result is join(join(A, B), C).
                            String partners = null;
                            for (AdProvider provider : adProviders) {
                                String partner = activity.getString(R.string.admob_partner,
                                        provider.getName(), provider.getPrivacyPolicyUrlString());
                                if (partners == null) {
                                    partners = partner;
                                } else {
                                    partners = activity.getString(R.string.admob_partners_join,
                                            partners, partner);
                                }
                            }
                            partnersTextView.setText(Html.fromHtml(
                                    activity.getString(R.string.admob_partners, partners)));
                            partnersTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            dialog.show();
                        }
                    }
                };
                // The new span is added before the old one is removed, so the link text is never
                // left without a span.
                ssb.setSpan(clickable, start, end, flags);
                ssb.removeSpan(span);
            }
        }

        consentTextView.setText(ssb);

        consentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Preselects the saved choice; with 0, neither button is checked.
        if (consentChoice == 1) {
            personalizedRadioButton.setChecked(true);
        } else if (consentChoice == 2) {
            nonPersonalizedRadioButton.setChecked(true);
        }

        // The two radio buttons are kept mutually exclusive by hand: checking one unchecks the
        // other, and any change enables agree.
        personalizedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                nonPersonalizedRadioButton.setChecked(!b);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        nonPersonalizedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                personalizedRadioButton.setChecked(!b);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        // Tapping either label selects its radio button, which triggers the listeners above.
        dialogView.findViewById(R.id.personalizedAdsLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                personalizedRadioButton.setChecked(true);
            }
        });
        dialogView.findViewById(R.id.nonPersonalizedAdsLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nonPersonalizedRadioButton.setChecked(true);
            }
        });

        // The button is looked up only once the dialog is shown, because AlertDialog.getButton
        // returns null before then. Agree starts disabled when no choice is stored.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                        consentChoice != 0);
            }
        });

        dialog.show();
    }

    public static void removeListener(ConsentListener l) {
        listeners.remove(l);
    }

    /**
     * Calls listeners in the order they were added.
     */
    private static void notifyListeners() {
        for (ConsentListener l : listeners) {
            l.onConsentChanged();
        }
    }

    public static void addListener(ConsentListener l) {
        listeners.add(l);
    }
}
