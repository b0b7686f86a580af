// Stand-in for Google Mobile Ads' rewarded ads (com.google.android.gms.ads.rewarded), with the
// members the app calls. There is no ad network, so a rewarded ad never fills: every load ends in
// onAdFailedToLoad (on the main thread, as a real load would), no ad is shown and no reward is
// ever earned.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class RewardItem(val type: String, val amount: Int)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** Only a loaded ad can be shown, and none loads here; the show fails without a reward. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has not loaded.", DOMAIN))
    }

    companion object {
        private const val DOMAIN = "com.google.android.gms.ads"
        private const val NO_FILL = 3

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                callback.onAdFailedToLoad(LoadAdError(NO_FILL, "No fill for ad unit $adUnitId.", DOMAIN))
            }
        }
    }
}
