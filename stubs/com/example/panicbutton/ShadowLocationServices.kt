// Stands in for Google Play services' fused location provider: a Robolectric shadow of
// LocationServices.getFusedLocationProviderClient whose client hands LocationHelper the position a
// run sets (lastLocation, and updates to the callbacks registered with requestLocationUpdates).
package com.example.panicbutton

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        private val callbacks = mutableMapOf<LocationCallback, Looper>()

        /** The device's position; setting it delivers it to the registered callbacks. */
        var position: Location? = null
            set(value) {
                field = value
                callbacks.forEach { (callback, looper) -> deliver(callback, looper) }
            }

        private fun deliver(callback: LocationCallback, looper: Looper) {
            val location = position ?: return
            Handler(looper).post { callback.onLocationResult(LocationResult.create(listOf(location))) }
        }

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                when (method.name) {
                    "getLastLocation" -> Tasks.forResult(position)
                    "requestLocationUpdates" -> {
                        callbacks[args[1] as LocationCallback] = args[2] as Looper
                        deliver(args[1] as LocationCallback, args[2] as Looper)
                        Tasks.forResult(null)
                    }
                    "removeLocationUpdates" -> {
                        callbacks.remove(args[0])
                        Tasks.forResult(null)
                    }
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
    }
}
