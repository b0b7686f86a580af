/*
 * Builds the hands-free voice home screen and runs each voice turn on it. VoiceHomeScreen
 * remembers one SpeechEngine, a OneShotMic, a MixedTurn.Slot and a set of MutableStates, and hands
 * the same objects to HandsfreeEffect, ReplyTextHandler and the layout. Heard text reaches
 * onReplyText, which handles a language switch, runs a device command, or streams a Gemini answer
 * into reply while queueing each sentence on the engine. The token from engine.beginReply ties
 * everything spoken to that turn. The awaiting and speaking flags allow one turn at a time, and
 * the orb and its labels are derived from listening, speaking and awaiting on every recomposition.
 */
package com.telrivex.jarvis

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Hey Adix AI": the hands-free voice home. The session starts with the screen and ends with it;
 * each heard text is answered and spoken, and the orb around the hologram follows the engine.
 */
@Composable
fun VoiceHomeScreen(onChat: () -> Unit, onApps: () -> Unit, onCamera: () -> Unit, onVoices: () -> Unit) {
    val ctx = LocalContext.current
    // Private preferences shared with onReplyText, which writes reply_lang and last_reply_text
    // here, and read by PersonaGender.isGirl.
    val prefs = remember { ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }
    // Created once while the screen stays in composition; HandsfreeEffect,
    // ForegroundVoiceLifecycle, ReplyTextHandler and the orb-tap handler all receive this same
    // instance.
    val engine = remember { SpeechEngine(ctx) }
    val scope = rememberCoroutineScope()
    // Holds the action half of a mixed turn; onReplyText sets or clears it, and the same slot goes
    // to HandsfreeEffect.
    val slot = remember { MixedTurn.Slot() }
    val transcript = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Never written in this function; it only reaches HandsfreeEffect, and the orb tap and mic
    // button read it.
    val handsfree = remember { mutableStateOf(false) }
    val listening = remember { mutableStateOf(false) }
    val speaking = remember { mutableStateOf(false) }
    // True from the moment a model request is launched until that coroutine's finally block;
    // together with speaking it rejects a new turn and blocks the mic button.
    val awaiting = remember { mutableStateOf(false) }
    // Written outside this function (it is handed to HandsfreeEffect); here it only makes the
    // rings swell when the orb is not listening.
    val busy = remember { mutableStateOf(false) }
    val level = remember { mutableStateOf(0f) }
    // Read again on every recomposition rather than remembered.
    val girl = PersonaGender.isGirl(prefs)
    // Null when the context is not an Activity; then no permission launcher exists.
    val act = ctx as? Activity

    // Registered only under an Activity; otherwise every launch below goes through ?. and does
    // nothing. A grant starts hands-free, and a refusal leaves a status line.
    val micPermission = if (act == null) null else rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) engine.enableHandsfree() else status.value = "Mic ki permission nahi hai. Settings se allow karo."
    }
    // Checked at each use rather than once, so a permission granted later is seen.
    fun micGranted() = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // One utterance through the deck's mic; its text takes the same turn as a hands-free one.
    val oneShot = remember {
        OneShotMic(ctx).apply {
            onPartial = { transcript.value = it }
            // Built from every argument onReplyText takes except the text, so a one-shot utterance
            // gets the same turn handling.
            onFinal = ReplyTextHandler(reply, transcript, status, error, slot, engine, ctx, prefs, scope, listening, speaking, awaiting)
            onLevel = { level.value = it }
            // Any state report from the mic also marks it as listening.
            onState = { listening.value = true; status.value = it }
            // A null end message leaves any earlier error on screen.
            onEnd = { msg -> listening.value = false; if (msg != null) error.value = msg }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition; HandsfreeEffect is passed
    // as the effect function itself.
    DisposableEffect(Unit, effect = HandsfreeEffect(engine, handsfree, listening, speaking, awaiting, busy, slot,
        ctx, prefs, scope, transcript, reply, status, error, level))
    // Stops the one-shot mic when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { oneShot.stop() } }

    ForegroundVoiceLifecycle(engine)

    // Hands-free starts with the screen.
    LaunchedEffect(Unit) {
        // Without the permission this asks for it, and the launcher callback above starts
        // hands-free on a grant.
        if (micGranted()) engine.enableHandsfree() else micPermission?.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The hologram mask keeps the orb's rings from showing through the art.
    val mask = remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(Unit) {
        // Built on a background dispatcher; until it finishes, mask stays null and the image below
        // is skipped.
        mask.value = withContext(Dispatchers.Default) { Occlusion.maskFor(ctx, R.drawable.hologram_girl_mouth0_cut, closeHead = true) }
    }

    // Speaking wins when both speaking and listening are true.
    val orb = when {
        speaking.value -> OrbState.Speaking
        listening.value -> OrbState.Listening
        else -> OrbState.Idle
    }

    StarBg(Color(0xFF0B1530)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Hey Adix AI", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                modifier = Modifier.padding(top = 12.dp))
            // Tapping the orb turns the hands-free session off or on again.
            Box(Modifier.weight(1f).fillMaxWidth().clickable {
                // Tap order: a running session is stopped; otherwise, with permission, the last
                // error is cleared and hands-free starts; otherwise permission is requested.
                when {
                    handsfree.value -> engine.stopSession()
                    micGranted() -> { error.value = null; engine.enableHandsfree() }
                    else -> micPermission?.launch(Manifest.permission.RECORD_AUDIO)
                }
            }, contentAlignment = Alignment.Center) {
                OrbRings(orb, level.value, busy.value, Modifier.fillMaxWidth(0.92f).aspectRatio(0.9f))
                // The mask image and GirlArt share this modifier so they line up, and GirlArt is
                // drawn on top of the mask.
                val art = Modifier.fillMaxWidth(0.70f).fillMaxHeight(0.90f).align(Alignment.BottomCenter)
                mask.value?.let { Image(it, null, art, contentScale = ContentScale.Fit) }
                GirlArt(art)
            }
            val orbLabel = when (orb) {
                OrbState.Listening -> PersonaGender.statusListening(girl)
                OrbState.Speaking -> PersonaGender.statusSpeaking(girl)
                // While a model answer is pending the orb is idle, but it still shows the thinking
                // label.
                OrbState.Idle -> if (awaiting.value) PersonaGender.statusThinking(girl) else ""
            }
            if (orbLabel.isNotBlank()) Text(orbLabel, color = neonCyan, fontSize = 12.sp)
            // Hidden when it equals the orb label; for example, onReplyText sets status to the
            // thinking text while awaiting, so that text shows only once.
            if (status.value.isNotBlank() && status.value != orbLabel) Text(status.value, color = textDim, fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 22.dp))
            error.value?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 22.dp)) }
            if (transcript.value.isNotBlank()) Text(transcript.value, color = Gold, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp))
            if (reply.value.isNotBlank()) Box(
                Modifier.padding(horizontal = 22.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(Color(0xF2FFFFFF)).padding(horizontal = 14.dp, vertical = 10.dp)
            ) { Text(reply.value, color = Color(0xFF1B2334), fontSize = 13.5f.sp) }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically) {
                HomeChip("chat", "Chat", neonCyan) { onChat() }
                HomeChip("apps", "Apps", ColApps) { onApps() }
                Box(
                    Modifier.size(64.dp).clip(CircleShape)
                        .background(Brush.radialGradient(listOf(Color(0xFF173B52), Color(0xFF0A1830))))
                        .border(2.dp, if (listening.value) neonCyan else Gold, CircleShape)
                        .semantics { contentDescription = "Mic" }
                        .clickable {
                            // A single question: the hands-free session steps aside while it listens.
                            when {
                                // Blocks a one-shot question while a turn is still pending or
                                // being spoken.
                                awaiting.value || speaking.value -> status.value = "Jawab poora hone par mic dabao."
                                // A grant from this request starts hands-free through the launcher
                                // callback; it does not start the one-shot mic.
                                !micGranted() -> micPermission?.launch(Manifest.permission.RECORD_AUDIO)
                                else -> { if (handsfree.value) engine.stopSession(); error.value = null; oneShot.start() }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) { GlyphIcon("mic", Color(0xFFEFFFFF), Modifier.size(28.dp)) }
                HomeChip("camera", "Camera", ColCamera) { onCamera() }
                HomeChip("voice", "Voices", ColVoice) { onVoices() }
            }
        }
    }
}

