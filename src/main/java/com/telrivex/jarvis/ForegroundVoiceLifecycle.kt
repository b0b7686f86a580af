/*
 * Ties the speech engine's session to the host screen's lifecycle. A lifecycle observer pauses the
 * session when the screen is paused or stopped and resumes it on resume. Leaving composition
 * detaches the observer and pauses the session once more.
 */
package com.telrivex.jarvis

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ForegroundVoiceLifecycle(engine: SpeechEngine) {
    val context = LocalContext.current
    // Outside an Activity, such as in a preview context, no observer is registered.
    if (context !is Activity) return
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner, engine) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> engine.pauseSession()

                Lifecycle.Event.ON_RESUME -> engine.resumeSession()

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            engine.pauseSession()
        }
    }
}
