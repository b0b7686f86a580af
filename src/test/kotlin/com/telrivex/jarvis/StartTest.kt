/*
 * Launches MainActivity under Robolectric and walks its Compose screens through the Ui helper,
 * tapping and waiting on the texts a person would see. Each test starts from Phone.startStandIns.
 * Every activity controller that launch creates is kept, so the teardown can destroy them all.
 * Most tests write setup_skipped into the jarvis2 preferences before launching, so the app opens
 * on Home instead of the first-run setup. Navigation is checked by waiting for a marker text on
 * the target screen and then pressing back.
 */
package com.telrivex.jarvis

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standins.StandIns
import java.time.Duration

/** The start as the launcher does it: MainActivity, first run, Home's ways out, Settings' rows, the banner. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Holds every launched controller, including the second launch in the first test, so end can
     * pause, stop and destroy each one.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun up() { Phone.startStandIns() }
    @After fun end() {
        started.forEach { it.pause().stop().destroy() }
        // Gives work posted during destruction 200 ms of looper time to run before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun launch(): Ui {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
        // While "Ek hi jagah" is showing, idles 250 ms at a time, up to 40 rounds; if it is still
        // there afterwards, the Ui is returned anyway.
        return Ui(c.get()).also { ui -> repeat(40) { if (ui.has("Ek hi jagah")) ui.idle(250) } }
    }

    @Test fun firstStartOpensSetupAndBaadMeinLeadsHomeAndIsRemembered() {
        val ui = launch()
        assertTrue(ui.waitFor("Setup (ek baar)"))
        ui.tap("Baad mein")
        assertTrue(ui.has("Type to Adix AI"))
        // A fresh activity opening straight on Home shows that the "Baad mein" choice was stored,
        // not just applied once.
        assertTrue(launch().has("Type to Adix AI"))
    }

    @Test fun withAKeyHomeOpensDirectly() {
        // The key is saved before launch, so the first screen is already decided by it.
        ApiKeyStore.android(app).upsert("Gemini", System.getProperty(StandIns.GEMINI_KEYS))
        assertTrue(launch().waitFor("Type to Adix AI"))
    }

    @Test fun everyHomeControlReachesItsScreenAndBackReturnsHome() {
        // commit writes synchronously, so the flag is in place before MainActivity reads it.
        app.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).edit().putBoolean("setup_skipped", true).commit()
        val ui = launch()
        // Every part of Home gets room on the screen: the tiles, the panel, the command bar, the chips.
        for (part in listOf("Camera", "Hey Adix AI", "Type to Adix AI...", "Voice")) {
            // Takes the first node whose text list contains exactly this text; first throws if
            // nothing matches.
            val node = ui.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == part } == true }
            assertTrue("$part: ${node.size}", node.size.height > 0)
        }
        // A linked map keeps the tap order; each entry pairs a Home control with a text its
        // destination shows.
        val targets = linkedMapOf(
            "Camera" to "LOCAL PREVIEW", "AI Tools" to "Unit converter", "Tasks" to "Naya task",
            "Apps" to "launchable apps", "Memory" to "Yaad rakhne wali baat", "Automation" to "Phone control",
            "Briefing" to "Briefing bolo", "Hey Adix AI" to "Nexa AI hologram", "Model" to "AI Model",
            "Type to Adix AI..." to "Adix AI Chat", "Voice" to "AWAAZ AUR BHASHA", "Character" to "Nexa AI hologram",
            "Files" to "File kholo", "Web" to "sirf https",
        )
        for ((control, marker) in targets) {
            ui.tap(control)
            assertTrue("$control -> $marker: ${ui.texts()}", ui.waitFor(marker, 2000))
            ui.back()
            // A substring match, so "Type to Adix AI..." on Home also satisfies it.
            assertTrue("back from $control: ${ui.texts()}", ui.waitFor("Type to Adix AI", 2000))
        }
    }

    @Test fun everySettingsRowReachesItsTarget() {
        app.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).edit().putBoolean("setup_skipped", true).commit()
        val ui = launch()
        for ((row, marker) in listOf("Voices" to "Adix Voices", "Owner" to "Apni Awaaz Sikhao",
                "AI Model" to "Chuna hua", "Keys aur setup" to "Setup (ek baar)")) {
            // Back returns to Home, so the Voice control is tapped again on every round.
            ui.tap("Voice")
            ui.tap(row)
            assertTrue("$row -> $marker: ${ui.texts()}", ui.waitFor(marker, 2000))
            ui.back()
        }
    }

    @Test fun settingsRowsThatActInPlace() {
        app.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).edit().putBoolean("setup_skipped", true).commit()
        assertFalse(launch().also { it.tap("Voice") }.has("Ads ki privacy choices"))
        // Set before the second launch, and cleared in finally so later tests never see it.
        System.setProperty("standins.ump.privacyOptions", "required")
        try {
            val ui = launch()
            ui.tap("Voice")
            assertTrue(ui.has("Ads ki privacy choices"))
            ui.tap("Languages - jawab ki bhasha"); ui.tap("English")
            assertEquals("en-IN", app.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).getString("reply_lang", null))
            ui.tap("Permissions (mic, phone)")
            // nextStartedActivity also consumes the intent, so it can be read only once.
            assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ui.activity).nextStartedActivity.action)
            ui.tap("About Adix AI")
            assertTrue(ui.has("Adix AI (version"))
        } finally { System.clearProperty("standins.ump.privacyOptions") }
    }

    /** AI Tools > Keys aur setup (API Keys) calls the brain key missing only while no Gemini key is saved. */
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun apiKeysScreenCallsTheBrainKeyMissingOnlyWithoutASavedKey() {
        val ui = launch()
        // Nothing is saved yet, so the first-run setup opens.
        assertTrue(ui.waitFor("Setup (ek baar)"))
        ui.tap("Baad mein"); ui.tap("AI Tools"); ui.tap("Keys aur setup")
        assertTrue(ui.texts().toString(), ui.waitFor("Brain AI Key (Gemini) missing", 2000))
        // Ui.tap tries an exact text first and then a substring, so this partial label picks the
        // Settings row.
        ui.back(); ui.tap("Voice"); ui.tap("Keys aur setup (Gemini")
        ui.type(System.getProperty(StandIns.GEMINI_KEYS)); ui.tap("Check aur save")
        assertTrue(ui.texts().toString(), ui.waitFor("Status: key lagi hui hai"))
        ui.tap("Ho gaya, shuru karo"); ui.tap("AI Tools"); ui.tap("Keys aur setup")
        assertTrue(ui.texts().toString(), ui.waitFor("Connected", 2000))
        // Once a key is saved, the missing-key line must be gone, not just joined by "Connected".
        assertFalse(ui.has("Brain AI Key (Gemini) missing"))
    }

    /**
     * Depth-first search of the view tree; any stops at the first AdView found.
     */
    private fun banner(v: View): Boolean =
        v is AdView || (v is ViewGroup && (0 until v.childCount).any { banner(v.getChildAt(it)) })

    @Test fun bannerShowsOnlyOnTheScreensAdsConfigNames() {
        app.getSharedPreferences("jarvis2", Context.MODE_PRIVATE).edit().putBoolean("setup_skipped", true).commit()
        val ui = launch()
        // All screens share one window, so the same decor view is checked after each move.
        val decor = ui.activity.window.decorView
        assertTrue(banner(decor))
        ui.tap("Type to Adix AI...")
        // The chat screen shows no banner, while Home and the Model screen do.
        assertFalse(banner(decor))
        ui.back(); ui.tap("Model")
        assertTrue(banner(decor))
    }
}
