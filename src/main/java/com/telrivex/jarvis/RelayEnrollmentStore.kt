/*
 * Stores a single confirmed-enrollment receipt as a JSON string under one preferences key, and
 * answers whether a given endpoint and identity match it. Writes store the endpoint in canonical
 * form, the identity fingerprint and a timestamp. Reads re-parse and re-validate that entry, so a
 * missing or malformed entry counts as not confirmed. Failures come back as false or null instead
 * of being thrown.
 */
package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import java.net.URI
import java.util.Locale
import org.json.JSONObject

// Persists a confirmed relay enrollment receipt in its own preferences file.
// `markConfirmed` should only be called after RelayEnrollmentClient returns
// accepted=true; this store never contacts the network itself.
class RelayEnrollmentStore(private val prefs: SharedPreferences) {
    data class Receipt(
        val endpoint: String,
        val fingerprint: String,
        val confirmedAt: Long
    )

    fun markConfirmed(
        endpoint: String,
        identity: RelayDeviceIdentity.PublicIdentity,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        val receipt = Receipt(
            endpoint = canonicalEndpoint(endpoint),
            fingerprint = identity.fingerprint(),
            confirmedAt = now
        )
        val body = JSONObject()
            .put("endpoint", receipt.endpoint)
            .put("fingerprint", receipt.fingerprint)
            .put("confirmedAt", receipt.confirmedAt)
            .toString()
        /**
         * commit() writes synchronously and reports whether the write was saved; a thrown error
         * also maps to false.
         */
        return runCatching { prefs.edit().putString(KEY, body).commit() }.getOrDefault(false)
    }

    /**
     * Any parse error, a fingerprint that is not 64 lowercase hex characters, or a non-positive
     * time gives null.
     */
    fun receipt(): Receipt? = runCatching {
        val body = prefs.getString(KEY, null) ?: return null
        val json = JSONObject(body)
        val endpoint = canonicalEndpoint(json.getString("endpoint"))
        val fingerprint = json.getString("fingerprint")
        require(fingerprint.matches(Regex("[a-f0-9]{64}"))) { "Invalid receipt fingerprint" }
        val confirmedAt = json.getLong("confirmedAt")
        require(confirmedAt > 0) { "Invalid receipt time" }
        Receipt(endpoint, fingerprint, confirmedAt)
    }.getOrNull()

    fun isConfirmed(endpoint: String, identity: RelayDeviceIdentity.PublicIdentity): Boolean {
        // An endpoint that fails validation reads as unconfirmed instead of throwing.
        val expectedEndpoint = runCatching { canonicalEndpoint(endpoint) }.getOrNull()
            ?: return false
        val expectedFingerprint = runCatching { identity.fingerprint() }.getOrNull()
            ?: return false
        val receipt = receipt() ?: return false
        return receipt.endpoint == expectedEndpoint &&
            receipt.fingerprint == expectedFingerprint
    }

    fun clear(): Boolean = runCatching { prefs.edit().remove(KEY).commit() }.getOrDefault(false)

    companion object {
        private const val KEY = "confirmed_receipt_v1"
        const val FILE = "jarvis_relay_enrollment"

        fun canonicalEndpoint(value: String): String {
            val uri = RelayProtocol.validateEndpoint(value)
            return "https://${uri.host.lowercase(Locale.ROOT)}${uri.rawPath}"
        }

        fun android(ctx: Context) = RelayEnrollmentStore(
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        )
    }
}
