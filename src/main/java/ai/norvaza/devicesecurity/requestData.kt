/*
 * Builds requestData from JSON text via fromJson, which throws JSONException when the text is
 * invalid or lacks "data".
 */
package ai.norvaza.devicesecurity

import org.json.JSONObject

data class requestData(
    val data: String
) {
    companion object {
        fun fromJson(jsonString: String): requestData {
            val json = JSONObject(jsonString)
            return requestData(
                data = json.getString("data")
            )
        }
    }
}
