package com.telrivex.jarvis

import java.io.IOException
import java.util.concurrent.CancellationException

// Local-first onboarding coordinator: preparing the *local* identity needs no
// network; enrollment is the explicit step that submits the pairing code, then
// records a confirmed receipt ONLY after the relay accepts.
class RelayEnrollmentCoordinator(
    endpoint: String,
    private val store: RelayEnrollmentStore,
    private val identityOps: IdentityOps,
    private val enrollCall: (RelayDeviceIdentity.PublicIdentity, String) -> RelayEnrollmentClient.Result
) {
    /**
     * Canonicalized once here so every store read and write uses the same key form as the saved
     * receipt.
     */
    private val endpoint = RelayEnrollmentStore.canonicalEndpoint(endpoint)

    data class Prepared(
        val category: String,
        val fingerprint: String?,
        val message: String
    )

    /**
     * ready is true only for already_confirmed and enrolled.
     */
    data class Outcome(
        val category: String,
        val ready: Boolean,
        val message: String
    )

    // Grouped so the coordinator is pure JVM; the Android factory supplies
    // implementations backed by RelayDeviceIdentity.
    data class IdentityOps(
        val exists: () -> Boolean,
        val publicIdentity: () -> RelayDeviceIdentity.PublicIdentity,
        val createForEnrollment: () -> RelayDeviceIdentity.PublicIdentity
    )

    // Step 1 — never opens the network. Reads the existing identity or creates one
    // for enrollment; any failure maps to local_identity_unavailable.
    fun prepareIdentity(): Prepared {
        return runCatching {
            val identity = if (identityOps.exists()) identityOps.publicIdentity()
            else identityOps.createForEnrollment()
            Prepared("identity_prepared", identity.fingerprint(),
                "Device identity ready for enrollment.")
        }.getOrElse {
            Prepared("local_identity_unavailable", null,
                "Phone ka device identity abhi read nahi ho pa rahi.")
        }
    }

    // Step 2 — explicit network submit. Checks the pairing code and local identity
    // first so a blank pairing, an existing confirmation or an identity failure
    // short-circuits BEFORE touching the network.
    fun enroll(pairing: String): Outcome {
        if (pairing.isBlank()) {
            return Outcome("pairing_required", false,
                "Connect karne ke liye pairing code chahiye. Wo code sirf owner ke paas hota hai aur ek baar kaam karta hai.")
        }
        // The early return inside runCatching leaves enroll directly. An exception from
        // isConfirmed is still reported as local_identity_unavailable.
        val identity = runCatching {
            if (identityOps.exists()) {
                val existing = identityOps.publicIdentity()
                // A receipt matching this endpoint and fingerprint skips the network entirely. A
                // new identity or another relay falls through to a fresh submit.
                if (store.isConfirmed(endpoint, existing)) {
                    return Outcome("already_confirmed", true, "Device connection pehle se confirmed hai.")
                }
                existing
            } else {
                identityOps.createForEnrollment()
            }
        }.getOrElse {
            return Outcome("local_identity_unavailable", false,
                "Phone ka device identity abhi read nahi ho pa rahi.")
        }
        // Rethrow cancellation so it propagates instead of surfacing as relay_error.
        val result = try {
            // Catch order matters: cancellation must be matched before Throwable, and IOException
            // before Throwable, or both would become relay_error.
            enrollCall(identity, pairing)
        } catch (expected: CancellationException) {
            throw expected
        } catch (expected: IOException) {
            return Outcome("network_unavailable", false,
                "Internet nahi chal raha. Connection check karke dobara try karo.")
        } catch (expected: Throwable) {
            return Outcome("relay_error", false,
                "Adix AI ke connection mein dikkat aayi.")
        }
        // Rejections keep the relay's own category and message rather than a local one.
        if (!result.accepted) {
            // Pass through the relay's category and message.
            return Outcome(result.category, false, result.message)
        }
        // The receipt is written only after the relay accepted, never before the call.
        val marked = store.markConfirmed(endpoint, identity)
        // A dropped/failed confirmed-receipt write must never surface as a confirmed
        // enrollment. Re-read it and fail closed if it did not persist.
        if (!marked || !store.isConfirmed(endpoint, identity)) {
            return Outcome("receipt_save_failed", false,
                "Phone par connection receipt save nahi ho payi.")
        }
        return Outcome("enrolled", true, "Device connection confirm ho gaya.")
    }

    companion object {
        /**
         * The client gets the endpoint string as passed, while the store keys on its canonical
         * form.
         */
        fun android(
            endpoint: String,
            store: RelayEnrollmentStore,
            identity: RelayDeviceIdentity
        ) = RelayEnrollmentCoordinator(
            endpoint,
            store,
            IdentityOps(identity::exists, identity::publicIdentity,
                identity::createForEnrollment),
            { pub, code ->
                RelayEnrollmentClient(endpoint).enroll(pub, code)
            }
        )
    }
}
