package com.telrivex.jarvis

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted, CRUD store for the user's API keys.
 *
 * It owns its own SharedPreferences file ("jarvis2_keys") and encrypts every key through [cipher].
 * On construction it one-way migrates keys from the legacy plain-JSON "api_keys" entry in [legacy];
 * the legacy entry is removed only after the migrated keys have been verified. [android] wires the
 * production prefs and cipher.
 */
class ApiKeyStore(
    private val prefs: SharedPreferences,
    private val cipher: KeyCipher,
    private val legacy: SharedPreferences? = null
) {

    companion object {
        const val FILE = "jarvis2_keys"
        const val KEY = "api_keys_v2"
        const val MAX_KEYS = 50

        fun android(ctx: Context): ApiKeyStore = ApiKeyStore(
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE),
            KeystoreCipher,
            ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE)  // source of the legacy keys
        )
    }

    init {
        // One-way migration of the legacy plain-JSON keys -> this store, then purge the legacy entry.
        // The legacy copy is removed only after verification; the idempotent merge makes any
        // interrupted purge safe to re-run.
        try { migrateLegacy() } catch (_: Exception) { /* migration is best-effort, never blocks startup */ }
    }

    private fun migrateLegacy() {
        val lp = legacy ?: return
        val raw = lp.getString("api_keys", null) ?: return  // nothing legacy -> nothing to do
        val imported = parse(raw)
        // When nothing parseable is found (bad JSON, or every entry blank), the legacy entry is
        // still removed.
        if (imported.isNotEmpty()) {
            // Append idempotently (never clobber keys already present in this store).
            val merged = list().toMutableList()
            for ((s, k) in imported) {
                // Keys already in this store win over legacy ones with the same name in any case,
                // and later legacy duplicates of a name are dropped.
                if (merged.none { it.first.equals(s, ignoreCase = true) }) merged.add(s to k)
            }
            if (!write(merged)) return                       // write failed -> leave legacy intact
            // Re-reads and decrypts through list(), so a key that does not round-trip through the
            // cipher leaves the legacy entry in place for a later retry.
            if (merged.any { keyFor(it.first) != it.second }) return   // verify before purging
        }
        // Only the legacy keys entry is removed; the rest of the legacy prefs stays untouched.
        lp.edit().remove("api_keys").apply()
    }

    // [{"s": service, "k": encryptedBlob}, …] — JSON-escaped by org.json, so service names can't
    // break the array.
    private fun parse(raw: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                // A non-object element throws and ends parsing, keeping only the entries read
                // before it.
                val o = a.getJSONObject(i)
                val s = o.optString("s"); val k = o.optString("k")
                // Entries with a blank service or key are dropped.
                if (s.isNotBlank() && k.isNotBlank()) out.add(s to k)
            }
        } catch (_: Exception) {}
        return out
    }

    private fun write(entries: List<Pair<String, String>>): Boolean = try {
        val arr = JSONArray()
        for ((s, k) in entries) arr.put(JSONObject().put("s", s).put("k", cipher.encrypt(k)))
        // commit() (synchronous) so callers/migration can trust the result.
        prefs.edit().putString(KEY, arr.toString()).commit()
    } catch (_: Exception) { false }

    /** All entries, decrypted, newest-first. Entries that fail to decrypt are skipped. */
    fun list(): List<Pair<String, String>> {
        val raw = try { prefs.getString(KEY, null) } catch (_: Exception) { null } ?: return emptyList()
        return parse(raw).mapNotNull { (s, k) -> try { s to cipher.decrypt(k) } catch (_: Exception) { null } }
    }

    /** Add or update the key for [service] (matched case-insensitively so it actually replaces). */
    @Synchronized
    fun upsert(service: String, key: String): Boolean {
        val entries = list().toMutableList()
        entries.removeAll { it.first.equals(service, ignoreCase = true) }
        // Index 0 keeps the list newest-first, and the earlier removal means an update moves the
        // service to the front instead of duplicating it.
        entries.add(0, service to key)
        // Trims from the end, so adding a 51st service drops the oldest one.
        while (entries.size > MAX_KEYS) entries.removeAt(entries.size - 1)
        return write(entries)
    }

    /**
     * Synchronized so an add and a delete can't last-writer-wins the same JSON array.
     * Returns true when there was nothing to remove.
     */
    @Synchronized
    fun remove(service: String): Boolean {
        val entries = list().toMutableList()
        // Nothing matched, so there is nothing to write.
        if (!entries.removeAll { it.first.equals(service, ignoreCase = true) }) return true
        return write(entries)
    }

    /**
     * Decrypts every stored entry on each call.
     */
    fun keyFor(service: String): String? = list().firstOrNull { it.first.equals(service, ignoreCase = true) }?.second
}
