/*
 * Immutable bundle of settings and detection results that mixes Kotlin collections with org.json
 * types; data-class equality compares the JSONArray and JSONObject fields by reference.
 */
package ai.norvaza.devicesecurity

import org.json.JSONArray
import org.json.JSONObject

/**
 * containerSettings and customAlerts are the only nullable fields, while the signal maps allow
 * null values.
 */
data class FetchApiCacheModel(
    val updatedList: List<Map<String, Boolean>>,
    val suspectApps: JSONArray,
    val screenSharingApps: List<SharingApp>,
    val workFlowId: String,
    val isScreenShotEnabled: Boolean,
    val googleProjectCloudNo: Long,
    val packageDetailsAllowed: Map<String, Any?>,
    val alertActivity: Boolean,
    val containerSettings: JSONObject?,
    val customAlerts: JSONArray?,
    val installedAppsByCategory: Map<String, List<SharingApp>>,
    val rootCheckSignal: Map<String, Any?>,
    val vpnCheckSignal: Map<String, Any?>,
    val proxyCheckSignal: Map<String, Any?>
)
