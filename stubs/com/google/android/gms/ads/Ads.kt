// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the banner view, its size and
// request, SDK start-up and the ad error and full-screen callback types, with the members the app
// calls. No ad network is reached: a loaded banner is a plain bordered box saying "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

/** Banner view: after loadAd it shows a box of the set size with the text "Ad". */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    private var size: AdSize? = null

    fun setAdSize(adSize: AdSize) { size = adSize }

    fun loadAd(request: AdRequest) {
        val s = checkNotNull(size) { "The ad size must be set before loadAd is called." }
        check(adUnitId.isNotBlank()) { "The ad unit ID must be set before loadAd is called." }
        val d = resources.displayMetrics.density
        removeAllViews()
        addView(TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            background = GradientDrawable().apply { setColor(Color.LTGRAY); setStroke((d).toInt().coerceAtLeast(1), Color.GRAY) }
        }, LayoutParams((s.width * d).toInt(), (s.height * d).toInt()))
    }

    fun destroy() { removeAllViews() }
}
