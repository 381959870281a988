/*
 * Helpers shared by the Robolectric tests: they find the activity's WebView and bridge, drain the
 * loopers after background work, report GPS fixes and answer permission requests as Android would.
 */
package space.telrito.bezpecko

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Assumes the WebView is the first child of the activity's content view; anything else fails the
 * cast.
 */
fun web(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The object that the page reaches as window.BezpeckoApp. */
fun bridge(a: Activity) = shadowOf(web(a)).getJavascriptInterface("BezpeckoApp") as MainActivity.Bridge

/** Waits until the services' network threads ("bz-…") and then the main looper have nothing left to run. */
fun settle() {
    // Background loopers are drained first, so whatever they post to the main thread is run by the
    // idle below.
    ShadowLooper.getAllLoopers().filter { it.thread.name.startsWith("bz-") && it.thread.isAlive }.forEach { shadowOf(it).idle() }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Reports a GPS fix, 5 m accurate, as the device does, and lets the main looper deliver it. The fix
 * is stamped with Android's clock, which the location service compares with the app's interval.
 */
fun fix(lat: Double, lng: Double) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the activity's last permission dialog and hands the result back the way Android does. */
fun answerPermissions(a: Activity, granted: Boolean) {
    val req = shadowOf(a).lastRequestedPermission
    // Granting before the result is delivered lets the handler's own permission check already see
    // the grant.
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*req.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(req.requestedPermissions.size) { result })
    // Activity routes a result with this prefix to onRequestPermissionsResult, as it does for a
    // real dialog.
    shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, data)
}
