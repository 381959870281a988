/*
 * Sends requests to paths under Prefs.base with a Bearer token and parses the reply as JSON.
 * Non-2xx responses become an HttpException that carries the status code and the body text. It
 * also reads the battery percentage from the sticky battery broadcast.
 */
package space.telrito.bezpecko

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Volanie API servera. Token sa posiela ako Bearer. */
object Net {
    /**
     * One shared client with a 15 s connect limit and a 20 s read limit; a timeout makes execute()
     * throw.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json".toMediaType()

    class HttpException(val code: Int, msg: String) : Exception(msg)

    /**
     * Runs synchronously on the calling thread, so it cannot be used on Android's main thread. It
     * sends a GET when body is null and a JSON POST otherwise. A missing response body is treated
     * as "{}".
     */
    fun call(path: String, token: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder()
            .url(Prefs.base + path)
            .header("Authorization", "Bearer $token")
            .apply { if (body != null) post(body.toString().toRequestBody(JSON)) }
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) throw HttpException(resp.code, text)
            return JSONObject(text)
        }
    }

    /** Stav batérie v % (0–100), alebo null keď ju OS nedá prečítať. */
    fun battery(ctx: Context): Int? {
        // A null receiver registers nothing; it only returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer division gives whole percent, so level 45 on scale 50 gives 90. Missing extras
        // default to -1 and produce null.
        return if (level >= 0 && scale > 0) level * 100 / scale else null
    }
}
