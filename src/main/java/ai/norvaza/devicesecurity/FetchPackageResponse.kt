package ai.norvaza.devicesecurity

import org.json.JSONArray
import org.json.JSONObject

data class FetchPackageResponse(
    val code: String,
    val success: Boolean,
    val message: String,
    val data: JSONObject,
    val error: String? = null
) {
    companion object {
        /**
         * Throws JSONException when code, success or message is missing or of the wrong type; only
         * data and error are optional.
         */
        fun fromJson(jsonString: String): FetchPackageResponse {
            val jsonObject = JSONObject(jsonString)
            // A non-object data field never fails parsing, so callers always get a JSONObject.
            val data = when (val dataField = jsonObject.opt("data")) {
                is JSONObject -> dataField
                // An array payload is not kept; it becomes an empty object
                is JSONArray -> JSONObject()
                else -> JSONObject() // Default to an empty JSONObject if "data" is missing or invalid
            }

            return FetchPackageResponse(
                code = jsonObject.getString("code"),
                success = jsonObject.getBoolean("success"),
                message = jsonObject.getString("message"),
                data = data,
                error = if (jsonObject.has("error") && !jsonObject.isNull("error")) {
                    // getString would turn a non-string error value into its text form.
                    jsonObject.getString("error")
                } else {
                    null // Set to null if "error" is missing or is null
                }
            )
        }
    }
}
