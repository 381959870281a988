package space.telrito.bezpecko

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

fun web(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The object that the page reaches as window.BezpeckoApp. */
fun bridge(a: Activity) = shadowOf(web(a)).getJavascriptInterface("BezpeckoApp") as MainActivity.Bridge

/** Waits until the services' network threads ("bz-…") and then the main looper have nothing left to run. */
fun settle() {
    ShadowLooper.getAllLoopers().filter { it.thread.name.startsWith("bz-") && it.thread.isAlive }.forEach { shadowOf(it).idle() }
    shadowOf(Looper.getMainLooper()).idle()
}
