/*
 * Renders a Compose settings screen that hands navigation taps to callbacks supplied by the
 * caller, stores the chosen reply language in the "jarvis2" shared preferences under "reply_lang",
 * and opens the system app-details page. When the composition's context is not an Activity, most
 * rows set a note instead of acting, and that note appears at the bottom of the column. Every row
 * is drawn by the private SettingsRow helper. The only remembered state is the note text and
 * whether the language list is open.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings = ek jagah sab kuch. Sirf wo configure hota hai jo ASAL mein chalta hai.
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenVoices: () -> Unit,
    onVoiceSetup: () -> Unit = {},
    onOpenModel: () -> Unit = {},
    onOpenKeys: () -> Unit = {},
    languageTag: String? = null,
    appVersion: String? = null,
) {
    // Serves three roles: it detects preview, it gives access to preferences and package info, and
    // it launches the system settings intent.
    val ctx = LocalContext.current
    // Activity nahi hai (jaise preview) to actions sirf note dikhate hain, asli kaam phone par hota hai.
    val preview = ctx !is Activity
    // remember keeps one preferences handle across recompositions, so the language click writes to
    // the same file and key that the tag lookup reads.
    val prefs = remember { ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }
    // Precedence is the explicit argument, then the stored value, then "hi-IN". For example, with
    // a null argument and nothing stored, tag becomes "hi-IN". A non-null languageTag overrides
    // any stored choice, so the checkmark ignores later picks.
    val tag = languageTag ?: prefs.getString("reply_lang", "hi-IN") ?: "hi-IN"
    // An unknown tag such as "xx-YY" has no match in LANGS, so the raw tag itself is shown as the
    // name.
    val langName = LangSwitch.LANGS.find { it.tag == tag }?.promptName ?: tag
    // A null versionName or any exception thrown by the lookup both fall back to "?", which is
    // shown only inside the About note.
    val version = appVersion ?: try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }
    // An empty or blank note hides the status text at the bottom of the screen.
    var note by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().background(appGradient),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "<",
                modifier = Modifier
                    .border(1.dp, neonPurple, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp)
                    .clickable { onBack() },
                color = neonCyan, fontSize = 18.sp
            )
            Spacer(Modifier.width(8.dp))
            Text("Settings", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        Text(
            "Jo dikhta hai wahi chalta hai - koi fake option nahi.",
            modifier = Modifier.padding(horizontal = 14.dp),
            color = textDim, fontSize = 11.sp
        )

        Text(
            "AWAAZ AUR BHASHA",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = neonPurple, fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
        SettingsRow(
            title = "Apni awaaz sikhao (Owner voice)",
            sub = "Adix AI aapki awaaz pehchanega - sirf is phone par, koi upload nahi",
            onClick = { if (preview) note = "Preview mein disabled - phone par voice setup khulega." else onVoiceSetup() }
        )
        Spacer(Modifier.height(10.dp))
        SettingsRow(
            title = "Voices - Girl/Boy ki awaaz",
            sub = "Har language ke liye alag voice chuno, Listen se suno",
            onClick = { if (preview) note = "Preview mein disabled - phone par Voices screen khulegi." else onOpenVoices() }
        )
        // Toggling this flag is not gated by preview, so the language list can open even in
        // preview. Only the selection inside it is blocked there.
        var langOpen by remember { mutableStateOf(false) }
        SettingsRow(
            title = "Languages - jawab ki bhasha",
            sub = "Abhi: $langName - badalne ke liye kholo",
            onClick = { langOpen = !langOpen }
        )
        if (langOpen) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                for (l in LangSwitch.LANGS) {
                    // The comparison is against the resolved tag, so the checkmark follows the
                    // same precedence as the current-language label.
                    val sel = l.tag == tag
                    Text(
                        "${l.promptName}${if (sel) "  ✓" else ""}",
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                if (preview) note = "Preview mein disabled - phone par language set hogi." else {
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk later. Changing note on the next line triggers
                                    // recomposition, and the re-read tag then moves the checkmark
                                    // to the new language.
                                    prefs.edit().putString("reply_lang", l.tag).apply()
                                    note = "Language set: ${l.promptName}"
                                    // The list closes only after a real selection. In preview it
                                    // stays open and shows the note.
                                    langOpen = false
                                }
                            }
                            .padding(vertical = 6.dp),
                        color = if (sel) neonCyan else textMain, fontSize = 14.sp
                    )
                }
            }
        }

        Text(
            "APP",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = neonPurple, fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
        SettingsRow(
            title = "Keys aur setup (Gemini, ElevenLabs)",
            sub = "Apni free keys lagao ya badlo - kaise banani hain yahin likha hai",
            onClick = { if (preview) note = "Preview mein disabled - phone par Setup khulega." else onOpenKeys() }
        )
        // The row exists only outside preview and only when AdsConsent reports that privacy
        // options are needed. Its click sets no note.
        if (!preview && AdsConsent.privacyOptionsRequired) {
            SettingsRow(
                title = "Ads ki privacy choices",
                sub = "Ads ke liye di hui ijazat dekho ya badlo",
                onClick = {
                    (ctx as? Activity)?.let { act ->
                        AdsConsent.showPrivacyOptions(act)
                    }
                }
            )
        }
        SettingsRow(
            title = "AI Model chuno",
            sub = "Fast ya Smart - Google ka tier aur quota check karo",
            onClick = { if (preview) note = "Preview mein disabled - phone par AI Model khulega." else onOpenModel() }
        )
        SettingsRow(
            title = "Permissions (mic, phone)",
            sub = "Jo permission chahiye wahi maangi jaati hai - yahan manage karo",
            onClick = {
                if (preview) note = "Preview mein disabled - phone par app settings khulengi." else try {
                    // The cast to Activity holds because this branch runs only when preview is
                    // false, which means ctx is an Activity.
                    val i = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + (ctx as Activity).packageName)
                    )
                    // NEW_TASK lets the settings page launch as its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(i)
                } catch (e: Exception) {
                    // Any failure to build or start the intent becomes a visible note instead of
                    // propagating out of the click handler.
                    note = "App settings nahi khul paayi."
                }
            }
        )
        // This row only fills the note with version and app details. It calls no callback and
        // starts nothing.
        SettingsRow(
            title = "About Adix AI",
            sub = "Kya hai ye app, kya-kya karta hai, kisne banaya",
            onClick = {
                if (preview) note = "Sirf jaankari - kuch karna nahi." else note =
                    "Adix AI (version $version) - NovaForge ka apna desi AI assistant. " +
                    "Hologram se baat karta hai, sawalon ke jawab deta hai, phone control " +
                    "karta hai (torch, call, settings, apps kholna), photo/PDF banata hai. " +
                    "Banaya: NovaForge (Ravi)."
            }
        )

        // isNotBlank also hides a note that contains only whitespace.
        if (note.isNotBlank()) {
            Text(
                note,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = textDim, fontSize = 11.sp
            )
        }
    }
}

/**
 * The outer padding spaces the cards apart, and the border is drawn inside it. Because clickable
 * comes before the inner padding, the whole bordered area, inner padding included, responds to
 * taps.
 */
@Composable
private fun SettingsRow(title: String, sub: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .border(1.dp, neonPurple.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A blank subtitle is left out, so the card shrinks to the title line alone.
        if (sub.isNotBlank()) Text(sub, color = textDim, fontSize = 11.sp)
    }
}
