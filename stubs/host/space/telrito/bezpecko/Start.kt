/*
 * Stand-in for the phone: runs the app under Robolectric as Android would, against the trip server
 * stand-in on 127.0.0.1. It launches MainActivity from the launcher and prints the URL that the
 * WebView loaded; then it starts the services that the app asks for, taps "allow" in permission
 * dialogs, prints dialogs and notifications, and lets time pass, a second at a time. Each line of
 * standard input is a call of the page's bridge (`startTracking pupil-ema <base>`,
 * `teacherWatch teacher-1 trip-1`, `scanQr`) or `fix <lat> <lng>`, a location that the device
 * reports; `quit` or the end of input stops it. Run as the README says: mvn -q test-compile exec:exec
 */
package space.telrito.bezpecko

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<Service>>()
    private val shown = HashSet<Any>()

    @Test fun run() {
        val server = MockWebServer()
        server.dispatcher = TripServer(File("stubs/host/trip.json"))
        server.start(InetAddress.getByName("127.0.0.1"), 8080)
        val base = "http://127.0.0.1:${server.port}"
        println("trip server: $base")
        Prefs.init(app)
        Prefs.put("base", base)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = web(activity)
        println("loaded: ${shadowOf(web).lastLoadedUrl}")
        val bridge = bridge(activity)

        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
        while (true) {
            val words = lines.poll(1, TimeUnit.SECONDS)?.trim()?.split(Regex("\\s+"))
            when {
                // On a device, time runs on by itself; here Android's clock moves only in 1 s
                // steps, and only when no input line arrives within that second.
                words == null -> ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
                words[0] == "quit" -> break
                words[0] == "fix" && words.size == 3 -> fix(words[1].toDouble(), words[2].toDouble())
                else -> {
                    val m = bridge.javaClass.methods.firstOrNull { it.name == words[0] && it.parameterCount == words.size - 1 }
                    if (m == null) println("unknown: ${words.joinToString(" ")}")
                    else m.invoke(bridge, *words.drop(1).toTypedArray())?.let { println("= $it") }
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
            // On a device the user answers the permission dialog and may refuse; here every
            // request is allowed.
            shadowOf(activity).lastRequestedPermission?.takeIf { shown.add(it) }?.let {
                println("permissions asked: ${it.requestedPermissions.joinToString()} -> allowed")
                answerPermissions(activity, granted = true)
            }
            runServices()
            report()
            shadowOf(web).lastEvaluatedJavascript?.let { if (shown.add(it)) println("page runs: $it") }
        }
        services.values.forEach { it.destroy() }
        server.shutdown()
    }

    /** Starts each service that the app asked for, as Android does, and ends those that stopped. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            services.getOrPut(name) {
                println("$name started")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }.withIntent(intent).startCommand(0, 0)
        }
        services.entries.removeIf { (name, c) ->
            shadowOf(c.get()).isStoppedBySelf.also { if (it) { c.destroy(); println("$name stopped") } }
        }
    }

    private fun report() {
        val dialog: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null && shown.add(dialog)) println("dialog: ${shadowOf(dialog).title}")
        val nm = app.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(nm).allNotifications) {
            val text = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            if (shown.add(text)) println("notification: $text")
        }
    }
}
