/*
 * Runs as a foreground service that polls the teacher's current trip and raises local
 * notifications about pupils. onStartCommand checks the stored token and trip, shows the ongoing
 * notice, then posts tick to a dedicated HandlerThread, and tick calls check every 15 seconds.
 * check fetches the trip and compares each pupil's flags with the seen map from the previous pass.
 * It alerts on a newly raised SOS or other new flags, while first silences alerts on the pass
 * after each start. seen and first are touched only from work run on that thread, and stop drops
 * pending callbacks before ending the service.
 */
package space.telrito.bezpecko

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Sledovanie výletu pre učiteľa.
 *  • foreground service každých 15 s kontroluje aktívny výlet;
 *  • local notification pri novom "sos" alebo zmene flagov;
 *  • po ukončení výletu sa sledovanie zastaví.
 */
class TeacherWatchService : Service() {

    /**
     * Started lazily on first use of h; onDestroy quits it with quitSafely.
     */
    private val io by lazy { HandlerThread("bz-teacher").apply { start() } }
    private val h by lazy { Handler(io.looper) }
    /** snapshot z predošlého check: pupil id → flags */
    private val seen = HashMap<String, Set<String>>()
    private var first = true      // prvý beh to len naplní stav, nepípe

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }

    override fun onStartCommand(i: Intent?, f: Int, s: Int): Int {
        // An intent with action stop ends the service without asking the system to recreate it.
        if (i?.action == "stop") { stop(); return START_NOT_STICKY }
        // Without both stored values there is nothing to poll, so the service stops before
        // entering foreground.
        if (Prefs.get("teacherToken").isEmpty() || Prefs.get("teacherTrip").isEmpty()) {
            stop(); return START_NOT_STICKY
        }
        channels()
        val n = NotificationCompat.Builder(this, CH_ON)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("Bezpečko: výlet prebieha")
            .setContentText("Upozornenia na SOS a žiakov mimo oblasti prídu aj pri zamknutom mobile.")
            .setOngoing(true)
            .setContentIntent(openApp())
            .build()
        // Android 10+ dostane foregroundServiceType=dataSync; staršie verzie bez typu.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, n)

        // Reset on every start so flags already present are recorded without alerting. Posted, so it
        // runs on the watch thread between checks and never beside one.
        h.post { first = true; seen.clear() }
        // Removing first keeps a repeated start from running two tick chains at once; the new tick
        // runs after the posted reset.
        h.removeCallbacks(tick); h.post(tick)
        // After a restart the intent may be null, and the prefs check above still decides whether
        // watching continues.
        return START_STICKY
    }

    private val tick = object : Runnable {
        // The next run is scheduled only after check returns, so a slow call delays the following
        // poll instead of overlapping it.
        override fun run() { check(); h.postDelayed(this, 15_000) }
    }

    private fun check() {
        val tk = Prefs.get("teacherToken");  val tr = Prefs.get("teacherTrip")
        if (tk.isEmpty() || tr.isEmpty()) { h.post(::stop); return }

        // Responses 401, 403 or 404 clear the stored trip and stop watching; any other failure
        // just skips this pass.
        val t = try { Net.call("/api/trips/$tr", tk) } catch (e: Net.HttpException) {
            if (e.code in listOf(401, 403, 404)) { Prefs.put("teacherTrip", ""); stop() }
            return
        } catch (e: Exception) { return }

        // Výlet už nie je aktívny: oznámiť koniec a zastaviť sledovanie.
        if (t.optString("status") != "active") {
            Prefs.put("teacherTrip", "")
            // Id 3 keeps the end notice apart from the summary (2) and the SOS alerts (100 and
            // up).
            notify(3, "Výlet „${t.optString("title")}“ skončil", "Polohy žiakov sú zmazané.", sos = false)
            stop(); return
        }

        val pupils = t.optJSONArray("pupils") ?: return
        val lines = mutableListOf<String>()
        for (i in 0 until pupils.length()) {
            val p = pupils.getJSONObject(i)
            val id = p.optString("id"); val short = p.optString("short")
            val flags = HashSet<String>(); p.optJSONArray("flags")?.let { a ->
                for (j in 0 until a.length()) flags.add(a.getString(j))
            }; if (!p.optBoolean("joined")) flags.clear()   // nepripojený žiak sa neráta s príznakmi
            // A pupil not seen before is compared against an empty set, so after the first pass
            // all its flags count as new.
            val prev = seen[id] ?: emptySet()
            // Alerts only when sos newly appears. Id 100 + i gives each array position its own
            // notification, e.g. indices 0 and 2 show ids 100 and 102 side by side.
            if (!first && "sos" in flags && "sos" !in prev)
                notify(100 + i, "🆘 SOS – $short", "Žiak potrebuje pomoc. Otvorte Bezpečko.", sos = true)
            // Flags new since the last check, without SOS, which has its own alert. Example: prev
            // {outside}, flags {outside, battery, sos} gives {battery}.
            val added = flags - prev - "sos"
            if (!first && added.isNotEmpty())
                // Flags missing from LABEL are shown as their raw code.
                lines += "$short: ${added.joinToString(", ") { LABEL[it] ?: it }}"
            seen[id] = flags
        }
        if (lines.isNotEmpty())
            // All lines merge into one notification under id 2, which replaces the previous
            // summary; two lines give the title "Pozor: 2 žiaci".
            notify(2, "Pozor: ${lines.size} ${if (lines.size==1) "žiak" else "žiaci"}",
                   lines.joinToString(" · "), sos = false)
        // Reached only when a pass completes, so an early return keeps alerts silenced on the next
        // pass too.
        first = false
    }

    private fun stop() { h.removeCallbacksAndMessages(null); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    override fun onDestroy() { io.quitSafely(); super.onDestroy() }
    override fun onBind(i: Intent?): IBinder? = null

    private fun nm() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    private fun openApp() = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE)

    private fun channels() {
        // Runs on every start; LOW keeps the ongoing notice quiet, while both HIGH channels
        // vibrate.
        nm().createNotificationChannel(NotificationChannel(CH_ON, "Prebiehajúci výlet", NotificationManager.IMPORTANCE_LOW))
        nm().createNotificationChannel(NotificationChannel(CH_WARN, "Upozornenia na žiakov", NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true) })
        nm().createNotificationChannel(NotificationChannel(CH_SOS, "SOS od žiakov", NotificationManager.IMPORTANCE_HIGH).apply {
            // Timings in ms alternate wait and vibrate: three 600 ms pulses with 250 ms gaps.
            enableVibration(true); vibrationPattern = longArrayOf(0, 600, 250, 600, 250, 600)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), null)
        })
    }

    /**
     * The sos argument picks the channel and category; tapping opens MainActivity and removes the
     * notification.
     */
    private fun notify(id: Int, title: String, text: String, sos: Boolean) {
        val n = NotificationCompat.Builder(this, if (sos) CH_SOS else CH_WARN)
            .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle(title)
            .setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(if (sos) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true).setContentIntent(openApp())
        nm().notify(id, n.build())
    }

    companion object {
        private const val CH_ON = "teacher_on"
        private const val CH_WARN = "teacher_warn"
        private const val CH_SOS = "teacher_sos"
        private val LABEL = mapOf("off" to "vypol sledovanie", "no_signal" to "bez signálu",
            "battery" to "slabá batéria", "outside" to "mimo oblasti")
    }
}
