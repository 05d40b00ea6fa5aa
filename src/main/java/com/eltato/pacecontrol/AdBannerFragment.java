/*
 * Shows a banner slot that starts on a built-in internal view and cross-fades to an AdMob or MoPub
 * ad once ads are enabled and consent is reported. Settings come from layout attributes in
 * onInflate or from the saved bundle. onCreateView registers for consent changes and calls
 * updateAds, which requests the preferred network. Load callbacks call switchAd, and when its fade
 * ends cleanUpAds destroys the sources no longer shown. currentAd, the two loaded flags and
 * consentApplied are shared by all of these and are reset each time the view is created.
 */
package com.eltato.pacecontrol;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class AdBannerFragment extends Fragment {
	private String adMobId;
	private String moPubId;
	private String keywords;
	private String testDevices;
	private boolean adsEnabled;
	private boolean startWithMoPub;
	private String headerText;
	private String bodyText;

	private com.google.android.gms.ads.AdView adMobView;
	private MoPubView moPubView;
	private FrameLayout adMobFrame;
	private FrameLayout moPubFrame;
	private View internalAdView;

	private int currentAd;
	/**
	 * True before the first request and after a success; a request clears it. A failure retries
	 * the other network only if that one's flag is still true, so if AdMob fails and then MoPub
	 * fails, both flags are false and requesting stops.
	 */
	private boolean adMobLoaded;
	private boolean moPubLoaded;
	/**
	 * Load callbacks only switch the display while this is true, so an ad arriving after ads were
	 * disabled stays hidden.
	 */
	private boolean consentApplied;

	private View.OnClickListener internalAdClickListener;
	private View.OnLongClickListener internalAdLongClickListener;

	private static final int NO_ADS = 0;
	private static final int ADMOB_AD = 1;
	private static final int MOPUB_AD = 2;

	/**
	 * Runs when a fade finishes: destroys every network view that is not current and sets the
	 * internal view, by then transparent, to GONE once an ad is shown.
	 */
	private void cleanUpAds() {
		if (currentAd == NO_ADS) {
			destroyAdMob();
			destroyMoPub();
		} else if (currentAd == ADMOB_AD) {
			destroyMoPub();
			internalAdView.setVisibility(View.GONE);
		} else {
			destroyAdMob();
			internalAdView.setVisibility(View.GONE);
		}
	}

	private void loadAdMob() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (adMobView == null) {
			adMobView = new com.google.android.gms.ads.AdView(activity);
			adMobFrame.addView(adMobView);
			adMobView.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdLoaded() {
					adMobLoaded = true;
					if (consentApplied) {
						switchAd(ADMOB_AD);
					}
				}

				@Override
				public void onAdFailedToLoad(int error) {
					// If AdMob is the visible source its view is kept so the earlier ad stays on
					// screen; otherwise it is destroyed.
					if (currentAd != ADMOB_AD) {
						destroyAdMob();
					}
					if (moPubLoaded) {
						loadMoPub();
					}
				}
			});
			adMobView.setAdUnitId(adMobId);
			adMobView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		}
		
		adMobLoaded = false;

		com.google.android.gms.ads.AdRequest.Builder builder;
		builder = new com.google.android.gms.ads.AdRequest.Builder();

		// keywords and testDevices must be non-null; each comma-separated entry is added
		// separately, so "run,pace" gives two keywords.
		for (String keyword : keywords.split(",")) {
			builder.addKeyword(keyword);
		}

		for (String device : testDevices.split(",")) {
			builder.addTestDevice(device);
		}

		// When consent does not allow personalised ads, the npa=1 extra asks AdMob for
		// non-personalised ads.
		if (!ConsentManager.isPersonalized()) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		
		// Additional test device
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		
		com.google.android.gms.ads.AdRequest request;
		request = builder.build();
		
		adMobView.loadAd(request);
	}

	private void loadMoPub() {
		Context activity = getActivity();
		if (activity == null) {
			return;
		}

		if (moPubView == null) {
			moPubView = new MoPubView(activity);
			
			// Fixed banner height of 50dp, full width, centered
			final float heightDp = 50;
			Resources resources = activity.getResources();
			// Converts 50dp to pixels for this screen, e.g. 100 pixels at a density of 2.0.
			float heightPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, resources.getDisplayMetrics());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)heightPixels, Gravity.CENTER);
			
			moPubFrame.addView(moPubView, params);

			moPubView.setAdUnitId(moPubId);

			moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
				@Override
				public void onBannerLoaded(MoPubView banner) {
					moPubLoaded = true;
					if (consentApplied) {
						switchAd(MOPUB_AD);
					}
				}

				@Override
				public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
					// Mirrors the AdMob failure path: keep the view if it is on screen, then try
					// AdMob only if its last request did not fail.
					if (currentAd != MOPUB_AD) {
						destroyMoPub();
					}
					if (adMobLoaded) {
						loadAdMob();
					}
				}

				@Override
				public void onBannerClicked(MoPubView banner) {
				}

				@Override
				public void onBannerExpanded(MoPubView banner) {
				}

				@Override
				public void onBannerCollapsed(MoPubView banner) {
				}
			});
		}
		
		moPubLoaded = false;
		moPubView.loadAd();
	}

	private void destroyAdMob() {
		if (adMobView != null) {
			adMobView.destroy();
			adMobView = null;
		}
		if (adMobFrame != null) {
			adMobFrame.removeAllViews();
		}
	}

	private void destroyMoPub() {
		if (moPubView != null) {
			moPubView.destroy();
			moPubView = null;
		}
		if (moPubFrame != null) {
			moPubFrame.removeAllViews();
		}
	}

	/**
	 * Returns early when consentApplied already equals ConsentManager.hasConsent(): with no
	 * consent yet nothing is requested, and consent already applied is not re-requested. Otherwise
	 * it marks consent applied and asks the preferred network first, falling to the other only if
	 * the preferred one's last request failed.
	 */
	private void updateAds() {
		if (!adsEnabled) {
			// Clearing consentApplied lets a later setAdsEnabled(true) request ads again instead
			// of returning early.
			consentApplied = false;
			switchAd(NO_ADS);
		} else {
			if (consentApplied == ConsentManager.hasConsent()) {
				// No consent change
				return;
			}
			
			consentApplied = true;

			if (startWithMoPub) {
				if (moPubLoaded) {
					loadMoPub();
				} else if (adMobLoaded) {
					loadAdMob();
				}
			} else {
				if (adMobLoaded) {
					loadAdMob();
				} else if (moPubLoaded) {
					loadMoPub();
				}
			}
		}
	}

	/**
	 * Leaving NO_ADS fades internalAdView out, AdMob after MoPub fades adMobFrame in, MoPub after
	 * AdMob fades adMobFrame out, and NO_ADS fades internalAdView in; this relies on
	 * internalAdView covering adMobFrame and adMobFrame covering moPubFrame.
	 */
	private void switchAd(final int target) {
		if (currentAd == target) {
			return;
		}

		Context activity = getActivity();
		if (activity == null || internalAdView == null) {
			return;
		}

		int duration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

		// MoPub stops refreshing as soon as it is no longer the target, before its view is
		// destroyed.
		if (target != MOPUB_AD && moPubView != null) {
			moPubView.setAutorefreshEnabled(false);
		}

		View targetView;
		float targetAlpha;

		if (target == NO_ADS) {
			targetView = internalAdView;
			targetAlpha = 1.0f;
		} else if (target == ADMOB_AD) {
			if (currentAd != NO_ADS) {
				targetView = adMobFrame;
				targetAlpha = 1.0f;
				internalAdView.setAlpha(0.0f);
			} else {
				targetView = internalAdView;
				targetAlpha = 0.0f;
				adMobFrame.setAlpha(1.0f);
			}
		} else { /* MOPUB_AD */
			if (currentAd == NO_ADS) {
				targetView = internalAdView;
			} else {
				targetView = adMobFrame;
			}
			targetAlpha = 0.0f;
		}

		// This is set before the running fades are cancelled. Cancelling fires their end callbacks,
		// which compare against it to ignore the fades that this switch replaces.
		currentAd = target;

		internalAdView.animate().cancel();
		adMobFrame.animate().cancel();

		// The view starts at the opposite alpha, e.g. going from NO_ADS to AdMob sets
		// internalAdView to 1 and fades it to 0.
		targetView.setAlpha(1.0f - targetAlpha);
		targetView.setVisibility(View.VISIBLE);

		targetView.animate().alpha(targetAlpha).setDuration(duration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// View has been disposed of
				if (internalAdView == null) {
					return;
				}
				// Another view has been started since
				if (currentAd != target) {
					return;
				}
				cleanUpAds();
			}
		});
	}

	private ConsentManager.ConsentListener consentListener = new ConsentManager.ConsentListener() {
		@Override
		public void onConsentChanged() {
			updateAds();
		}
	};
	/**
	 * Set by onInflate, which runs before onCreate for a fragment declared in a layout, so saved
	 * state does not overwrite the attribute values.
	 */
	private boolean fromInflate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adMobView = null;
		moPubView = null;
		
		internalAdClickListener = null;
		internalAdLongClickListener = null;

		// Both flags start true so the first updateAds tries the preferred network.
		adMobLoaded = true;
		moPubLoaded = true;

		if (savedInstanceState != null) {
			// adsEnabled is restored even after inflation, since setAdsEnabled may have changed it
			// from the layout value.
			adsEnabled = savedInstanceState.getBoolean("adsEnabled");

			if (!fromInflate) {
				adMobId = savedInstanceState.getString("adMobId");
				moPubId = savedInstanceState.getString("moPubId");
				keywords = savedInstanceState.getString("keywords");
				testDevices = savedInstanceState.getString("testDevices");
				startWithMoPub = savedInstanceState.getBoolean("startWithMoPub");
				headerText = savedInstanceState.getString("headerText");
				bodyText = savedInstanceState.getString("bodyText");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adMobView = null;
		moPubView = null;

		View view = inflater.inflate(R.layout.fragment_ad_banner, container, false);
		adMobFrame = (FrameLayout) view.findViewById(R.id.adMobFrame);
		moPubFrame = (FrameLayout) view.findViewById(R.id.moPubFrame);
		
		if (headerText != null) {
			((TextView) view.findViewById(R.id.headerTextView)).setText(headerText);
		}
		if (bodyText != null) {
			((TextView) view.findViewById(R.id.bodyTextView)).setText(bodyText);
		}
		
		internalAdView = view.findViewById(R.id.internalAdView);
		
		internalAdView.setOnClickListener(internalAdClickListener);
		internalAdView.setOnLongClickListener(internalAdLongClickListener);
		
		// Registered here and removed in onDestroyView, so consent changes only reach a fragment
		// that has views.
		ConsentManager.addListener(consentListener);

		// Every new view starts on the internal ad with nothing applied, so updateAds requests ads
		// afresh if consent is already given.
		consentApplied = false;
		currentAd = NO_ADS;
		updateAds();

		return view;
	}

	@Override
	public void onDestroyView() {
		ConsentManager.removeListener(consentListener);
		if (adMobView != null) {
			adMobView.destroy();
		}
		if (moPubView != null) {
			moPubView.destroy();
		}
		adMobView = null;
		moPubView = null;
		adMobFrame = null;
		moPubFrame = null;
		// Clearing internalAdView makes a fade that ends after this point return before
		// cleanUpAds.
		internalAdView = null;
		super.onDestroyView();
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);

		TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.AdBannerFragment);

		adMobId = a.getString(R.styleable.AdBannerFragment_adMobId);
		moPubId = a.getString(R.styleable.AdBannerFragment_moPubId);
		keywords = a.getString(R.styleable.AdBannerFragment_keywords);
		testDevices = a.getString(R.styleable.AdBannerFragment_testDevices);
		headerText = a.getString(R.styleable.AdBannerFragment_headerText);
		bodyText = a.getString(R.styleable.AdBannerFragment_bodyText);
		adsEnabled = a.getBoolean(R.styleable.AdBannerFragment_adsEnabled, false);
		startWithMoPub = a.getBoolean(R.styleable.AdBannerFragment_startWithMoPub, false);

		a.recycle();

		fromInflate = true;
	}

	@Override
	public void onPause() {
		if (adMobView != null) {
			adMobView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adMobView != null) {
			adMobView.resume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the configuration so a fragment not created from a layout can rebuild it in
		// onCreate.
		super.onSaveInstanceState(outState);
		outState.putBoolean("adsEnabled", adsEnabled);
		outState.putString("adMobId", adMobId);
		outState.putString("moPubId", moPubId);
		outState.putString("keywords", keywords);
		outState.putString("testDevices", testDevices);
		outState.putString("headerText", headerText);
		outState.putString("bodyText", bodyText);
		outState.putBoolean("startWithMoPub", startWithMoPub);
	}

	public void setAdsEnabled(boolean enabled) {
		// No-op when unchanged, so repeated calls do not reset consentApplied or restart the fade.
		if (enabled == adsEnabled) {
			return;
		}
		adsEnabled = enabled;
		updateAds();
	}
	
	public void setInternalAdClickListener(View.OnClickListener listener) {
		// Kept so onCreateView can attach it to a later view; applied at once if a view exists.
		internalAdClickListener = listener;
		if (internalAdView != null) {
			internalAdView.setOnClickListener(internalAdClickListener);
		}
	}
	
	public void setInternalAdLongClickListener(View.OnLongClickListener listener) {
		internalAdLongClickListener = listener;
		if (internalAdView != null) {
			internalAdView.setOnLongClickListener(internalAdLongClickListener);
		}
	}

}
