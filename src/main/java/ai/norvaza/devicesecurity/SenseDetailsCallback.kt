/*
 * Turns a fetched configuration cache into a screen-sharing signal and sends the device report
 * from the activity's lifecycle coroutine scope, handing the listener to sendSenseDetails.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.screenSharingAppsDetectionList
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SenseDetailsCallback(
    private val sdk: Sense,
    private val listener: Sense.SenseListener
) : (FetchApiCacheModel) -> Unit {

    override fun invoke(cache: FetchApiCacheModel) {
        // Without a Sense instance, its initData or an apiKey, this callback sends nothing.
        val initData = Sense.instance?.initData ?: return
        val ctx = sdk.activity
        val activity = sdk.activity
        val apiKey = initData.apiKey ?: return

        val appDetections = cache.containerSettings
        // The configured sharing apps installed on this device; the report sends them as its
        // screen_sharing_apps entry.
        val screenSharingApps = ctx?.let { screenSharingAppsDetectionList(it, cache.screenSharingApps) } ?: emptyList()

        val screenSharingSignal = mapOf(
            "isFound" to screenSharingApps.isNotEmpty(),
            "list" to screenSharingApps
        )

        // A context that is not a LifecycleOwner gives a null scope and the report is skipped;
        // otherwise the send is cancelled with that lifecycle.
        val scope = (ctx as? LifecycleOwner)?.lifecycleScope

        scope?.launch {
            sendSenseDetails(
                initData = initData,
                cache = cache,
                screenSharingSignal = screenSharingSignal,
                ctx = ctx,
                activity = activity,
                apiKey = apiKey,
                listener = listener
            )
        }
    }
}
