/*
 * Robolectric tests of TeacherWatchService against a MockWebServer. watch() starts the service the
 * way the teacher's page does, and each queued response answers one GET of the trip. nextCheck()
 * moves Android's clock 15 s, which the tests expect to bring the next poll. Notifications are
 * then read by id from the shadow NotificationManager.
 */
package space.telrito.bezpecko

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class TeacherWatchServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        server.start()
        Prefs.init(app)
        Prefs.put("base", server.url("/").toString().trimEnd('/'))
    }

    @After fun tearDown() = server.shutdown()

    /** Calls the bridge as the teacher's page does and starts the service that it asks for. */
    private fun watch(trip: String): TeacherWatchService {
        bridge(Robolectric.setupActivity(MainActivity::class.java)).teacherWatch("tt", trip)
        shadowOf(Looper.getMainLooper()).idle()
        // The bridge only asks Android to start the service; the test builds the service from that
        // recorded intent and runs its first start command.
        return Robolectric.buildService(TeacherWatchService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 0).get()
    }
    private fun trip(status: String, vararg pupils: String) =
        MockResponse().setBody("""{"status":"$status","title":"ZOO","pupils":[${pupils.joinToString(",")}]}""")
    private fun pupil(id: String, short: String, joined: Boolean, vararg flags: String) =
        """{"id":"$id","short":"$short","joined":$joined,"flags":[${flags.joinToString(",") { "\"$it\"" }}]}"""
    /**
     * Waits up to 5 s for the service's next request and fails through !! if none came, then
     * settles so the response's effects are in place.
     */
    private fun checked(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!.also { settle() }
    private fun nextCheck(): RecordedRequest { ShadowSystemClock.advanceBy(Duration.ofSeconds(15)); return checked() }
    private fun text(id: Int, key: String) = notes.getNotification(id)?.extras?.getCharSequence(key)?.toString()

    /**
     * The first answer sets the baseline, so Jano's outside flag never notifies. The second adds
     * Ema's sos and battery, Jano's off and Rudo's sos, and only joined pupils count: the result
     * is one SOS notification and a summary naming 2 pupils with only their new flags.
     */
    @Test fun watchNotifiesSosAndNewFlagsThenEnds() {
        server.enqueue(trip("active", pupil("p1", "Ema", true), pupil("p2", "Jano", true, "outside"), pupil("p3", "Rudo", false)))
        server.enqueue(trip("active", pupil("p1", "Ema", true, "sos", "battery"), pupil("p2", "Jano", true, "outside", "off"),
            pupil("p3", "Rudo", false, "sos")))
        server.enqueue(trip("ended"))
        val svc = watch("trip-9")
        val first = checked()
        assertEquals("/api/trips/trip-9", first.path)
        assertEquals("Bearer tt", first.getHeader("Authorization"))
        assertEquals(1, notes.allNotifications.size)             // the first check only takes note
        nextCheck()
        assertEquals("🆘 SOS – Ema", text(100, Notification.EXTRA_TITLE))
        assertNull(notes.getNotification(102))                   // not joined: no flags
        assertEquals("Pozor: 2 žiaci", text(2, Notification.EXTRA_TITLE))
        assertEquals("Ema: slabá batéria · Jano: vypol sledovanie", text(2, Notification.EXTRA_TEXT))
        nextCheck()
        assertEquals("Výlet „ZOO“ skončil", text(3, Notification.EXTRA_TITLE))
        assertEquals("", Prefs.get("teacherTrip"))
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    /**
     * A 500 is retried while the service keeps running; a 403 clears the stored trip and stops the
     * service, and so does starting with an empty trip id.
     */
    @Test fun serverErrorRetriesButRefusalOrEmptyTripStops() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(403))
        val svc = watch("trip-9")
        checked()
        assertFalse(shadowOf(svc).isStoppedBySelf)
        nextCheck()
        assertEquals("", Prefs.get("teacherTrip"))
        assertTrue(shadowOf(svc).isStoppedBySelf)

        assertTrue(shadowOf(watch("")).isStoppedBySelf)
    }
}
