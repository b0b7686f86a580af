// Stand-in for the Gemini API's speech answers (the Interactions API and a TTS model's
// generateContent), reached through GeminiStandIn after its key check. The audio is 16-bit 24 kHz
// PCM computed from the text asked for (StandIns.pcmFor), returned base64 in JSON.
package standins

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object GeminiTtsStandIn {
    /** POST /v1beta/interactions: the text of the user_input's text parts, spoken. */
    fun interactions(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val text = StringBuilder()
        val input = body.optJSONArray("input") ?: JSONArray()
        for (i in 0 until input.length()) {
            val content = input.getJSONObject(i).optJSONArray("content") ?: continue
            for (j in 0 until content.length()) text.append(content.getJSONObject(j).optString("text"))
        }
        if (text.isBlank()) return StandIns.reply(ex, 400, "application/json", """{"error":{"code":400,"message":"empty input"}}""".toByteArray())
        val audio = JSONObject().put("type", "audio").put("mime_type", "audio/l16")
            .put("data", Base64.getEncoder().encodeToString(StandIns.pcmFor(text.toString(), 24000)))
        StandIns.reply(ex, 200, "application/json", JSONObject().put("outputs", JSONArray().put(audio)).toString().toByteArray())
    }

    /** POST /v1beta/models/{tts-model}:generateContent with responseModalities AUDIO. */
    fun generate(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val parts = body.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        val text = (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
        val data = JSONObject().put("mimeType", "audio/L16;codec=pcm;rate=24000")
            .put("data", Base64.getEncoder().encodeToString(StandIns.pcmFor(text, 24000)))
        val cand = JSONObject().put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("inlineData", data))))
            .put("finishReason", "STOP")
        StandIns.reply(ex, 200, "application/json", JSONObject().put("candidates", JSONArray().put(cand)).toString().toByteArray())
    }
}
