package com.example.panicbutton

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * latestLocation is volatile because it is written from main-looper callbacks and read from other
 * threads.
 */
class LocationHelper(context: Context) {
    @Volatile
    var latestLocation: Location? = null
        private set

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private var locationCallback: LocationCallback? = null

    /**
     * Calling this while updates are already running does nothing.
     */
    fun startLocationUpdates() {
        if (locationCallback != null) return

        // Asks for a fix about every 15 s and accepts them as often as every 5 s, without waiting
        // for an accurate first fix.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            15_000L
        )
            .setMinUpdateIntervalMillis(5_000L)
            .setWaitForAccurateLocation(false)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location ->
                    latestLocation = location
                }
            }
        }

        fusedLocationClient.requestLocationUpdates(
            request,
            locationCallback as LocationCallback,
            Looper.getMainLooper()
        )
    }

    /**
     * Clearing the callback lets startLocationUpdates register again.
     */
    fun stopLocationUpdates() {
        val callback = locationCallback ?: return
        fusedLocationClient.removeLocationUpdates(callback)
        locationCallback = null
    }

    @Suppress("MissingPermission")
    suspend fun primeCurrentLocation(): Location? =
        suspendCancellableCoroutine { cont ->
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        latestLocation = location
                    }
                    // The isActive check avoids resuming a continuation that was already
                    // cancelled.
                    if (cont.isActive) cont.resume(latestLocation)
                }
                .addOnFailureListener {
                    if (cont.isActive) cont.resume(latestLocation)
                }
        }
}
