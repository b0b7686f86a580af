package com.telrivex.jarvis

import android.content.Context

object RelayActivation {
    /** Pure, testable activation guard. Returns the transport
     *  ONLY if an endpoint is configured and this device is a
     *  confirmed enrollment; otherwise null (no transport - the caller
     *  leaves Gemini/key mode unchanged). No network, no global writes. */
    fun build(
        endpoint: String,
        confirmed: () -> Boolean,
        signer: (ByteArray) -> RelayProtocol.SignedHeaders,
        speakSigner: ((ByteArray) -> RelayProtocol.SignedHeaders)? = null,
    ): RelayBrainTransport? {
        if (endpoint.isBlank()) return null
        // A throwing confirmation check counts as unconfirmed, so keystore or store errors leave
        // the transport off instead of propagating.
        val ok = runCatching { confirmed() }.getOrDefault(false)
        if (!ok) return null
        // The same check is passed on as allow, so confirmation is not only tested once here.
        return RelayBrainTransport(endpoint, signer, enrolledAndConfirmed = confirmed, speakSigner = speakSigner)
    }

    /** App-wide activation: installs the relay transport on GeminiClient,
     *  or clears it when this device is not a confirmed enrollment. */
    fun activateIfConfirmed(ctx: Context) {
        val endpoint = RelayConfig.endpoint
        val store = RelayEnrollmentStore.android(ctx)
        val identity = RelayDeviceIdentity()
        // Assigned even when build returns null, which clears any transport installed earlier.
        GeminiClient.relayTransport =
            build(
                endpoint = endpoint,
                confirmed = { identity.exists() && store.isConfirmed(endpoint, identity.publicIdentity()) },
                signer = identity::sign,
                speakSigner = identity::signSpeak,
            )
    }
}
