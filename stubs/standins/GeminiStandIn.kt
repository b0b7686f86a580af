// Stand-in for the Gemini API (generativelanguage.googleapis.com), served by StandIns' local server.
// It checks x-goog-api-key against the keys the harness started it with (403 otherwise) and answers
// with text computed from the request: it restates the last user turn, counts the earlier turns and
// names any inline media's type and size, streamed as SSE `data:` events ending in finishReason STOP.
package standins

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object GeminiStandIn {
    fun handle(ex: HttpExchange, path: String) {
        val key = ex.requestHeaders.getFirst("x-goog-api-key")
            ?: ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        if (!StandIns.accepted(StandIns.GEMINI_KEYS, key)) {
            val err = JSONObject().put("error", JSONObject().put("code", 403)
                .put("message", "API key not valid.").put("status", "PERMISSION_DENIED"))
            return StandIns.reply(ex, 403, "application/json", err.toString().toByteArray())
        }
        when {
            path.endsWith(":streamGenerateContent") -> stream(ex, JSONObject(ex.requestBody.readBytes().decodeToString()))
            path == "/v1beta/interactions" -> GeminiTtsStandIn.interactions(ex)
            path.endsWith("-tts:generateContent") -> GeminiTtsStandIn.generate(ex)
            path == "/v1beta/models" && ex.requestMethod == "GET" ->
                StandIns.reply(ex, 200, "application/json",
                    JSONObject().put("models", JSONArray().put(JSONObject().put("name", "models/gemini-3.5-flash"))).toString().toByteArray())
            else -> StandIns.reply(ex, 404, "application/json", """{"error":{"code":404}}""".toByteArray())
        }
    }

    /** The reply text for a request body: what a test can predict from what the app sent. */
    fun answerFor(body: JSONObject): String {
        val contents = body.getJSONArray("contents")
        val last = contents.getJSONObject(contents.length() - 1).getJSONArray("parts")
        val text = StringBuilder()
        var media = ""
        for (i in 0 until last.length()) {
            val p = last.getJSONObject(i)
            if (p.has("text")) text.append(p.getString("text"))
            (p.optJSONObject("inline_data") ?: p.optJSONObject("inlineData"))?.let { d ->
                val bytes = Base64.getDecoder().decode(d.getString("data"))
                media = " Mujhe ${d.optString("mime_type", d.optString("mimeType"))} mili, ${bytes.size} bytes ki."
            }
        }
        return "Aapne kaha: ${text.toString().trim().trimEnd('.', '?', '!')}." + media +
            " Pichhli ${contents.length() - 1} baatein yaad hain."
    }

    private fun stream(ex: HttpExchange, body: JSONObject) =
        StandIns.reply(ex, 200, "text/event-stream", sseOf(answerFor(body), "\r\n\r\n"))

    /** [answer] as Gemini's SSE stream: `data:` events of a few characters each, the last with finishReason STOP. */
    fun sseOf(answer: String, eventEnd: String): ByteArray {
        val pieces = answer.chunked(12)
        val sse = StringBuilder()
        pieces.forEachIndexed { i, piece ->
            val cand = JSONObject().put("content", JSONObject().put("role", "model")
                .put("parts", JSONArray().put(JSONObject().put("text", piece))))
            if (i == pieces.lastIndex) cand.put("finishReason", "STOP")
            sse.append("data: ").append(JSONObject().put("candidates", JSONArray().put(cand))).append(eventEnd)
        }
        return sse.toString().toByteArray()
    }
}
