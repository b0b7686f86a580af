/*
 * Lets the user choose which speaking voice each avatar ("girl" or "boy") uses, and saves each
 * choice to the "jarvis2" SharedPreferences. A SpeechEngine lists the installed TTS voices, which
 * are loaded once after start-up and again on every resume; pickVoiceShortlist ranks them, and the
 * search text filters them into rows where a voice can be heard or assigned. Assigning writes both
 * a single-slot key and a per-language key, then reloads the summary. A second section picks
 * "natural" voices through NaturalVoices, unlocking premium ones with a rewarded ad, and a
 * boy-only panel polls a Piper model download. When the context is not an Activity, the screen
 * runs in preview mode and starts nothing real.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import java.util.Locale

// Languages offered in the voice shortlist, in priority order.
private val LISTED_LANGS = setOf(
    "hi","mr","gu","bn","ta","te","kn","ml","pa","en","or","as","ur",
    "ne","sa","kok","mai","sd"
)

// Language codes with their display labels.
internal val DESIRED_LANGS = listOf(
    "hi" to "Hindi",
    "en" to "English",
    "gu" to "Gujarati",
    "mr" to "Marathi",
    "bn" to "Bengali",
    "ta" to "Tamil",
    "te" to "Telugu",
    "kn" to "Kannada",
    "ml" to "Malayalam",
    "pa" to "Punjabi"
)

/**
 * Build a short, rank-ordered voice list: only languages from LISTED_LANGS (in that order),
 * the avatar's gender first, then higher quality, then by name; at most 4 voices per language.
 */
fun pickVoiceShortlist(infos: List<SpeechEngine.VoiceInfo>, avatar: String): List<String> {
    // Only "boy" maps to -1; every other value, "girl" included, maps to 1. This matches the
    // `gender == -1` check the boy panel uses to detect a male system voice.
    val targetGender = if (avatar == "boy") -1 else 1
    // setOf keeps insertion order, so a code's list index is its priority: "hi"=0, "mr"=1, "gu"=2,
    // and so on through 18 codes.
    val langPriority = LISTED_LANGS.toList()
    // Codes missing from the list rank 99, after every listed one.
    fun langRank(l: String): Int { val i = langPriority.indexOf(l); return if (i < 0) 99 else i }
    // Filters on the base code before the first '-', then sorts by language rank, then matching
    // gender (false sorts before true), then descending quality, then name. groupBy keeps the
    // order in which keys first appear, so the language order survives, and take(4) caps each
    // group. For example, a boy avatar with hi-IN voices (female, quality 400) and (male, quality
    // 300) lists the male voice first.
    return infos
        .filter { it.langTag.substringBefore('-') in LISTED_LANGS }
        .sortedWith(compareBy({ langRank(it.langTag.substringBefore('-')) }, { it.gender != targetGender }, { -it.quality }, { it.name }))
        .groupBy { it.langTag.substringBefore('-') }
        .toList()
        .flatMap { it.second.take(4) }
        .map { it.name }
}

/**
 * Composable for the voice settings page. With preview voices, the engine is never queried; the
 * other preview parameters seed the avatar, the saved voices, the tag map and the premium lock.
 */
