/*
 * Carries the outcome of a compromise check and converts it into a JSONObject for callers that
 * need a JSON form.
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
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("isCompromised", isCompromised)
            put("confidence", confidence)
            put("signalCount", signalCount)
            put("signals", signals)
            put("details", details)
            // Unlike the other fields, this one is written under the key evidence rather than its
            // property name.
            put("evidence", forensicsEvidence)
        }
    }
}
