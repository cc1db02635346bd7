/*
 * Holds one immutable snapshot of fetched results, which FetchApiCache stores in a Success state
 * and passes to each callback waiting on the fetch.
 */
package ai.norvaza.devicesecurity

import org.json.JSONArray

data class FetchApiCacheModel(
    val updatedList: List<Map<String, Boolean>>,
    val suspectApps: JSONArray,
    val screenSharingApps: List<SharingApp>,
    val workFlowId: String,
    val vpnSignal: Map<String, Any?>,
    val proxySignal: Map<String, Any?>,
    val rootSignal: Map<String, Any?>,
    val isScreenShotEnabled: Boolean,
    val googleProjectCloudNo: Long,
    val packageDetailsAllowed: Map<String, Any?>,
    val isDeviceRooted: Boolean,
    val alertActivity: Boolean
)
