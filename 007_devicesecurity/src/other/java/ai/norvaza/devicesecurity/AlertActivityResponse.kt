/*
 * Response body of the alert-activity call, carrying an optional error string.
 */
package ai.norvaza.devicesecurity

data class AlertActivityResponse(
    val code: String,
    val success: Boolean,
    val message: String,
    val data: Any,
    val error: String? = null
)
