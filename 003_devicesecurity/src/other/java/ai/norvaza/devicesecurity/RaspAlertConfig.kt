/*
 * Groups the heading and body text, colors, layout values, buttons and icon that describe one
 * alert.
 */
package ai.norvaza.devicesecurity

import org.json.JSONArray

/**
 * Style and layout values are kept as raw strings, and nothing in this class parses or checks
 * them.
 */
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
    val containerIcon: String,

)
