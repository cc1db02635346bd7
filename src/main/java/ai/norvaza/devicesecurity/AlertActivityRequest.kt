/*
 * Body for sendBtnAlertCount. The alerts field takes any value the converter can serialize.
 */
package ai.norvaza.devicesecurity

data class AlertActivityRequest(
    val request_id: String,
    val alerts: Any
)
