/*
 * Stand-in for Google Play services' fused location, which needs Play services on the device.
 * It passes on the fixes of android.location.LocationManager's GPS provider at the requested
 * interval, and throws SecurityException without location permission.
 */
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val gestor = context.getSystemService(LocationManager::class.java)!!
    private val oyentes = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val permiso = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permiso) throw SecurityException("Falta el permiso de ubicación")
        removeLocationUpdates(callback)
        val oyente = LocationListener { loc: Location -> callback.onLocationResult(LocationResult(listOf(loc))) }
        oyentes[callback] = oyente
        gestor.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, oyente, looper)
        return hecho()
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        oyentes.remove(callback)?.let { gestor.removeUpdates(it) }
        return hecho()
    }

    private fun hecho() = TaskCompletionSource<Void>().apply { setResult(null) }.task
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationRequest private constructor(val intervalMillis: Long) {

    class Builder(priority: Int, private val intervalMillis: Long) {
        // The GPS provider gives one fix per interval, so the minimum and the wait change nothing.
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(intervalMillis)
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
