/*
 * Carries a compromise verdict with its confidence, signals and evidence, and turns it into a
 * JSONObject for callers.
 */
package ai.norvaza.devicesecurity

import org.json.JSONObject

data class DetectionResult(
    val isCompromised: Boolean,
    val confidence: Int,
    val signalCount: Int,
    val signals: String,
    val details: String,
    val forensicsEvidence: String
) {
    /** JSON representation; the forensics evidence goes under the "evidence" key */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("isCompromised", isCompromised)
            put("confidence", confidence)
            put("signalCount", signalCount)
            put("signals", signals)
            put("details", details)
            // The key differs from the property name, so JSON readers must look up "evidence".
            put("evidence", forensicsEvidence)
        }
    }
}
