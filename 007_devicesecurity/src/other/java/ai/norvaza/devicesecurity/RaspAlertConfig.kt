/*
 * Groups one alert's settings as immutable values: an identifier, the raw JSON button array,
 * heading and content text with colours, and layout values kept as strings.
 */
package ai.norvaza.devicesecurity

import org.json.JSONArray

data class RaspAlertConfig(
    val identifier: String,
    val buttons: JSONArray,
    val headingLabel: String,
    val headingColor: String,
    val contentLabel: String,
    val contentColor: String,
    val showView: String,
    val bgColor: String,
    val borderRadius: String,
    val padding: String,
    val spacing: String,
    val overlaySkip: Boolean,
    val containerIcon: String
)
