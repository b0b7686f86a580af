/*
 * Builds a scrollable Compose screen of phone actions: a call, the torch, system settings, screen
 * lock, a YouTube search and a WhatsApp send with a confirm step. All of them report through one
 * shared status text. Most actions go through small helpers that call PhoneControl.runImmediate
 * and write its returned message into statusState. The call path checks CALL_PHONE first; when the
 * permission is missing it stores the number in pendingDirectCallState and then launches the
 * request, whose callback reads the number back. The remembered MutableState holders are passed by
 * reference to the top-level handlers, so those handlers can write back into the screen.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// ================= AUTOMATION (Phone Call / Settings / WhatsApp) =================

@Composable
fun AutomationScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The holder is kept alongside the delegated status because the top-level helpers take the
    // MutableState itself and write into it; flashState, waMessageState, waConfirmState,
    // callNumberState and pendingDirectCallState follow the same pattern.
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val flashState = remember { mutableStateOf(false) }
    val flashOn by flashState
    // searchText and waNumber are only read inside this composable, so they need no separate
    // holder.
    var searchText by remember { mutableStateOf("") }
    val waMessageState = remember { mutableStateOf("") }
    var waMessage by waMessageState
    var waNumber by remember { mutableStateOf("") }
    val waConfirmState = remember { mutableStateOf(false) }
    var waConfirm by waConfirmState
    val callNumberState = remember { mutableStateOf("") }
    var callNumber by callNumberState
    // Permission milne ke baad is number par call hogi
    val pendingDirectCallState = remember { mutableStateOf("") }
    // Because this is a delegated read, the permission callback sees the value stored at the
    // moment it fires, which is the number onCallClick saved just before launching the request.
    val pendingDirectCall by pendingDirectCallState
    // Permission launcher sirf Activity context mein banta hai
    val noActivity = context !is Activity
    // When the context is not an Activity the launcher is null, and onCallClick then skips the
    // permission path entirely.
    val callPermissionLauncher = if (!noActivity) {
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            val n = pendingDirectCall
            if (granted && n.isNotBlank()) {
                // On grant, the call goes to the number saved before the request, not to what the
                // field holds now; editing the field while the system dialog is up does not change
                // the target.
                callNow(context, statusState, n)
            } else {
                // When no number was saved, only the missing permission is told and the dialer is
                // not opened.
                status = if (n.isBlank()) "Call permission nahi mili." else "Call permission nahi mili - dialer khul raha hai, wahan call dabao."
                if (n.isNotBlank()) dial(context, statusState, n)
            }
        }
    } else null

    // imePadding keeps the fields above the keyboard, and verticalScroll lets the column scroll
    // when its rows exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appGradient)
            .imePadding()
            .verticalScroll(rememberScrollState())
    ) {
        FeatureHeader(title = "Automation", subtitle = "Phone control: call, torch, settings, WhatsApp, screen lock. Jo sach mein chalta hai wahi button hai.", onBack = onBack)
        // The status line appears only while the last action left a non-blank message; an empty
        // message hides it.
        if (status.isNotBlank()) {
            Text(status, color = textDim, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
        }

        // Call (auto-dial, bina dialer ke) - permission maango agar nahi hai
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field only edits callNumberState; onCallClick reads it when the button is
            // pressed and passes it on as typed, with no trimming or validation.
            FeatureField(value = callNumber, onChange = { callNumber = it }, placeholder = "Phone number...", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            FeatureButton(label = "Call", onClick = { onCallClick(noActivity, context, callPermissionLauncher, callNumberState, statusState, pendingDirectCallState) })
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Label and colour follow flashState, which toggleTorch changes only when the returned
            // message matches its success text, so a failed switch leaves the button as it was.
            FeatureButton(label = if (flashOn) "Torch OFF" else "Torch ON", color = if (flashOn) colAutomation else neonCyan, onClick = { toggleTorch(noActivity, context, statusState, flashState) })
            Spacer(Modifier.width(10.dp))
            // Settings open through a direct intent rather than runImmediate.
            FeatureButton(label = "Settings kholo", onClick = {
                try {
                    val intent = Intent(Settings.ACTION_SETTINGS)
                    if (noActivity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Any exception from startActivity becomes the status; if the exception has no
                    // message, orEmpty gives "" and the status line disappears.
                    status = e.message.orEmpty()
                }
            })
            Spacer(Modifier.width(10.dp))
            FeatureButton(label = "Screen Lock", color = neonPurple, onClick = { lockScreen(noActivity, context, statusState) })
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            FeatureField(value = searchText, onChange = { searchText = it }, placeholder = "YouTube par kya dhundhna hai...", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            FeatureButton(
                label = "Search",
                onClick = {
                    val q = searchText.trim()
                    if (q.isNotEmpty()) {
                        try {
                            // The search is limited to the YouTube package, with the trimmed text
                            // as the "query" extra; if startActivity throws, the exception message
                            // becomes the status.
                            val intent = Intent(Intent.ACTION_SEARCH)
                                .setPackage("com.google.android.youtube")
                                .putExtra("query", q)
                            if (noActivity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            status = e.message.orEmpty()
                        }
                    }
                }
            )
        }

        // WhatsApp: number (optional) + message + Bhejo (confirm dikhega)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Editing the number or the message resets waConfirm, so the banner always shows the
            // text that will actually be sent, and any edit needs Bhejo pressed again.
            FeatureField(value = waNumber, onChange = { waNumber = it; waConfirm = false }, placeholder = "WhatsApp number (optional)...", modifier = Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            FeatureField(value = waMessage, onChange = { waMessage = it; waConfirm = false }, placeholder = "WhatsApp message likho...", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            FeatureButton(
                label = "Bhejo",
                color = colTasks,
                onClick = {
                    if (waMessage.isNotBlank()) waConfirm = true
                }
            )
        }

        // Confirm dialog jaisa banner - jab WhatsApp khulne wala ho tab dikhega
        if (waConfirm) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
                .border(1.dp, neonPurple, RoundedCornerShape(10.dp))
                .background(Color(0xFF0B1226), RoundedCornerShape(10.dp)).padding(10.dp)) {
                // Only digits are kept, e.g. "+1 (555) 010-2030" becomes "15550102030".
                val digitsNow = waNumber.filter { it.isDigit() }
                // canAuto needs all four conditions: the feature flag, an Activity context,
                // PhoneControl.accessibilityOn returning true, and at least one digit; without a
                // number the automatic path is never offered.
                val canAuto = FeatureFlags.WHATSAPP_AUTOMATION && !noActivity &&
                    PhoneControl.accessibilityOn(context) && digitsNow.isNotEmpty()
                // The lead text is chosen in order: automatic send, then opening on the typed
                // number, otherwise opening with no number so the user picks a contact.
                val lead = when {
                    canAuto -> "WhatsApp khulega aur Adix KHUD Send dabayega (Accessibility chalu hai):"
                    digitsNow.isNotEmpty() -> "WhatsApp khulega is number par. Message paste-ready rahega:"
                    else -> "WhatsApp khulega aur tu khud contact chunega. Ye message wahan paste-ready rahega:"
                }
                Text(lead, color = textDim, fontSize = 11.sp)
                Text("\"$waMessage\"", color = textMain, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // digitsNow and canAuto are recomputed on each recomposition and passed
                    // unchanged to the handler, so the mode the banner describes is the mode that
                    // runs.
                    FeatureButton(
                        label = if (canAuto) "Bhej do" else "Theek hai, kholo",
                        color = colTasks,
                        onClick = { onWhatsAppConfirmClick(canAuto, context, digitsNow, waMessageState, statusState, waConfirmState) }
                    )
                    Spacer(Modifier.width(10.dp))
                    // Cancel only hides the banner; the number and the message stay in their
                    // fields.
                    Text("Cancel", color = textDim, fontSize = 12.sp, modifier = Modifier.clickable { waConfirm = false }.padding(8.dp))
                }
            }
        }

        // WhatsApp auto-send opt-in: Accessibility status + ek-click se settings
        if (FeatureFlags.WHATSAPP_AUTOMATION) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
                // This is the same accessibility check as canAuto but without the number
                // condition; with a non-Activity context it always reads as off.
                val a11yOk = !noActivity && PhoneControl.accessibilityOn(context)
                Text(
                    text = "WhatsApp auto-send (Adix khud Send/Call dabaye): " + if (a11yOk) "CHALU" else "BAND",
                    fontSize = 12.sp,
                    color = if (a11yOk) neonCyan else textDim
                )
                if (!a11yOk) {
                    Text("Ek baar system settings mein Adix AI ki Accessibility chalu karo - phir WhatsApp message khud bheja jayega. Sab kuch isi phone par hota hai, kuch bahar nahi jata.", color = textDim, fontSize = 10.sp)
                    // The button opens the accessibility settings through PhoneControl and leaves
                    // a status line guiding the user there and back.
                    FeatureButton(label = "Accessibility settings kholo", color = neonPurple, onClick = {
                        PhoneControl.openAccessibilitySettings(context)
                        status = "Settings khulti hain: neeche 'Adix AI' (ya Downloaded apps) par jao, chalu karo, wapas aao."
                    })
                }
            }
        }
    }
}

// The Call button: with CALL_PHONE granted the call goes out at once, else the permission is asked
// for and its result (callPermissionLauncher) calls or opens the dialer.
@Suppress("UNCHECKED_CAST")
internal fun onCallClick(
    noActivity: Boolean, context: Context, callPermissionLauncher: ManagedActivityResultLauncher<*, *>?,
    callNumberState: MutableState<*>, statusState: MutableState<*>, pendingDirectCallState: MutableState<*>
): Any? {
    // The star-projected holders are cast back to their concrete types, so callers must pass
    // String holders for the status, the number and the pending number.
    val statusState = statusState as MutableState<String>
    // This delegates to the shared holder, so the assignment below is what the permission callback
    // in AutomationScreen later reads.
    var pendingDirectCall by pendingDirectCallState as MutableState<String>
    val callNumber = callNumberState.value as String
    val callPermissionLauncher = callPermissionLauncher as ManagedActivityResultLauncher<String, Boolean>?
    if (!noActivity) {
        // When the permission is already granted, the call is placed at once with no prompt.
        if (ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            callNow(context, statusState, callNumber)
        } else {
            // The number must be stored before the launch, because the result callback reads it
            // from pendingDirectCallState instead of receiving it.
            pendingDirectCall = callNumber
            // If the launcher is null, nothing is requested and no status is set.
            callPermissionLauncher?.launch(android.Manifest.permission.CALL_PHONE)
        }
    } else {
        // Without an Activity there is no permission check, and the call goes straight to
        // runImmediate.
        callNow(context, statusState, callNumber)
    }
    return Unit
}

// "Bhej do" / "Theek hai, kholo": auto-send when canAuto, else WhatsApp opens with the text.
@Suppress("UNCHECKED_CAST")
internal fun onWhatsAppConfirmClick(
    canAuto: Boolean, context: Context, digitsNow: String,
    waMessageState: MutableState<*>, statusState: MutableState<*>, waConfirmState: MutableState<*>
): Any? {
    // Writes through these delegates update the composable's state directly.
    var waMessage by waMessageState as MutableState<String>
    var status by statusState as MutableState<String>
    var waConfirm by waConfirmState as MutableState<Boolean>
    if (canAuto) {
        // requestId is the current time in milliseconds; accepted only tells whether sending
        // started, and the status shows one of two messages on that basis.
        val accepted = PhoneControl.autoSendWhatsApp(
            context,
            messageText = waMessage,
            targetNumber = digitsNow,
            requestId = System.currentTimeMillis()
        )
        status = if (accepted) "Adix WhatsApp khol kar message bhej raha hai..."
            else "Bhejna shuru nahi hua - Accessibility check karo."
    } else {
        // On the manual path, each message that sendWhatsApp reports through the callback becomes
        // the status.
        PhoneControl.sendWhatsApp(context, waMessage, digitsNow, { status = it })
    }
    // This runs after either branch: the banner closes and the message is cleared, even when
    // accepted was false.
    waConfirm = false; waMessage = ""
    return Unit
}

// The screen's actions run through PhoneControl.runImmediate, as the same spoken commands do.
private fun callNow(context: Context, statusState: MutableState<String>, number: String) {
    // The text returned by runImmediate replaces the status, so each action shows its own outcome.
    statusState.value = PhoneControl.runImmediate(context, PhoneControl.Cmd.Call(number))
}

// Without CALL_PHONE runImmediate's call opens the dialer with the number.
private fun dial(context: Context, statusState: MutableState<String>, number: String) = callNow(context, statusState, number)

private fun toggleTorch(noActivity: Boolean, context: Context, statusState: MutableState<String>, flashState: MutableState<Boolean>) {
    // The requested state is the opposite of what the button currently shows.
    val on = !flashState.value
    val msg = PhoneControl.runImmediate(context, PhoneControl.Cmd.Torch(on))
    statusState.value = msg
    // The button follows the torch only when runImmediate switched it.
    if (!noActivity && msg == (if (on) "Torch ON kar di." else "Torch OFF kar di.")) flashState.value = on
}

private fun lockScreen(noActivity: Boolean, context: Context, statusState: MutableState<String>) {
    // The returned message becomes the status as it is; success or failure is not checked here.
    statusState.value = PhoneControl.runImmediate(context, PhoneControl.Cmd.ScreenLock)
}
