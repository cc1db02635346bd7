package ai.norvaza.devicesecurity

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SenseDetailsCallback(
    private val sdk: Sense,
    private val listener: Sense.SenseListener
) : (FetchApiCacheModel) -> Unit {

    /**
     * Does nothing when Sense.instance, its initData or the apiKey is null, so no details are sent
     * before initialisation.
     */
    override fun invoke(cache: FetchApiCacheModel) {
        val initData = Sense.instance?.initData ?: return
        val ctx = sdk.activity
        val activity = sdk.activity
        val apiKey = initData.apiKey ?: return

        val appDetections = cache.containerSettings
        val screenSharingApps = cache.screenSharingApps.map { it.app_name }
        val hookList = screenSharingApps

        val frida = mapOf(
            "isFound" to hookList.isNotEmpty(),
            "list" to hookList
        )

        // Only a LifecycleOwner activity supplies a scope; otherwise nothing is launched and the
        // listener is never called.
        val scope = (ctx as? LifecycleOwner)?.lifecycleScope

        scope?.launch {
            sendSenseDetails(
                initData = initData,
                cache = cache,
                frida = frida,
                ctx = ctx,
                activity = activity,
                apiKey = apiKey,
                listener = listener
            )
        }
    }
}
