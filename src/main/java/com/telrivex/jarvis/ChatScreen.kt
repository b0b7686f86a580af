/*
 * Runs one chat screen: remembered Compose state holds the message list, the composer text, the
 * attachment waiting to be sent, and the flags for preparing, listening, speaking and hands-free
 * mode. ChatScreen wires SpeechEngine callbacks and the activity-result launchers for permissions,
 * the media pickers and the camera into that state, then lays out the header, the message list and
 * the composer. Both typed and recognized speech go through sendText. That function first tries a
 * chain of local handlers: a pending yes/no about opening an app, a language switch, phone
 * commands, read-aloud, briefing and PDF. Only when none of them applies does it stream a model
 * reply. The speaking flag blocks a new send until the current turn ends, and the single reply
 * handle from engine.beginReply is passed to every speech call for that turn.
 */
package com.telrivex.jarvis

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Boolean in each `initial` pair becomes ChatMsg's first argument, the same flag sendText sets
 * to true for user turns. initialText seeds the status line, and the two flags seed the listening
 * and hands-free indicators.
 */
@Composable
fun ChatScreen(onBack: () -> Unit, initial: List<Pair<Boolean, String>>? = null, initialText: String? = null, initialListening: Boolean = false, initialHandsfree: Boolean = false, initialMsgs: List<ChatMsg>? = null) {
    val ctx = LocalContext.current
    // Holds "reply_lang" and "last_reply_text", which sendText both reads and writes.
    val prefs = remember { ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }
    // Remembered so that one engine survives recompositions; its callbacks are attached once in
    // the DisposableEffect below.
    val engine = remember { SpeechEngine(ctx) }
    val scope = rememberCoroutineScope()
    // Built only once: the converted `initial` pairs come first, then initialMsgs is appended.
    // Because remember has no keys, later changes to these parameters are ignored.
    val msgs = remember { mutableStateListOf<ChatMsg>().apply { initial?.forEach { add(ChatMsg(it.first, it.second)) }; initialMsgs?.let { addAll(it) } } }
    val input = remember { mutableStateOf("") }
    // Holds the prepared media and optional thumbnail until Send is tapped or "Hatao" discards it.
    val pendingAttachment = remember { mutableStateOf<Prepared?>(null) }
    val composerMenu = remember { mutableStateOf(false) }
    // True while a picked or captured file is being processed; canSend stays false during that
    // time.
    val preparing = remember { mutableStateOf(false) }
    val listening = remember { mutableStateOf(initialListening) }
    val speaking = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf(initialText ?: "") }
    val handsfree = remember { mutableStateOf(initialHandsfree) }
    val micLevel = remember { mutableStateOf(0f) }
    val listState = rememberLazyListState()
    // When the context is not an Activity, every launcher below is null. The "+" button is then
    // disabled, and a mic tap without permission does nothing.
    val act = ctx as? Activity

    // If permission is granted while a reply is being spoken, hands-free is not started; the flag
    // is cleared and a hint is shown instead, and a denial gets its own message.
    val mic = if (act == null) null else rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok && !speaking.value) engine.enableHandsfree()
        else {
            handsfree.value = false
            status.value = if (ok) "Jawab poora hone par mic dabao." else "Mic ki permission nahi hai. Settings se allow karo."
        }
    }
    // A null uri means the picker was closed without a choice, so nothing changes. preparing is
    // set before launching so the progress line appears at once, and the helper gets the three
    // state holders to report its outcome.
    val pickPhoto = if (act == null) null else rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            preparing.value = true
            scope.launch { pickPhotoAttach(ctx, uri, preparing, pendingAttachment, status) }
        }
    }
    val pickVideo = if (act == null) null else rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            preparing.value = true
            scope.launch { pickVideoAttach(ctx, uri, preparing, pendingAttachment, status) }
        }
    }
    // Every capture writes to this same cache file, so each new photo overwrites the previous one.
    // mkdirs makes sure the folder exists before FileProvider builds a uri for it.
    val photoFile = remember { File(File(ctx.cacheDir, "chatcam").apply { mkdirs() }, "shot.jpg") }
    // The camera app writes through a content uri under the authority packageName +
    // ".fileprovider". That authority must match a FileProvider declared for the app.
    val photoUri = remember {
        if (act == null) null
        else FileProvider.getUriForFile(ctx, act.packageName + ".fileprovider", photoFile)
    }
    // TakePicture reports only success; on success takePicAttach reads the captured image from
    // photoFile.
    val takePic = if (act == null) null else rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            preparing.value = true
            scope.launch { takePicAttach(ctx, photoFile, preparing, pendingAttachment, status) }
        }
    }
    // The camera launches only after the permission is granted; a denial just sets the status
    // text.
    val cameraPerm = if (act == null) null else rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) takePic?.launch(photoUri!!) else status.value = "Camera ki permission nahi hai. Settings se allow karo."
    }

    // Runs once while the screen is in composition. The callbacks are assigned before initTts is
    // called, and the value from HandsfreeDisposable becomes this effect's disposal result.
    DisposableEffect(Unit) {
        // Recognized speech takes the same sendText path as typed text, so it also clears whatever
        // was typed in the input.
        engine.onResult = { text ->
            listening.value = false
            status.value = ""
            sendText(ctx, engine, msgs, prefs, scope, speaking, input, listening, status, listState, text)
        }
        // A recognition error ends the listening indicator and shows the engine's message as the
        // status.
        engine.onError = { msg ->
            listening.value = false
            status.value = msg
        }
        engine.onLevel = { lvl -> micLevel.value = lvl }
        // Each listening turn's audio (captured only with an owner enrolled) decides the guest tone.
        engine.onTurnAudio = { pcm -> GeminiClient.guestTone = SpeakerID.verdict(SpeakerID.ownerSimilarity(ctx, pcm, AudioCapture.RATE)) == SpeakerID.Verdict.GUEST }
        // Every engine state string is shown as status; one beginning with "Sun ra" also turns the
        // listening indicator on.
        engine.onState = { status.value = it; if (it.startsWith("Sun ra")) listening.value = true }
        // When the session ends, listening is reset and a hint explains how to start the mic
        // again.
        engine.onSessionActive = {
            handsfree.value = it
            if (!it) { listening.value = false; status.value = "Mic band hai. Chalu karne ke liye mic dabao." }
        }
        // Any change in speech state stops the listening indicator; when speech becomes active,
        // the persona's speaking status is shown.
        engine.onSpeechState = { active -> listening.value = false; if (active) status.value = PersonaGender.statusSpeaking(PersonaGender.isGirl(ctx)) }
        engine.onSpeechDone = { listening.value = false }
        engine.initTts()
        HandsfreeDisposable(engine, handsfree)
    }

    ForegroundVoiceLifecycle(engine)

    // imePadding keeps the composer above the soft keyboard. From top to bottom the children are:
    // header, status, hands-free hint, messages, mic wave, attach menu, progress line, attachment
    // preview and composer.
    Column(Modifier.fillMaxSize().background(appGradient).imePadding()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("<", color = neonCyan, fontSize = 18.sp,
                modifier = Modifier.border(1.dp, neonPurple, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 3.dp).clickable { onBack() })
            Spacer(Modifier.width(8.dp))
            Text("Adix AI Chat", color = textMain, fontSize = 18.sp)
        }
        if (status.value.isNotBlank()) Text(status.value, color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp))
        if (handsfree.value) Text(PersonaGender.handsfreeHint(PersonaGender.isGirl(ctx)), color = textDim, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 14.dp))
        // weight(1f) gives the list whatever height is left. Rows are built by index, so replacing
        // msgs[idx] in place (streaming, briefing, PDF) recomposes that same row.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState) {
            items(msgs.size) { i -> ChatMessageItem(msgs[i]) }
        }
        if (listening.value) VoiceWave(micLevel.value, Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 14.dp))
        // The attach menu is shown only after "+" is tapped, and choosing any option closes it
        // first.
        if (composerMenu.value) Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)
            .border(1.dp, neonPurple, RoundedCornerShape(10.dp)).background(Color(0xFF0B1226), RoundedCornerShape(10.dp)).padding(10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            listOf("Photo", "Video", "Camera").forEach { label ->
                Column(horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable {
                        composerMenu.value = false
                        // "Camera" falls into the else branch. The permission is checked on every
                        // tap, so a grant made in Settings takes effect without restarting the
                        // screen.
                        when (label) {
                            "Photo" -> pickPhoto?.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            "Video" -> pickVideo?.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                            else -> {
                                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                                        PackageManager.PERMISSION_GRANTED
                                if (granted) takePic?.launch(photoUri!!) else cameraPerm?.launch(Manifest.permission.CAMERA)
                            }
                        }
                    }) {
                    Box(Modifier.size(46.dp).border(1.dp, neonPurple, RoundedCornerShape(10.dp)).background(Color(0xFF1B2347), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                        AttachIcon(label)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = textMain, fontSize = 12.sp)
                }
            }
        }
        // The wording depends on the persona returned by PersonaGender.isGirl.
        if (preparing.value) {
            Text(PersonaGender.say(PersonaGender.isGirl(ctx),
                "Chuna hua file taiyaar kar rahi hoon...",
                "Chuna hua file taiyaar kar raha hoon..."
            ), color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp))
        }
        // The preview shows the thumbnail if there is one; otherwise it shows a text label picked
        // from the media kind. The attachment is sent only when Send is tapped.
        pendingAttachment.value?.let { pending ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp).border(1.dp, neonPurple, RoundedCornerShape(10.dp))
                .background(Color(0xFF0B1226), RoundedCornerShape(10.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(54.dp).background(Color(0xFF1B2347), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                    pending.thumb?.let { Image(it.asImageBitmap(), "Chuna hua", Modifier.size(54.dp).clip(RoundedCornerShape(8.dp))) }
                        ?: Text(if (pending.media.kind == AttachMedia.Kind.VIDEO) "video" else "photo", color = textDim, fontSize = 11.sp)
                }
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(if (pending.media.kind == AttachMedia.Kind.VIDEO) "Video chuna gaya" else "Photo chuni gayi", color = textMain, fontSize = 14.sp)
                    Text("Sirf Send dabane par bheji jayegi", color = textDim, fontSize = 11.sp)
                }
                // Discards the prepared attachment; nothing has been sent at this point.
                Text("Hatao", color = neonCyan, fontSize = 13.sp, modifier = Modifier.clickable { pendingAttachment.value = null })
            }
            Spacer(Modifier.height(6.dp))
        }
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled without an Activity, because the picker and camera launchers would be null.
            Box(Modifier.border(1.dp, neonPurple, RoundedCornerShape(8.dp))
                .clickable(enabled = act != null) { composerMenu.value = !composerMenu.value }
                .padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.Center) { Text("+", color = neonCyan, fontSize = 18.sp) }
            Spacer(Modifier.width(6.dp))
            TextField(value = input.value, onValueChange = { input.value = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Kuch likho...", color = textDim) }, maxLines = 3,
                colors = TextFieldDefaults.colors(focusedTextColor = textMain, unfocusedTextColor = textMain,
                    focusedContainerColor = Color(0xFF0B1226), unfocusedContainerColor = Color(0xFF0B1226)))
            Spacer(Modifier.width(6.dp))
            // The mic button has three cases. In hands-free mode it stops the session. While a
            // reply is being spoken it only shows a hint. Otherwise it checks RECORD_AUDIO and
            // either enables hands-free or asks for the permission.
            Box(Modifier.border(1.dp, if (listening.value) neonCyan else neonPurple, RoundedCornerShape(8.dp))
                .clickable {
                    when {
                        handsfree.value -> engine.stopSession()
                        speaking.value -> status.value = "Jawab poora hone par mic dabao."
                        else -> {
                            status.value = ""
                            val granted = ContextCompat.checkSelfPermission(ctx,
                                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            if (granted) engine.enableHandsfree() else mic?.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }.padding(8.dp), contentAlignment = Alignment.Center) { MicGlyph(if (listening.value) neonCyan else textDim) }
            // For example, blank input with no attachment gives false. Empty input with a photo
            // attached gives true, because sendText then supplies a default question.
            val canSend = !speaking.value && !preparing.value && !(input.value.isBlank() && pendingAttachment.value == null)
            Text("Send", color = bgDark, fontSize = 13.sp,
                modifier = Modifier.background(neonCyan, RoundedCornerShape(8.dp))
                    .clickable(enabled = canSend) {
                        // The attachment is taken and cleared before sendText runs, so the preview
                        // disappears as soon as the message goes out.
                        val media = pendingAttachment.value; pendingAttachment.value = null
                        sendText(ctx, engine, msgs, prefs, scope, speaking, input, listening, status, listState,
                            input.value, media?.media, media?.thumb)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}

/**
 * Applies the result of preparing an attachment, given as a pair of prepared media and an error
 * text. On success it fills pendingAttachment and clears the status. On failure it shows the
 * error, or a generic unsupported-type line when the error is null, and leaves any earlier pending
 * attachment in place.
 */
internal fun takeAttach(
    preparing: MutableState<Boolean>,
    pendingAttachment: MutableState<Prepared?>,
    status: MutableState<String>,
    result: Pair<Prepared?, String?>,
) {
    preparing.value = false
    val first = result.first
    if (first != null) { pendingAttachment.value = first; status.value = "" }
    else status.value = result.second ?: "Yeh file type abhi samajh nahi aata. Photo ya mp4 video chuno."
}

/**
 * Routes one message. Every branch that finishes right away resets speaking and returns; the
 * briefing, PDF and model branches finish their work in coroutines. The reply handle is created
 * once per call, before the user message is added, and is passed to every speech call on every
 * path.
 */
private fun sendText(ctx: Context, engine: SpeechEngine, msgs: SnapshotStateList<ChatMsg>, prefs: SharedPreferences, scope: CoroutineScope, speaking: MutableState<Boolean>, input: MutableState<String>, listening: MutableState<Boolean>, status: MutableState<String>, listState: LazyListState, text: String, media: AttachMedia? = null, mediaThumb: Bitmap? = null) {
    // For example, "   " with a photo becomes the default question, while "   " with no media
    // becomes "" and the next line returns.
    val original = text.trim(); val t = if (original.isNotEmpty()) original else if (media != null) "Is mein kya hai? Batao." else ""
    if (speaking.value || t.isEmpty()) return
    // The input, listening and speaking flags are set before any suspension, so a second tap or a
    // recognition result is rejected by the speaking check above.
    input.value = ""; listening.value = false; speaking.value = true
    val girl = PersonaGender.isGirl(ctx)
    GeminiClient.personaGirl = girl
    status.value = PersonaGender.statusThinking(girl)
    val reply = engine.beginReply()
    msgs.add(ChatMsg(true, t, image = mediaThumb))
    // Yes/no follow-ups apply only to text-only messages; pendingOpen gives back the remembered
    // app name and packages.
    if (media == null) PhoneControl.pendingOpen(ctx)?.let { (name, pkgs) ->
        // Mid-flow: decide yes/no WITHOUT another model call.
        when (PhoneControl.classifyYesNo(t)) {
            true -> {
                PhoneControl.clearPendingOpen(ctx)
                val msg = PhoneControl.runImmediate(ctx, PhoneControl.Cmd.OpenApp(name, pkgs))
                msgs.add(ChatMsg(false, msg)); engine.speakReply("girl", msg, reply); speaking.value = false; return
            }
            false -> {
                PhoneControl.clearPendingOpen(ctx)
                val msg = PersonaGender.openDeclined(name)
                msgs.add(ChatMsg(false, msg)); engine.speakReply("girl", msg, reply); speaking.value = false; return
            }
            // Neither yes nor no, so the remembered question is dropped and the message continues
            // through the checks below.
            null -> PhoneControl.clearPendingOpen(ctx) // new topic: drop it, handle normally
        }
    }
    // Language switch: the preference rides in every reply prompt below.
    (if (media == null) LangSwitch.parse(t) else null)?.let { lang ->
        prefs.edit().putString("reply_lang", lang).apply()
        // Returns here, so a language-switch message is confirmed locally and never reaches the
        // phone commands or the model.
        val msg = LangSwitch.confirmation(lang)
        msgs.add(ChatMsg(false, msg)); engine.speakReply("girl", msg, reply); speaking.value = false; return
    }
    // Only text-only messages are parsed as phone commands; anything with media goes straight to
    // the model.
    var cmd = if (media == null) PhoneControl.parse(t) else null
    var pendingAsk: String? = null
    // An app that needs confirmation becomes a question instead of a launch. It is stored so the
    // next message's yes/no is caught by the branch above. cmd is cleared so the flow reaches the
    // model, with the question appended to its reply.
    if (cmd is PhoneControl.Cmd.ConfirmOpenApp) {
        PhoneControl.rememberPendingOpen(ctx, cmd.name, cmd.pkgs)
        PhoneControl.rememberLastApp(ctx, cmd.name, cmd.pkgs)
        pendingAsk = PersonaGender.askOpen(cmd.name, girl); cmd = null
    }
    // If this message merely names an installed app, remember it.
    if (cmd == null && media == null) PhoneControl.mentionOfApp(t.lowercase())?.let { app ->
        PhoneControl.rememberLastApp(ctx, app.label, app.pkgs)
    }
    // With repeatLast, this uses the text saved under "last_reply_text" by the briefing or model
    // branch. A blank result is answered with a spoken hint instead.
    if (cmd is PhoneControl.Cmd.ReadAloud) {
        // Reads the text verbatim — no Gemini round trip.
        val text = if (cmd.repeatLast) prefs.getString("last_reply_text", "") ?: "" else cmd.text
        if (text.isBlank()) {
            val msg = "Padhne ke liye kuch nahi mila. Jo padhna hai, woh bolo ya likho."
            msgs.add(ChatMsg(false, msg)); engine.speakReply("girl", msg, reply)
        } else { msgs.add(ChatMsg(false, text)); engine.speakReplyVerbatim("girl", text, reply) }
        speaking.value = false; return
    }
    if (cmd is PhoneControl.Cmd.Briefing) {
        // Compose the briefing, then speak it sentence by sentence; it is
        // saved as the last reply so a repeat replays the same text.
        msgs.add(ChatMsg(false, PersonaGender.say(girl,
            "Briefing taiyaar kar rahi hoon...", "Briefing taiyaar kar raha hoon...")))
        // Index of the progress placeholder, which the coroutine later overwrites with the
        // briefing or the error text.
        val idx = msgs.lastIndex
        engine.beginSpeechTurn("girl", reply)
        scope.launch {
            try {
                val text = BriefingCompose.compose(ctx)
                msgs[idx] = ChatMsg(false, text)
                prefs.edit().putString("last_reply_text", text).apply()
                // The lookbehind keeps the punctuation with each sentence; for example, "Hi. Ok!"
                // becomes "Hi." and "Ok!", each queued under the same reply.
                text.split(Regex("(?<=[.!?])\\s+")).forEach { s -> if (s.isNotBlank()) engine.enqueueSentence(s, reply) }
            } catch (c: CancellationException) { throw c }
            catch (e: Exception) { msgs[idx] = ChatMsg(false, e.message ?: "Briefing nahi ban paayi.") }
            engine.endSpeechTurn(reply)
            speaking.value = false
        }
        return
    }
    // Every remaining command runs locally, with no model call.
    if (cmd != null) {
        // Speak the ack first; the launch follows after a short delay.
        if (cmd is PhoneControl.Cmd.OpenApp && cmd.expressive) {
            val ack = PhoneControl.expressiveAck(cmd.name, girl)
            msgs.add(ChatMsg(false, ack)); engine.speakReply("girl", ack, reply)
            // The launch waits 650 ms inside the screen scope, but speaking is cleared at once so
            // a new message can be sent in the meantime.
            scope.launch { delay(650); PhoneControl.runImmediate(ctx, cmd) }
            speaking.value = false; return
        }
        // App launches run immediately, without a model call.
        if (cmd is PhoneControl.Cmd.OpenApp || cmd is PhoneControl.Cmd.OpenLastApp) {
            val msg = PhoneControl.runImmediate(ctx, cmd)
            msgs.add(ChatMsg(false, msg)); engine.speakReply("girl", msg, reply); speaking.value = false; return
        }
        if (cmd is PhoneControl.Cmd.Pdf) {
            // A blank topic only asks for one. Otherwise a progress placeholder is added and its
            // index captured, and the spoken acknowledgement is added after it. The coroutine then
            // swaps that placeholder for a message carrying the PDF, or for the error text.
            val msg = if (cmd.topic.isBlank()) {
                "Kis cheez ka PDF chahiye? Topic bolo ya likho."
            } else {
                // Don't block while the PDF is drafted: acknowledge now,
                // attach the file when ready.
                msgs.add(ChatMsg(false, PersonaGender.say(girl,
                    "PDF bana rahi hoon: ${cmd.topic}...", "PDF bana raha hoon: ${cmd.topic}...")))
                val idx = msgs.lastIndex
                val topic = cmd.topic
                scope.launch {
                    val result = try { ChatMsg(false, "PDF taiyaar: $topic", pdf = jarvisMakePdf(ctx, topic)) }
                    catch (c: CancellationException) { throw c }
                    catch (e: Exception) { ChatMsg(false, e.message ?: "PDF nahi ban paaya.") }
                    msgs[idx] = result
                    // max(..., 0) keeps the index from going negative when the list is empty.
                    listState.animateScrollToItem(max(msgs.size - 1, 0))
                }
                PersonaGender.say(girl,
                    "PDF bana rahi hoon - chat mein Download button ke saath aayega.",
                    "PDF bana raha hoon - chat mein Download button ke saath aayega.")
            }
            msgs.add(ChatMsg(false, msg)); engine.speakReply("girl", msg, reply); speaking.value = false; return
        }
        // Any other parsed command type runs here and its returned text is spoken.
        val msg = PhoneControl.runImmediate(ctx, cmd)
        msgs.add(ChatMsg(false, msg)); engine.speakReply("girl", msg, reply); speaking.value = false; return
    }

    // answer collects the streamed deltas. The catch block uses it to decide whether any reply
    // text has already been shown.
    scope.launch {
        val answer = StringBuilder()
        try {
            // The offline branch adds its text with completeWithoutSpeech, which is also where any
            // pending app question is appended.
            if (!GeminiClient.available) {
                // No AI available: offline reply, else the plain enrollment line.
                val offline = if (media == null) OfflineBrain.reply(t, girl = girl) else null
                val msg = offline?.let { "(AI abhi nahi mil raha, offline jawab) $it" } ?: BakedEnrollment.plainMessage()
                msgs.add(ChatMsg(false, if (pendingAsk != null) "$msg $pendingAsk" else msg)); engine.completeWithoutSpeech(reply)
            } else {
                // Last 10 earlier turns (dropLast strips the user turn just added), each with its role.
                val historyParts = msgs.takeLast(11).dropLast(1).map { m -> (if (m.user) "user" else "model") to m.text }
                val replyLang = prefs.getString("reply_lang", null)
                engine.beginSpeechTurn("girl", reply, EmotionCues.detect(t))
                // The catch block looks for this exact "..." text from an assistant row to know it
                // should replace the row rather than append.
                msgs.add(ChatMsg(false, "..."))
                val idx = msgs.lastIndex
                var result = GeminiClient.generateReplyStream(t, historyParts, replyLang, media) { delta ->
                    answer.append(delta)
                    // Speech is fed only when the text so far has an even number of quote
                    // characters, so a quotation opened in one delta waits for the delta that
                    // closes it. Because the whole accumulated text is passed each time, that
                    // delta catches up.
                    if (answer.count { it == '"' } % 2 == 0) engine.enqueueStreamingReply("girl", answer.toString(), reply)
                    msgs[idx] = ChatMsg(false, answer.toString())
                }
                // A pending question rides the same spoken turn and is
                // appended to the reply text.
                pendingAsk?.let { q -> engine.enqueueSentence(q, reply); result = "$result $q" }
                // The final returned text replaces the streamed text in the row.
                msgs[idx] = ChatMsg(false, result)
                // Saved so that a later read-aloud repeat request replays this reply.
                prefs.edit().putString("last_reply_text", result).apply()
                engine.endSpeechTurn(reply)
            }
        } catch (c: CancellationException) { throw c }
        catch (e: Exception) {
            // Clear the pending open so the next yes is handled as a fresh command.
            if (pendingAsk != null) PhoneControl.clearPendingOpen(ctx)
            // If nothing was streamed, the error replaces the "..." placeholder when it is the
            // last row, or is appended otherwise. An offline reply is used only for a network
            // failure with no media. If part of a reply was already shown, that text stays and the
            // error goes to the status line.
            if (answer.isEmpty()) {
                val offline = if (media == null && e is GeminiClient.NetException) OfflineBrain.reply(t, girl = girl) else null
                val msg = offline?.let { "(AI abhi nahi mil raha, offline jawab) $it" } ?: e.message ?: "Kuch gadbad hui."
                val lastIdx = msgs.lastIndex
                if (lastIdx >= 0 && !msgs[lastIdx].user && msgs[lastIdx].text == "...") msgs[lastIdx] = ChatMsg(false, msg) else msgs.add(ChatMsg(false, msg))
            } else status.value = e.message ?: "Kuch gadbad hui."
            engine.endSpeechTurn(reply)
        } finally { speaking.value = false }
        // Runs after speaking is reset, whether the reply succeeded or failed, and max(..., 0)
        // guards against an empty list.
        listState.animateScrollToItem(max(msgs.size - 1, 0))
    }
}
