/*
 * Static wrapper around Google Mobile Ads for banner and interstitial ads, with a process-wide
 * on/off flag. MobileAdsInitialize should run first, and registerNewInterstitialAd creates the
 * single shared interstitial and starts loading it. showInterstitialAd shows that ad only when the
 * flag is ENABLED and an ad has loaded. Whether or not an ad is shown, the listener passed to it
 * hears back through onInterstitialAdClosed.
 */
package com.quadaren.pan.helpers;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.quadaren.pan.R;

public class AdsHelper {

    public enum EAdsState {
        UNKNOWN,
        DISABLED,
        ENABLED,
    }

    public static void setAdsState(EAdsState value) {
        _adsState = value;
    }

    public static EAdsState getAdsState() {
        return _adsState;
    }

    /**
     * Starts as UNKNOWN, and showInterstitialAd treats anything other than ENABLED as "do not
     * show", so ads stay hidden until a caller sets ENABLED.
     */
    private static EAdsState _adsState = EAdsState.UNKNOWN;

    public static void MobileAdsInitialize(Context context) {
        MobileAds.initialize(context, context.getResources().getString(R.string.ad_app_id));
    }

    public static void loadBannerAd(AdView adView) {
        // Builds a request that marks the same three test devices used for interstitials, then
        // hands it to the view.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("EDCCF8760B7C00BB2A296213A7C5135B")
                .addTestDevice("B18446E42AFDF9A5985D2A9A616B45F6")
                .addTestDevice("B6163BA4920259F35AE98CE5F4B7117C")
                .build();
        adView.loadAd(adRequest);
    }

    private static InterstitialAd mInterstitialAd = null;

    public static void registerNewInterstitialAd(Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.ad_unit_id_interstitial));
        // On close, a new ad is requested right away, so the next showInterstitialAd call can find
        // a loaded ad, and the saved listener is told the ad was shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial(context, mInterstitialAd);
                _listener.onInterstitialAdClosed(true);
            }
        });
        requestNewInterstitial(context, mInterstitialAd);
    }

    private static void requestNewInterstitial(Context context, InterstitialAd interstitialAd) {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("EDCCF8760B7C00BB2A296213A7C5135B")
                .addTestDevice("B18446E42AFDF9A5985D2A9A616B45F6")
                .addTestDevice("B6163BA4920259F35AE98CE5F4B7117C")
                .build();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Holds the listener from the latest showInterstitialAd call; onAdClosed reports to it.
     */
    private static IListener _listener = null;

    public static void showInterstitialAd(IListener listener) {
        _listener = listener;
        if (getAdsState() == EAdsState.ENABLED && mInterstitialAd!= null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // Reports false at once, without waiting, so the caller's flow continues even when no
            // ad appears.
            _listener.onInterstitialAdClosed(false);
        }
    }

    public interface IListener {
        void onInterstitialAdClosed(boolean adShown);
    }
}
