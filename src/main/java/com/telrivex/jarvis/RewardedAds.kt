package com.telrivex.jarvis

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Rewarded ad load karke dikhata hai aur reward milne par callback deta hai. */
object RewardedAds {

    /** Ad dikhao. [onResult] ko true milega agar user ko reward mila. */
    fun watch(
        activity: Activity,
        onStatus: (String) -> Unit,
        onResult: (Boolean) -> Unit,
    ) {
        // Ads allowed na hon to ad load nahi karte.
        if (!AdsConsent.canShowAds) {
            // The result is reported even when nothing is loaded, so the caller always gets
            // exactly one answer.
            onStatus("Ads abhi allowed nahi hain. Thodi der baad try karo.")
            onResult(false)
            return
        }

        onStatus("Ad aa raha hai...")
        RewardedAd.load(
            activity,
            AdsConfig.REWARDED_UNIT_ID,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Set by the reward callback and read only on dismissal, so a reward earned
                    // during the ad is counted.
                    var earned = false
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            onResult(earned)
                        }
                        // Reports false so the caller is not left waiting when the ad cannot be
                        // shown.
                        override fun onAdFailedToShowFullScreenContent(e: AdError) {
                            onStatus("Ad dikh nahi paya. Baad mein try karo.")
                            onResult(false)
                        }
                    }
                    ad.show(activity) {
                        // Reward mila means user ne ad pura dekha.
                        earned = true
                    }
                }

                // Reports false on a load failure, so every path ends in exactly one onResult
                // call.
                override fun onAdFailedToLoad(e: LoadAdError) {
                    onStatus("Abhi koi ad available nahi hai. Thodi der baad try karo.")
                    onResult(false)
                }
            }
        )
    }
}
