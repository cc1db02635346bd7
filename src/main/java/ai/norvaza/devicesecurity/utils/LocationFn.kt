/*
 * Gets the device's position once and stores it as strings in Constants, along with a street
 * address from Geocoder. getCurrentLocation reads the fused provider's cached last location. If
 * there is none, checkSettingForGPS checks the device's location settings against the same
 * request. If the settings pass, it starts updates. The callback runs getCurrentLocation again and
 * then stops the updates, so one request gives one retry. If the settings fail, the user is shown
 * a prompt to change them.
 */
package ai.norvaza.devicesecurity.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.IntentSender
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import java.util.Locale

/**
 * The activity is the context for the location client, the settings check and the geocoder, and it
 * hosts the settings prompt.
 */
class LocationFn(private val activity: Activity) {
    private var fusedLocationProviderClient: FusedLocationProviderClient
    private var locationRequest: LocationRequest
    private var locationCallback: LocationCallback

    init {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)
        // The settings check reuses this request, so it tests the device against one-second,
        // high-accuracy updates.
        locationRequest = LocationRequest.create()
        locationRequest.interval = 1000L
        locationRequest.fastestInterval = 1000L
        locationRequest.priority = Priority.PRIORITY_HIGH_ACCURACY
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                for (location in locationResult.locations) {
                    // The delivered location is not read; each entry in the batch re-reads
                    // lastLocation, so a batch of two locations runs the lookup twice.
                    getCurrentLocation()
                }
                // Removing updates after the first result makes this a one-shot request; otherwise
                // a result would arrive about every second and rerun the lookup.
                fusedLocationProviderClient.removeLocationUpdates(this)
            }
        }
    }
    @SuppressLint("MissingPermission")
    private fun checkSettingForGPS() {
        val locationSettingsBuilder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val locationSettingTask :Task<LocationSettingsResponse> = LocationServices.getSettingsClient(activity).checkLocationSettings(locationSettingsBuilder.build())
        locationSettingTask.addOnSuccessListener {
            // Using the main looper runs the callback, and so the next lookup, on the main thread.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())

        }.addOnFailureListener{exception->
            if (exception is ResolvableApiException){
                try {
                    // The user's answer returns to the activity under request code 101; this class
                    // does not listen for it.
                    exception.startResolutionForResult(activity, 101)

                }catch (sendEx: IntentSender.SendIntentException){
                    sendEx.printStackTrace()
                }
            }
        }
    }
    @SuppressLint("MissingPermission")
    public fun getCurrentLocation() {
        try {
            // The task succeeds with null when the provider holds no cached position, which leads
            // to the settings branch.
            val locationTask :Task<Location> = fusedLocationProviderClient.lastLocation
            locationTask.addOnSuccessListener {
                if (it != null){
                    // Stored before the address lookup, so a geocoder failure keeps the fix.
                    Constants.latitude = it.latitude.toString()
                    Constants.longitude = it.longitude.toString()
                    val geocoder = Geocoder(activity, Locale.getDefault())
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            // On API 33 and above the lookup is asynchronous, so latitude and
                            // longitude above are stored before the address arrives.
                            geocoder.getFromLocation(it.latitude, it.longitude, 1) { addresses ->
                                if (addresses.isNotEmpty()) {
                                    Constants.address = addresses[0].getAddressLine(0)
                                }
                            }
                        }
                        else{
                            //deprecated
                            @Suppress("Deprecation")
                            val addresses = geocoder.getFromLocation(it.latitude, it.longitude, 1)
                            // An empty list makes get(0) throw, caught below; a null result or
                            // address line keeps the previous address.
                            addresses?.get(0)?.getAddressLine(0)?.let { line -> Constants.address = line }
                        }
                    }catch (e: Exception){
                        // A geocoder failure leaves only the address unset.
                        return@addOnSuccessListener
                    }
                }else {
                    // This starts the update cycle whose callback calls this method again.
                    checkSettingForGPS()
                }

            }
        }catch (e: Exception){
            // If the task cannot be obtained, Constants keeps its previous values.
            return
        }

    }
}
