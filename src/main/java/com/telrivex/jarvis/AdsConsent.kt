package com.telrivex.jarvis

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

/** Runs UMP consent and only then initialises the AdMob SDK.
 *  Ads must never load before [canShowAds]. */
object AdsConsent {

    var canShowAds by mutableStateOf(false)
        private set

    /** True when the user can be served a "Privacy options" entry point. */
    var privacyOptionsRequired by mutableStateOf(false)
        private set

    private val sdkStarted = AtomicBoolean(false)

    fun start(activity: Activity) {
        val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()

        consentInfo.requestConsentInfoUpdate(
            activity,
            params,
            { // onConsentInfoUpdated
                // This runs only after a successful update. The form appears only when consent is
                // still required, and refresh then applies the result.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    refresh(activity, consentInfo)
                }
            },
            { _ -> // onConsentInfoUpdateFailure — rely on any cached consent.
                refresh(activity, consentInfo)
            },
        )
        // Apply the currently known consent state right away.
        refresh(activity, consentInfo)
    }

    private fun refresh(activity: Activity, consentInfo: ConsentInformation) {
        // This is recomputed on every refresh, so the privacy entry point follows the latest
        // status.
        privacyOptionsRequired =
            consentInfo.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        if (consentInfo.canRequestAds()) {
            // refresh runs up to three times from start, so compareAndSet lets only the first
            // caller initialise the SDK.
            if (sdkStarted.compareAndSet(false, true)) {
                // Using the application context keeps the background thread from holding the
                // activity.
                val appCtx = activity.applicationContext
                // Initialise the SDK off the main thread; failures are ignored.
                Thread {
                    runCatching { MobileAds.initialize(appCtx) {} }
                }.start()
            }
            // Nothing here resets this to false. Once set, it stays true.
            canShowAds = true
        }
    }

    /** Shows the privacy options form. */
    fun showPrivacyOptions(activity: Activity) {
        val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { _ ->
            refresh(activity, consentInfo)
        }
    }
}
