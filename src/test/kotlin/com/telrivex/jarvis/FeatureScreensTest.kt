/*
 * Hosts each feature screen as the content of a fresh Robolectric ComponentActivity and checks it
 * through tapped labels, typed text, started intents, and package-manager and camera shadows.
 * Persistence is tested by composing a second instance of a screen in a new activity and reading
 * what it shows, so only stored data, not in-memory state, can pass. Intents are read with
 * started, which pops the next unread intent of that activity, so each check consumes exactly one
 * launch.
 */
package com.telrivex.jarvis

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import standins.StandIns

/** Tasks, Memory, Files, Web, Automation, AI Tools and Apps, each set as an activity's content. */
@RunWith(RobolectricTestRunner::class)
class FeatureScreensTest {
    /**
     * Every call builds a new activity, so screens shown one after another share only app-level
     * storage and shadows.
     */
    private fun show(content: @Composable () -> Unit): Ui {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { content() }
        return Ui(a).also { it.idle() }
    }

    /**
     * A getter, so every use fetches the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Returns null when nothing has been started since the last read.
     */
    private fun started(ui: Ui) = shadowOf(ui.activity).nextStartedActivity

    @Test fun tasksAddTickDeleteKeptAcrossRestart() {
        var ui = show { TasksScreen(onBack = {}) }
        ui.type("Doodh lana"); ui.tap("Add")
        ui.type("Bill bharna"); ui.tap("Add")
        // Ticks the first unticked box, the one on the first added task.
        ui.tap("[ ]")
        ui = show { TasksScreen(onBack = {}) }
        // dropWhile skips everything above the list, leaving per task a box, the task text and a
        // delete button, in the order the tasks were added.
        assertEquals(listOf("[x]", "Doodh lana", "XX", "[ ]", "Bill bharna", "XX"),
            ui.texts().dropWhile { it != "[x]" })
        // Deletes the first row, the ticked one; a third screen then shows the deletion was
        // stored.
        ui.tap("XX")
        ui = show { TasksScreen(onBack = {}) }
        assertFalse(ui.has("Doodh lana")); assertTrue(ui.has("Bill bharna"))
    }

    @Test fun memoryNoteAddedAndDeleted() {
        var ui = show { MemoryScreen(onBack = {}) }
        ui.type("Gate code 4512"); ui.tap("Save")
        ui = show { MemoryScreen(onBack = {}) }
        assertTrue(ui.has("Gate code 4512"))
        ui.tap("Hata")
        // The note disappears at once, and the fresh screen below confirms it was also removed
        // from storage.
        assertFalse(ui.has("Gate code 4512"))
        assertFalse(show { MemoryScreen(onBack = {}) }.has("Gate code 4512"))
    }

    @Test fun pickedDocumentOpensWithActionView() {
        val ui = show { FilesScreen(onBack = {}) }
        ui.tap("File kholo")
        val pick = shadowOf(ui.activity).nextStartedActivityForResult
        // The screen has to ask for a document with ACTION_OPEN_DOCUMENT and wait for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val doc = Uri.parse("content://docs.test/document/report.pdf")
        shadowOf(ui.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        ui.idle()
        val view = started(ui)
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals(doc, view.data)
        // The file name shown is the picked URI's last segment.
        assertTrue(ui.has("Pichli file: report.pdf"))
    }

    @Test fun webLoadsHttpsOnly() {
        var ui = show { WebScreen(onBack = {}) }
        ui.type("http://example.org"); ui.tap("Kholo")
        // A plain http address is refused: no WebView is created and the prompt stays on screen.
        assertTrue(ui.views(WebView::class.java).isEmpty())
        assertTrue(ui.has("Upar site likho"))
        ui = show { WebScreen(onBack = {}) }
        ui.type("wikipedia.org"); ui.tap("Kholo")
        val web = ui.views(WebView::class.java).single()
        assertEquals("https://wikipedia.org", shadowOf(web).lastLoadedUrl)
        // Another site typed and opened replaces the page shown.
        ui.type("example.org"); ui.tap("Kholo")
        // Still exactly one WebView, now showing the new URL.
        assertEquals("https://example.org", shadowOf(ui.views(WebView::class.java).single()).lastLoadedUrl)
    }

    @Test fun automationCallWithAndWithoutPermission() {
        var ui = show { AutomationScreen(onBack = {}) }
        // Granted after the screen is composed, so the permission is checked when Call is tapped,
        // not when the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        ui.type("9876543210"); ui.tap("Call")
        started(ui).let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:9876543210", it.dataString) }

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        ui = show { AutomationScreen(onBack = {}) }
        ui.type("9876543210"); ui.tap("Call")
        // Without the permission the screen asks for it, which Robolectric records as a started
        // REQUEST_PERMISSIONS intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(ui).action)
        val req = shadowOf(ui.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), req.requestedPermissions.toList())
        // Delivers a denial by hand; the screen then falls back to ACTION_DIAL on the same number.
        ui.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        ui.idle()
        started(ui).let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:9876543210", it.dataString) }
    }

