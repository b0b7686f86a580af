/*
 * Shows a full-screen black overlay that plays a video resource and calls onDone when playback
 * completes, errors, is tapped, or eight seconds pass. The remembered finished flag lets only the
 * first of these trigger onDone and makes later ones no-ops.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

@Composable
fun IntroVideoOverlay(videoResId: Int, onDone: () -> Unit) {
    val context = LocalContext.current
    // Without an Activity context nothing is drawn, and onDone runs from an effect rather than
    // during composition.
    if (context !is Activity) {
        LaunchedEffect(Unit) { onDone() }
        return
    }
    var finished by remember { mutableStateOf(false) }
    fun finish() { if (!finished) { finished = true; onDone() } }
    LaunchedEffect(Unit) {
        // This timeout closes the overlay after 8,000 ms even if the video never reports
        // completion.
        delay(8_000)
        finish()
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).clickable { finish() }
    ) {
        AndroidView(factory = { ctx ->
            VideoView(ctx).apply {
                // The URI is built from the app's package name and the resource id.
                setVideoURI(Uri.parse("android.resource://${ctx.packageName}/$videoResId"))
                setOnCompletionListener { finish() }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                setOnErrorListener { _, _, _ -> finish(); true }
                start()
            }
        }, modifier = Modifier.fillMaxSize())
        // The label has no click handler of its own, so skipping relies on the clickable modifier
        // on the enclosing Box.
        Text(
            "Skip >",
            color = Color(0xFF8B93A7),
            fontSize = 13.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp)
        )
    }
}
