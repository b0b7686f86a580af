/*
 * Robolectric tests for the briefing screen, run against a fake phone calendar, a WhatsApp
 * notification posted straight to BriefingNotificationListener, and tasks entered through
 * TasksScreen. TestCalendar is registered under the calendar authority and answers the app's
 * time-window query from two static lists, which the @Before method refills. The @Before method
 * also enables the app's listener in secure settings and installs a package labelled WhatsApp.
 * Each test opens screens through show, then checks the digest text on screen, the one utterance
 * given to the shadow TextToSpeech, or BriefingStore. Every activity opened through show is torn
 * down in @After.
 */
package com.telrivex.jarvis

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.CalendarContract
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import standins.OpenMeteoStandIn
import standins.StandIns

/** The phone's calendar, as the calendar app would serve it: the events a test made, the weekly ones at each repeat. */
class TestCalendar : ContentProvider() {
    companion object { val events = mutableListOf<Pair<String, Long>>(); val weekly = mutableListOf<Pair<String, Long>>() }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The app asks for a title and a start time with "<start> >= ? AND <start> < ?". The events table holds a
        // weekly event once, at its first start; the instances table (.../instances/when/<from>/<to>) at each repeat.
        val (from, to) = args!!.map { it.toLong() }
        // The events table yields each weekly event at its first start only (take(1)); the
        // instances table yields every repeat.
        val each = if (uri.pathSegments.first() == "instances") Int.MAX_VALUE else 1
        // Example: a weekly event first at now − 21 days + 3 h gives now − 21 d, −14 d and −7 d
        // (each + 3 h), then now + 3 h, stopping once a start reaches the end of the window. Only
        // now + 3 h falls in a window that covers today, while the events table's single first
        // start does not.
        val repeats = weekly.flatMap { (title, first) -> generateSequence(first) { it + 7 * 86_400_000L }.take(each).takeWhile { it < to }.map { title to it }.toList() }
        // Each row is the title followed by the start, so it matches only a projection listing
        // those two columns in that order.
        return MatrixCursor(projection!!).apply {
            (events + repeats).filter { it.second in from until to }.sortedBy { it.second }.forEach { addRow(arrayOf(it.first, it.second)) }
        }
    }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are accepted and ignored; this fake only serves queries.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BriefingTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private val shown = mutableListOf<ActivityController<ComponentActivity>>()

    private fun show(content: @Composable () -> Unit): Ui {
        // setup() takes the activity through create, start and resume before content is set.
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get()
        a.setContent { content() }
        return Ui(a).also { it.idle() }
    }

    // The screen's permission poll runs until it leaves composition: end it before the next test.
    @After fun close() { shown.forEach { it.pause().stop().destroy() }; shadowOf(Looper.getMainLooper()).idle() }

    /** A notification from WhatsApp, handed to the app's listener as the phone does on posting. */
    private fun post(title: String, text: String) {
        val n = Notification.Builder(app, "chats").setContentTitle(title).setContentText(text).build()
        // The service is created by Robolectric and called directly, with package com.whatsapp and
        // a post time of now.
        Robolectric.buildService(BriefingNotificationListener::class.java).create().get().onNotificationPosted(
            StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 1000, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))
    }

    @Before fun phone() {
        Phone.freshProcess()
        // No Gemini key is set, so the briefing is spoken with the phone's own voice.
        System.clearProperty(StandIns.GEMINI_KEYS)
        Phone.addOfflineVoices()
        Robolectric.setupContentProvider(TestCalendar::class.java, CalendarContract.AUTHORITY)
        val now = System.currentTimeMillis()
        TestCalendar.events.clear()
        // Two events today, at 2 h and 5 h ahead, and one a week back that must fall outside
        // today's window.
        TestCalendar.events += listOf("Dentist" to now + 2 * 3600_000L, "Team call" to now + 5 * 3600_000L, "Last week" to now - 7 * 86_400_000L)
        // A weekly meeting that began three weeks ago and meets again today.
        TestCalendar.weekly.clear()
        TestCalendar.weekly += "Weekly standup" to now - 21 * 86_400_000L + 3 * 3600_000L
        // Gives com.whatsapp the label WhatsApp, which the digest line "WhatsApp se" carries.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"
            applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp"; nonLocalizedLabel = "WhatsApp" }
        })
        // Lists this app's listener component as package/class, as the system stores enabled
        // listeners.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${BriefingNotificationListener::class.java.name}")
    }

    @Test fun briefingHoldsWeatherEventsPendingTaskAndNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val tasks = show { TasksScreen(onBack = {}) }
        tasks.type("Doodh lana"); tasks.tap("Add")
        tasks.type("Bill bharna"); tasks.tap("Add")
        // The digest must show one pending task, Bill bharna, and not Doodh lana, so this step is
        // expected to tick off the first task.
        tasks.tap("[ ]")

        val ui = show { BriefingScreen(onBack = {}) }
        ui.type("Varanasi")
        ui.tap("Notifications ON karo")
        post("Ravi", "Kal milte hain")
        ui.tap("Briefing bolo")
        assertTrue(ui.waitFor("Pending tasks"))
        val digest = ui.texts().first { it.startsWith("Aaj ") }
        // The phone's voice comes up and speaks it (no Gemini key here for the natural voice).
        val end = System.currentTimeMillis() + 8000
        var inited: TextToSpeech? = null
        fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
        // Retried until something is spoken or 8 s pass. Each new TextToSpeech instance gets one
        // onInit(SUCCESS), and inited records which instance already had it.
        while (spoken().isEmpty() && System.currentTimeMillis() < end) {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== inited }?.let {
                inited = it; shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            ui.idle(100)
        }
        val spoken = spoken()
        // All parts must arrive in a single utterance.
        assertEquals(1, spoken.size)
        listOf("Varanasi mein abhi", "Dentist", "Weekly standup", "Team call", "Bill bharna", "Ravi - Kal milte hain").forEach {
            assertTrue(spoken[0], spoken[0].contains(it))
        }
        val (lat, lon) = OpenMeteoStandIn.coordinates("Varanasi")
        assertTrue(digest, digest.contains("Varanasi mein abhi ${OpenMeteoStandIn.temperature(lat, lon).toInt()} degree hai."))
        // Three events: Last week drops out, and Weekly standup counts through its repeat today.
        assertTrue(digest, digest.contains("Aaj ke events (3): Dentist (") && digest.contains("Weekly standup (") && digest.contains("Team call ("))
        assertTrue(digest, digest.contains("Pending tasks (1): Bill bharna"))
        assertFalse(digest.contains("Doodh lana"))
        assertTrue(digest, digest.contains("WhatsApp se 1 naye: Ravi - Kal milte hain ("))
    }

    @Test fun switchOffCollectsNothingAndClearsPreviews() {
        val ui = show { BriefingScreen(onBack = {}) }
        ui.tap("Notifications ON karo")
        post("Ravi", "Kal milte hain")
        // Exactly the one notification posted is stored.
        assertEquals(1, BriefingStore.items(app).size)
        ui.tap("Notifications OFF karo")
        // Switching off clears what was already stored, and the next assertion shows a new post is
        // not collected.
        assertTrue(BriefingStore.items(app).isEmpty())
        post("Meena", "Call karo")
        assertTrue(BriefingStore.items(app).isEmpty())
    }

    @Test fun eventsLeftOutWithoutCalendarPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR)
        val ui = show { BriefingScreen(onBack = {}) }
        assertTrue(ui.has("Calendar permission do"))
        ui.tap("Briefing bolo")
        // With calendar access denied and nothing else set up, the briefing reports that it has no
        // items.
        assertTrue(ui.waitFor("Abhi koi briefing item nahi hai"))
        assertFalse(ui.has("Dentist"))
    }
}
