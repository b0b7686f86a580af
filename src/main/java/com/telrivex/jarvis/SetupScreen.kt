/*
 * Renders the setup screen where the user pastes a required Gemini key and an optional ElevenLabs
 * key; each key is checked on a background thread and stored through ApiKeyStore. Each section
 * keeps its own saved flag, input text and status message. The saved flags are read from the store
 * once, when the screen first composes. Both sections share one busy value, so starting either
 * check disables both check buttons until it ends. PillButton and stepList are the small building
 * blocks both sections reuse.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.concurrent.thread

/**
 * First-run setup screen for the user's own API keys.
 * Gemini is the only required key; ElevenLabs is optional.
 * Each key is checked with KeyChecks before it is saved.
 */
@Composable
fun SetupScreen(onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The store is null whenever the context is not an Activity, such as in a preview. Then saving
    // stops with a message, and the remove buttons do nothing.
    val store = remember { if (ctx is Activity) ApiKeyStore.android(ctx) else null }
    val clipboard = LocalClipboardManager.current

    // This is seeded once from the store. With a null store the chain yields null, and
    // isNullOrBlank is true, so the flag starts false. It later changes only through a successful
    // save or remove.
    var geminiDone by remember { mutableStateOf(!store?.keyFor("Gemini").isNullOrBlank()) }
    var elevenDone by remember { mutableStateOf(!store?.keyFor("ElevenLabs").isNullOrBlank()) }

    var geminiInput by remember { mutableStateOf("") }
    var elevenInput by remember { mutableStateOf("") }

    var geminiMsg by remember { mutableStateOf("") }
    var elevenMsg by remember { mutableStateOf("") }
    // Holds the service name of the check in progress, or an empty string when idle. The check
    // buttons use it only as an empty or non-empty test.
    var busy by remember { mutableStateOf("") }

    fun open(url: String) {
        // NEW_TASK lets the start work from a context that is not an Activity. Any failure, such
        // as no app to handle the link, is swallowed and nothing happens.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Exception) { }
    }

    // Trims the input, rejects text that KeyChecks does not accept as a key, and otherwise runs
    // the network check off the UI thread. It reports progress and the result through setMsg, and
    // calls onSaved only after the store accepts the key.
    fun verifyAndSave(service: String, input: String, setMsg: (String) -> Unit, onSaved: () -> Unit) {
        val candidate = input.trim()
        // A rejected paste returns before busy is set, so a malformed key never locks the check
        // buttons.
        if (!KeyChecks.looksLikeKey(candidate)) {
            setMsg("Ye key jaisi nahi lag rahi. Poori key copy karke paste karo (bina space ke).")
            return
        }
        if (store == null) { setMsg("Preview mein save nahi hota."); return }
        // Busy is set before the thread starts, so the next recomposition already disables both
        // check buttons.
        busy = service
        setMsg("Key check ho rahi hai...")
        thread(name = "key-check") {
            val result = KeyChecks.check(service, candidate)
            var msg = KeyChecks.message(service, result)
            // The key is stored only when shouldSave approves the result. If upsert returns false,
            // the check's message is replaced with a save-failure message, and onSaved is skipped.
            if (KeyChecks.shouldSave(result)) {
                if (store.upsert(service, candidate)) onSaved() else {
                    msg = "Key phone mein save nahi ho paayi. Dobara try karo."
                }
            }
            setMsg(msg)
            // Busy is cleared last, after the final message is set, which re-enables both check
            // buttons.
            busy = ""
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appGradient)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("<", color = neonCyan, fontSize = 18.sp,
                modifier = Modifier.border(1.dp, neonPurple, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp).clickable(onClick = onBack))
            Spacer(Modifier.width(8.dp))
            Text("Setup (ek baar)", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        Column(Modifier.padding(horizontal = 14.dp)) {
            Text(
                "Adix AI aapki apni free keys se chalta hai. Do chhote step hain, 5 minute lagenge.",
                color = textMain, fontSize = 13.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Aapki keys sirf is phone mein, encrypted, rakhi jaati hain. Hum ya koi aur server unhe nahi dekhta, aur ye backup mein bhi nahi jaati. " +
                "Awaaz aur jawab seedhe aapke phone se Google / ElevenLabs ko jaate hain, aapki apni key se, isliye limit aur kharcha aapke apne account par hota hai.",
                color = textDim, fontSize = 11.sp,
            )

            // ---------- STEP 1: GEMINI (required) ----------
            Spacer(Modifier.height(16.dp))
            Text("STEP 1 - Gemini key (zaroori)", color = neonPurple, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(
                if (geminiDone) "Status: key lagi hui hai ✓" else "Status: abhi key nahi lagi",
                color = if (geminiDone) neonCyan else textDim, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            stepList(SetupText.GEMINI_STEPS)
            Spacer(Modifier.height(6.dp))
            PillButton("Google AI Studio kholo") { open("https://aistudio.google.com/apikey") }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = geminiInput, onValueChange = { geminiInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("AIza... wali key yahan paste karo") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A null clipboard leaves the field unchanged. Pasted text is trimmed here, and
                // verifyAndSave trims it again.
                PillButton("Paste") { clipboard.getText()?.text?.let { geminiInput = it.trim() } }
                PillButton("Check aur save", primary = true, enabled = busy.isEmpty()) {
                    // The onSaved lambda marks Gemini as saved and clears the field, so the pasted
                    // key does not stay in the input state.
                    verifyAndSave("Gemini", geminiInput, { geminiMsg = it }) { geminiDone = true; geminiInput = "" }
                }
                // This button appears only after a key is saved. The section flips back to unsaved
                // only if the store exists and remove reports success.
                if (geminiDone) PillButton("Key hatao") {
                    if (store != null && store.remove("Gemini")) { geminiDone = false; geminiMsg = "Gemini key hata di gayi." }
                }
            }
            if (geminiMsg.isNotBlank()) Text(geminiMsg, color = neonCyan, fontSize = 12.sp)
            Text(
                "Dhyan do: Google ke terms ke mutabiq free (unpaid) key par jo text ya photo bheja jaata hai, Google use apne products behtar karne ke liye istemaal kar sakta hai. Bahut private baatein is par mat bolo.",
                color = textDim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
            )

            // ---------- STEP 2: ELEVENLABS (optional) ----------
            Spacer(Modifier.height(20.dp))
            Text("STEP 2 - ElevenLabs key (optional, behtar awaaz)", color = neonPurple, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(
                if (elevenDone) "Status: key lagi hui hai ✓" else "Status: abhi key nahi lagi (chalega)",
                color = if (elevenDone) neonCyan else textDim, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            stepList(SetupText.ELEVEN_STEPS)
            Spacer(Modifier.height(6.dp))
            PillButton("ElevenLabs kholo") { open("https://elevenlabs.io") }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = elevenInput, onValueChange = { elevenInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("sk_... wali key yahan paste karo") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PillButton("Paste") { clipboard.getText()?.text?.let { elevenInput = it.trim() } }
                PillButton("Check aur save", primary = true, enabled = busy.isEmpty()) {
                    // The same flow as the Gemini section, writing to the ElevenLabs message,
                    // input and saved flag.
                    verifyAndSave("ElevenLabs", elevenInput, { elevenMsg = it }) { elevenDone = true; elevenInput = "" }
                }
                if (elevenDone) PillButton("Key hatao") {
                    // The ElevenLabs saved flag changes only when remove succeeds, the same rule
                    // as the Gemini section.
                    if (store != null && store.remove("ElevenLabs")) { elevenDone = false; elevenMsg = "ElevenLabs key hata di gayi." }
                }
            }
            if (elevenMsg.isNotBlank()) Text(elevenMsg, color = neonCyan, fontSize = 12.sp)
            Text(
                "ElevenLabs ka free plan: mahine ke kuch hi hazaar characters milte hain, aur free plan ki awaaz sirf aapke apne istemaal ke liye hai (commercial license nahi). " +
                "Ye step optional hai. Nahi karoge to Gemini awaaz aur offline awaaz chalegi.",
                color = textDim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
            )

            Spacer(Modifier.height(16.dp))
            Text(
                "App mein neeche chhote ads dikhte hain (Google AdMob). Europe, UK aur Switzerland mein ads se pehle aapse ijazat poochhi jaati hai. Baad mein Settings mein badal sakte ho.",
                color = textDim, fontSize = 11.sp,
            )

            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // onDone runs whether or not a Gemini key is saved. geminiDone changes only the
                // label and the primary styling, so leaving without a key is allowed.
                PillButton(if (geminiDone) "Ho gaya, shuru karo" else "Baad mein", primary = geminiDone, onClick = onDone)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun PillButton(label: String, primary: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Primary buttons invert the scheme: a cyan fill with dark text, against a dark fill with cyan
    // text for the others.
    val bg = if (primary) neonCyan else Color(0xFF0B1226)
    val fg = if (primary) bgDark else neonCyan
    // Background and border come before clickable, and padding comes after it. This way the whole
    // padded pill is the touch target. When enabled is false, clicks are ignored but the colors
    // stay the same, so the button gives no visual sign of being disabled.
    Text(
        label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(bg, RoundedCornerShape(10.dp))
            .border(1.dp, neonPurple.copy(alpha = .7f), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    )
}

@Composable
private fun stepList(steps: List<String>) {
    // The numbers are one-based from the index; for a list of two steps, the lines read "1. …" and
    // "2. …". An empty list renders nothing.
    steps.forEachIndexed { i, s ->
        Text("${i + 1}. $s", color = textMain, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 2.dp))
    }
}
