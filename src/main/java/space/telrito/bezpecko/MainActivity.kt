/*
 * Hosts the server's web pages in a WebView and exposes a JavaScript bridge named BezpeckoApp.
 * Through it, pages read and store the pupil token, start or stop TrackerService and
 * TeacherWatchService, and launch an ML Kit QR scan whose result goes back through window.onQr.
 * Location can be asked for in two ways: by the page's geolocation prompt or by the bridge's
 * startTracking. Each request is parked in geoCallback or pendingTracking, askPermissions runs,
 * and onPermissions resolves whichever is waiting. The start URL comes from a join link, a stored
 * pupil token or the last remembered screen, all read through Prefs.
 */
package space.telrito.bezpecko

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Obalenie webových stránok servera v systémovom WebView.
 *
 * Lokálne je len:
 *  - JavaScript bridge (BezpeckoApp.*) pre sledovací servis a skener QR,
 *  - skener QR kódu (ML Kit),
 *  - otvorenie poslednej stránky pri opätovnom spustení.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before the clients and the bridge are attached; js() and the back
     * handler read it only after that.
     */
    private lateinit var web: WebView
    // Čakajúca žiadosť WebView o polohu (pôvod stránky a callback)
    private var geoCallback: Pair<String, GeolocationPermissions.Callback>? = null
    // Ak web žiada spustiť sledovanie až po povolení polohy
    private var pendingTracking = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come first: the URL check in the WebView client, startUrl and the bridge all
        // read Prefs, and its lateinit context would throw if it were read before init.
        Prefs.init(this)

        web = WebView(this)
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)       // stránka si pýta polohu cez WebView
            // Appends to the WebView's default user agent instead of replacing it.
            userAgentString = "$userAgentString BezpeckoApp/1.0.1"
        }
        // Pages in this WebView call Bridge methods as window.BezpeckoApp.*. These calls arrive on
        // a WebView background thread, which is why several of them post their work with
        // runOnUiThread.
        web.addJavascriptInterface(Bridge(), "BezpeckoApp")

        web.webViewClient = object : WebViewClient() {
            // Vonkajšie odkazy nech sa otvoria v prehliadači
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url
                // Only the host is compared, so any path on the server's host stays in the WebView
                // by returning false. A mailto: link has a null host, so it is handed to another
                // app. If no app can open a link, the exception is swallowed and the tap does
                // nothing.
                if (url.host == Uri.parse(Prefs.base).host) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
                return true
            }
            // Bez signálu vlastná offline stránka s odkazom na opakovanie
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failed subresources such as images or scripts are ignored; only a failed
                // top-level page is replaced.
                if (!req.isForMainFrame) return
                val retry = req.url.toString()
                // The failed URL becomes the Retry link's href and also the history URL, so
                // tapping Retry loads the same address again.
                view.loadDataWithBaseURL(null, OFFLINE.replace("%URL%", retry), "text/html", "utf-8", retry)
            }
            // Poznačí si poslednú obrazovku (učiteľ/žiak), aby sa pri ďalšom spustení otvorila tá istá
            override fun onPageFinished(view: WebView, url: String) {
                val path = Uri.parse(url).path ?: ""
                // Only the exact paths are remembered. A URL ending in /ziak?x=1 still matches,
                // because the query is not part of the path, but /ziak/ does not match.
                if (path == "/ucitel" || path == "/ziak") Prefs.put("lastPage", path)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Požiadavka na polohu zo stránky -> najprv systémové povolenie
            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback,
            ) {
                // When permission is already granted the origin is allowed at once, and the final
                // false tells WebView not to keep the grant. Otherwise the callback is parked, and
                // a newer prompt replaces one that is still waiting.
                if (hasLocation()) {
                    callback.invoke(origin, true, false)
                } else {
                    geoCallback = origin to callback
                    askPermissions()
                }
            }
        }
        // Systémové „späť“ najprv v rámci webu
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When no web history is left, the activity finishes.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        web.loadUrl(startUrl(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Odkaz na pripojenie (/j/...) otvorený, keď je appka v popredí
        val d = intent.data
        // Only the link's path is kept and appended to the stored base, so its own host and query
        // are dropped; a path of /j/ABC loads Prefs.base + "/j/ABC".
        if (d != null && d.path?.startsWith("/j/") == true) web.loadUrl(Prefs.base + d.path)
    }

    /**
     * A /j/ join link wins, then a stored pupil token forces /ziak, then the last remembered
     * screen, otherwise the site root. For example, with no link, an empty token and lastPage
     * "/ucitel", it returns base + "/ucitel".
     */
    private fun startUrl(i: Intent?): String {
        val d = i?.data
        if (d != null && d.path?.startsWith("/j/") == true) return Prefs.base + d.path
        // Žiacka appka má ako úvod svoju obrazovku
        if (Prefs.get("pupilToken").isNotEmpty()) return Prefs.base + "/ziak"
        val last = Prefs.get("lastPage")
        return Prefs.base + (if (last.isNotEmpty()) last else "/")
    }

    /* ---------------- polohové povolenie ---------------- */

    private fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Collects only the permissions still missing, and asks for coarse location together with
     * fine. POST_NOTIFICATIONS is added only on API 33 and above. When nothing is missing,
     * onPermissions is called directly so that parked requests are still resolved.
     */
    private fun askPermissions() {
        val need = mutableListOf<String>()
        if (!hasLocation()) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION)
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            need.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (need.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, need.toTypedArray(), 1)
        } else {
            onPermissions()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code and the grant results are not inspected. onPermissions checks the real
        // permission state again instead, so a denial or a partial grant takes the same path.
        onPermissions()
    }

    /**
     * The parked WebView callback gets the current grant state and is then cleared, so it is
     * answered only once. Tracking deferred by startTracking then either starts or, without
     * location, shows a dialog that opens this app's system settings page.
     */
    private fun onPermissions() {
        // 1) geolokácia pre WebView
        geoCallback?.let { (origin, cb) ->
            cb.invoke(origin, hasLocation(), false)
        }
        geoCallback = null
        // 2) sledovanie, ktoré web žiadal pred povolením
        if (pendingTracking) {
            pendingTracking = false
            if (hasLocation()) {
                startTracker()
            } else {
                AlertDialog.Builder(this)
                    .setTitle("Bez polohy to nepôjde")
                    .setMessage(
                        "Učiteľ ťa uvidí, len keď povolíš prístup k polohe. " +
                        "Povoľ ho v nastaveniach appky."
                    )
                    .setPositiveButton("Nastavenia") { _, _ ->
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            )
                        )
                    }
                    .setNegativeButton("Zavrieť", null)
                    .show()
            }
        }
    }

    private fun startTracker() {
        val svc = Intent(this, TrackerService::class.java)
        // Starts TrackerService as a foreground service, then maybe offers the battery exemption.
        ContextCompat.startForegroundService(this, svc)
        askBatteryExemption()
    }

    // Výnimka z optimalizácie batérie, aby Android sledovanie nezabil.
    // Dopytuje sa najviac raz a len keď naozaj chýba.
    private fun askBatteryExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        if (Prefs.get("askedBattery") == "1") return
        // The flag is written before the dialog is shown, so a dismissed or declined prompt still
        // counts as asked.
        Prefs.put("askedBattery", "1")
        AlertDialog.Builder(this)
            .setTitle("Aby sledovanie nevypadávalo")
            .setMessage(
                "Niektoré mobily vypínajú appky na pozadí. " +
                "Povoľ Bezpečku bežať bez obmedzenia batérie (len počas výletu)."
            )
            .setPositiveButton("Povoliť") { _, _ ->
                try {
                    // If the system request screen cannot be opened, the exception is ignored and
                    // the flag stays set.
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName"),
                        )
                    )
                } catch (_: Exception) {}
            }
            .setNegativeButton("Teraz nie", null)
            .show()
    }

    /* ---------------- JavaScript bridge ---------------- */

    inner class Bridge {
        @JavascriptInterface fun getToken(): String = Prefs.get("pupilToken")

        @JavascriptInterface fun setToken(t: String) { Prefs.put("pupilToken", t) }

        @JavascriptInterface fun deviceName(): String =
            "${Build.MANUFACTURER} ${Build.MODEL}".trim()

        // Posledný úspešný fix zo sledovacieho servisu
        @JavascriptInterface fun lastFix(): String = TrackerService.lastFix

        @JavascriptInterface fun startTracking(token: String, base: String) {
            // The token and the server's base are stored before the permission check, so they are
            // kept whether tracking starts now or after the dialog.
            Prefs.put("pupilToken", token)
            Prefs.put("base", base)
            // Permission checks and dialogs run on the UI thread, and onPermissions reads
            // pendingTracking there too, so the decision is posted with runOnUiThread.
            runOnUiThread {
                if (hasLocation()) startTracker() else {
                    pendingTracking = true
                    askPermissions()
                }
            }
        }

        @JavascriptInterface fun stopTracking() {
            // After the token is cleared, refresh() sends nothing and startUrl no longer forces
            // /ziak.
            Prefs.put("pupilToken", "")
            startService(Intent(this@MainActivity, TrackerService::class.java).setAction(TrackerService.ACTION_STOP))
        }

        @JavascriptInterface fun refresh() {
            // With no stored token, no refresh is sent to the service.
            if (Prefs.get("pupilToken").isNotEmpty()) {
                startService(Intent(this@MainActivity, TrackerService::class.java).setAction(TrackerService.ACTION_REFRESH))
            }
        }

        // Učiteľ — upozornenia nezávislé od WebView/obrazovky (vid TeacherWatchService).
        @JavascriptInterface fun teacherWatch(token: String, tripId: String) {
            // Token and trip are stored even when tripId is empty. An empty tripId means the
            // service is sent the "stop" action instead of being started.
            Prefs.put("teacherToken", token)
            Prefs.put("teacherTrip", tripId)
            runOnUiThread {
                val svc = Intent(this@MainActivity, TeacherWatchService::class.java)
                if (tripId.isEmpty()) {
                    startService(svc.setAction("stop"))
                } else {
                    askPermissions()   // notifikačné povolenie (Android 13+)
                    // The service starts whether or not notifications are allowed. askPermissions
                    // only asks, and it also requests location if that is missing.
                    ContextCompat.startForegroundService(this@MainActivity, svc)
                }
            }
        }

        // Skener QR kódu (Google ML Kit)
        @JavascriptInterface fun scanQr() {
            runOnUiThread {
                val opts = GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()
                // Only QR codes are scanned. The raw value, or an empty string when it has none,
                // is JSON-quoted so that quotes or backslashes cannot break the script.
                // window.onQr is called only if the page defines it, and a failure shows the
                // page's toast only if toast exists.
                GmsBarcodeScanning.getClient(this@MainActivity, opts).startScan()
                    .addOnSuccessListener { code ->
                        js("window.onQr && window.onQr(" +
                           org.json.JSONObject.quote(code.rawValue ?: "") + ")")
                    }
                    .addOnFailureListener {
                        js("window.toast && toast('Skener sa nepodarilo spustiť. Zadaj kód ručne.')")
                    }
            }
        }
    }

    // Spustenie JS na UI vlákne
    private fun js(code: String) { runOnUiThread { web.evaluateJavascript(code, null) } }

    companion object {
        /**
         * %URL% is the only placeholder; onReceivedError replaces it with the failed address.
         */
        private const val OFFLINE = """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1"><style>
body{margin:0;font-family:sans-serif;background:#F6F5FB;color:#221E3D;display:flex;min-height:100vh;align-items:center;justify-content:center;text-align:center}
div{padding:24px;max-width:360px}h1{font-size:22px}p{color:#6B6890}
a{display:block;margin-top:20px;background:#5C53EE;color:#fff;text-decoration:none;font-weight:700;padding:15px;border-radius:12px}</style></head>
<body><div><h1>Bez pripojenia</h1><p>Bezpečko sa nevie spojiť so serverom. Skontroluj mobilné dáta alebo Wi-Fi.</p><p>Ak už si pripojený k výletu, sledovanie na pozadí beží ďalej a pokračuje, keď bude signál.</p><a href="%URL%">Skúsiť znova</a></div></body></html>"""
    }
}
