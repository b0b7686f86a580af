// Stand-in for Open-Meteo's geocoding (geocoding-api.open-meteo.com /v1/search?name=..) and forecast
// (api.open-meteo.com /v1/forecast?latitude=..&longitude=..&current=..) APIs, served by StandIns' local
// server. A place's coordinates are computed from its name, and the current temperature and weather
// code from the coordinates, so the same city always gets the same weather and different ones differ.
package standins

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

object OpenMeteoStandIn {
    fun handle(ex: HttpExchange, path: String) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = when (path) {
            "/v1/search" -> search(q["name"].orEmpty())
            "/v1/forecast" -> forecast(q["latitude"]?.toDoubleOrNull(), q["longitude"]?.toDoubleOrNull(),
                q["current"].orEmpty().split(',').filter { it.isNotBlank() })
            else -> return StandIns.reply(ex, 404, "application/json", """{"error":true,"reason":"Not Found"}""".toByteArray())
        } ?: return StandIns.reply(ex, 400, "application/json", """{"error":true,"reason":"Bad request"}""".toByteArray())
        StandIns.reply(ex, 200, "application/json", body.toString().toByteArray())
    }

    /** Latitude and longitude for a place name: the name's hash spread over the inhabited globe. */
    fun coordinates(name: String): Pair<Double, Double> {
        val h = name.trim().lowercase().hashCode().toLong() and 0xffffffffL
        val lat = Math.round(((h % 12000) / 100.0 - 60.0) * 10000) / 10000.0
        val lon = Math.round((((h / 12000) % 36000) / 100.0 - 180.0) * 10000) / 10000.0
        return lat to lon
    }

    /** Current temperature (°C, one decimal) at a point: warmer near the equator, varied by longitude. */
    fun temperature(lat: Double, lon: Double): Double =
        Math.round((32.0 - Math.abs(lat) * 0.45 + Math.sin(Math.toRadians(lon)) * 6.0) * 10) / 10.0

    private fun search(name: String): JSONObject? {
        if (name.isBlank()) return null
        val (lat, lon) = coordinates(name)
        return JSONObject().put("results", JSONArray().put(JSONObject().put("name", name.trim())
            .put("latitude", lat).put("longitude", lon)))
    }

    private fun forecast(lat: Double?, lon: Double?, fields: List<String>): JSONObject? {
        if (lat == null || lon == null) return null
        val current = JSONObject().put("time", "now")
        for (f in fields) when (f) {
            "temperature_2m" -> current.put(f, temperature(lat, lon))
            "weather_code" -> current.put(f, listOf(0, 1, 2, 3, 45, 61, 80, 95)[(Math.abs(lat * 7 + lon).toInt()) % 8])
        }
        return JSONObject().put("latitude", lat).put("longitude", lon).put("current", current)
    }
}