/** The orb's rings: cyan while listening (swelling with the mic level), gold while speaking, dim when idle. */
@Composable
private fun OrbRings(orb: OrbState, level: Float, busy: Boolean, modifier: Modifier) {
    val tint = when (orb) {
        OrbState.Listening -> neonCyan
        OrbState.Speaking -> Gold
        OrbState.Idle -> textDim
    }
    Canvas(modifier) {
        val c = center
        // Example: listening at level 0.5 gives 1 + 0.5 × 0.08 = 1.04. When not listening, a busy
        // flag gives 1.05 and anything else gives 1.
        val swell = 1f + (if (orb == OrbState.Listening) level * 0.08f else if (busy) 0.05f else 0f)
        // A soft glow disc across the full width, fading from the tint to transparent.
        drawCircle(Brush.radialGradient(listOf(tint.copy(alpha = 0.20f), Color.Transparent), center = c, radius = size.width / 2), size.width / 2, c)
        // Each pair is a radius fraction and a stroke in dp; ring i grows by 1 + 0.25i and fades
        // by 0.25 per step. The outer ring is 0.74/2 × 1.5 = 0.555 of minDimension times swell, at
        // alpha 0.4.
        listOf(0.50f to 3.2f, 0.62f to 2.2f, 0.74f to 1.2f).forEachIndexed { i, (r, w) ->
            drawCircle(tint.copy(alpha = 0.9f - i * 0.25f), radius = size.minDimension * r / 2 * swell * (1f + i * 0.25f), center = c,
                style = Stroke(width = w.dp.toPx()))
        }
    }
}

