/*
 * Stand-in for Google Play services' fused location provider (play-services-location), which
 * needs Play services on the device. Only the members that TrackerService calls. It hands on to
 * Android's own LocationManager: a fix that the location service reports reaches the callback,
 * and without a location permission it throws SecurityException, as the real client does.
 */
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        /** The stand-in always reports the fixes as they come, so this has no effect. */
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(priority, minUpdateIntervalMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * The real client returns a Task for this call and for removeLocationUpdates; these return
     * nothing.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
            throw SecurityException("no location permission")
        // The real client blends GPS, Wi-Fi, cell and sensor data for any priority; here high
        // accuracy listens to GPS alone and any other priority to the network provider.
        val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
                       else LocationManager.NETWORK_PROVIDER
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
        listeners[callback] = listener
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
