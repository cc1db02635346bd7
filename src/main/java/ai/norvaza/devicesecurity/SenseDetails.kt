package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.ApiQueueManager
import ai.norvaza.devicesecurity.core.getDetails
import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the device report ([senseReport]) to `signals/sdk`. The answer, or the failure, reaches
 * [listener] through [PostJsonDataListener]; offline, the report waits in the queue.
 */
suspend fun sendSenseDetails(
    initData: SenseConfig,
    cache: FetchApiCacheModel,
    screenSharingSignal: Map<String, Any>,
    ctx: Activity?,
    activity: Activity?,
    apiKey: String,
    listener: Sense.SenseListener
) {
    // The activity is preferred over ctx. With neither, this returns before building the report,
    // and the listener is never called.
    val host = activity ?: ctx ?: return
    // Collecting details and encrypting run on the IO dispatcher, so the caller's thread (the main
    // thread under lifecycleScope) is not blocked.
    val payload = withContext(Dispatchers.IO) { senseReport(host, initData, cache, screenSharingSignal) }
    val sense = Sense.instance
    // Drops null entries so the listener gets Map<String, Any>, and the !! cannot throw. For
    // example, {"vpn" to true, "ip" to null} becomes {"vpn" to true}.
    fun signal(map: Map<String, Any?>): Map<String, Any> =
        map.filterValues { it != null }.mapValues { it.value!! }
    ApiQueueManager.sendOrQueue(
        host, payload,
        PostJsonDataListener(
            listener, sense, signal(cache.vpnCheckSignal), signal(cache.proxyCheckSignal),
            signal(cache.rootCheckSignal), apiKey, cache.alertActivity, sense
        )
    )
}

/**
 * The report [sendSenseDetails] sends: the device's details, the local detection values and the
 * host's [SenseConfig] fields, as JSON encrypted with [Sense.encrypt].
 */
internal fun senseReport(
    host: Activity,
    initData: SenseConfig,
    cache: FetchApiCacheModel,
    screenSharingSignal: Map<String, Any>
): String {
    // A cached Sense.deviceDetails is used as is; getDetails runs only when it is null.
    val report = JSONObject(Sense.deviceDetails ?: getDetails(host))
    report.put("signals", JSONObject(mapOf(
        "vpn" to Sense.isSystemVpn,
        "proxy" to Sense.isSystemProxy,
        "rooted" to Sense.isDeviceRootedCheck,
        "emulator" to Sense.isEmulator,
        "frida" to Sense.isFridaCheck,
        "mock_location" to Sense.isSpoofed,
        "bootloader_unlocked" to Sense.isBootLoaderUnlocked,
        "user_ca" to Sense.userCas,
        "screen_sharing_apps" to JSONObject(screenSharingSignal)
    )))
    // A null metaInfo is sent as an empty object rather than left out.
    report.put("config", JSONObject(mapOf(
        "senseInfo" to initData.senseInfo,
        "allowGeoLocation" to initData.allowGeoLocation,
        "tag" to initData.tag,
        "sessionId" to initData.sessionId,
        "metaInfo" to JSONObject(initData.metaInfo ?: emptyMap<String, Any>()),
        "workFlowId" to cache.workFlowId
    )))
    // Only the encrypted string is returned; the plain JSON never leaves this function.
    return Sense.encrypt(report.toString())
}