@Composable
fun VoiceSettingsScreen(
    onBack: () -> Unit,
    previewVoices: List<String>? = null,
    previewGirl: String? = null,
    previewBoy: String? = null,
    /** Optional { voiceName -> langTag } map for previews; at runtime it is filled from the engine. */
    previewLangs: Map<String, String>? = null,
    previewBoyAvatar: Boolean = false,
    previewLocked: Boolean = false
) {
    // A context that is not an Activity is treated as preview mode just below.
    val context = LocalContext.current
    // Holds the keys voice_girl, voice_boy and voice_<avatar>_<lang>, and it is also handed to
    // NaturalVoices and VoiceUnlock.
    val prefs = remember { context.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }
    // Inspection/preview mode: no Activity behind the context, so nothing real (TTS, settings,
    // ads, downloads) is started.
    val isPreview = context !is Activity
    // Created even in preview, but initTts is called only outside preview; engine.shutdown runs
    // when the screen leaves composition.
    val engine = remember { SpeechEngine(context) }
    // Starts empty and is replaced wholesale by refreshVoices, which recomposes the shortlist.
    val voices = remember { mutableStateOf<List<SpeechEngine.VoiceInfo>>(emptyList()) }
    // voiceName -> langTag map from the engine. Used to render language per voice and keep
    // per-language assignments distinct even when two voices share a locale.
    val voiceLangs = remember { mutableStateOf<Map<String, String>>(previewLangs ?: emptyMap()) }
    // Holds only "girl" or "boy". The value drives which slot is shown, the gender ordering of the
    // shortlist and the natural voice list.
    val selectedAvatar = remember { mutableStateOf(if (previewBoyAvatar) "boy" else "girl") }
    // Preview samples win over the saved voices.
    val girl = remember { mutableStateOf<String?>(previewGirl ?: prefs.getString("voice_girl", null)) }
    // Single-slot voice for the boy avatar; the "Chuni hui" label on installed-voice rows compares
    // against this value or girl's.
    val boy = remember { mutableStateOf<String?>(previewBoy ?: prefs.getString("voice_boy", null)) }
    // The status line is rendered only when this is non-blank, so "" hides it.
    val status = remember { mutableStateOf("") }
    // A blank query disables the filter.
    val searchQuery = remember { mutableStateOf("") }
    // Per-language assignments (voice_<avatar>_<slug>) map back to the voice currently
    // assigned, for the summary row at the top.
    val assignments = remember { mutableStateOf(loadAssignments(prefs)) }

    // Keyed on Unit, so it runs once each time the screen enters composition. The 600 ms delay
    // gives a freshly initialised TTS engine time to report its voices.
    LaunchedEffect(Unit) {
        if (previewVoices == null && !isPreview) {
            // Fresh TTS init — the voice list may be empty on the first query.
            // Wait and re-query so the user sees installed voices immediately.
            engine.initTts(); delay(600); refreshVoices(engine, voiceLangs, voices)
        }
    }
    // Engine callbacks write into status, so errors and state messages surface without any
    // polling.
    DisposableEffect(Unit) {
        // Surface engine errors and non-blank state messages in the status line.
        engine.onError = { status.value = it }
        // Blank states are ignored so they cannot wipe a message already on screen.
        engine.onState = {
            if (it.isNotBlank()) { status.value = it }
        }
        onDispose { engine.shutdown() }
    }
    // Re-query installed voices whenever the user returns to the app from the system
    // TTS settings screen - so a language downloaded there appears immediately
    // without restarting the app.
    if (!isPreview) {
    // Only outside preview; a preview context has no real lifecycle to observe.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-keyed on the owner, so a new owner gets a fresh observer and the old one is removed.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME also fires after returning from the TTS settings screen opened below, which is
        // how newly downloaded voices show up.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && previewVoices == null) {
                refreshVoices(engine, voiceLangs, voices)
            }
        }
        // Added here and removed in onDispose; without the removal the observer would keep the
        // engine reachable after the screen is gone.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    } }

    // Read once per composition, so the calculations below all use the same avatar.
    val avatar = selectedAvatar.value
    // Uses the single-slot preference, not the per-language assignment, so a voice shows "Chuni
    // hui" only if it was the last one assigned to this avatar.
    val currentVoice = if (avatar == "girl") girl.value else boy.value
    // Shortlist of installed voices (or the preview list), then filtered by the search text
    // against voice name, language label and language tag.
    val rawCandidateVoices = previewVoices ?: pickVoiceShortlist(voices.value, avatar)
    // All three matches ignore case. The query "hi" matches a voice whose tag is "hi-IN" even when
    // its name and Hindi label do not contain it. A blank query keeps every candidate.
    val searchedVoices = rawCandidateVoices.filter { v -> searchQuery.value.isBlank() || v.contains(searchQuery.value, true) || (langLabelOf(voiceLangs, v)?.contains(searchQuery.value, true) == true) || (voiceLangs.value[v]?.contains(searchQuery.value, true) == true) }
    // Root column: header, help text, search, natural voices, the boy panel, then the scrolling
    // list of installed voices.
    Column(modifier = Modifier.fillMaxSize().background(appGradient), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Back button; it only calls onBack and does no cleanup itself.
            Text(
                "<",
                color = neonCyan,
                fontSize = 18.sp,
                modifier = Modifier.border(1.dp, neonPurple, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp).clickable { onBack() }
            )
            // Screen title row.
            Spacer(Modifier.width(8.dp)); Text("Adix Voices", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // Static help text describing the pick, listen and assign flow.
        Text("Sirf phone mein installed LOCAL voices - har language ki ek. Pehle Girl/Boy chuno, Listen se suno, phir Assign karo - us language ke liye wahi saved hogi. Ek language mein Girl aur Boy ki awaaz same rahegi.", color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp))
        // Each keystroke updates searchQuery, which recomputes searchedVoices on the next
        // composition.
        TextField(
            value = searchQuery.value, onValueChange = { searchQuery.value = it },
            placeholder = { Text("Voice ya language search karo") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            colors = TextFieldDefaults.colors(focusedTextColor = textMain, unfocusedTextColor = textMain, focusedContainerColor = Color(0xFF0B1226), unfocusedContainerColor = Color(0xFF0B1226),
                focusedIndicatorColor = neonPurple, unfocusedIndicatorColor = neonPurple.copy(alpha = 0.4f))
        )
        // Opens the system TTS settings; the ON_RESUME refresh picks up anything installed there.
        Text(
            "Nayi voice download karo (free, phone settings)",
            color = neonCyan, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
                .border(1.dp, neonPurple, RoundedCornerShape(8.dp))
                .clickable {
                    // Preview never starts an activity; it only shows the note.
                    if (isPreview) { status.value = "Preview mein disabled - phone par system voice settings khulegi." }
                    else {
                        // Starting the activity can throw when no component handles that action;
                        // the catch turns this into a status message instead of a crash.
                        try {
                            (context as Activity).startActivity(
                                Intent("com.android.settings.TTS_SETTINGS")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            // Set right after startActivity returns, before the user has done
                            // anything in settings.
                            status.value = "Settings se jo language download karoge, wapas aate hi list mein aa jayegi."
                        } catch (e: Exception) { status.value = "Is phone par voice settings nahi khul paayi." }
                    }
                }
                .padding(horizontal = 10.dp, vertical = 6.dp)
        )
        // The banner shows whenever sample names are injected.
        if (previewVoices != null) {
            Text("PREVIEW: ye sample voice names hain - phone par actual installed local voices dikhengi.", color = neonPurple, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
        }

        // Summary of the current per-language assignments, falling back to the
        // single-slot voice when an avatar has none.
        Text(
            "Girl: ${summaryFor(assignments, "girl", girl.value)}  |  Boy: ${summaryFor(assignments, "boy", boy.value)}",
            color = neonCyan, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
        )

        // avatar pickers
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping a chip changes selectedAvatar, which recomposes the shortlist order, the
            // natural voice list and the boy panel.
            listOf("girl" to "Girl", "boy" to "Boy").forEach { (id, label) ->
                val sel = selectedAvatar.value == id
                Text(
                    label, color = if (sel) neonCyan else textDim, fontSize = 13.sp,
                    modifier = Modifier.border(if (sel) 2.dp else 1.dp, if (sel) neonCyan else neonPurple.copy(alpha = 0.5f), CircleShape)
                        .clickable { selectedAvatar.value = id }
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }
        }
        // Shared message line for every action on the screen.
        if (status.value.isNotBlank()) Text(status.value, color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp))

        // ---- Natural Adix voices for the selected avatar ----
        // A small `tick` state is read here so an unlock or Chuno tap re-renders the choice at once.
        var tick by remember { mutableStateOf(0) }
        // Preferences changes are not observable state, so the `tick` read inside `.also` ties
        // this line to tick. After tick++ from an unlock or a selection, the line recomposes and
        // reads the stored choice again. Preview mode always shows the default.
        val choice = if (isPreview) NaturalVoices.defaultFor(avatar) else NaturalVoices.selected(prefs, avatar)
            .also { tick }
        // Section header naming the current avatar.
        Text(
            "Natural Adix awaazein (${if (avatar == "girl") "Girl" else "Boy"})",
            color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
        )
        // One row per natural voice for the current avatar; selNv marks the stored choice.
        NaturalVoices.forAvatar(avatar).forEach { nv ->
            val selNv = nv.id == choice.id
            // The selected row gets a 2 dp cyan border, the others 1 dp purple.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 3.dp)
                    .border(if (selNv) 2.dp else 1.dp, if (selNv) neonCyan else neonPurple.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                    .background(Color(0xFF0B1226), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the label column take the spare width, so the buttons stay at
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(nv.label, color = textMain, fontSize = 13.sp)
                    // The marker text is added only to the selected voice's note.
                    Text(nv.note + if (selNv) "  [CHUNI HUI]" else "", color = if (selNv) neonCyan else textDim, fontSize = 11.sp)
                }
                // Plays a sample through NaturalSpeech; its progress messages go to the status
                // line.
                Text(
                    "Listen", color = neonCyan, fontSize = 12.sp,
                    modifier = Modifier.border(1.dp, neonPurple, RoundedCornerShape(8.dp))
                        .clickable {
                            // In preview no audio is played.
                            if (isPreview) { status.value = "Preview mein Listen disabled." }
                            else { status.value = "Awaaz aa rahi hai..."
                                // The sample line follows the voice's own avatar, not the selected
                                // chip, so the gendered verb endings match the voice.
                                val line = if (nv.avatar == "girl") "Ji sir, samajh gayi. Main aapki baat dhyan se sun rahi hoon." else "Ji sir, samajh gaya. Main aapki baat dhyan se sun raha hoon."
                                // The callback can fire more than once, and each call replaces the
                                // status text.
                                NaturalSpeech.preview(context, nv, line) { n -> status.value = n } }
                        }.padding(horizontal = 10.dp, vertical = 6.dp)
                )
                // Gap between the Listen and the choose/unlock buttons.
                Spacer(Modifier.width(8.dp))
                // Premium voices must be unlocked for 24 hours (by a rewarded ad) before they
                // can be chosen; in preview mode only a forced lock shows the gate.
                val needGate = nv.premium && (previewLocked || (!isPreview && !VoiceUnlock.isUnlocked(prefs)))
                // Only premium voices are gated. Outside preview the gate depends on VoiceUnlock;
                // in preview only previewLocked turns it on. So a premium voice with previewLocked
                // false shows "Chuno" in preview.
                if (needGate) {
                    Text(
                        "Ad dekho, 24 ghante ke liye kholo", color = bgDark, fontSize = 12.sp,
                        modifier = Modifier.background(neonCyan, RoundedCornerShape(8.dp))
                            .clickable {
                                // A preview context is not an Activity, so act is null there and
                                // the ad is never requested.
                                val act = context as? Activity
                                val canShow = act != null
                                // RewardedAds.watch reports progress through the first callback
                                // and the result through the second.
                                if (!canShow) { status.value = "Abhi ad nahi khul sakta." }
                                else RewardedAds.watch(act!!, { note -> status.value = note }) { ok ->
                                    if (ok) { VoiceUnlock.grant(prefs); tick++
                                        status.value = "${nv.label} 24 ghante ke liye khul gayi. Ab 'Chuno' dabao." }
                                    // Keep the ad's own message if it already explained the failure.
                                    else if (!status.value.contains("available") && !status.value.contains("allowed") && !status.value.contains("nahi")) {
                                        // Written only when the existing status has none of these
                                        // words, so a more specific message from the ad flow is
                                        // kept.
                                        status.value = "Ad poora nahi dekha, isliye awaaz nahi khuli."
                                    }
                                }
                            }.padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                } else {
                    // Shown when no gate applies; the label and colours switch once this voice is
                    // the stored choice.
                    Text(
                        if (selNv) "Chuni hui" else "Chuno", color = if (selNv) neonCyan else bgDark, fontSize = 12.sp,
                        modifier = Modifier.background(if (selNv) Color(0xFF14314A) else neonCyan, RoundedCornerShape(8.dp))
                            .clickable {
                                if (!isPreview) {
                                    // Reads the avatar at tap time rather than the value captured
                                    // during composition.
                                    val avC = selectedAvatar.value
                                    // Nothing changes on screen when select returns false.
                                    if (NaturalVoices.select(prefs, avC, nv.id)) {
                                        // Forces the choice line above to re-read the preference.
                                        tick++
                                        val who = if (avC == "girl") "Girl" else "Boy"
                                        status.value = "${nv.label} ab $who ki awaaz hai."
                                        // Eager download: start fetching a Piper model the moment
                                        // the user picks it.
                                        if (nv.kind == NaturalVoices.Kind.PIPER)
                                            // Starts fetching the model as soon as it is chosen,
                                            // before the voice is first needed.
                                            PiperVoiceEngine.ensureAsync(context, avC)
                                    }
                                }
                            }.padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                }
            }
        }

        // Shows the last voice NaturalSpeech reports using; hidden while the value is blank.
        if (!isPreview && NaturalSpeech.lastUsed.isNotBlank()) {
            Text(
                "Abhi tak ki aakhri awaaz: ${NaturalSpeech.lastUsed}",
                color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp)
            )
        }
        // Static note on key-based online voices and their offline fallback.
        Text(
            "Gemini aur ElevenLabs awaaz aapki apni free key se chalti hai, uski limit aapke account par hoti hai. Limit, galat key ya internet na hone par offline awaaz apne aap bolegi, aur ye likha dikhega.",
            color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp)
        )

        // ---- Boy: Piper offline backup voice - status plus a one-tap download ----
        if (avatar == "boy") {
            // Re-checked every 2 seconds while the model downloads, so the panel shows live progress.
            var boyTick by remember { mutableStateOf(0) }
            // Each change of boyTick restarts this effect. While a download is running it waits 2
            // s and increments boyTick, which recomposes the panel and schedules the next check.
            // The loop stops on the first check that finds no download.
            LaunchedEffect(boyTick) {
                if (!isPreview && PiperVoiceEngine.isDownloading("boy")) {
                    delay(2000); boyTick++
                }
            }
            // Four flags feed the status: model ready, downloading, failed, and whether any
            // installed system voice is male (gender -1). Preview passes all false.
            val bst = if (isPreview) BoyVoiceStatus.state(false, false, false, false) else BoyVoiceStatus.state(
                PiperVoiceEngine.isReady(context, "boy"), PiperVoiceEngine.isDownloading("boy"), PiperVoiceEngine.hasFailed("boy"),
                voices.value.any { vv -> vv.gender == -1 }
            )
            // Message text comes entirely from BoyVoiceStatus.
            Text(
                "Offline backup (Rohan): ${BoyVoiceStatus.message(bst)}",
                color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp)
            )
            // BoyVoiceStatus decides whether a download button fits the current state.
            if (BoyVoiceStatus.canOfferDownload(bst)) {
                // Tapping starts the download and bumps boyTick, which starts the 2 s polling
                // above.
                Text(
                    "Ladke ki natural awaaz abhi download karo (64MB, mobile data lag sakta hai)",
                    color = neonCyan, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
                        .border(1.dp, neonCyan, RoundedCornerShape(8.dp))
                        .clickable { if (!isPreview) { PiperVoiceEngine.downloadNow(context, "boy"); boyTick++ } }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }

        // shortlist (top picks only)
        if (previewVoices == null && rawCandidateVoices.isEmpty()) {
            // Only for a real, empty shortlist; an empty preview list shows no line.
            Text("Is phone par koi local voice nahi mili. Voice chat unavailable - type chat chalegi.", color = textMain, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
        } else if (rawCandidateVoices.size == 1) {
            // A single candidate gets its own message, because one voice has to serve both
            // avatars.
            Text("Sirf 1 local voice hai - dono avatars ke liye wahi assign hogi.", color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 0.dp))
        } else if (rawCandidateVoices.size >= 2) {
            // Voices with no known tag drop out of the language count. For example, three hi-IN
            // voices and one en-US voice give "2 languages ki 4".
            Text("${rawCandidateVoices.mapNotNull { langOf(voiceLangs, it) }.distinct().size} languages ki ${rawCandidateVoices.size} local voices mili.", color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 0.dp))
        }
        // Scrolling list that fills the rest of the screen height.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // Header: languages the engine reports as installed.
            item {
                // Built from every installed voice in the tag map, not only the shortlist, so it
                // can name languages the shortlist filtered out.
                val langs = voiceLangs.value.values.map { it.substringBefore('-') }.distinct()
                // Hidden until the engine has reported at least one voice.
                if (langs.isNotEmpty()) {
                    Text(
                        "Installed languages: ${langs.joinToString(", ")}",
                        color = textDim, fontSize = 11.sp
                    )
                }
            }
            // Shown only when the search, not the device, left the list empty.
            if (searchedVoices.isEmpty() && rawCandidateVoices.isNotEmpty()) item { Text("\"${searchQuery.value}\" ke liye koi voice nahi mili.", color = textDim, fontSize = 11.sp) }
            // The row index is unused; each row is keyed by voice name only.
            itemsIndexed(searchedVoices) { _, name ->
            // ---- one installed voice row ----
            val lang = langLabelOf(voiceLangs, name)
            // Falls back to the bare name when the voice has no tag or no label.
            val shown = if (lang != null) "$name · $lang" else name
            // One bordered row per voice: name and label, listen, language, assign.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 0.dp).border(1.dp, neonPurple.copy(alpha = 0.4f), RoundedCornerShape(12.dp)).background(Color(0xFF0B1226), RoundedCornerShape(12.dp))
            ) {
                // Takes the spare width so the buttons stay right-aligned.
                Text(
                    shown, color = textMain, fontSize = 13.sp,
                    modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 12.dp)
                )
                // Suno: speak a short sample with this voice.
                Text(
                    "Suno", color = neonCyan, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp).clickable { if (isPreview) status.value = "Preview mein disabled - jo voice hai wahi boli jaati jab ye dabao." else {
                        // The sample follows the selected avatar, not the voice's own gender.
                        val tiny = if (selectedAvatar.value == "girl") "Ji sir, samajh gayi. Main aapki baat dhyan se sun rahi hoon." else "Ji sir, samajh gaya. Main aapki baat dhyan se sun raha hoon."
                        // Speaks through the screen's own engine, so it stops when the screen is
                        // disposed.
                        engine.speakWithVoice(name, tiny)
                    } }
                )
                // Captured during composition; the row recomposes on every avatar change, so the
                // click handler sees the current avatar.
                val selAvatar = selectedAvatar.value
                // "?" appears when the voice has no known language.
                val selLang = lang ?: "?"
                // Compared with the single slot only; see currentVoice.
                val selButton = if (currentVoice == name) "Chuni hui" else "Assign"
                // Language column, showing the label or "?".
                Text(selLang, color = textDim, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp))
                       // Per-avatar selection: set only the currently focused avatar here.
                       Text(selButton, color = neonCyan, fontSize = 13.sp, modifier = Modifier.background(neonPurple.copy(alpha = 0.2f), RoundedCornerShape(6.dp)).clickable { if (isPreview) status.value = "Preview mein disabled - kaunsi voice milegi pehle se decide hai." else if (selAvatar == "girl") {
                            // Writes the single slot and the per-language key using the base code,
                            // e.g. a voice tagged "hi-IN" is stored under voice_girl_hi. Then it
                            // reloads assignments from prefs. apply() updates the in-memory map at
                            // once, so the reload already sees the new entry.
                            girl.value = name; prefs.edit().putString("voice_girl", name).apply(); prefs.edit().putString("voice_${selAvatar}_${langOf(voiceLangs, name) ?: ""}", name).apply(); assignments.value = loadAssignments(prefs); status.value = "Girl avatar ke liye $shown assign ho gayi."
                       } else {
                            // Same steps for the boy avatar, writing voice_boy and
                            // voice_boy_<lang>.
                            boy.value = name; prefs.edit().putString("voice_boy", name).apply(); prefs.edit().putString("voice_${selAvatar}_${langOf(voiceLangs, name) ?: ""}", name).apply(); assignments.value = loadAssignments(prefs); status.value = "Boy avatar ke liye $shown assign ho gayi."
                       } }.padding(horizontal = 8.dp, vertical = 10.dp))
            }
            }
        }
    }
}

