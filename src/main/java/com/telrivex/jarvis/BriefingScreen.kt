/*
 * Builds the briefing screen in Compose: a trigger that composes and speaks a digest, plus
 * weather, calendar and notification sections that show whether each source feeds the briefing.
 * Live state comes from BriefingStore, the "jarvis2" shared preferences and the READ_CALENDAR
 * permission, and the nullable preview parameters replace those reads when set. While the screen
 * is shown, a coroutine keeps the two permission flags in step with phone Settings. The trigger
 * composes the digest in a coroutine and is guarded by a busy flag. Helpers at the bottom give
 * every section the same card frame and title-with-badge row.
 */
package com.telrivex.jarvis

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
  BriefingScreen.kt -> BRIEFING MODE + user controls.

  - "Briefing bolo" button: BriefingCompose.compose(context) se digest banta hai.
  - Weather: sirf tab jab city likhi ho.
  - Calendar: READ_CALENDAR permission par depend karta hai.
  - Notifications: user switch (BriefingStore) + Android listener access.
*/

@Composable
fun BriefingScreen(
    onBack: () -> Unit,
    previewNotifOn: Boolean? = null,
    previewNotifGranted: Boolean? = null,
    previewCalGranted: Boolean? = null,
    previewDigest: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one preferences handle across recompositions, and this screen uses it only to
    // read and write the weather city.
    val sharedPrefs = remember { context.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }

    // ── saved states ────────────────────────────────────────────
    // previewXxx values override the live state; null means live values are used.
    var notifOn by remember {
        mutableStateOf(previewNotifOn ?: BriefingStore.notifEnabled(context))
    }

    // Notification listener permission (Android settings), rechecked by the poll below.
    var notifGranted by remember {
        mutableStateOf(previewNotifGranted ?: BriefingStore.listenerGranted(context))
    }

    // This flag has three writers: the initial check here, the permission dialog result and the
    // poll loop.
    var calGranted by remember {
        mutableStateOf(previewCalGranted ?: calOk(context))
    }

    // Poll every 1.5s so changes made in phone Settings show up; skipped when previewing.
    LaunchedEffect(Unit) {
        // Polling runs only when both grant previews are null, so setting either one freezes both
        // flags at their initial values. The loop never exits on its own and stops only when the
        // effect is cancelled as the screen leaves composition.
        if (previewNotifGranted == null && previewCalGranted == null) {
            while (true) {
                notifGranted = BriefingStore.listenerGranted(context)
                calGranted = calOk(context)
                delay(1500)
            }
        }
    }
    // Starts from the saved city, or empty when none is stored; the elvis covers the nullable
    // return of getString.
    var city by remember {
        mutableStateOf(sharedPrefs.getString("briefing_city", "") ?: "")
    }

    // Result of the last compose; blank hides the result card.
    var digest by remember { mutableStateOf(previewDigest ?: "") }

    // While busy, the trigger's click is disabled so a second compose cannot start before the
    // first finishes, and the label changes to "...".
    var busy by remember { mutableStateOf(false) }

    // Speaks the briefing; shut down when the screen leaves.
    val engine = remember { SpeechEngine(context) }
    DisposableEffect(engine) { SpeechEngineDisposable(engine) }

    val calPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The dialog result sets the flag at once instead of waiting up to 1.5s for the next poll.
        calGranted = it
    }

    // ── UI ──────────────────────────────────────────────────────
    Column(
        modifier = Modifier
        .fillMaxSize()
        .background(appGradient)
        .verticalScroll(rememberScrollState())
        .padding(bottom = 20.dp)
    ) {
        // onBack is passed straight through, so leaving the screen is left to the caller.
        FeatureHeader(
            "Briefing",
            "\"Adix, kya hua bata\" - date, weather, events, pending tasks aur kaunsi app se kya aaya, source aur time ke saath.",
            onBack,
        )
        Spacer(Modifier.height(10.dp))

        // ── big trigger button ──────────────────────────────
        Box(
            Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .border(1.5.dp, neonCyan, RoundedCornerShape(12.dp))
            .clickable(enabled = !busy) {
                // Setting busy and a non-blank placeholder before launching makes the result card
                // appear immediately.
                busy = true
                digest = "Taiyaar ho raha hai..."
                // This scope comes from rememberCoroutineScope, so leaving the screen cancels a
                // compose still in progress, and the digest and busy are not written afterwards.
                scope.launch {
                    // Either the digest (spoken) or the error text replaces the placeholder, and busy
                    // is reset after both outcomes. A null exception message shows up as "null" in
                    // the text.
                    digest = try { BriefingCompose.compose(context).also { engine.speak(it) } }
                    catch (e: Exception) { "Briefing nahi ban paayi: ${e.message}" }
                    busy = false
                }
            }
            .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (busy) "..." else "Briefing bolo",
                      color = textMain, fontSize = 15.sp,
            )
        }

        // Result digest
        if (digest.isNotBlank()) {
            BriefingCard {
                Text(
                    digest,
                    color = textMain, fontSize = 13.sp, lineHeight = 19.sp,
                )
            }
        }

        // ── Section: Weather ────────────────────────────────────
        // ON only when a city is set; the city is saved right away.
        BriefingCard {
            // Input made only of whitespace counts as OFF, though it is still saved exactly as
            // typed.
            val on = city.isNotBlank()
            BriefingTitleRow("Weather", if (on) "ON" else "OFF", on)
            Text(
                "Sirf ye city Open-Meteo (free weather service) ko jaati hai. Khaali chhodo to weather nahi aayega.",
                color = textDim, fontSize = 12.sp, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(6.dp))
            FeatureField(
                city, {
                    city = it
                    // Every keystroke is saved, and apply() writes in the background, so the
                    // screen has no separate save step.
                    sharedPrefs.edit().putString("briefing_city", it).apply()
                },
                "Apna sheher likho (jaise Varanasi)",
                Modifier.fillMaxWidth(),
            )
        }

        // ── Section: Calendar ───────────────────────────────────
        // ON == READ_CALENDAR granted; otherwise a button asks for the permission.
        BriefingCard {
            BriefingTitleRow("Calendar", if (calGranted) "ON" else "OFF", calGranted)
            Text(
                if (calGranted) "Aaj ke events briefing banate waqt padhe jaate hain, save nahi hote. Ye sirf schedule hai, ye nahi ki event ho gaya."
                else "Permission dene par aaj ke events briefing mein aayenge. Abhi kuch nahi padha ja raha.",
                color = textDim, fontSize = 12.sp, lineHeight = 17.sp,
            )
            // Once the launcher or the poll reports a grant, this button disappears on the next
            // recomposition.
            if (!calGranted) {
                Spacer(Modifier.height(8.dp))
                FeatureButton("Calendar permission do") {
                    calPermLauncher.launch(Manifest.permission.READ_CALENDAR)
                }
            }
        }

        // ── Section: Notifications ──────────────────────────────
        BriefingCard {
            // notifOn == user switch; notifGranted == Android-side listener access.
            // Switch ON without access shows the "ACCESS BAND" warning.
            val armed = notifOn && notifGranted
            // Worked case: notifOn true and notifGranted false give armed false, the badge text
            // "ACCESS BAND" and warn true, so the badge is drawn in the warning colour rather than
            // dim.
            BriefingTitleRow(
                "Notifications",
                when {
                    armed -> "ON"
                    notifOn -> "ACCESS BAND"
                    else -> "OFF"
                },
                armed,
                warn = notifOn && !notifGranted,
            )
            Text(
                when {
                    !notifOn -> "Default OFF: abhi kuch collect ya save nahi ho raha."
                    notifGranted -> "Naye notifications ka app naam, title, chhota preview aur time phone par collect ho rahe hain."
                    else -> "Switch ON hai par phone Settings mein access band hai, isliye naye notifications nahi aa rahe. Pehle collect hue items 24 ghante tak briefing mein aayenge."
                },
                color = textDim, fontSize = 12.sp, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FeatureButton(if (notifOn) "Notifications OFF karo" else "Notifications ON karo") {
                    // The flag is flipped first so the store receives the new value; swapping
                    // these two lines would save the old value.
                    notifOn = !notifOn
                    BriefingStore.setNotifEnabled(context, notifOn)
                }
                // Appears only in the ACCESS BAND state and goes away once the poll sees that
                // access has been granted.
                if (notifOn && !notifGranted) {
                    FeatureButton("Phone settings kholo", neonPurple) {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is
                        // not an Activity.
                        context.startActivity(
                            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }
        }

        BriefingCard {
            BriefingSettingsCard()
        }
    }
}

/**
 * True only when READ_CALENDAR is granted; the initial state and the poll both use this check.
 */
private fun calOk(ctx: Context): Boolean =
ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) ==
PackageManager.PERMISSION_GRANTED

