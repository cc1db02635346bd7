/*
 * Holds one alert's settings: an identifier, button definitions as a JSON array, heading and
 * content text with colours, layout strings, an overlay flag and an icon.
 */
package ai.norvaza.devicesecurity

import org.json.JSONArray

/**
 * copy() is shallow, so a copied config shares the same mutable buttons JSONArray with its source.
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
  val containerIcon: String
)
