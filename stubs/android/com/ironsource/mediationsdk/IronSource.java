// Stand-in for com.ironsource.mediationsdk.IronSource of the ironSource mediation SDK (not served here,
// and no ad network is reachable). init reports completion and then the rewarded video and the
// offerwall as available; a shown ad opens and closes at once (a rewarded video also starts, ends and
// rewards its placement first); an interstitial is ready as soon as it is loaded. Every callback comes
// on the main thread through a Handler, after the call that caused it returns.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class IronSource {
    public enum AD_UNIT {REWARDED_VIDEO, INTERSTITIAL, OFFERWALL}

    private static final Set<AD_UNIT> READY = EnumSet.noneOf(AD_UNIT.class);
    private static final List<ImpressionDataListener> IMPRESSION_LISTENERS = new CopyOnWriteArrayList<>();
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;
    private static InterstitialListener interstitialListener;
    private static boolean interstitialLoaded;

    public static void init(Activity activity, String appKey, InitializationListener listener, AD_UNIT... adUnits) {
        post(() -> {
            READY.addAll(Arrays.asList(adUnits));
            listener.onInitializationComplete();
            if (READY.contains(AD_UNIT.REWARDED_VIDEO) && rewardedVideoListener != null) {
                rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
            }
            if (READY.contains(AD_UNIT.OFFERWALL) && offerwallListener != null) {
                offerwallListener.onOfferwallAvailable(true);
            }
        });
    }

    /** The Google advertising id; there is none without Play services, so it is empty. */
    public static String getAdvertiserId(Context context) {
        return "";
    }

    /** Availability does not follow the network here: the stand-in needs none. */
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    /** Kept by the real SDK for server-side reward callbacks, which no ad network sends here. */
    public static void setUserId(String userId) {
    }

    /** The real SDK pauses and resumes its ad views with the activity; the stand-in has none. */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        if (!IMPRESSION_LISTENERS.contains(listener)) IMPRESSION_LISTENERS.add(listener);
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
        IMPRESSION_LISTENERS.remove(listener);
    }

    public static boolean isRewardedVideoAvailable() {
        return READY.contains(AD_UNIT.REWARDED_VIDEO);
    }

    public static void showRewardedVideo() {
        RewardedVideoListener listener = rewardedVideoListener;
        post(() -> {
            if (!isRewardedVideoAvailable()) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "Rewarded video is not available"));
                return;
            }
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            impression(AD_UNIT.REWARDED_VIDEO);
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "coins", 1));
            listener.onRewardedVideoAdClosed();
        });
    }

    public static boolean isOfferwallAvailable() {
        return READY.contains(AD_UNIT.OFFERWALL);
    }

    /** No offer is completed in the stand-in offerwall, so it opens and closes without crediting. */
    public static void showOfferwall() {
        OfferwallListener listener = offerwallListener;
        post(() -> {
            if (!isOfferwallAvailable()) {
                listener.onOfferwallShowFailed(new IronSourceError(509, "Offerwall is not available"));
                return;
            }
            listener.onOfferwallOpened();
            listener.onOfferwallClosed();
        });
    }

    public static void loadInterstitial() {
        InterstitialListener listener = interstitialListener;
        post(() -> {
            if (!READY.contains(AD_UNIT.INTERSTITIAL)) {
                listener.onInterstitialAdLoadFailed(new IronSourceError(508, "Interstitial is not initialized"));
                return;
            }
            interstitialLoaded = true;
            listener.onInterstitialAdReady();
        });
    }

    public static void showInterstitial() {
        InterstitialListener listener = interstitialListener;
        post(() -> {
            if (!interstitialLoaded) {
                listener.onInterstitialAdShowFailed(new IronSourceError(509, "No interstitial loaded"));
                return;
            }
            interstitialLoaded = false;
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            impression(AD_UNIT.INTERSTITIAL);
            listener.onInterstitialAdClosed();
        });
    }

    private static void impression(AD_UNIT adUnit) {
        for (ImpressionDataListener listener : IMPRESSION_LISTENERS) {
            listener.onImpressionSuccess(new ImpressionData(adUnit.name()));
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
