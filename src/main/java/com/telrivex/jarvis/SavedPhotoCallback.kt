/*
 * Reacts to a CameraX save into out by cropping that file to ratioNum:ratioDen with
 * normalizeSaved, then reports the result in status; aspect is used only in the message text.
 */
package com.telrivex.jarvis

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File

// Saves the photo locally, then crops it to the chosen aspect ratio.
class SavedPhotoCallback(
    private val status: MutableState<String>,
    private val out: File,
    private val ratioNum: Int,
    private val ratioDen: Int,
    private val aspect: MutableState<String>,
) : ImageCapture.OnImageSavedCallback {
    override fun onError(e: ImageCaptureException) { status.value = "Photo save fail hui" }
    override fun onImageSaved(r: ImageCapture.OutputFileResults) {
        // A false result from normalizeSaved selects the uncropped message.
        val cropped = normalizeSaved(out, ratioNum, ratioDen)
        status.value = if (cropped) "Photo saved locally (${aspect.value}) - bheji nahi gayi" else "Photo saved UNCROPPED - ratio crop fail hua"
    }
}
