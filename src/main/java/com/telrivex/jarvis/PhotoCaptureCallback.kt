/*
 * Handles the result of a CameraX capture into a temp file. On success it launches a coroutine
 * that prepares the file, asks GeminiClient for a reply, and writes the reply and progress text
 * into Compose state. On failure it only resets that state.
 */
package com.telrivex.jarvis

import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Capture callback for "describe photo": sends the shot once to Gemini, then deletes the temp file.
class PhotoCaptureCallback(
    private val describing: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val tmp: File,
    private val ctx: Context,
    private val transcript: MutableState<String>,
    private val answer: MutableState<String>,
) : ImageCapture.OnImageSavedCallback {

    /**
     * The describing flag is cleared here because the finally block in onImageSaved only runs
     * after a successful save.
     */
    override fun onError(e: ImageCaptureException) {
        describing.value = false
        status.value = "Photo nahi li ja saki"
    }

    override fun onImageSaved(r: ImageCapture.OutputFileResults) {
        status.value = "Ek photo Adix AI ko bheji ja rahi hai..."
        scope.launch {
            try {
                // AttachPrep.photo runs on Dispatchers.IO and returns an attachment and error
                // pair; a null media value turns the error text, or a fallback, into an exception
                // whose message becomes the answer.
                val (att, err) = withContext(Dispatchers.IO) { AttachPrep.photo(ctx, Uri.fromFile(tmp)) }
                val media = att?.media ?: throw Exception(
                    err ?: "Yeh file type abhi samajh nahi aata. Photo ya mp4 video chuno."
                )
                // A blank transcript falls back to a fixed camera question.
                val q = if (transcript.value.isBlank()) "Camera mein kya dikh raha hai? Chhota sa jawab do." else transcript.value
                val reply = GeminiClient.generateReplyStream(q, emptyList(), null, media)
                answer.value = reply
                status.value = "Jawab aa gaya. Photo sirf ek baar bheji gayi, phone par save nahi hui."
            } catch (e: CancellationException) {
                // cancel-safety: never swallow a coroutine cancellation
                throw e
            } catch (e: Exception) {
                answer.value = e.message ?: "Kuch gadbad hui."
                status.value = "Photo ka jawab nahi mila."
            } finally {
                // This runs on success, failure and cancellation, so describing is always reset
                // after a saved capture.
                tmp.delete()
                describing.value = false
            }
        }
    }
}
