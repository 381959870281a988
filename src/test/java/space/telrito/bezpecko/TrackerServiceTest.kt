/*
 * Robolectric tests of TrackerService, the pupil side of tracking, against a MockWebServer. Each
 * queued response answers one request the service makes (a heartbeat, a position or an action),
 * and sent() collects that request. Setup stores a server base and a pupil token and grants fine
 * location, so start() finds everything it needs. Fixes reach the service through fix() and the
 * location stub.
 */
package space.telrito.bezpecko

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TrackerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        Prefs.init(app)
        Prefs.put("base", server.url("/").toString().trimEnd('/'))
        Prefs.put("pupilToken", "tok")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() = server.shutdown()

    /**
     * more is spliced in after the title, so state(",\"trackingOff\":true") gives
     * {"status":"active","title":"ZOO","trackingOff":true}.
     */
    private fun state(more: String = "") = MockResponse().setBody("""{"status":"active","title":"ZOO"$more}""")
    private fun start(intent: Intent = Intent(app, TrackerService::class.java)) =
        Robolectric.buildService(TrackerService::class.java, intent).create().startCommand(0, 0).get()
    /**
     * Waits up to 5 s for the next request and fails through !! if none came, then drains the
     * service's threads and the main looper.
     */
    private fun sent(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!.also { settle() }
    /** Lets 10 s pass, on the wall clock that the service reads and on Android's own. */
    private fun tenSecondsLater() {
        // A real sleep, so each test that uses this takes at least ten seconds.
        Thread.sleep(10_000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    }
    /**
     * Null when no notification with that title is posted, including after cancelAll.
     */
    private fun alert(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test fun sendsFixesAndHeartbeatWithBearer() {
        // Level 45 of scale 50 is the 90 that the heartbeat and position bodies carry.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        repeat(2) { server.enqueue(state()) }
        val svc = start()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        val heartbeat = sent()
        assertEquals("/api/pupil/beat", heartbeat.path)
        assertEquals("Bearer tok", heartbeat.getHeader("Authorization"))
        assertEquals("""{"battery":90}""", heartbeat.body.readUtf8())

        fix(48.1, 17.1)
        // The 5 m accuracy from fix() shows as acc 5, and the page can read the fix even though it
        // was not sent.
        assertEquals("""{"lat":48.1,"lng":17.1,"acc":5}""", bridge(Robolectric.setupActivity(MainActivity::class.java)).lastFix())
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))     // within 10 s of the last send
        tenSecondsLater()
        fix(48.2, 17.2)
        assertEquals("""{"lat":48.2,"lng":17.2,"acc":5,"battery":90}""", sent().body.readUtf8())
    }

    @Test fun trackingOffFromServerKeepsPositionOut() {
        server.enqueue(state(""","trackingOff":true"""))
        server.enqueue(state())
        start()
        sent()
        tenSecondsLater()
        fix(48.1, 17.1)
        // With trackingOff in the first answer, the send after the next fix carries no position.
        assertFalse(sent().body.readUtf8().contains("lat"))
    }

    /**
     * An ended trip and a 401 both clear the pupil token and stop the service; only the ended trip
     * is checked for its notification.
     */
    @Test fun tripEndOrUnauthorizedClearsTokenAndStops() {
        server.enqueue(MockResponse().setBody("""{"status":"ended","title":"ZOO"}"""))
        val ended = start()
        sent()
        assertEquals("", Prefs.get("pupilToken"))
        assertNotNull(alert("Výlet „ZOO“ skončil"))
        assertTrue(shadowOf(ended).isStoppedBySelf)

        Prefs.put("pupilToken", "tok")
        server.enqueue(MockResponse().setResponseCode(401))
        val refused = start()
        sent()
        assertEquals("", Prefs.get("pupilToken"))
        assertTrue(shadowOf(refused).isStoppedBySelf)
    }

    @Test fun headcountAlertOncePerRoundAndHereAnswers() {
        val round5 = ""","headcount":{"pending":true,"startedAt":5}"""
        // The answers come in order: round 5 at start, round 5 again, round 6, and a plain state
        // for the here action.
        listOf(round5, round5, ""","headcount":{"pending":true,"startedAt":6}""", "").forEach { server.enqueue(state(it)) }
        val svc = start()
        sent()
        assertEquals("✓ Som tu", alert("Učiteľ počíta žiakov")!!.actions.single().title)
        val refresh = Intent(app, TrackerService::class.java).setAction(TrackerService.ACTION_REFRESH)
        // Cleared so the next check shows whether the alert was posted again.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        svc.onStartCommand(refresh, 0, 2)
        sent()
        assertNull(alert("Učiteľ počíta žiakov"))                    // the same round
        svc.onStartCommand(refresh, 0, 3)
        sent()
        val alert = alert("Učiteľ počíta žiakov")!!                   // a new round
        // Under Robolectric the action's PendingIntent records a service start, which is handed to
        // the running service below as Android would deliver it.
        alert.actions.single().actionIntent.send()
        svc.onStartCommand(shadowOf(app).nextStartedService, 0, 4)
        val here = sent()
        assertEquals("/api/pupil/action", here.path)
        assertEquals("""{"action":"here"}""", here.body.readUtf8())
        assertNull(alert("Učiteľ počíta žiakov"))
    }

    /**
     * With no token, refresh starts nothing. With a token it starts the service, and stopTracking
     * then clears the token and the last fix, stops the service, and a fresh launch opens the
     * server root.
     */
    @Test fun refreshAndStopFromBridge() {
        val a = Robolectric.setupActivity(MainActivity::class.java)
        Prefs.put("pupilToken", "")
        bridge(a).refresh()
        assertNull(shadowOf(app).nextStartedService)

        bridge(a).setToken("tok")
        server.enqueue(state())
        bridge(a).refresh()
        val svc = start(shadowOf(app).nextStartedService)
        assertEquals("/api/pupil/beat", sent().path)
        fix(48.1, 17.1)
        bridge(a).stopTracking()
        svc.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals("", bridge(a).getToken())
        assertEquals("", bridge(a).lastFix())
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertEquals(server.url("/").toString(), shadowOf(web(Robolectric.setupActivity(MainActivity::class.java))).lastLoadedUrl)
    }
}
