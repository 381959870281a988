/*
 * Runs as a foreground location service that reports a pupil's position and a heartbeat to a
 * server and turns the server's replies into notifications. Fused location updates arrive on the
 * main looper, while every network call is posted to one background HandlerThread, so requests
 * never block the UI. Location callbacks refresh the shared lastFix and post a beat. A
 * self-reposting keepAlive runnable sends a beat without coordinates when nothing has gone out
 * recently. Every reply goes through handleState, which can clear the pupilToken preference and
 * stop the service, and shutdown undoes the subscription, the queued network work and the
 * foreground notification.
 */
package space.telrito.bezpecko

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONObject

/**
 * Služba v popredí počas výletu: posiela polohu a udržiavací tep na server
 * a zobrazuje výzvy od učiteľa.
 */
class TrackerService : Service() {

    /**
     * Lazy, so the network thread is created and started only when net is first used.
     */
    private val client by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val io by lazy { HandlerThread("bz-net").apply { start() } }
    private val net by lazy { Handler(io.looper) }

    /**
     * Prevents registering the location callback twice, because onStartCommand runs again on every
     * start request.
     */
    private var subscribed = false
    /**
     * Set by beat on the network thread and read by the location callback and keepAlive to
     * throttle requests.
     */
    private var lastSent = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only ACTION_STOP returns early; refresh and here requests also go on to the token check
        // and foreground start below.
        when (intent?.action) {
            ACTION_STOP -> { shutdown(); return START_NOT_STICKY }
            ACTION_REFRESH -> net.post { beat(null, null, null) }
            ACTION_HERE -> net.post { action("here") }
        }

        // Without a token there is nothing to report, so the service stops before it ever goes to
        // the foreground.
        if (Prefs.get("pupilToken").isEmpty()) { shutdown(); return START_NOT_STICKY }

