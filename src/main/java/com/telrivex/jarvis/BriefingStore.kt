package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// "Aaj ka kya hai" — keeps recent notification previews (last 24 hours, at
// most MAX_ITEMS) behind their own on/off switch, plus the text helpers that
// turn notifications, tasks and calendar events into brief lines.
object BriefingStore {
    const val PREFS = "jarvis2_briefing"
    private const val K_ON = "briefing_notif_enabled"
    private const val K_ITEMS = "briefing_items"   // JSON array
    private const val MAX_ITEMS = 50
    private const val MAX_AGE_MS = 24L * 3600_000L

    data class Item(val pkg: String, val app: String, val title: String, val text: String, val at: Long)

    private fun prefs(ctx: Context): SharedPreferences {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)
        /**
         * Runs on every access; once the old keys are gone it does only the contains checks in
         * migrate.
         */
        migrate(old, p)
        return p
    }

    // Copies the toggle and items from the shared "jarvis2" prefs when this
    // file has no value yet; the old keys are removed afterwards, so a later
    // FALSE write can never be overwritten by this copy.
    internal fun migrate(old: SharedPreferences, p: SharedPreferences) {
        if (old.contains(K_ON) || old.contains(K_ITEMS)) {
            val ed = p.edit()
            if (!p.contains(K_ON) && old.contains(K_ON)) ed.putBoolean(K_ON, old.getBoolean(K_ON, false))
            if (!p.contains(K_ITEMS) && old.contains(K_ITEMS)) ed.putString(K_ITEMS, old.getString(K_ITEMS, "[]"))
            ed.apply()
            old.edit().remove(K_ON).remove(K_ITEMS).apply()
        }
    }

    fun notifEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ON, false)

    fun setNotifEnabled(ctx: Context, on: Boolean) = setEnabled(prefs(ctx), on)

    fun clear(ctx: Context) = prefs(ctx).edit().putString(K_ITEMS, "[]").apply()

    fun add(ctx: Context, pkg: String, appLabel: String, title: String, text: String, at: Long) {
        val p = prefs(ctx)
        // While the switch is off nothing is collected, even if listener access is granted.
        if (!p.getBoolean(K_ON, false)) return
        val arr = JSONArray(p.getString(K_ITEMS, "[]") ?: "[]")
        arr.put(JSONObject().put("pkg", pkg).put("app", appLabel)
            .put("title", title.take(80)).put("text", text.take(120)).put("at", at))
        // Store bounded at write time; read path trims again anyway.
        p.edit().putString(K_ITEMS, trimJson(arr.toString(), System.currentTimeMillis())).apply()
    }

    fun items(ctx: Context): List<Item> {
        val p = prefs(ctx)
        val old = p.getString(K_ITEMS, "[]") ?: "[]"
        val trimmed = trimJson(old, System.currentTimeMillis())
        // Writes back only when trimming changed the stored string, so a plain read usually stays
        // a read.
        if (trimmed != old) p.edit().putString(K_ITEMS, trimmed).apply()
        return parseItems(trimmed)
    }

    // Pure: Settings.Secure "enabled_notification_listeners" is a ":"-joined
    // list of component flat names; match on the package part.
    fun listenerGrantedIn(enabledFlat: String?, pkg: String): Boolean =
        enabledFlat != null && enabledFlat.split(':').any { it.substringBefore('/') == pkg }

    fun listenerGranted(ctx: Context): Boolean = listenerGrantedIn(
        Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners"),
        ctx.packageName)

    // Human-side coverage hint (Hinglish); null = nothing to tell. One
    // explanation per state, so two lines never contradict each other.
    fun coverageLine(enabled: Boolean, granted: Boolean, hasItems: Boolean): String? = when {
        !enabled -> null
        !granted && hasItems -> "Phone Settings mein notification access band hai, " +
            "isliye naye notifications nahi aa rahe; upar wale pehle collect hue items hain " +
            "(sirf pichhle 24 ghante ke)."
        !granted -> "Notification switch on hai par phone Settings mein access band hai, " +
            "isliye kuch collect nahi ho raha."
        !hasItems -> "Notification access on hai, par abhi koi naya item nahi aaya."
        else -> null
    }

    data class TaskRow(val text: String, val done: Boolean)

    // Pure: reads the Tasks screen's {"t": text, "d": done}; entries that are not JSON objects are skipped.
    fun parseTasks(json: String): List<TaskRow> {
        val arr = JSONArray(json); val out = ArrayList<TaskRow>()
        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            out.add(TaskRow(t.optString("t"), t.optBoolean("d")))
        }
        return out
    }

    fun taskLine(tasks: List<TaskRow>): String? {
        val pending = tasks.filter { !it.done }
        if (pending.isEmpty()) return null
        val names = pending.take(3).joinToString(", ") { it.text }
        // Count covers all pending tasks but only three names show; five pending gives "Pending
        // tasks (5): a, b, c...".
        return "Pending tasks (${pending.size}): $names${if (pending.size > 3) "..." else ""}"
    }

    fun calendarLine(events: List<String>): String? =
        if (events.isEmpty()) null
        else "Aaj ke events (${events.size}): ${events.take(4).joinToString(", ")}"

    // ---- internal helpers ----

    internal fun isEnabled(p: SharedPreferences) = p.getBoolean(K_ON, false)

    internal fun setEnabled(p: SharedPreferences, on: Boolean) {
        p.edit().putBoolean(K_ON, on).apply()
        // Turning the switch off also wipes collected previews, so nothing stays stored while
        // disabled.
        if (!on) clearItems(p)
    }

    internal fun clearItems(p: SharedPreferences) {
        p.edit().putString(K_ITEMS, "[]").apply()
    }

    internal fun addItem(p: SharedPreferences, pkg: String, appLabel: String, title: String, text: String,
                         at: Long, now: Long = System.currentTimeMillis()) {
        if (!isEnabled(p)) return
        val arr = JSONArray(p.getString(K_ITEMS, "[]") ?: "[]")
        arr.put(JSONObject().put("pkg", pkg).put("app", appLabel)
            .put("title", title.take(80)).put("text", text.take(120)).put("at", at))
        p.edit().putString(K_ITEMS, trimJson(arr.toString(), now)).apply()
    }

    internal fun readItems(p: SharedPreferences, now: Long = System.currentTimeMillis()): List<Item> {
        // Persist the trimmed array whenever trimming changed it.
        val old = p.getString(K_ITEMS, "[]") ?: "[]"
        val trimmed = trimJson(old, now)
        if (trimmed != old) p.edit().putString(K_ITEMS, trimmed).apply()
        return parseItems(trimmed)
    }

    internal fun parseItems(json: String): List<Item> {
        val arr = JSONArray(json); val out = ArrayList<Item>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws on a non-object entry, unlike parseTasks, which skips it.
            val o = arr.getJSONObject(i)
            out.add(Item(o.optString("pkg"), o.optString("app"),
                o.optString("title"), o.optString("text"), o.optLong("at")))
        }
        return out
    }

    // Drop >24h entries, keep the newest MAX_ITEMS.
    internal fun trimJson(json: String, now: Long = System.currentTimeMillis()): String {
        // Age is checked before the count cap, so the cap counts only fresh entries. Exactly 24h
        // old is dropped, and a future "at" gives a negative age and is kept. takeLast keeps the
        // last-appended entries, not the largest "at": 51 fresh entries keep entries 2..51.
        val kept = parseItems(json)
            .filter { now - it.at < MAX_AGE_MS }
            .takeLast(MAX_ITEMS)
        return JSONArray().apply {
            kept.forEach {
                put(JSONObject().put("pkg", it.pkg).put("app", it.app)
                    .put("title", it.title).put("text", it.text).put("at", it.at))
            }
        }.toString()
    }

    // Group by app (display label), show the latest 3 items with their time.
    internal fun notifLines(items: List<Item>): List<String> {
        if (items.isEmpty()) return emptyList()
        // Locale.ENGLISH keeps "AM/PM" fixed whatever the device locale.
        val sdf = SimpleDateFormat("h:mm a", Locale.ENGLISH)
        // A blank label falls back to the package name. Each group is sorted by "at" itself, so
        // stored order does not matter. The count is the whole group, but at most three previews
        // show.
        return items.groupBy { it.app.ifBlank { it.pkg } }.map { (app, list) ->
            val recent = list.sortedBy { it.at }.takeLast(3).joinToString(", ") { n ->
                val body = listOf(n.title, n.text).filter { s -> s.isNotBlank() }
                    .joinToString(" - ").ifBlank { "(koi preview nahi)" }
                "$body (${sdf.format(Date(n.at))})"
            }
            "$app se ${list.size} naye: $recent"
        }
    }
}