/** One voice turn for [text]: a language switch or device command is done at once; otherwise the
 *  question (a mixed turn's question half, its action held in [slot]) is answered by Gemini, shown
 *  and spoken sentence by sentence. The held action runs once the answer has been spoken (see
 *  handsfreeEffect); a turn that was not fully answered drops it and says why. */
internal fun onReplyText(
    reply: MutableState<String>,
    transcript: MutableState<String>,
    status: MutableState<String>,
    error: MutableState<String?>,
    slot: MixedTurn.Slot,
    engine: SpeechEngine,
    context: Context,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    listening: MutableState<Boolean>,
    speaking: MutableState<Boolean>,
    awaiting: MutableState<Boolean>,
    text: String,
) {
    val t = text.trim()
    // Cleared before the guard, so even a rejected or empty text ends the listening state.
    listening.value = false
    // Only one turn runs at a time.
    if (awaiting.value || speaking.value || t.isEmpty()) return
    // The transcript shows the trimmed text.
    transcript.value = t; error.value = null
    val girl = PersonaGender.isGirl(prefs)
    // Set before any model call so the persona matches the current preference.
    GeminiClient.personaGirl = girl
    // Taken before any branch, so quick replies and streamed ones are all spoken under this turn's
    // token.
    val token = engine.beginReply()
    // Language switch: the preference rides in every reply prompt and the recognizer's locales.
    LangSwitch.parse(t)?.let { lang ->
        slot.clear()
        // apply() writes in the background; the return below skips the mixed-intent split, and the
        // slot has already been cleared.
        prefs.edit().putString("reply_lang", lang).apply()
        val msg = LangSwitch.confirmation(lang)
        reply.value = msg; engine.speakReply("girl", msg, token); return
    }
    val split = MixedIntent.split(t)
    // A new turn never inherits an action held by an earlier one.
    if (split != null) slot.set(split.action) else slot.clear()
    // Device commands the phone can do at once; the rest is a question for the model.
    val cmd = if (split != null) null else PhoneControl.parse(t)?.takeIf {
        // These four command kinds are not run here; text parsing to one of them goes on as a
        // question to the model.
        it !is PhoneControl.Cmd.ConfirmOpenApp && it !is PhoneControl.Cmd.ReadAloud &&
            it !is PhoneControl.Cmd.Briefing && it !is PhoneControl.Cmd.Pdf
    }
    if (cmd != null) {
        // The message returned by the command is both shown and spoken.
        val msg = PhoneControl.runImmediate(context, cmd)
        reply.value = msg; engine.speakReply("girl", msg, token); return
    }
    val question = split?.question ?: t
    // Non-null only for mixed turns; it is used to explain why a held action was not done.
    val label = split?.let { MixedTurn.label(it.action) }
    status.value = PersonaGender.statusThinking(girl)
    awaiting.value = true
    // Cleared so the streamed sentences start from an empty bubble.
    reply.value = ""
    // Runs in the screen's composition scope, so leaving the screen cancels the request.
    scope.launch {
        // Whether this is still empty when an error is thrown decides FAILED against PARTIAL
        // below.
        val answer = StringBuilder()
        var outcome = MixedTurn.Outcome.FAILED
        try {
            if (!GeminiClient.available) {
                outcome = MixedTurn.Outcome.KEY_UNSET
                // No AI: a plain question may still get an offline answer; a mixed turn says why its
                // action was not done.
                val offline = if (split == null) OfflineBrain.reply(question, girl = girl) else null
                // Choice order: a mixed turn gets the outcome explanation; a plain question with
                // an offline answer gets that answer with a prefix; otherwise the key-unset
                // message is used.
                val msg = label?.let { MixedTurn.explanation(outcome, it) }
                    ?: offline?.let { "(AI abhi nahi mil raha, offline jawab) $it" } ?: GeminiClient.KEY_UNSET_MESSAGE
                // The held action is dropped, so it never runs after this turn.
                slot.clear()
                reply.value = msg; engine.speakReply("girl", msg, token)
            } else {
                // Opens a streamed speech turn, with an emotion cue taken from the question,
                // before any sentence is queued.
                engine.beginSpeechTurn("girl", token, EmotionCues.detect(question))
                // Sent with an empty history; reply_lang may be null when no language was ever
                // chosen.
                val result = GeminiClient.generateReplyStream(question, emptyList(), prefs.getString("reply_lang", null)) { s ->
                    // One space between sentences, none before the first.
                    if (answer.isNotEmpty()) answer.append(' ')
                    answer.append(s)
                    reply.value = answer.toString()
                    engine.enqueueSentence(s, token)
                }
                // The full result then replaces the text assembled from the sentences.
                reply.value = result
                // Saved so a repeat-last read-aloud replays exactly this reply.
                prefs.edit().putString("last_reply_text", result).apply()
                // ANSWERED is reached only when the stream returns without throwing, and the slot
                // is left set in that case.
                outcome = MixedTurn.Outcome.ANSWERED
                engine.endSpeechTurn(token)
            }
        } catch (c: CancellationException) {
            // The screen went away mid-answer: the held action is dropped without a word.
            slot.clear()
            // Rethrown so the coroutine still ends as cancelled.
            throw c
        } catch (e: Exception) {
            // Example: an error after two sentences have arrived gives PARTIAL; an error before
            // the first sentence gives FAILED.
            outcome = if (answer.isEmpty()) MixedTurn.Outcome.FAILED else MixedTurn.Outcome.PARTIAL
            slot.clear()
            if (answer.isEmpty()) {
                // An offline answer is tried only for network errors on plain questions.
                val offline = if (split == null && e is GeminiClient.NetException) OfflineBrain.reply(question, girl = girl) else null
                // Queued on the speech turn already opened, rather than through speakReply.
                offline?.let { reply.value = "(AI abhi nahi mil raha, offline jawab) $it"; engine.enqueueSentence(it, token) }
                    ?: run { error.value = e.message ?: "Kuch gadbad hui." }
            } else status.value = e.message ?: "Kuch gadbad hui."
            // For a mixed turn the explanation goes on a new line under any partial answer and is
            // spoken after it.
            label?.let { MixedTurn.explanation(outcome, it) }?.let { why ->
                reply.value = if (reply.value.isBlank()) why else "${reply.value}\n$why"
                engine.enqueueSentence(why, token)
            }
            // Closes the speech turn on the error path as well.
            engine.endSpeechTurn(token)
        } finally {
            // Runs on every path, cancellation included, so a later turn is not blocked.
            awaiting.value = false
            // Clears the status only if it still shows the thinking text; a status set by an error
            // stays on screen.
            if (status.value == PersonaGender.statusThinking(girl)) status.value = ""
        }
    }
}