        val notif = ongoing("Sledovanie počas výletu je zapnuté", "Mobil môžeš zamknúť. Appku nezatváraj potiahnutím.")
        // The overload that takes a foreground service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ONGOING, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ONGOING, notif)
        }

        startLocation()
        // Removing the runnable first keeps repeated start commands from stacking several
        // keepAlive loops.
        net.removeCallbacks(keepAlive)
        net.post(keepAlive)
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun startLocation() {
        if (subscribed) return
        // Bez čakania na „presnú“ polohu.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(10_000)
            .setWaitForAccurateLocation(false)
            .build()
        // If the permission is missing, subscribed stays false, so the next start command tries
        // again.
        try {
            client.requestLocationUpdates(req, callback, Looper.getMainLooper())
            subscribed = true
        } catch (e: SecurityException) { /* povolenie chýba — držíme sa s udržiavacím tepom */ }
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // Posledný fix pre UI — aj s presnosťou
            lastFix = JSONObject().put("lat", loc.latitude).put("lng", loc.longitude).put("acc", loc.accuracy.toDouble()).toString()
            // Throttles location beats, so with a fix sent at 0 s, a fix at 5 s is dropped and one
            // at 12 s is posted.
            if (System.currentTimeMillis() - lastSent > 10_000L)
                net.post { beat(loc.latitude, loc.longitude, loc.accuracy.toDouble()) }
        }
    }

    private fun beat(lat: Double?, lng: Double?, acc: Double?) {
        // Returning before lastSent is updated means keepAlive keeps trying while there is no
        // token.
        val token = Prefs.get("pupilToken"); if (token.isEmpty()) return
        // Set before the request, so a failed call still counts as sent and postpones the next
        // keepAlive beat.
        lastSent = System.currentTimeMillis()
        try {
            val body = JSONObject()
            // Polohu posielame len ak sledovanie nie je vypnuté; tep ide aj bez polohy.
            if (lat != null && lng != null && Prefs.get("trackingOff") != "1")
                body.put("lat", lat).put("lng", lng).put("acc", acc)
            Net.battery(this)?.let { body.put("battery", it) }
            handleState(Net.call("/api/pupil/beat", token, body))
        } catch (e: Net.HttpException) {
            // A 401 discards the token and runs shutdown on the main looper rather than on this
            // network thread.
            if (e.code == 401) { Prefs.put("pupilToken", ""); Handler(Looper.getMainLooper()).post { shutdown() } }
        } catch (e: Exception) { /* sieť — ticho, nabudúce sa ozveme */ }
    }

    private fun action(a: String) {
        val token = Prefs.get("pupilToken"); if (token.isEmpty()) return
        // A failed request is ignored, but the alert is still dismissed when the pupil taps
        // "here".
        try { handleState(Net.call("/api/pupil/action", token, JSONObject().put("action", a))) } catch (e: Exception) {}
        if (a == "here") nm().cancel(NOTIF_ALERT)
    }

    private fun handleState(s: JSONObject) {
        // server môže sledovanie vypnúť
        Prefs.put("trackingOff", if (s.optBoolean("trackingOff")) "1" else "")
        // Any status other than "active", including a missing one, ends tracking.
        if (s.optString("status") != "active") {
            Prefs.put("pupilToken", "")
            alert("Výlet „${s.optString("title")}“ skončil", "Sledovanie je vypnuté a tvoja poloha je zmazaná.", false)
            Handler(Looper.getMainLooper()).post { shutdown() }
            return
        }
        val hc = s.optJSONObject("headcount")
        if (hc != null && hc.optBoolean("pending")) {
            // The headcount start time serves as a key, so each headcount round raises the alert
            // once.
            val key = hc.optLong("startedAt").toString()
            if (Prefs.get("hcShown") != key) {
                Prefs.put("hcShown", key)
                alert("Učiteľ počíta žiakov", "Si na mieste zrazu? Ťukni na „Som tu“.", hereButton = true)
            }
        }
    }

    private fun shutdown() {
        if (subscribed) client.removeLocationUpdates(callback)
        subscribed = false
        // Drops the pending keepAlive and any queued beats or actions.
        net.removeCallbacksAndMessages(null)
        lastFix = ""
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        if (subscribed) client.removeLocationUpdates(callback)
        // Ends the network thread's looper once the messages that are already due have run.
        io.quitSafely()
        super.onDestroy()
    }

    private val keepAlive = object : Runnable {
        override fun run() {
            // With INTERVAL_MS at 20 000, this runs every 20 s and sends a location-less beat only
            // when nothing has been sent for more than 40 s.
            if (System.currentTimeMillis() - lastSent > INTERVAL_MS * 2) beat(null, null, null)
            net.postDelayed(this, INTERVAL_MS)
        }
    }

    private fun nm() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Called before every notification so that both channels exist; creating an existing channel
     * again just updates its settings.
     */
    private fun channels() {
        nm().createNotificationChannel(NotificationChannel(CH_ONGOING, "Sledovanie počas výletu", NotificationManager.IMPORTANCE_LOW))
        val alert = NotificationChannel(CH_ALERT, "Výzvy od učiteľa", NotificationManager.IMPORTANCE_HIGH)
        alert.enableVibration(true)
        nm().createNotificationChannel(alert)
    }

    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE
    )

    private fun ongoing(title: String, text: String): Notification {
        channels()
        return NotificationCompat.Builder(this, CH_ONGOING)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title).setContentText(text)
            .setOngoing(true).setContentIntent(openApp()).build()
    }

    private fun alert(title: String, text: String, hereButton: Boolean) {
        channels()
        val b = NotificationCompat.Builder(this, CH_ALERT)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(openApp())
        if (hereButton) {
            // Routes ACTION_HERE back to onStartCommand, which posts action("here").
            val pi = PendingIntent.getService(
                this, 1, Intent(this, TrackerService::class.java).setAction(ACTION_HERE),
                PendingIntent.FLAG_IMMUTABLE
            )
            b.addAction(0, "✓ Som tu", pi)
        }
        // A fixed id means a new alert replaces the previous one.
        nm().notify(NOTIF_ALERT, b.build())
    }

    companion object {
        const val ACTION_REFRESH = "refresh"
        const val ACTION_STOP = "stop"
        const val ACTION_HERE = "here"
        // Posledný známy fix ako JSON; prázdny, keď sledovanie nebeží.
        @Volatile var lastFix: String = ""
        /**
         * Used both as the location request interval and as the keepAlive period.
         */
        const val INTERVAL_MS = 20_000L
        private const val NOTIF_ONGOING = 7
        private const val NOTIF_ALERT = 8
        private const val CH_ONGOING = "track"
        private const val CH_ALERT = "pupil_alert"
    }
}
