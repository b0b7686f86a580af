/*
 * Runs a camera screen that binds a CameraX preview and still capture to the back camera, lets the
 * user switch the preview aspect ratio, save a photo, send a photo to GeminiClient for a
 * description, and record a short voice note. CameraScreen keeps all its state in remembered
 * MutableStates and single-slot arrays. CameraPreview fills captureRef once binding succeeds, and
 * the shutter and Describe taps read it from there. The mic path goes tapMic, then either the
 * permission launcher or startCamMic, which stores a SpeechRecognizer in srRef whose callbacks
 * feed amp, transcript and status; stopCamMic is the shared teardown, and it also runs on dispose.
 * normalizeSaved rewrites a saved JPEG in place, rotated and cropped by a PhotoNormalize plan.
 */
package com.telrivex.jarvis

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

@Composable
fun CameraScreen(onBack: () -> Unit, initialRatio: String? = null) {
    val context = LocalContext.current
    // Activity nahi hai (jaise preview/automation) to camera/mic kuch nahi chalta - sirf neutral preview.
    val isPreview = context !is Activity
    // Chip labels. Any label other than "4:3" and "16:9" maps to 9:16 in ar below, while
    // CameraPreview binds a 16:9 stream for anything that is not "4:3". So "9:16" shows a center
    // crop of a 16:9 stream inside a portrait box.
    val ratios = listOf("4:3", "16:9", "9:16")
    // Default 4:3, jab tak caller koi ratio na de.
    val ratio = remember { mutableStateOf(initialRatio ?: "4:3") }
    // This neutral text is restored after a voice result and when the mic is toggled off by a tap.
    val status = remember { mutableStateOf("LOCAL PREVIEW - NOT SENT") }
    // Single-slot holder that survives recomposition without triggering it. It stays null until
    // CameraPreview's bind listener stores an ImageCapture, so taps before that only show the
    // not-ready status.
    val captureRef = remember { arrayOfNulls<ImageCapture>(1) }

    // Camera permission launcher — khud maangegi (turant, bina iss page se nikle). Preview me skip.
    var hasCam by remember { mutableStateOf(isPreview || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    // A denial leaves hasCam false, so the preview box shows the permission text instead of
    // CameraPreview.
    val camPermLauncher = if (isPreview) null else rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCam = granted
        if (!granted) status.value = "Camera ki permission nahi hai. Settings se allow karo."
    }
    // Keyed on Unit, so the permission prompt fires once when the screen enters composition and
    // not on every recomposition.
    LaunchedEffect(Unit) {
        if (!isPreview && !hasCam) camPermLauncher?.launch(Manifest.permission.CAMERA)
    }

    // Short voice note — transcript niche dikhega; dabao to mic toggle (permission khud maangega).
    val transcript = remember { mutableStateOf("") }
    // voiceOn turns true only in onReadyForSpeech, not on the tap, and is reset by every
    // stopCamMic call.
    val voiceOn = remember { mutableStateOf(false) }
    // Wave level kept in 0..1, written by onRmsChanged.
    val amp = remember { mutableStateOf(0f) }
    // Holds the live recognizer so stopCamMic can release it from a tap, a recognizer callback or
    // dispose.
    val srRef = remember { arrayOfNulls<SpeechRecognizer>(1) }
    // Handed to PhotoCaptureCallback; the scope is cancelled when CameraScreen leaves composition.
    val scope = rememberCoroutineScope()
    val reply = remember { mutableStateOf("") }      // Describe se Gemini ka jawab yahin dikhega
    val describing = remember { mutableStateOf(false) }
    // On grant, listening starts at once, so the tap that asked for permission still ends in a
    // listen.
    val micPermLauncher = if (isPreview) null else rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamMic(isPreview, context, srRef, status, voiceOn, amp, transcript)
        else status.value = "Mic ki permission nahi hai. Settings se allow karo."
    }

    // Screen chhodte waqt mic band karo.
    DisposableEffect(Unit) { onDispose { stopCamMic(srRef, voiceOn, amp) } }

    // Aspect ratio for the preview box, as width over height: "4:3" gives 1.333, "16:9" gives
    // 1.778, and "9:16" or anything else gives 0.5625.
    val ar = when (ratio.value) {
        "4:3" -> 4f / 3f
        "16:9" -> 16f / 9f
        else -> 9f / 16f
    }

    Box(modifier = Modifier.fillMaxSize().background(appGradient)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Slim header. Title: "Adix AI 2.0" + Camera, back arrow left.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("<", color = neonCyan, fontSize = 18.sp, modifier = Modifier.border(1.dp, neonPurple, CircleShape).padding(horizontal = 10.dp, vertical = 3.dp).clickable { onBack() })
                Spacer(Modifier.width(8.dp))
                Text("Adix AI 2.0", color = textMain, fontSize = 18.sp)
                Text("Camera", color = neonCyan, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
            }
            Spacer(Modifier.height(6.dp))
            Text(status.value, color = textDim, fontSize = 10.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(10.dp))

            // Preview: fills the upper area; ratio toggles LEFT. Without an Activity it's just a
            // neutral box (no CameraPreview).
            Box(modifier = Modifier.align(Alignment.CenterHorizontally).weight(1f)) {
                // aspectRatio comes before fillMaxSize, so the box takes the largest ar-shaped
                // size that fits the weighted area; the ratio chips sit inside it.
                Box(modifier = Modifier.align(Alignment.Center).aspectRatio(ar).fillMaxSize().clip(RoundedCornerShape(14.dp)).border(1.dp, neonPurple, RoundedCornerShape(14.dp)).background(Color(0xFF05070F))) {
                    if (isPreview) {
                        // Camera kabhi nahi kholi — bas ek blank preview.
                        Text("CAMERA PREVIEW\n(device only)", color = textDim, fontSize = 13.sp, modifier = Modifier.align(Alignment.Center))
                    } else if (hasCam) {
                        // Keying on the ratio label disposes the old AndroidView and builds a new
                        // one, so the factory runs again and rebinds CameraX with the new aspect
                        // strategy. Without the key, the factory would run only once.
                        key(ratio.value) {
                            CameraPreview(captureHolder = captureRef, ratioLabel = ratio.value, onFailure = {
                                status.value = "Camera start nahi ho paaya. Band karke dobara try karo."
                            })
                        }
                    } else {
                        Text("Camera permission chahiye", color = textDim, fontSize = 13.sp, modifier = Modifier.align(Alignment.Center))
                    }
                    // Ratio vertical chips on the LEFT of the preview
                    Column(modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp)) {
                        // Tapping a chip changes ratio, which resizes the box through ar and
                        // rebinds the camera through the key above.
                        ratios.forEach { r ->
                            val on = r == ratio.value
                            Text(
                                r,
                                color = if (on) neonCyan else textMain,
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .padding(vertical = 4.dp)
                                    .border(1.dp, if (on) neonCyan else neonPurple.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                                    .background(if (on) neonCyan.copy(alpha = 0.12f) else Color(0x330B1226))
                                    .clickable { ratio.value = r }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            // "Describe" = photo khinch ke Gemini se poochho; key na ho to setup ka message dikhao.
            Text(if (describing.value) PersonaGender.say(PersonaGender.isGirl(context), "Dekh rahi hoon...", "Dekh raha hoon...") else "Describe - Adix AI se poochho (photo bheji jayegi)",
                color = Color(0xFF05070F), fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).background(neonCyan, RoundedCornerShape(8.dp)).clickable(enabled = !isPreview && !describing.value) {
                    // Until CameraPreview has bound, there is nothing to capture, so only the
                    // status line changes.
                    val cap = captureRef[0] ?: run { status.value = "Camera abhi ready nahi"; return@clickable }
                    // Without a key, the message goes to the reply card and no photo is taken.
                    if (!GeminiClient.available) {
                        reply.value = "Pehle apni free Gemini key lagani hai. Settings mein \"Keys aur setup\" kholo, ek baar ka kaam hai."
                        return@clickable
                    }
                    // Setting describing disables this button and swaps its label until describing
                    // is set false again; the state is handed to PhotoCaptureCallback. Clearing
                    // reply hides the previous answer while the new one is pending.
                    describing.value = true; reply.value = ""
                    // Each describe writes to the same cache file, so shots overwrite each other
                    // instead of piling up.
                    val describeDir = File(context.cacheDir, "chatcam").apply { mkdirs() }
                    val describeFile = File(describeDir, "describe.jpg")
                    cap.takePicture(
                        ImageCapture.OutputFileOptions.Builder(describeFile).build(),
                        ContextCompat.getMainExecutor(context),
                        // Sends the shot with the current voice transcript (a default question
                        // when empty) and shows the answer.
                        PhotoCaptureCallback(describing, status, scope, describeFile, context, transcript, reply),
                    )
                }.padding(horizontal = 12.dp, vertical = 6.dp))
            // The reply card appears only when there is text, so the clear at the Describe tap
            // hides it.
            if (reply.value.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(reply.value, color = textMain, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF0B1226)).padding(10.dp))
            }
            Spacer(Modifier.height(6.dp))
            // Voice note card: live wave + transcript.
            if (voiceOn.value || transcript.value.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF0B1226)).padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    if (voiceOn.value) {
                        // The wave is drawn only while listening; amp drops to 0 at end of speech
                        // and on stop.
                        VoiceWave(amp.value, Modifier.fillMaxWidth().height(26.dp).padding(horizontal = 20.dp))
                    }
                    if (transcript.value.isNotEmpty()) Text(transcript.value, color = textMain, fontSize = 12.sp, maxLines = 3)
                }
                Spacer(Modifier.height(6.dp))
            }
            // Shutter (take photo) LEFT, mic beside it. Preview me dono visible but disabled
            // (camera/mic nahi chalayenge).
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Shutter = "photo kheencho".
                Box(
                    modifier = Modifier.size(64.dp).border(2.dp, neonPurple, CircleShape).clickable(enabled = !isPreview) {
                        // The same ready check as Describe, because the shutter can also be tapped
                        // before binding finishes.
                        val cap = captureRef[0] ?: run { status.value = "Camera abhi ready nahi"; return@clickable }
                        // Use the real current display rotation, not a stale targetRotation.
                        val rot = (context as? Activity)?.windowManager?.defaultDisplay?.rotation ?: cap.targetRotation
                        cap.targetRotation = rot
                        // Internal storage (not public Pictures).
                        val outDir = File(context.filesDir, "captures").apply { mkdirs() }
                        // A millisecond timestamp gives each saved photo its own name in
                        // app-private storage, which persists, unlike the describe shot in the
                        // cache.
                        val out = File(outDir, "jarvis_" + System.currentTimeMillis() + ".jpg")
                        val opts = ImageCapture.OutputFileOptions.Builder(out).build()
                        // Crop target ratio from the chosen format; PhotoNormalize corrects EXIF
                        // orientation and aspect after capture.
                        val (rn, rd) = PhotoNormalize.ratioFor(ratio.value)
                        cap.takePicture(
                            opts,
                            ContextCompat.getMainExecutor(context),
                            // Decodes, rotates, crops and re-encodes on the main executor, and says
                            // whether the ratio crop held.
                            SavedPhotoCallback(status, out, rn, rd, ratio),
                        )
                    },
                ) {
                    // drawn lens-style glyph: tall-ish rect body + top bump + center ring (shutter)
                    Canvas(modifier = Modifier.align(Alignment.Center).size(26.dp)) {
                        val w = size.width; val h = size.height
                        // On the 26 dp canvas, the body spans 8% to 92% of the width and 26% to
                        // 86% of the height.
                        val bodyTop = h * 0.26f; val bodyH = h * 0.60f
                        // body
                        drawRoundRect(neonCyan, topLeft = Offset(w * 0.08f, bodyTop), size = Size(w * 0.84f, bodyH), cornerRadius = CornerRadius(w * 0.10f))
                        // top bump
                        drawRoundRect(neonCyan, topLeft = Offset(w * 0.36f, h * 0.10f), size = Size(w * 0.28f, h * 0.18f), cornerRadius = CornerRadius(w * 0.06f))
                        // lens ring
                        drawCircle(Color(0xFF05070F), radius = w * 0.18f, center = Offset(w * 0.5f, h * 0.56f))
                        drawCircle(neonCyan, radius = w * 0.18f, center = Offset(w * 0.5f, h * 0.56f), style = Stroke(width = w * 0.06f))
                    }
                }
                Spacer(Modifier.width(26.dp))
                // The mic button's border turns cyan while voiceOn is true, that is, once the
                // recognizer reports it is ready.
                Box(
                    modifier = Modifier.size(48.dp).border(2.dp, if (voiceOn.value) neonCyan else neonPurple, CircleShape)
                        .clickable(enabled = !isPreview) { tapMic(isPreview, context, micPermLauncher, voiceOn, srRef, amp, status, transcript) },
                    contentAlignment = Alignment.Center,
                ) {
                    MicGlyph(if (voiceOn.value) neonCyan else textDim, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

/**
 * Builds a PreviewView and, once the camera provider future completes, binds a preview and a still
 * capture with a shared aspect strategy to the back camera. It reports bind failures through
 * onFailure on the main thread.
 */
@Composable
private fun CameraPreview(captureHolder: Array<ImageCapture?>, ratioLabel: String, onFailure: () -> Unit = {}) {
    // Binding to this owner lets CameraX open and close the camera with the screen's lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Factory is rebuilt when the holder, ratio, lifecycle owner or failure callback changes.
    val factory = remember(captureHolder, ratioLabel, lifecycleOwner, onFailure) { { ctx: Context ->
        val previewView = PreviewView(ctx).apply {
            // FILL_CENTER scales the stream to cover the box and crops the overflow, keeping the
            // center.
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        // The provider arrives as a future. Its listener runs on the main executor, so binding and
        // the PreviewView surface hookup happen on the main thread.
        ProcessCameraProvider.getInstance(ctx).let { future ->
            future.addListener({
                try {
                    val provider = future.get()
                    // Ask CameraX for a real 4:3 / 16:9 sensor-backed preview when supported,
                    // not just scale one fixed 4:3 frame.
                    val strategy =
                        if (ratioLabel == "4:3") {
                            // Prefers a 4:3 sensor output and lets CameraX pick another size if
                            // the device offers no 4:3.
                            AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
                        } else {
                            // "16:9" or any other -> 16:9.
                            AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                        }
                    // Preview and capture share one selector, so the saved photo gets the same
                    // aspect preference as the preview.
                    val resolutionSelector = ResolutionSelector.Builder()
                        .setAspectRatioStrategy(strategy)
                        .build()
                    val preview = Preview.Builder()
                        .setResolutionSelector(resolutionSelector)
                        .build().apply {
                            setSurfaceProvider(previewView.surfaceProvider)
                        }
                    val capture = ImageCapture.Builder()
                        .setResolutionSelector(resolutionSelector)
                        .build()
                    // Publishing the capture here is what makes the shutter and Describe taps
                    // work.
                    captureHolder[0] = capture
                    // Clears use cases from any earlier binding, such as the view built for the
                    // previous ratio, so the same camera is not bound twice.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        capture,
                    )
                } catch (e: Exception) {
                    Log.w("JarvisCam", "bind failed", e)
                    // Failure ko main thread par caller tak bhejo (status dikhega).
                    Handler(Looper.getMainLooper()).post { onFailure() }
                }
            }, ContextCompat.getMainExecutor(ctx))
        }
        // The view is returned right away; frames appear only after the listener above has bound
        // the preview.
        previewView
    } }

    AndroidView(
        factory = factory,
        modifier = Modifier.fillMaxSize(),
    )
}

// Mic stop - recognizer release + wave/voice flags reset.
internal fun stopCamMic(
    srRef: Array<SpeechRecognizer?>,
    voiceOn: MutableState<Boolean>,
    amp: MutableState<Float>,
) {
    // Each call is wrapped, so a recognizer that is already stopped or destroyed cannot stop the
    // reset. With an empty slot, the call just resets the flags, so it is safe to call repeatedly.
    runCatching { srRef[0]?.stopListening() }
    runCatching { srRef[0]?.destroy() }
    // Emptying the slot lets the next start create a new recognizer rather than reuse a destroyed
    // one.
    srRef[0] = null
    voiceOn.value = false
    amp.value = 0f
}

// Start listening (caller already has RECORD_AUDIO).
private fun startCamMic(
    isPreview: Boolean,
    context: Context,
    srRef: Array<SpeechRecognizer?>,
    status: MutableState<String>,
    voiceOn: MutableState<Boolean>,
    amp: MutableState<Float>,
    transcript: MutableState<String>,
) {
    // This guard repeats the callers' check because startCamMic is also reached from the
    // permission result.
    if (isPreview) return
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
        status.value = "Is phone par speech recognition available nahi."
        return
    }
    // onPartialResults se LIVE lafz + onRmsChanged se asli amplitude (bolne ka volume).
    stopCamMic(srRef, voiceOn, amp)
    val sr =
        try {
            // If creation throws, the flags stay reset by the stop just above, so the UI shows
            // idle.
            SpeechRecognizer.createSpeechRecognizer(context)
        } catch (e: Exception) {
            status.value = "Mic shuru nahi ho paaya. Dobara dabao."
            return
        }
    srRef[0] = sr
    sr.setRecognitionListener(
        object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                voiceOn.value = true
                status.value =
                    PersonaGender.say(
                        PersonaGender.isGirl(context),
                        "Sun rahi hoon... bol ke dikhao.",
                        "Sun raha hoon... bol ke dikhao.",
                    )
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                // asli dB ≈ -2..10 => 0..1
                amp.value = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            // Flattens the wave as soon as the speaker stops, before the final result arrives.
            override fun onEndOfSpeech() { amp.value = 0f }
            override fun onError(error: Int) {
                voiceOn.value = false
                amp.value = 0f
                status.value = when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH -> "Kuch samajh nahi aaya. Mic dobara dabao."
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Kuch sunai nahi diya."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mic ki permission nahi hai."
                    else -> "Mic abhi available nahi."
                }
                // Already picked a status line; just ensure recognizer is released for clean retry.
                stopCamMic(srRef, voiceOn, amp)
            }
            override fun onResults(results: Bundle?) {
                // Takes the top hypothesis. A blank result keeps whatever the last partial result
                // wrote.
                val text =
                    results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        .orEmpty()
                if (text.isNotBlank()) transcript.value = text
                status.value = "LOCAL PREVIEW - NOT SENT"
                // One utterance per tap: the recognizer is released after the final result, so
                // another tap is needed to listen again.
                stopCamMic(srRef, voiceOn, amp)
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                // Each partial result replaces the shown transcript rather than appending to it.
                if (text.isNotBlank()) transcript.value = text
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        },
    )
    // Hindi primary + free_form, English/reply-lang as additional languages.
    try {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            // Hindi is the primary language.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN")
            // The optional reply-language preference, stored as "reply_lang" in "jarvis2", is
            // turned into a voice locale through LangSwitch.voiceLocaleFor.
            val repLang = (context as Activity)
                .getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
                .getString("reply_lang", null)
            val repLangTag = repLang?.let { LangSwitch.voiceLocaleFor(it) }
            // Worked cases: with no preference the list is ["en-IN"]; with "en-IN" it is still
            // ["en-IN"] after distinct; with "hi-IN" that tag is filtered out, so the primary is
            // never repeated.
            val addl = (listOf("en-IN") + listOfNotNull(repLangTag))
                .distinct()
                .filter { it != "hi-IN" }
            putExtra("android.speech.extra.ADDITIONAL_LANGUAGES", addl.toTypedArray())
            // Partial results are what drive onPartialResults, and with it the live transcript.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        // voiceOn stays false until onReadyForSpeech fires.
        sr.startListening(intent)
    } catch (e: Exception) {
        // A failed start releases the recognizer at once, so the next tap starts fresh.
        status.value = "Mic shuru nahi ho paaya. Dobara dabao."
        stopCamMic(srRef, voiceOn, amp)
    }
}

// Tap the camera mic - toggle listen, or ask RECORD_AUDIO first.
private fun tapMic(
    isPreview: Boolean,
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>?,
    voiceOn: MutableState<Boolean>,
    srRef: Array<SpeechRecognizer?>,
    amp: MutableState<Float>,
    status: MutableState<String>,
    transcript: MutableState<String>,
) {
    if (isPreview) return
    // A tap while listening acts as stop: it releases the recognizer and restores the neutral
    // status.
    if (voiceOn.value) {
        stopCamMic(srRef, voiceOn, amp)
        status.value = "LOCAL PREVIEW - NOT SENT"
        return
    }
    // New listen cycle - do not show the last phrase from the previous tap.
    transcript.value = ""
    // RECORD_AUDIO is checked on each tap, so a permission revoked in Settings sends the request
    // again instead of failing inside the recognizer.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        startCamMic(isPreview, context, srRef, status, voiceOn, amp, transcript)
    } else {
        // The launcher is null only in preview mode, which has already returned above.
        permLauncher?.launch(Manifest.permission.RECORD_AUDIO)
    }
}

