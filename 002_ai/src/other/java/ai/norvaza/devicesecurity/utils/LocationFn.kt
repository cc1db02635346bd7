/*
 * Gets the device's last known location, stores its latitude and longitude as strings in Constants
 * and reverse-geocodes it into an address line stored there too. getCurrentLocation is the entry
 * point. When no last location exists, located calls checkLocationSettings, which either asks the
 * activity to resolve the settings or starts high-accuracy updates on the main looper. The first
 * batch of updates makes the callback call getCurrentLocation again and unregister itself.
 */
package ai.norvaza.devicesecurity.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.IntentSender
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import java.util.Locale

class LocationFn(private val activity: Activity) {

    private val fusedLocationClient: FusedLocationProviderClient
    private val locationRequest: LocationRequest
    private val locationCallback: LocationCallback

    init {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        // The same one-second, high-accuracy request is used both for the settings check and for
        // the update subscription, so the settings that are checked match what is later requested.
        locationRequest = LocationRequest.create().apply {
            interval = 1000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // The delivered locations are not read: each one only triggers another
                // lastLocation fetch, so a batch of two locations fetches twice.
                for (location in locationResult.locations) {
                    getCurrentLocation()
                }
                // Removing the callback after the first batch makes the subscription one-shot
                // until checkLocationSettings runs again.
                fusedLocationClient.removeLocationUpdates(this)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun checkLocationSettings() {
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())

        // Updates are requested only after the settings check succeeds; onSettingsSuccess just
        // invokes the lambda with the response.
        task.addOnSuccessListener { this.onSettingsSuccess({
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }, it) }

        // Only a ResolvableApiException leads to a prompt; any other failure ends the attempt
        // without a message.
        task.addOnFailureListener { handleSettingsFailure(this, it) }
    }

    private fun handleSettingsFailure(fn: LocationFn, exception: Exception) {
        if (exception is ResolvableApiException) {
            try {
                // The dialog's outcome goes to the activity with request code 101; nothing in this
                // class retries after it.
                exception.startResolutionForResult(fn.activity, 101)
            } catch (sendEx: IntentSender.SendIntentException) {
                sendEx.printStackTrace()
            }
        }
    }

    private fun onSettingsSuccess(
        function: (locationSettingsResponse: LocationSettingsResponse) -> Unit,
        it: LocationSettingsResponse
    ) {
        function(it)
    }

    private fun onLastLocationSuccess(
        function: (location: Location?) -> Unit,
        it: Location?
    ) {
        function(it)
    }

    @SuppressLint("MissingPermission")
    fun getCurrentLocation() {
        try {
            // A null last location means no fix is cached, and it reaches located, which then
            // takes the settings path; exceptions thrown while registering the listener are
            // discarded.
            val locationResult = fusedLocationClient.lastLocation
            locationResult.addOnSuccessListener { this.onLastLocationSuccess({ location ->
                located(location)
            }, it) }
        } catch (e: Exception) {
        }
    }

    private object AddressLookup {
        fun setAddressFromList(addresses: MutableList<Address>) {
            // The geocoder may find no address for a location
            if (addresses.isEmpty()) return
            // Only the first line of the first result is kept.
            val address = addresses[0].getAddressLine(0)
            Constants.address = address
        }
    }

    private fun located(location: Location?) {
        if (location != null) {
            val geocoder = Geocoder(activity, Locale.getDefault())
            // The coordinates are stored before the geocoder runs, so a failed lookup keeps them.
            Constants.latitude = location.latitude.toString()
            Constants.longitude = location.longitude.toString()
            try {
                // From API 33 the geocoder answers through a callback, so the address may be set
                // after the coordinates above; older versions block this thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1
                    ) { addresses -> AddressLookup.setAddressFromList(addresses) }
                } else {
                    val addresses = geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1
                    )
                    // A null or empty list leaves any previously stored address unchanged.
                    val address =
                        if (addresses != null) addresses.firstOrNull()?.getAddressLine(0) else null
                    if (address != null) Constants.address = address
                }
            } catch (_: Exception) {
            }
        } else {
            checkLocationSettings()
        }
    }
}