/** voice_<avatar>_<lang> -> assigned voice name, for the per-language summary. */
internal fun loadAssignments(prefs: SharedPreferences): Map<String, String> =
    (prefs.all ?: emptyMap<String, Any?>()).filterKeys { it.startsWith("voice_girl_") || it.startsWith("voice_boy_") }
        .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()

/**
 * Returns the base code of the voice's tag ("en-US" gives "en"), or null when the voice is not in
 * the map.
 */
internal fun langOf(langs: MutableState<Map<String, String>>, voice: String): String? =
    langs.value[voice]?.substringBefore('-')

/** Human language label for a voice, from the engine's voice->langTag map (in Hindi). */
internal fun langLabelOf(langs: MutableState<Map<String, String>>, voice: String): String? =
    langs.value[voice]?.let { runCatching { Locale.forLanguageTag(it).getDisplayLanguage(Locale.forLanguageTag("hi-IN")) }.getOrNull() }

/**
 * Lists per-language pairs for one avatar, e.g. {voice_girl_hi=A, voice_girl_en=B} gives "hi=A,
 * en=B" in the map's iteration order. The trailing '_' in the prefix keeps girl and boy keys
 * apart.
 */
private fun summaryFor(assignments: MutableState<Map<String, String>>, avatar: String, single: String?): String {
    // Removing the prefix leaves only the language part of the key.
    val pairs = assignments.value.entries
        .filter { it.key.startsWith("voice_${avatar}_") }
        .map { "${it.key.removePrefix("voice_${avatar}_")}=${it.value}" }
    // Any per-language entry takes precedence over the single slot.
    if (pairs.isNotEmpty()) return pairs.joinToString(", ")
    // With no per-language entry and no single-slot voice, "set nahi" is shown.
    return single ?: "set nahi"
}

/**
 * Runs from the start-up effect and the resume observer. Each write to a MutableState schedules a
 * recomposition of the screen.
 */
private fun refreshVoices(engine: SpeechEngine, langs: MutableState<Map<String, String>>, voices: MutableState<List<SpeechEngine.VoiceInfo>>) {
    // Updated first, so labels and language counts are ready when the new voice list arrives.
    langs.value = engine.installedVoiceLanguages()
    // Replaces the list that pickVoiceShortlist ranks on the next composition.
    voices.value = engine.installedVoicesDetailed()
}
