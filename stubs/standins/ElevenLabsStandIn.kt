// Stand-in for ElevenLabs (api.elevenlabs.io), served by StandIns' local server. It checks
// xi-api-key against the keys the harness started it with (401 otherwise), answers the account
// read (/v1/user, the key check) with an id derived from the key, lists a few premade
// voices with gender labels (ids derived from the names) and answers text-to-speech with raw
// 16-bit PCM at the asked rate computed from the text (StandIns.pcmFor).
package standins

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object ElevenLabsStandIn {
    private val VOICES = listOf("Meera" to "female", "Arjun" to "male", "Kavya" to "female")

    fun voiceId(name: String): String =
        MessageDigest.getInstance("SHA-1").digest(name.toByteArray()).joinToString("") { "%02x".format(it) }.take(20)

    fun handle(ex: HttpExchange, path: String) {
        if (!StandIns.accepted(StandIns.ELEVEN_KEYS, ex.requestHeaders.getFirst("xi-api-key"))) {
            val err = JSONObject().put("detail", JSONObject().put("status", "invalid_api_key").put("message", "Invalid API key"))
            return StandIns.reply(ex, 401, "application/json", err.toString().toByteArray())
        }
        when {
            path == "/v2/voices" || path == "/v1/voices" -> {
                val list = JSONArray()
                VOICES.forEach { (name, gender) ->
                    list.put(JSONObject().put("voice_id", voiceId(name)).put("name", name).put("category", "premade")
                        .put("labels", JSONObject().put("gender", gender)))
                }
                StandIns.reply(ex, 200, "application/json", JSONObject().put("voices", list).toString().toByteArray())
            }
            path == "/v1/user" -> StandIns.reply(ex, 200, "application/json",
                JSONObject().put("user_id", voiceId(ex.requestHeaders.getFirst("xi-api-key")))
                    .put("subscription", JSONObject().put("tier", "free")).toString().toByteArray())
            path.startsWith("/v1/text-to-speech/") -> {
                val id = path.removePrefix("/v1/text-to-speech/")
                if (VOICES.none { voiceId(it.first) == id })
                    return StandIns.reply(ex, 404, "application/json", """{"detail":{"status":"voice_not_found"}}""".toByteArray())
                val rate = ex.requestURI.rawQuery.orEmpty().substringAfter("output_format=pcm_", "24000").substringBefore('&').toIntOrNull() ?: 24000
                val text = JSONObject(ex.requestBody.readBytes().decodeToString()).optString("text")
                StandIns.reply(ex, 200, "application/octet-stream", StandIns.pcmFor(text, rate))
            }
            else -> StandIns.reply(ex, 404, "application/json", """{"detail":{"status":"not_found"}}""".toByteArray())
        }
    }
}
