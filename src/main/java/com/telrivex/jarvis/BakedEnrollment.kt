package com.telrivex.jarvis

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Connects the relay automatically from a pairing code bundled in
 * assets/pair.txt. Invisible automation, visible state.
 */
object BakedEnrollment {

    enum class Status { Idle, Connecting, Connected, Failed }

    private const val PREFS = "jarvis2"
    private const val DENIED = "baked_denied"
    private const val MAX_DENIED = 4
    private val inFlight = AtomicBoolean(false)

    private val statusState = mutableStateOf(Status.Idle)
    val status: Status get() = statusState.value
    private fun setStatus(value: Status) { statusState.value = value }

    fun readCode(ctx: Context): String? {
        val raw = runCatching {
            ctx.assets.open("pair.txt").bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrNull()?.trim() ?: return null
        // A missing asset, an unreadable asset, or text that is not a valid pairing code gives
        // null, and then nothing starts.
        return raw.takeIf { PairingLink.isCode(it) }
    }

    fun startIfNeeded(ctx: Context) {
        val app = ctx.applicationContext
        // A blank endpoint exits before the asset is even read.
        if (RelayConfig.endpoint.isBlank()) return
        val code = readCode(app) ?: return
        // Only one enrollment thread runs at a time. The flag is cleared in the finally block, so
        // every return or crash releases it.
        if (!inFlight.compareAndSet(false, true)) return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        thread(name = "adix-connect") {
            try {
                val store = RelayEnrollmentStore.android(app)
                val identity = RelayDeviceIdentity()
                // Any error while reading the identity or the store counts as "not confirmed", so
                // enrollment goes ahead instead of aborting.
                val alreadyConfirmed = runCatching {
                    identity.exists() && store.isConfirmed(
                        RelayConfig.endpoint, identity.publicIdentity()
                    )
                }.getOrDefault(false)
                if (alreadyConfirmed) {
                    RelayActivation.activateIfConfirmed(app)
                    setStatus(Status.Connected)
                    return@thread
                }
                // Four counted denials (counts 0–3 may try) stop all further attempts without
                // contacting the relay. Only a successful enrollment resets the count to 0.
                if (!mayTry(prefs.getInt(DENIED, 0))) {
                    setStatus(Status.Failed)
                    return@thread
                }
                setStatus(Status.Connecting)
                val coordinator = RelayEnrollmentCoordinator.android(
                    RelayConfig.endpoint, store, identity
                )
                // Without a fingerprint there is no usable identity, so this fails without
                // spending the code or counting a denial.
                if (coordinator.prepareIdentity().fingerprint == null) {
                    setStatus(Status.Failed)
                    return@thread
                }
                val outcome = coordinator.enroll(code)
                if (outcome.ready) {
                    RelayActivation.activateIfConfirmed(app)
                    prefs.edit().putInt(DENIED, 0).apply()
                    setStatus(Status.Connected)
                } else {
                    if (countsAsDenied(outcome.category)) {
                        // Only an explicit owner denial counts toward the retry limit.
                        prefs.edit().putInt(DENIED, prefs.getInt(DENIED, 0) + 1)
                            .apply()
                    }
                    setStatus(Status.Failed)
                }
            } catch (_: Throwable) {
                setStatus(Status.Failed)
            } finally {
                inFlight.set(false)
            }
        }
    }

    /**
     * Recovery wording for a blocked/failed connection: plain Hindi,
     * no raw error, no codes, just what to do in one step.
     */
    fun plainMessage(): String = when (status) {
        Status.Connecting -> "AI abhi connect ho raha hai. Thodi der baad dobara bolo."
        else ->
            "AI abhi connect nahi hua. App band karke dobara kholo. " +
                "Hum ise theek kar rahe hain."
    }

    /** Pure policy: retry only while fewer than MAX_DENIED denials were counted. */
    fun mayTry(denied: Int): Boolean = denied < MAX_DENIED

    /**
     * True only for a real, durable owner decision. Everything else is
     * retryable, so a launch never becomes permanently Failed by accident.
     */
    fun countsAsDenied(category: String): Boolean =
        category == "owner_denied"
}
