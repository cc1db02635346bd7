/*
 * Location callback that runs the spoof check on each delivered location and keeps the last one
 * for the next comparison.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.isLocationSpoofed
import android.app.Activity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class SpoofLocationCallback(private val activity: Activity) : LocationCallback() {

    override fun onLocationResult(result: LocationResult) {
        for (location in result.locations) {
            Sense.isSpoofed = isLocationSpoofed(
                activity = activity,
                current = location,
                previous = Sense.previousLocation,
                appInfo = Sense.appInfo
            )
            // Stored after each check, so each location is compared with the one before it, across
            // batches too, and Sense.isSpoofed ends on the last location's result.
            Sense.previousLocation = location
        }
    }
}