    @Test fun automationTorchLockYoutubeWhatsApp() {
        val cm = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cm).addCamera("0", chars)
        val ui = show { AutomationScreen(onBack = {}) }
        ui.tap("Torch ON")
        assertTrue(shadowOf(cm).getTorchMode("0"))
        // Once the torch is on, the button's label flips to Torch OFF.
        assertTrue(ui.has("Torch OFF"))

        ui.tap("Screen Lock")
        started(ui).let {
            // Screen lock first asks to enable the app's device-admin receiver, identified by its
            // component.
            assertEquals("android.app.action.ADD_DEVICE_ADMIN", it.action)
            assertEquals(ComponentName(ui.activity, JarvisDeviceAdminReceiver::class.java),
                it.getParcelableExtra("android.app.extra.DEVICE_ADMIN", ComponentName::class.java))
        }

        ui.type("lofi beats", 1); ui.tap("Search")
        started(ui).let {
            assertEquals(Intent.ACTION_SEARCH, it.action); assertEquals("com.google.android.youtube", it.`package`)
            assertEquals("lofi beats", it.getStringExtra("query"))
        }

        // The plus sign, spaces and dash are stripped, so +91 98765-43210 becomes 919876543210 in
        // the link.
        ui.type("+91 98765-43210", 2); ui.type("Kal milte hain", 3); ui.tap("Bhejo")
        // Nothing is opened until the confirmation button is tapped.
        ui.tap("Theek hai, kholo")
        assertEquals("https://wa.me/919876543210?text=Kal%20milte%20hain", started(ui).dataString)
    }

    @Test fun aiToolsConvertQrAndTextTool() {
        StandIns.install()
        System.setProperty(StandIns.GEMINI_KEYS, "tools-key")
        GeminiClient.apiKeyProvider = { "tools-key" }
        val ui = show { AiToolsScreen(onBack = {}, onGuideSetup = {}, onOpenRelay = {}, showRelaySetup = false, true) }
        ui.type("10", 0); ui.tap("Convert")
        // 10 km times about 0.6214 gives 6.21 miles to two places.
        assertTrue(ui.has("10.0 km = 6.21 miles"))
        ui.tap("c-f")
        // The typed 10 is reused: 10 × 9/5 + 32 = 50.
        assertTrue(ui.has("10.0 C = 50.0 F"))
        ui.type("https://example.org", 1); ui.tap("Banao")
        assertTrue(ui.has("QR code"))
        ui.type("Barish mein chhata le jao", 2); ui.tap("Hindi mein")
        // The reply echoes the prompt the tool built, showing the fixed instruction placed before
        // the typed text.
        assertTrue(ui.waitFor("Aapne kaha: Is text ko Hindi mein translate karo, sirf translation do: Barish mein chhata le jao"))
        // Restored by hand, since this class has no @After.
        GeminiClient.apiKeyProvider = { "" }
    }

    @Test fun appsListsLauncherAppsAndLaunchesTapped() {
        val pm = shadowOf(app.packageManager)
        listOf("org.notes.pad" to "Notepad Plus", "org.maps.go" to "Go Maps").forEach { (pkg, label) ->
            val comp = ComponentName(pkg, "$pkg.Main")
            // Both the activity label and the application label are set, so the name appears
            // whichever label the screen reads.
            pm.addActivityIfNotPresent(comp).apply { nonLocalizedLabel = label; applicationInfo.nonLocalizedLabel = label }
            pm.addIntentFilterForActivity(comp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val ui = show { AppsScreen(onBack = {}) }
        assertTrue(ui.waitFor("3 launchable apps"))
        // Robolectric draws no frames; a drawn frame lets the list measure its newly loaded rows.
        ui.activity.window.decorView.draw(Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)))
        // Idling after the draw lets the newly measured rows compose, so their labels can be
        // found.
        ui.idle()
        assertTrue(ui.has("Go Maps")); assertTrue(ui.has("Notepad Plus"))
        ui.tap("Go Maps")
        // Accepts either an explicit component or a package-only launch intent.
        started(ui).let { assertEquals("org.maps.go", it.component?.packageName ?: it.`package`) }
    }
}
