// Stand-in for Google Mobile Ads' AdView: a banner view that never fills. loadAd ends later, on the
// main thread, in AdListener.onAdFailedToLoad with AdRequest.ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * The request is ignored and nothing checks that an ad unit id and size were set, which the
     * library requires before loadAd.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Drops the pending answer, so a destroyed view calls back no more. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    /** Nothing refreshes, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }
}