// Saved JPEG ko EXIF orientation ke hisaab se rotate karke chosen ratio par crop karo aur wapas likho.
internal fun normalizeSaved(out: File, ratioNum: Int, ratioDen: Int): Boolean {
    // Returns false on any exception or failed decode, without retrying. Callers read true as the
    // rotate-and-crop having been written.
    return try {
        val exif = ExifInterface(out.absolutePath)
        // A missing orientation tag is read as ORIENTATION_NORMAL.
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
        var bmp = BitmapFactory.decodeFile(out.absolutePath) ?: return false
        // The plan is computed from the decoded, unrotated size plus the EXIF orientation, so its
        // crop rectangle refers to the bitmap after rotation.
        val plan = PhotoNormalize.plan(bmp.width, bmp.height, orientation, ratioNum, ratioDen)
        val matrix = Matrix()
        // The matrix carries only the rotation, and a new bitmap is built only when the angle is
        // nonzero, which skips a full copy for upright shots.
        if (plan.rotateDeg != 0) matrix.postRotate(plan.rotateDeg.toFloat())
        if (plan.rotateDeg != 0) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        }
        // Crops the possibly rotated bitmap to the plan's rectangle.
        bmp = Bitmap.createBitmap(bmp, plan.cropX, plan.cropY, plan.cropW, plan.cropH)
        // Overwrites the original file at JPEG quality 92. Bitmap.compress writes no EXIF
        // orientation tag, so the upright pixels are what viewers see.
        FileOutputStream(out).use { os -> bmp.compress(Bitmap.CompressFormat.JPEG, 92, os) }
        true
    } catch (_: Exception) {
        false
    }
}
