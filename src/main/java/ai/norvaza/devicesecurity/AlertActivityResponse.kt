/*
 * Response body type for the alert-count POST; data is untyped and error may be null.
 */
package ai.norvaza.devicesecurity

data class AlertActivityResponse(
    val code: String,
    val success: Boolean,
    val message: String,
    val data: Any,
    val error: String? = null
)
