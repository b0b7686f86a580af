/*
 * Compose screen that enrolls the owner's voice from three recorded clips and, once enrolled,
 * records single clips to test them against the stored voiceprint. The composable owns all screen
 * state and passes setter lambdas into recordClip, which opens an AudioCapture session, runs a
 * per-second countdown in a coroutine on the screen's scope, then hands the PCM to onClip. The
 * third accepted clip starts enrollVoiceprint on a daemon thread, and a test clip runs
 * SpeakerID.ownerSimilarity on one. Both post their results back through scope.launch, so state is
 * written from the composition's coroutine context rather than from the worker thread.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Voice enrollment screen: records short clips with [AudioCapture] and builds
 * the owner's voiceprint with [SpeakerID]. The recorded clips are cleared
 * after enrollment.
 */
private const val CLIP_MS = 4_000L

/**
 * The optional enrolled and initialStatus arguments replace the derived defaults. Because the
 * remember calls below take no keys, later changes to these arguments do not reset state that
 * already exists.
 */
@Composable
fun OwnerVoiceScreen(
    onBack: () -> Unit,
    enrolled: Boolean? = null,
    initialStatus: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // When enrolled is null, SpeakerID is asked only inside an Activity. Elsewhere the flag starts
    // false. The value is computed once, on first composition.
    var isEnrolled by remember {
        mutableStateOf(
            enrolled
                ?: (context is Activity && SpeakerID.isEnrolled(context))
        )
    }
    // Reads isEnrolled, which was just computed, so the opening message matches the starting mode.
    var status by remember {
        mutableStateOf(
            initialStatus
                ?: if (isEnrolled) "Aapki awaaz sikhi hui hai."
                else "3 chhote clips boliye, Adix AI aapki awaaz pehchan lega."
        )
    }
    var recording by remember { mutableStateOf(false) }
    var countdown by remember { mutableStateOf(0) }
    // One FloatArray per accepted enrollment clip. It is a state list, so the progress dots and
    // the button's enabled check recompose whenever its size changes.
    val clips = remember { mutableStateListOf<FloatArray>() }
    // Outside a real Activity (e.g. a preview) no recording is started
    val isPreview = context !is Activity

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appGradient)
            .padding(20.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("<", color = NeonCyan, fontSize = 22.sp,
                modifier = Modifier.clickable { onBack() }.padding(6.dp))
            Spacer(Modifier.width(12.dp))
            Text("Apni Awaaz Sikhao", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(14.dp))

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0x14FFFFFF))
                .border(1.dp, Color(0x3329E6FF), RoundedCornerShape(16.dp))
                .padding(14.dp)
        ) {
            Text("Sirf aapke phone par", color = NeonCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Clips ka voiceprint (math) isi phone mein rehta hai. Audio kahin upload " +
                    "nahi hota, background mein kuch record nahi hota. Awaaz match na ho to " +
                    "bhi Adix AI normal kaam karta rahega - koi lock nahi.",
                color = TextDim, fontSize = 12.5.sp, lineHeight = 18.sp
            )
        }

        Spacer(Modifier.height(18.dp))
        Text(status, color = TextMain, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        // The progress dots show only while enrolling. Dot i is filled when clips.size > i, so
        // with 2 clips dots 0 and 1 are lit and dot 2 stays dark.
        if (!isEnrolled) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                repeat(3) { i ->
                    Box(
                        Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(if (clips.size > i) NeonCyan else Color(0xFF243050))
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
        }

        Box(
            modifier = Modifier
                .size(92.dp)
                .clip(CircleShape)
                .background(if (recording) Color(0xFF5B1730) else Color(0xFF0E2038))
                .border(2.dp, if (recording) Color(0xFFFF5C7A) else NeonCyan, CircleShape)
                // Also off while the voiceprint is built from three clips, so no fourth clip
                // starts a second enrollment.
                .clickable(enabled = !recording && clips.size < 3) {
                    // In test mode clips is empty, because enrollment clears it in both outcomes.
                    // The clips.size < 3 condition on this button therefore stays true after
                    // enrolling.
                    if (!isEnrolled) {
                        recordClip(
                            isPreview, scope, recording,
                            onRecording = { recording = it },
                            onCountdown = { countdown = it },
                            onStatus = { status = it },
                            onClip = { pcm ->
                                if (pcm == null) {
                                    status = "Awaaz saaf sunai nahi di. Shaant jagah par phir bolo."
                                    // Leaves only this lambda. The failed clip is not added, so
                                    // the same clip number is asked for again.
                                    return@recordClip
                                }
                                clips.add(pcm)
                                if (clips.size < 3) {
                                    status = "Clip ${clips.size} ho gaya. ${3 - clips.size} aur - normal awaaz mein kuch bhi bolo."
                                } else {
                                    status = "Voiceprint ban raha hai..."
                                    // Copies the list before handing it to the worker thread, so
                                    // clearing or changing clips on the UI side cannot alter what
                                    // enrollment reads. The arrays themselves are shared.
                                    val samples = clips.toList()
                                    // enrollVoiceprint calls SpeakerID.enrollOwner directly, so it
                                    // runs on this thread instead of the UI thread. As a daemon
                                    // thread, it does not keep the process alive.
                                    Thread {
                                        enrollVoiceprint(
                                            context = context,
                                            clips = samples,
                                            scope = scope,
                                            clearClips = clips::clear,
                                            onEnrolled = { isEnrolled = true },
                                            onStatus = { status = it }
                                        )
                                    }.apply { isDaemon = true }.start()
                                }
                            }
                        )
                    } else {
                        recordClip(
                            isPreview, scope, recording,
                            onRecording = { recording = it },
                            onCountdown = { countdown = it },
                            onStatus = { status = it },
                            onClip = { pcm ->
                                if (pcm == null) {
                                    status = "Awaaz saaf sunai nahi di. Phir try karo."
                                    return@recordClip
                                }
                                status = "Match check ho raha hai..."
                                Thread {
                                    // A null result means no score could be computed. Otherwise
                                    // SpeakerID.verdict turns the score into an owner or non-owner
                                    // verdict.
                                    val similarity = SpeakerID.ownerSimilarity(
                                        context, pcm, AudioCapture.RATE
                                    )
                                    // The status is posted through the screen's scope, not set
                                    // from this worker thread.
                                    scope.launch {
                                        status = when {
                                            similarity == null -> "Check nahi ho paaya (clip chhota/kharab tha). Phir try karo."
                                            SpeakerID.verdict(similarity) == SpeakerID.Verdict.OWNER ->
                                                "Match: ${(similarity * 100).toInt()}% - ye aapki hi awaaz hai."
                                            else ->
                                                "Match: ${(similarity * 100).toInt()}% - ye aapki awaaz nahi lag rahi. " +
                                                    "Dobara sikhana ho to neeche option hai."
                                        }
                                    }
                                }.apply { isDaemon = true }.start()
                            }
                        )
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            if (recording) {
                // Shows the seconds left, starting at 4 and counting down to 0, while the mic is
                // open.
                Text("$countdown", color = Color(0xFFFF8AA0), fontSize = 30.sp, fontWeight = FontWeight.Bold)
            } else {
                GlyphIcon("mic", Color(0xFFEFFDFF), Modifier.size(36.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            when {
                recording -> "Bolte raho..."
                isEnrolled -> "Test: dabao aur bolo"
                else -> "Dabao aur 4 second bolo"
            },
            modifier = Modifier.fillMaxWidth(),
            color = TextDim, fontSize = 12.sp, textAlign = TextAlign.Center
        )

        if (isEnrolled) {
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Text(
                    "Dobara sikhao",
                    color = NeonCyan,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        // Only the UI is reset here. SpeakerID.forget is not called, so any stored
                        // voiceprint stays until a new enrollment finishes.
                        isEnrolled = false
                        clips.clear()
                        status = "3 chhote clips boliye, phir se shuru karte hain."
                    }
                )
                Text(
                    "Voiceprint hatao",
                    color = Color(0xFFFF8AA0),
                    fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        // Unlike "Dobara sikhao", this clears the stored voiceprint through
                        // SpeakerID.forget before resetting the screen state.
                        SpeakerID.forget(context)
                        isEnrolled = false
                        clips.clear()
                        status = "Voiceprint hata diya. Adix sabse normal tone mein baat karega."
                    }
                )
            }
        }
    }
}

/**
 * The recording argument is the value captured when the button was clicked. All results come back
 * through the callbacks, and onClip runs at most once per call.
 */
private fun recordClip(
    isPreview: Boolean,
    scope: CoroutineScope,
    recording: Boolean,
    onRecording: (Boolean) -> Unit,
    onCountdown: (Int) -> Unit,
    onStatus: (String) -> Unit,
    onClip: (FloatArray?) -> Unit
) {
    // Returns without any callback in preview or while already recording, so the status stays
    // unchanged.
    if (recording || isPreview) return
    onRecording(true)
    // For CLIP_MS = 4000, the display starts at 4.
    onCountdown((CLIP_MS / 1000).toInt())
    val cap = AudioCapture.Session()
    // If the mic cannot start, the recording flag is reset and onClip is never called, so the clip
    // count is unchanged.
    if (!cap.start()) {
        onRecording(false)
        onStatus("Mic shuru nahi ho paaya. Permission check karo, phir try karo.")
        return
    }
    scope.launch {
        // Each tick waits 1000 ms and then shows what is left: 4000 becomes 3000 and shows 3, down
        // to 0, which shows 0 and ends the loop after about four seconds.
        var left = CLIP_MS
        try {
            while (left > 0) {
                delay(1000)
                left -= 1000
                onCountdown((left / 1000).toInt())
            }
        } catch (e: CancellationException) {
            // Leaving the screen mid-countdown stops the mic too.
            cap.stopAndTake(); throw e
        }
        // The session is stopped only after the full countdown. The result can be null, which the
        // onClip handlers treat as a clip that was not heard clearly.
        val pcm = cap.stopAndTake()
        onRecording(false)
        onClip(pcm)
    }
}

/**
 * Runs SpeakerID.enrollOwner on the caller's thread, pairing each clip with AudioCapture.RATE.
 * Only the UI updates are sent to scope. A positive return value counts as success.
 */
private fun enrollVoiceprint(
    context: Context,
    clips: List<FloatArray>,
    scope: CoroutineScope,
    clearClips: () -> Unit,
    onEnrolled: () -> Unit,
    onStatus: (String) -> Unit
) {
    val n = SpeakerID.enrollOwner(
        context,
        clips.map { it to AudioCapture.RATE }
    )
    // The clips are cleared in both branches, which resets the dots and re-enables the button. On
    // failure, the user starts again from clip 1.
    scope.launch {
        if (n > 0) {
            onEnrolled()
            clearClips()
            onStatus("Ho gaya! Ab Adix AI aapki awaaz pehchanega. Neeche Test se check karo.")
        } else {
            clearClips()
            onStatus("Voiceprint nahi ban paaya. Shaant jagah par dobara try karo.")
        }
    }
}
