/*
 * Robolectric tests of MainActivity. Each launch yields a WebView whose shadow records its
 * clients, its JavaScript bridge and whatever it loaded or ran. The tests drive those and then
 * check Prefs, started activities and services, dialogs and permission requests. Prefs is one
 * shared object, so values put before a launch are the values that launch reads.
 */
package space.telrito.bezpecko

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The address the activity is expected to open when Prefs names no other server.
     */
    private val base = "https://server.example"

    /**
     * setup() takes the activity through create, start, resume and visible, so its WebView has
     * already been told to load its first page on return; a null intent is a plain launch.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun prefs() = Prefs.apply { init(app) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A GET with a user gesture that is not a redirect; only the URL and the main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun opensStartPageWithBridge() {
        val w = web(launch().get())
        assertEquals("$base/", shadowOf(w).lastLoadedUrl)
        assertTrue(w.settings.javaScriptEnabled && w.settings.domStorageEnabled)
        assertTrue(w.settings.userAgentString.endsWith(" BezpeckoApp/1.0.1"))
    }

    /**
     * Each launch adds one more source: lastPage alone gives /ucitel, a stored pupilToken then
     * wins and gives /ziak, and a join link wins over both.
     */
    @Test fun startUrlPrefersJoinLinkThenTokenThenLastPage() {
        prefs().put("lastPage", "/ucitel")
        assertEquals("$base/ucitel", shadowOf(web(launch().get())).lastLoadedUrl)
        prefs().put("pupilToken", "tok")
        assertEquals("$base/ziak", shadowOf(web(launch().get())).lastLoadedUrl)
        // The link's host is dropped, and only its path /j/AB12 is joined to base.
        val join = Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/j/AB12"))
        assertEquals("$base/j/AB12", shadowOf(web(launch(join).get())).lastLoadedUrl)
    }

    /**
     * Only a URL on base stays in the WebView (false, and nothing is started); any other URL
     * returns true and goes out in an intent that carries it.
     */
    @Test fun navigationKeepsOwnHostAndRemembersRoleScreen() {
        val a = launch().get()
        val w = web(a)
        val client = shadowOf(w).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(w, request("$base/ucitel")))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(w, request("https://maps.example/x")))
        assertEquals(Uri.parse("https://maps.example/x"), shadowOf(a).nextStartedActivity.data)
        // From here on, Robolectric throws when no activity resolves an intent, so the mailto case
        // passes only if the activity absorbs that failure.
        shadowOf(app).checkActivities(true)     // no app for the link: dropped
        assertTrue(client.shouldOverrideUrlLoading(w, request("mailto:x@y.example")))

        // Only role screens are remembered, so /about after /ziak leaves lastPage at /ziak.
        client.onPageFinished(w, "$base/ziak")
        client.onPageFinished(w, "$base/about")
        assertEquals("/ziak", Prefs.get("lastPage"))

        // Back steps through the WebView's history while it has any, and finishes the activity
        // once it has none.
        shadowOf(w).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(w).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun mainFrameErrorShowsOfflinePage() {
        val w = web(launch().get())
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val client = shadowOf(w).webViewClient
        // An error on a subresource, such as an image, leaves the page alone.
        client.onReceivedError(w, request("$base/logo.png", mainFrame = false), error)
        assertNull(shadowOf(w).lastLoadDataWithBaseURL)
        // A main-frame error loads an offline page with a retry link to the failed address, which
        // is also kept as the page's history URL.
        client.onReceivedError(w, request("$base/ucitel"), error)
        val page = shadowOf(w).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("<a href=\"$base/ucitel\">Skúsiť znova</a>"))
        assertEquals("$base/ucitel", page.historyUrl)
    }

    @Test fun joinLinkReachesRunningActivity() {
        // A join link sent to the running activity loads the same way as at launch.
        val c = launch()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://server.example/j/XY9")))
        assertEquals("$base/j/XY9", shadowOf(web(c.get())).lastLoadedUrl)
    }

    /**
     * Without location permission, the page's prompt stays unanswered until Android's answer
     * arrives; once the permission is granted, later prompts are answered at once.
     */
    @Test fun geolocationPromptAnsweredWithPermission() {
        val a = launch().get()
        val answers = mutableListOf<Boolean>()
        val cb = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        val chrome = shadowOf(web(a)).webChromeClient
        chrome.onGeolocationPermissionsShowPrompt(base, cb)
        assertTrue(answers.isEmpty())
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
        answerPermissions(a, granted = false)
        assertEquals(listOf(false), answers)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(base, cb)
        assertEquals(listOf(false, true), answers)
    }

    /**
     * With location granted, startTracking stores the token and the server base, starts
     * TrackerService and shows the battery dialog; a second call must not show another dialog.
     */
    @Test fun startTrackingWithLocationStartsServiceAndAsksBatteryOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = launch().get()
        bridge(a).startTracking("tok", "http://127.0.0.1:9")
        idle()
        assertEquals("tok", Prefs.get("pupilToken"))
        assertEquals("http://127.0.0.1:9", Prefs.base)
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Aby sledovanie nevypadávalo", shadowOf(dialog).title)
        bridge(a).startTracking("tok", "http://127.0.0.1:9")
        idle()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Without permission the token is stored, but no service starts before the answer. A denial
     * shows a dialog whose positive button opens this app's details in Settings, and a grant on a
     * later try starts the service.
     */
    @Test fun startTrackingWithoutLocationAsksThenStartsOrLeadsToSettings() {
        val a = launch().get()
        bridge(a).startTracking("tok", base)
        idle()
        assertEquals("tok", Prefs.get("pupilToken"))
        assertNull(shadowOf(app).nextStartedService)
        answerPermissions(a, granted = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Bez polohy to nepôjde", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:space.telrito.bezpecko", settings.dataString)

        bridge(a).startTracking("tok", base)
        idle()
        answerPermissions(a, granted = true)
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * deviceName joins the manufacturer and the model with one space.
     */
    @Test fun tokenAndDeviceNameForPage() {
        val b = bridge(launch().get())
        b.setToken("pupil-7")
        assertEquals("pupil-7", b.getToken())
        ShadowBuild.setManufacturer("Samsung")
        ShadowBuild.setModel("SM-A515F")
        assertEquals("Samsung SM-A515F", b.deviceName())
    }

    @Test fun scannedQrReachesPageAndFailureCallsToast() {
        val a = launch().get()
        val text = "https://server.example/j/\"Q1\""
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val img = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        // A set module becomes black (0) and every other pixel white, so the scanner stub's
        // binarizer can read the code.
        for (x in 0 until 200) for (y in 0 until 200) img.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        val png = File.createTempFile("qr-", ".png").apply { deleteOnExit() }
        ImageIO.write(img, "png", png)
        System.setProperty(GmsBarcodeScanner.IMAGE, png.path)
        try {
            bridge(a).scanQr()
            idle()
            assertEquals("window.onQr && window.onQr(" + org.json.JSONObject.quote(text) + ")",
                shadowOf(web(a)).lastEvaluatedJavascript)
        } finally {
            // Cleared in finally, so the second scan fails for want of an image and no later test
            // inherits the setting.
            System.clearProperty(GmsBarcodeScanner.IMAGE)
        }
        // A failed scan reaches the page as a toast call instead of onQr.
        bridge(a).scanQr()
        idle()
        assertEquals("window.toast && toast('Skener sa nepodarilo spustiť. Zadaj kód ručne.')",
            shadowOf(web(a)).lastEvaluatedJavascript)
    }
}
