package com.telrivex.jarvis

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.text.format.DateUtils
import androidx.core.content.ContextCompat
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BriefingCompose {

    /** Briefing sections from local phone data (calendar, city weather) + saved items
     *  (user tasks + notifications) → a spoken-friendly summary. */
    suspend fun compose(ctx: Context): String = withContext(Dispatchers.IO) {
        val sp = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
        // Locale.ENGLISH keeps day and month names in English whatever the device language is.
        val today = SimpleDateFormat("EEEE, d MMMM", Locale.ENGLISH).format(Date())
        val parts = mutableListOf<String>()
        parts.add("Aaj $today hai.")

        // City weather (optional — only when a city is saved)
        val city = sp.getString("briefing_city", "")?.trim().orEmpty()
        if (city.isNotEmpty()) weatherLine(city)?.let { parts.add(it) }

        // Today's calendar events
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR)
            == PackageManager.PERMISSION_GRANTED) {
            BriefingStore.calendarLine(todayEvents(ctx))?.let { parts.add(it) }
        }

        // User's contextual tasks/reminders
        BriefingStore.taskLine(BriefingStore.parseTasks(sp.getString("tasks", "[]") ?: "[]"))
            ?.let { parts.add(it) }

        // Notification lines built from the saved items
        val allItems = BriefingStore.items(ctx)
        // These lines are kept so the coverage line can tell whether any notification text was
        // added.
        val notifLines = BriefingStore.notifLines(allItems)
        parts.addAll(notifLines)

        // Coverage/status line, if there is one.
        BriefingStore.coverageLine(
            BriefingStore.notifEnabled(ctx),
            BriefingStore.listenerGranted(ctx),
            notifLines.isNotEmpty() // any notification lines were added
        )?.let { parts.add(it) }

        // Only the date line was added, so no other section produced text.
        if (parts.size == 1) parts.add("Abhi koi briefing item nahi hai. Briefing screen se city, calendar ya notification access on kar sakte ho.")
        parts.joinToString(" ")
    }

    private fun todayEvents(ctx: Context): List<String> {
        val out = mutableListOf<String>()
        val start = System.currentTimeMillis()
        // The window is the next 24 hours from now (86,400,000 ms), not the calendar day, so
        // events that started earlier today are left out.
        val end = start + DateUtils.DAY_IN_MILLIS
        val fmt = SimpleDateFormat("h:mm a", Locale.ENGLISH)
        // Any query failure is swallowed, and whatever events were already collected are returned.
        try {
            // Instances, not Events: a repeating event is listed at each occurrence in the window,
            // not only at its first start.
            ctx.contentResolver.query(
                CalendarContract.Instances.CONTENT_URI.buildUpon().appendPath(start.toString()).appendPath(end.toString()).build(),
                arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN),
                "${CalendarContract.Instances.BEGIN} >= ? AND ${CalendarContract.Instances.BEGIN} < ?",
                arrayOf(start.toString(), end.toString()),
                "${CalendarContract.Instances.BEGIN} ASC"
            )?.use { c ->
                var n = 0
                // At most four events are listed. A row with a null title is skipped and does not
                // count toward the four.
                while (c.moveToNext() && n < 4) {
                    val title = c.getString(0) ?: continue
                    out.add("$title (${fmt.format(Date(c.getLong(1)))})")
                    n++
                }
            }
        } catch (_: Throwable) {}
        return out
    }

    /** Current temperature for a city via Open-Meteo (no API key). */
    private fun weatherLine(city: String): String? = try {
        val geo = JSONObject(
            URL("https://geocoding-api.open-meteo.com/v1/search?name=${URLEncoder.encode(city, "UTF-8")}&count=1")
                .readText()
        )
        // If the city has no geocoding match, there is no weather line.
        val loc = geo.optJSONArray("results")?.optJSONObject(0) ?: return null
        val lat = loc.getDouble("latitude"); val lon = loc.getDouble("longitude")
        // toInt() truncates toward zero, so 28.7 is spoken as 28 and -0.5 as 0.
        val wx = JSONObject(
            URL("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weather_code")
                .readText()
        ).getJSONObject("current")
        "$city mein abhi ${wx.getDouble("temperature_2m").toInt()} degree hai."
    } catch (_: Throwable) { null }
}