/** Ek uniform card container. */
@Composable
private fun BriefingCard(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here: the first padding spaces the card outside its border, the
    // background is drawn in the same rounded shape, and the last padding insets the content.
    Column(
        modifier = Modifier
        .padding(horizontal = 14.dp, vertical = 6.dp)
        .fillMaxWidth()
        .border(1.dp, tileBorder, RoundedCornerShape(14.dp))
        .background(tileBg.copy(alpha = 0.88f), RoundedCornerShape(14.dp))
        .padding(12.dp),
    ) { content() }
}

/** Title + status badge row. `warn` shows the badge in amber. */
@Composable
private fun BriefingTitleRow(title: String, status: String, active: Boolean, warn: Boolean = false) {
    Row(
        Modifier
        .fillMaxWidth()
        .padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title take the remaining width, which pushes the badge to the right
        // edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
             color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        // warn is checked first, so it wins over active; when both are false the badge uses the
        // dim text colour.
        val badgeColor = when {
            warn -> Color(0xFFFFB74D)
            active -> neonCyan
            else -> textDim
        }
        Text(
            status,
            color = badgeColor, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier
            .border(1.dp, badgeColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** Collected previews: how many are kept on the phone now, and a button that clears them. */
@Composable
private fun BriefingSettingsCard() {
    val context = LocalContext.current
    // The count is read once when the card enters composition, and here it changes only when the
    // clear button sets it to zero.
    var count by remember { mutableStateOf(BriefingStore.items(context).size) }
    // The badge shows the count and is highlighted only when at least one item is stored.
    BriefingTitleRow("Saved previews", "$count", count > 0)
    Text(
        "Collect hue notification previews sirf is phone par rehte hain, 24 ghante tak.",
        color = textDim, fontSize = 12.sp, lineHeight = 17.sp,
    )
    if (count > 0) {
        Spacer(Modifier.height(8.dp))
        // Clears the store, then sets the local count to zero so the button and the highlight
        // disappear without reading the store again.
        FeatureButton("Saved previews hatao") { BriefingStore.clear(context); count = 0 }
    }
}
