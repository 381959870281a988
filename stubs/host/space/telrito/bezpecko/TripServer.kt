/*
 * Stand-in for the trip server, which is not part of this project: the endpoints that
 * TrackerService and TeacherWatchService call, served by okhttp3 mockwebserver. The trip is read
 * from its JSON file (stubs/host/trip.json) on every request, so a run can end the trip, start a
 * headcount, raise a flag or turn tracking off while the app runs. What it says of a pupil comes
 * from that file and from what the pupil sent.
 */
package space.telrito.bezpecko

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class TripServer(private val tripFile: File) : Dispatcher() {
    /** pupil id → the pupil's last beat, with its time as "at" */
    private val beats = ConcurrentHashMap<String, JSONObject>()
    /** pupil id → startedAt of the headcount round that the pupil answered "here" */
    private val here = ConcurrentHashMap<String, Long>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val trip = JSONObject(tripFile.readText())
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        val path = request.path.orEmpty()
        val body = request.body.readUtf8()
        val res = when {
            request.method == "POST" && path == "/api/pupil/beat" -> pupil(trip, token) { id ->
                beats[id] = JSONObject(body).put("at", System.currentTimeMillis())
            }
            request.method == "POST" && path == "/api/pupil/action" -> pupil(trip, token) { id ->
                if (JSONObject(body).optString("action") == "here") here[id] = startedAt(trip)
            }
            request.method == "GET" && path.startsWith("/api/trips/") ->
                teacher(trip, token, path.removePrefix("/api/trips/"))
            else -> MockResponse().setResponseCode(404)
        }
        println("trip server: ${request.method} $path $body -> ${res.status}")
        return res
    }

    private fun pupil(trip: JSONObject, token: String, record: (String) -> Unit): MockResponse {
        val p = pupils(trip).firstOrNull { it.getString("token") == token } ?: return MockResponse().setResponseCode(401)
        val id = p.getString("id")
        record(id)
        val started = startedAt(trip)
        return ok(JSONObject().put("status", trip.getString("status")).put("title", trip.getString("title"))
            .put("trackingOff", trip.optBoolean("trackingOff"))
            .put("headcount", JSONObject().put("pending", started != 0L && here[id] != started).put("startedAt", started)))
    }

    private fun teacher(trip: JSONObject, token: String, tripId: String): MockResponse {
        if (tripId != trip.getString("id")) return MockResponse().setResponseCode(404)
        if (token != trip.getString("teacherToken")) return MockResponse().setResponseCode(401)
        val list = JSONArray()
        for (p in pupils(trip)) {
            val beat = beats[p.getString("id")]
            val flags = JSONArray(p.optJSONArray("flags")?.toString() ?: "[]")
            if (beat != null && beat.optInt("battery", 100) < 20) flags.put("battery")
            list.put(JSONObject().put("id", p.getString("id")).put("short", p.getString("short"))
                .put("joined", beat != null).put("flags", flags))
        }
        return ok(JSONObject().put("status", trip.getString("status")).put("title", trip.getString("title")).put("pupils", list))
    }

    private fun pupils(trip: JSONObject): List<JSONObject> =
        trip.getJSONArray("pupils").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun startedAt(trip: JSONObject) = trip.optJSONObject("headcount")?.optLong("startedAt") ?: 0L

    private fun ok(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
}
