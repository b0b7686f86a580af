// Stand-in for Google's User Messaging Platform (com.google.android.ump), with the members the app
// calls. A consent info update succeeds at once, no consent form is required, and ads may be
// requested. Privacy options are not required unless the harness sets the system property
// "standins.ump.privacyOptions" to "required"; the privacy options form then closes at once.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    @Volatile private var updated = false

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = when {
            !updated -> PrivacyOptionsRequirementStatus.UNKNOWN
            System.getProperty("standins.ump.privacyOptions") == "required" -> PrivacyOptionsRequirementStatus.REQUIRED
            else -> PrivacyOptionsRequirementStatus.NOT_REQUIRED
        }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        updated = true
        onSuccess.onConsentInfoUpdateSuccess()
    }

    fun canRequestAds(): Boolean = true
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

object UserMessagingPlatform {
    private val info = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = info

    /** No form is required, so the listener is told at once, without an error. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
