/*
 * Pairs a request identifier string with an alerts value of any type.
 */
package ai.norvaza.devicesecurity

data class AlertActivityRequest(
	val request_id: String,
	val alerts: Any
)
