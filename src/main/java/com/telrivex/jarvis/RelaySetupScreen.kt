/*
 * Renders the screen that links this phone to the relay server and drives that pairing. On entry,
 * an effect checks on the IO dispatcher whether a device identity exists and the store holds a
 * confirmed enrollment for the configured endpoint, then moves to Connected or NotConnected with
 * the identity fingerprint. A pairing code, typed in or passed as autoPairing, goes through
 * connect, which shows Busy, prepares the identity, enrolls, and ends in Connected or Failed. The
 * state, fingerprint, message and pairing code are MutableState values shared by the composable
 * and the connect and disconnect helpers, and disconnect clears the stored enrollment and the
 * relay transport.
 */
package com.telrivex.jarvis

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RelaySetupScreen(
    onBack: () -> Unit,
    previewState: RelaySetupState? = null,
    initialFingerprint: String? = null,
    initialMessage: String = "",
    autoPairing: String? = null,
    onAutoPairingTaken: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // In preview mode both store and identity are null, so connect and disconnect return at once
    // and the buttons do nothing. Both are keyed on previewState, so a new preview value recreates
    // them.
    val store = remember(previewState) {
        if (previewState == null) RelayEnrollmentStore.android(context) else null
    }
    val identity = remember(previewState) { if (previewState == null) RelayDeviceIdentity() else null }
    // A preview state wins. With a blank endpoint the screen starts and stays in NotDeployed;
    // otherwise it shows Checking until the first effect resolves. Without keys, this state is not
    // reset when previewState changes.
    val state = remember {
        mutableStateOf(
            previewState ?: if (RelayConfig.endpoint.isBlank()) {
                RelaySetupState.NotDeployed
            } else {
                RelaySetupState.Checking
            },
        )
    }
    // The initial fingerprint and message only seed the first composition; later changes to those
    // arguments are ignored.
    val fingerprint = remember { mutableStateOf(initialFingerprint) }
    val message = remember { mutableStateOf(initialMessage) }
    val pairingCode = remember { mutableStateOf("") }

    LaunchedEffect(previewState) {
        // This returns in the same cases where store and identity are null or the screen is
        // NotDeployed, which is why the `!!` uses below cannot meet a null store or identity.
        if (previewState != null || RelayConfig.endpoint.isBlank()) return@LaunchedEffect
        state.value = RelaySetupState.Checking
        val confirmed = withContext(Dispatchers.IO) {
            // `exists()` short-circuits, so `publicIdentity()` is only asked for when an identity
            // is present. Any exception from identity or store counts as not confirmed.
            runCatching { identity!!.exists() && store!!.isConfirmed(RelayConfig.endpoint, identity.publicIdentity()) }
                .getOrDefault(false)
        }
        if (confirmed) {
            // If the fingerprint cannot be read, it stays null and the Connected card simply omits
            // the fingerprint line.
            fingerprint.value = withContext(Dispatchers.IO) {
                runCatching { identity!!.publicIdentity().fingerprint() }.getOrNull()
            }
            state.value = RelaySetupState.Connected
        } else {
            // When not confirmed, `prepareIdentity` supplies the fingerprint for the NotConnected
            // card; a failure leaves it null and hides that card.
            fingerprint.value = withContext(Dispatchers.IO) {
                runCatching {
                    RelayEnrollmentCoordinator.android(RelayConfig.endpoint, store!!, identity!!)
                        .prepareIdentity()
                        .fingerprint
                }.getOrNull()
            }
            state.value = RelaySetupState.NotConnected
        }
    }

    // A pairing code handed in from outside is used as soon as the current
    // state allows enrolling; the effect re-runs whenever the state changes.
    LaunchedEffect(autoPairing, state.value) {
        val code = autoPairing ?: return@LaunchedEffect
        when (state.value) {
            // Failed is accepted as well, so a supplied code also retries after an error.
            // onAutoPairingTaken runs before connect; if the caller keeps autoPairing set, the
            // state change to Busy and then Failed re-runs this effect and tries the same code
            // again.
            RelaySetupState.NotConnected, RelaySetupState.Failed -> {
                pairingCode.value = code
                onAutoPairingTaken()
                connect(store, identity, scope, state, message, context, fingerprint, pairingCode)
            }
            // Already linked, so the code is dropped rather than re-enrolled.
            RelaySetupState.Connected -> {
                onAutoPairingTaken()
                message.value = "Ye phone pehle se juda hai."
            }
            else -> Unit
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(appGradient)
            .verticalScroll(rememberScrollState())
            .imePadding(),
    ) {
        FeatureHeader(
            "Adix Brain",
            "Personal server connection • ek baar is phone ko jodo",
            onBack,
        )
        // The demo banner appears only for previews that pretend to show a real connection flow. A
        // NotDeployed preview looks the same as the live screen.
        if (previewState != null && previewState != RelaySetupState.NotDeployed) {
            Text(
                "DEMO - ABHI CONNECTED NAHI",
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 4.dp)
                    .background(Color(0xFFFFC857), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = bgDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Exactly one branch renders per RelaySetupState value. Checking and Busy show only a
            // status card with no controls.
            when (state.value) {
                RelaySetupState.NotDeployed -> card(
                    "Server setup abhi taiyaar nahi",
                    "Adix AI ka personal AI server abhi deploy nahi hua. Jab taiyaar hoga, yahan connection aayega.",
                )

                RelaySetupState.Checking -> card(
                    "Check ho raha hai",
                    "Is phone ka connection status padha ja raha hai...",
                )

                RelaySetupState.NotConnected -> {
                    card(
                        "Key paste nahi karni",
                        "AI ki secret key server par rahegi, is phone par nahi. Is phone ki private pehchaan phone se bahar nahi jayegi - sirf uski public pehchaan ek baar server ko di jayegi.",
                    )
                    card(
                        "Abhi ka status",
                        "Ye phone abhi server se juda nahi hai. Pairing code milte hi yahan paste karke jodo. Jab tak jude nahi, AI ke jawab nahi aayenge.",
                    )
                    fingerprint.value?.let {
                        // Only the first 16 characters are shown; `take` returns the whole string
                        // when it is shorter.
                        card("Is phone ki pehchaan", "Fingerprint: ${it.take(16)}... (sirf shuru ka hissa)")
                    }
                    // Input is capped at 64 characters on every edit and masked like a password.
                    OutlinedTextField(pairingCode.value, { pairingCode.value = it.take(64) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Pairing code") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true)
                    Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
                        FeatureButton("Is phone ko jodo") {
                            connect(store, identity, scope, state, message, context, fingerprint, pairingCode)
                        }
                    }
                    if (message.value.isNotBlank()) {
                        Text(message.value, color = textDim, fontSize = 13.sp)
                    }
                }

                RelaySetupState.Busy -> card(
                    "Request bheji ja rahi hai",
                    "Server se is phone ko jodne ki request ja rahi hai. Thoda intezar karo...",
                )

                RelaySetupState.Connected -> {
                    // The fingerprint is appended after a blank line, or nothing is appended when
                    // it is null.
                    val fingerprintLine = fingerprint.value?.let {
                        "\n\nFingerprint: ${it.take(16)}... (sirf shuru ka hissa)"
                    } ?: ""
                    card(
                        "Device connection confirmed",
                        "Ye phone Adix AI ke personal AI server se juda hai. Ab chat/voice ka AI server se chalega; phone par koi key save karna zaroori nahi.$fingerprintLine",
                    )
                    Row(
                        Modifier,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FeatureButton("Connection hatao", Color(0xFF8B93A7)) {
                            disconnect(store, state, message)
                        }
                    }
                    if (message.value.isNotBlank()) {
                        Text(message.value, color = textDim, fontSize = 13.sp)
                    }
                }

                RelaySetupState.Failed -> {
                    card(
                        "Connection nahi ho paya",
                        message.value.ifBlank { "Adix AI ke connection mein dikkat aayi." },
                    )
                    Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
                        FeatureButton("Dobara try karo") {
                            connect(store, identity, scope, state, message, context, fingerprint, pairingCode)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a full-width bordered, rounded panel with a bold title above dimmer body text; every
 * status block on the screen uses it.
 */
@Composable
private fun card(title: String, body: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, neonPurple, RoundedCornerShape(10.dp))
            .background(Color(0xFF0B1226), RoundedCornerShape(10.dp))
            .padding(14.dp),
    ) {
        Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(body, Modifier.padding(top = 7.dp), color = textDim, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/**
 * Runs one enrollment attempt and writes the result into the shared states. It silently returns
 * when store or identity is null, which is the preview case.
 */
private fun connect(
    store: RelayEnrollmentStore?,
    identity: RelayDeviceIdentity?,
    scope: CoroutineScope,
    state: MutableState<RelaySetupState>,
    message: MutableState<String>,
    context: Context,
    fingerprint: MutableState<String?>,
    pairingCode: MutableState<String>,
) {
    val safeStore = store ?: return
    val safeIdentity = identity ?: return
    // Guards against a second enrollment from repeated taps or the auto-pairing effect while one
    // is in flight.
    if (state.value == RelaySetupState.Busy) return
    // Setting Busy before launching makes the guard above effective immediately and swaps the form
    // for the Busy card.
    state.value = RelaySetupState.Busy
    message.value = ""
    scope.launch {
        val outcome = withContext(Dispatchers.IO) {
            val coordinator = RelayEnrollmentCoordinator.android(
                RelayConfig.endpoint,
                safeStore,
                safeIdentity,
            )
            // When no fingerprint can be prepared, enroll is skipped and a not-ready Outcome is
            // built from the prepared category and message.
            coordinator.prepareIdentity().let { prepared ->
                if (prepared.fingerprint == null) return@let RelayEnrollmentCoordinator.Outcome(
                    prepared.category,
                    false,
                    prepared.message,
                )
                // The fingerprint is stored before enrolling, so it is shown even if enrollment
                // fails.
                fingerprint.value = prepared.fingerprint
                // Only surrounding whitespace is removed; a blank code is still sent to enroll.
                coordinator.enroll(pairingCode.value.trim())
            }
        }
        message.value = outcome.message
        state.value = if (outcome.ready) RelaySetupState.Connected else RelaySetupState.Failed
        // Activation runs only after a ready outcome, after the state has already become
        // Connected.
        if (outcome.ready) RelayActivation.activateIfConfirmed(context)
    }
}

/**
 * Unlinks on the device side: clears the stored enrollment and the relay transport but leaves the
 * device identity untouched, so its fingerprint stays the same for the next pairing.
 */
private fun disconnect(
    store: RelayEnrollmentStore?,
    state: MutableState<RelaySetupState>,
    message: MutableState<String>,
) {
    val safeStore = store ?: return
    safeStore.clear()
    GeminiClient.relayTransport = null
    state.value = RelaySetupState.NotConnected
    // The message is cleared so the NotConnected view does not show text from the earlier
    // connection.
    message.value = ""
}
