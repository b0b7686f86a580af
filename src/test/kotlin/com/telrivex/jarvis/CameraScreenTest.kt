package com.telrivex.jarvis

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.view.PreviewView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private lateinit var act: ComponentActivity

    /**
     * The key property is always set to cam-key, but only the key argument decides what
     * apiKeyProvider returns; null becomes an empty string.
     */
    private fun open(key: String?): Ui {
        standins.StandIns.install()
        System.setProperty(standins.StandIns.GEMINI_KEYS, "cam-key")
        GeminiClient.apiKeyProvider = { key.orEmpty() }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The phone's speech service, so SpeechRecognizer.isRecognitionAvailable holds.
        Phone.addRecognitionService(app)
        act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { CameraScreen(onBack = {}) }
        return Ui(act).also { it.idle() }
    }

    @After fun reset() { GeminiClient.apiKeyProvider = { "" } }

    /** The shutter: the first tappable node with no text or description anywhere under it. */
    private fun tapShutter(ui: Ui) = ui.tapWhere { n ->
        ui.all(n).none { it.config.getOrNull(SemanticsProperties.Text) != null || it.config.getOrNull(SemanticsProperties.ContentDescription) != null }
    }

    private fun lastShot(): Pair<Int, Int>? {
        // Picks the file with the highest name among jarvis_<digits>.jpg; null when nothing has
        // been saved yet.
        val f = File(act.filesDir, "captures").listFiles()?.maxByOrNull { it.name } ?: return null
        // Reads only the image bounds, without decoding the pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        assertTrue(f.name.matches(Regex("jarvis_\\d+\\.jpg")))
        return o.outWidth to o.outHeight
    }

    /**
     * At 4:3 the shot is 800×600; after the 9:16 chip the preview is 800×450 and the shot is 450
     * high and 450 × 9 / 16 = 253 wide, using integer division.
     */
    @Test fun previewBindsAndTheShutterSavesAJpegShapedByTheRatioChip() {
        val ui = open(null)
        assertTrue(ui.views(PreviewView::class.java).first().contentDescription.startsWith("Camera preview 800x600"))
        tapShutter(ui)
        assertTrue(ui.waitFor("Photo saved locally (4:3)"))
        assertEquals(800 to 600, lastShot())
        ui.tap("9:16")
        assertTrue(ui.views(PreviewView::class.java).first().contentDescription.startsWith("Camera preview 800x450"))
        tapShutter(ui)
        assertTrue(ui.waitFor("Photo saved locally (9:16)"))
        val (w, h) = lastShot()!!
        assertEquals(450, h); assertEquals(450 * 9 / 16, w)
    }

    @Test fun describeSendsTheShotWithTheSpokenQuestion() {
        val ui = open("cam-key")
        ui.tap("Mic")
        // Drives the recognizer the screen created, with a ready event followed by one result.
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        sr.triggerOnReadyForSpeech(Bundle())
        sr.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("yeh kaunsa rang hai")) })
        ui.idle()
        ui.tap("Describe")
        // Waits up to 20 s for the answer, which repeats the spoken question.
        assertTrue(ui.texts().toString(), ui.waitFor("Aapne kaha: yeh kaunsa rang hai.", 20000))
        assertTrue(ui.has("Mujhe image/jpeg mili"))
        assertTrue(ui.has("Jawab aa gaya"))
    }

    @Test fun describeWithoutAKeySaysSo() {
        val ui = open(null)
        ui.tap("Describe")
        assertTrue(ui.has("Pehle apni free Gemini key lagani hai"))
    }
}
